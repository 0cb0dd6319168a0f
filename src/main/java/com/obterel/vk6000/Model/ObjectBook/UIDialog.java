/*
 * Copy of a UIButtonDialog used as the dialog window itself. The constructor takes over the
 * source's id, type, position, size, dialog properties, component book, parent links and
 * press/release state, and the overriding accessors read this class's own fields. unableClick and
 * enableClick switch whether the dialog's view takes clicks.
 */
package com.obterel.vk6000.Model.ObjectBook;

import org.dom4j.Node;

public class UIDialog extends UIButtonDialog {

    private String showWindow = "";

    private String dialogType = "";

    private DialogProperties dialogProperties;

    /**
     * The constructor replaces this initial empty book with the source dialog's book, so both
     * objects then refer to the same ObjectBook instance.
     */
    private ObjectBook objectBook = new ObjectBook();   //contain Dialog Window's Components

    /**
     * The superclass's no-argument constructor runs first. The copied values are then kept in this
     * class's own fields, which the overridden getters and setters below read and write.
     */
    public UIDialog(UIButtonDialog uiButtonDialog)
    {
        this.dialogType = uiButtonDialog.getDialogType();

        super.setObjId(uiButtonDialog.getObjId());

        this.showWindow = uiButtonDialog.getShowWindow();

        super.setX(uiButtonDialog.getX());

        super.setY(uiButtonDialog.getY());

        super.setWidth(uiButtonDialog.getWidth());

        super.setHeight(uiButtonDialog.getHeight());

        this.dialogProperties  = uiButtonDialog.getDialogProperties();

        this.objectBook =uiButtonDialog.getObjectBook();

        this.setParentId(uiButtonDialog.getParentId());

        this.setParentUIButton(uiButtonDialog.getParentUIButton());

        this.setPressOrRelease(uiButtonDialog.getPressOrRelease());


    }


    @Override
    public String getShowWindow() {
        return showWindow;
    }

    @Override
    public void setShowWindow(String showWindow) {
        this.showWindow = showWindow;
    }


    @Override
    public String getDialogType() {
        return dialogType;
    }

    @Override
    public void setDialogType(String dialogType) {
        this.dialogType = dialogType;
    }

    @Override
    public DialogProperties getDialogProperties() {
        return dialogProperties;
    }

    @Override
    public void setDialogProperties(DialogProperties dialogProperties) {
        this.dialogProperties = dialogProperties;
    }

    @Override
    public ObjectBook getObjectBook() {
        return objectBook;
    }

    @Override
    public void setObjectBook(ObjectBook objectBook) {
        this.objectBook = objectBook;
    }

    @Override
    public void parseXmlData(Node xmlData, String strFileType) {

        super.parseXmlData(xmlData, strFileType);
    }

    /**
     * Throws a NullPointerException if getObjView returns null; enableClick has the same
     * precondition.
     */
    public void unableClick() {

        this.getObjView().setClickable(false);
    }
    public void enableClick() {

        this.getObjView().setClickable(true);
    }

}
