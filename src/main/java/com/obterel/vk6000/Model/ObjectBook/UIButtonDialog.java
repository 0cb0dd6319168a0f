/*
 * Models a dialog object that holds its dialog properties, the window it shows, its type, its
 * border style and a link to the UIButton it belongs to. parseXmlData reads these fields from XML
 * and builds a private ObjectBook of child buttons, statics and progress bars from the OBJLIST
 * entries. createObject adds nothing to the base class behaviour.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Color;

import org.dom4j.Element;
import org.dom4j.Node;

public class UIButtonDialog extends UIObject {
    private DialogProperties dialogProperties;
    private String showWindow = "";
    private String dialogType = "";
    private UIButton parentUIButton;
    public void setParentUIButton (UIButton parentButton){
        this.parentUIButton=parentButton;
    }
    public UIButton getParentUIButton(){
        return parentUIButton;
    }
    public void setShowWindow (String ss)
    {
        this.showWindow=ss;
    }
    public String getShowWindow ()
    {
        return this.showWindow;
    }

    public void setDialogType (String ss)
    {
        this.dialogType=ss;
    }
    public String getDialogType ()
    {
        return this.dialogType;
    }

    public DialogProperties getDialogProperties() {
        return dialogProperties;
    }

    public void setDialogProperties(DialogProperties dialogProperties) {
        this.dialogProperties = dialogProperties;
    }

    public ObjectBook getObjectBook() {
        return objectBook;
    }

    public void setObjectBook(ObjectBook objectBook) {
        this.objectBook = objectBook;
    }

    /**
     * Each dialog starts with its own empty ObjectBook, which parseXmlData fills; setObjectBook
     * replaces it entirely.
     */
    private ObjectBook objectBook=new ObjectBook();

    private String pressOrRelease="";

    public String getPressOrRelease() {
        return pressOrRelease;
    }
    public void setPressOrRelease(String pressOrRelease) {
        this.pressOrRelease = pressOrRelease;
    }

    private int borderWidth=2; // default Dialog border width
    /**
     * The default border is an opaque grey with all three channels at 179.
     */
    private int borderColor = Color.argb(255,179,179,179);

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }
    
    @Override
    public void createObject() {
        super.createObject();
    }

    /**
     * dialogProperties is always replaced with a new instance, even when PROPERTIES is absent.
     * OBJLIST must be present, because its node is cast and iterated without a null check. Only
     * BUTTON, STATIC and PROGRESS children are kept, in document order; other element names are
     * skipped.
     */
    @Override
    public void parseXmlData(Node elmSuper,String fileType) {
        super.parseXmlData(elmSuper, fileType);
        dialogProperties = new DialogProperties();

        if (elmSuper.selectSingleNode("PROPERTIES") != null) {
            dialogProperties.parseXmlData(elmSuper.selectSingleNode("PROPERTIES"), fileType);
        }
        if (elmSuper.selectSingleNode("SHOWWINDOW") != null) {
            showWindow= elmSuper.selectSingleNode("SHOWWINDOW").getText() ;
        }
        if (elmSuper.selectSingleNode("DLGTYPE") != null) {
            dialogType= elmSuper.selectSingleNode("DLGTYPE").getText() ;
        }
        //objList
        Element eObjList = (Element) elmSuper.selectSingleNode("OBJLIST");
        for (int i = 0; i < eObjList.elements().size(); ++i) {
            Element elm = (Element) eObjList.elements().get(i);
            if (elm.getData() != null) {
                switch (elm.getName()) {
                    case "BUTTON": {
                        // Child buttons are parsed but not created here; no parent dialog is set
                        // on them.
                        UIButton uiBtnDialog = new UIButton();
                        uiBtnDialog.parseXmlData(elm, fileType);
                        this.getObjectBook().getObjects().add(uiBtnDialog);
                        break;
                    }
                    case "STATIC": {
                        UIStatic uiStatic = new UIStatic();
                        uiStatic.parseXmlData(elm, fileType);
                        this.getObjectBook().getObjects().add(uiStatic);
                        break;
                    }
                    case "PROGRESS": {
                        UIProgress uiProgress = new UIProgress();
                        uiProgress.parseXmlData(elm, fileType);
                        this.getObjectBook().getObjects().add(uiProgress);
                        break;
                    }
                }
            }
        }
    }
}
