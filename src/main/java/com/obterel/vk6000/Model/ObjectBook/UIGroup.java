/*
 * Holds panel objects that act as one group, together with an enabled flag and the id of the
 * previously checked button. refreshCheckedState checks one button and unchecks the rest, radio
 * style. getCheckedBtnId reports which button is checked.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Model.ProtocolInfo;

import java.util.ArrayList;

public class UIGroup extends UIObjectBase {

    private ArrayList<UIObject> objects = new ArrayList<UIObject>();

    private boolean          bGroupEnable = true;

    private String previousCheckBtn = "";

    public UIGroup() {

    }

    /**
     * Appends without a duplicate check, so the order of adding is the order scanned below.
     */
    public void addObject(UIObject object) {
        objects.add(object);
    }

    public boolean isGroupEnable() {
        return bGroupEnable;
    }

    public void setGroupEnable(boolean bGroupEnable) {
        this.bGroupEnable = bGroupEnable;
    }

    public String getPreviousCheckBtn() {
        return previousCheckBtn;
    }

    public void setPreviousCheckBtn(String previousCheckBtn) {
        this.previousCheckBtn = previousCheckBtn;
    }

    @Override
    public void updateContent(ProtocolInfo protocolInfo) {  /*no thing*/  }


    /**
     * Compares ids without regard to case and skips members that are not UIButton; an id that
     * matches no button leaves every button unchecked.
     */
    public void refreshCheckedState(String checkedBtnId) {

        for (UIObject object : this.objects) {

            if( object instanceof  UIButton) {

                if (object.getObjId().equalsIgnoreCase(checkedBtnId))
                    ((UIButton) object).setChecked(true);
                else
                    ((UIButton) object).setChecked(false);
            }
        }
    }

    /**
     * Returns the first checked button in the order added, or an empty string when none is
     * checked.
     */
    public String getCheckedBtnId() {

        for (UIObject object : this.objects) {
            if( object instanceof  UIButton) {
                if (((UIButton) object).isChecked())
                    return object.getObjId();
            }
        }
        return "";
    }

}
