/*
 * An assist control whose type path is "/preview/media". It declares its own ctrlAssistType field
 * and overrides both accessors to use it, so the base field stays empty. Teardown recycles bitmaps
 * and then runs the base teardown.
 */
package com.obterel.vk6000.Model.ObjectBook;

public class UIAssistControlMediaTemplate extends UIAssistControlTemplate {
    String ctrlAssistType = "/preview/media";

    @Override
    public String getCtrlAssistType() {
        return ctrlAssistType;
    }

    @Override
    public void setCtrlAssistType(String ctrlAssistType) {
        this.ctrlAssistType = ctrlAssistType;
    }

    @Override
    public void createObject() {
        super.createObject();
    }

    @Override
    public void destroyObject(boolean isHardDestroy) {
        super.recycleBitmap(isHardDestroy);
        super.destroyObject(isHardDestroy);
    }
}
