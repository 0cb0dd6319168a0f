/*
 * Turns an existing UIButtonDialog into a message dialog. The constructor copies the source's id,
 * geometry, dialog properties, object book, parent id, parent button and press/release setting.
 * The overridden accessors then read and write this class's own fields, so calls made through a
 * UIButtonDialog reference reach these copies. XML parsing is passed unchanged to the superclass.
 */
package com.obterel.vk6000.Model.ObjectBook;

import org.dom4j.Node;

public class UIMessage extends UIButtonDialog {
    private DialogProperties dialogProperties;				//對話視窗屬性
    private String showWindow = "";							//對話視窗開啟條件
    private String dialogType = "";							//對話視窗種類
    /**
     * The constructor replaces this default with the source dialog's object book, so the instance
     * created here is dropped as soon as construction finishes.
     */
    private ObjectBook objectBook = new ObjectBook();		//對話視窗的Object Book
    private UIButton parentUIButton;						//觸發該訊息視窗的按鈕

    /**
     * Whatever the source's getters return is stored here as is, without copying. The message
     * therefore keeps the same dialog properties, object book and parent button that the source
     * dialog returned.
     */
    public UIMessage(UIButtonDialog uiButtonDialog) {
        this.dialogType = uiButtonDialog.getDialogType();
        this.setObjId(uiButtonDialog.getObjId());
        this.showWindow = uiButtonDialog.getShowWindow();
        setX(uiButtonDialog.getX());
        setY(uiButtonDialog.getY());
        setWidth(uiButtonDialog.getWidth());
        setHeight(uiButtonDialog.getHeight());
        this.dialogProperties = uiButtonDialog.getDialogProperties();
        this.objectBook = uiButtonDialog.getObjectBook();
        this.setParentId(uiButtonDialog.getParentId());
        this.setParentUIButton(uiButtonDialog.getParentUIButton());
        this.setPressOrRelease(uiButtonDialog.getPressOrRelease());
    }

    /**
     * This getter and the other overridden accessors use the private fields declared here, not the
     * superclass's storage.
     */
    @Override
    public UIButton getParentUIButton() {
        return parentUIButton;
    }

    @Override
    public void setParentUIButton(UIButton parentUIButton) {
        this.parentUIButton = parentUIButton;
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
    public String getDialogType() {
        return dialogType;
    }

    @Override
    public void setDialogType(String dialogType) {
        this.dialogType = dialogType;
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
    public ObjectBook getObjectBook() {
        return objectBook;
    }

    @Override
    public void setObjectBook(ObjectBook objectBook) {
        this.objectBook = objectBook;
    }

    @Override
    public String toString() {
        return "UIMessage{" +
                "dialogProperties=" + dialogProperties +
                ", showWindow='" + showWindow + '\'' +
                ", dialogType='" + dialogType + '\'' +
                ", objectBook=" + objectBook +
                ", parentUIButton=" + parentUIButton +
                '}';
    }

    /**
     * Only the superclass's parsing runs. Any values it stores through the overridden setters land
     * in this class's fields.
     */
    @Override
    public void parseXmlData(Node message, String pageID) {
        super.parseXmlData(message, pageID);
    }
}
