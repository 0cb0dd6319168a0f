/*
 * Holds one button operation and fills it from a flat list of sibling elements, where an OP tag
 * opens an operation and the elements after it describe it. parseXmlData walks forward from the OP
 * index until the next OP or the end of the list, and each known tag overwrites a default. Unknown
 * tags are skipped. The parent button must be set before parsing, because a dialog child is handed
 * whatever button the field holds at that moment.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Color;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Element;

import java.util.List;

/**
 * What a press or a release of a button does: its image and colour, the page, sub-page or iframe
 * it jumps to ("00000000" for none), the script it runs, and the password, dialog or message
 * that go with it.
 */
public class OperationProperties {
    private String operation = "";
    private String imageName = "";
    /**
     * Stays transparent unless a press or release element carries a colour attribute.
     */
    private int bgColor = Color.TRANSPARENT;
    private String jumpPageId = "00000000";
    private String jumpSubPageId = "00000000";
    private String jumpIFrameId = "00000000";
    private String fileName = "";
    private PasswordProperties pwdProperty = null;
    private UIDialog dialog = null;
    private UIMessage message = null;
    /**
     * Must be set by the owner before parseXmlData. A dialog built during parsing copies the value
     * it finds, so setting it afterwards leaves that dialog with null.
     */
    private UIButton parentButton = null;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public String getJumpPageId() {
        return jumpPageId;
    }

    public void setJumpPageId(String jumpPageId) {
        this.jumpPageId = jumpPageId;
    }

    public String getJumpSubPageId() {
        return jumpSubPageId;
    }

    public void setJumpSubPageId(String jumpSubPageId) {
        this.jumpSubPageId = jumpSubPageId;
    }

    public String getJumpIFrameId() {
        return jumpIFrameId;
    }

    public void setJumpIFrameId(String jumpIFrameId) {
        this.jumpIFrameId = jumpIFrameId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public PasswordProperties getPwdProperty() {
        return pwdProperty;
    }

    public void setPwdProperty(PasswordProperties pwdProperty) {
        this.pwdProperty = pwdProperty;
    }

    public UIDialog getDialog() {
        return dialog;
    }

    public void setDialog(UIDialog dialog) {
        this.dialog = dialog;
    }

    public UIMessage getMessage() {
        return message;
    }

    public void setMessage(UIMessage message) {
        this.message = message;
    }

    public UIButton getParentButton() {
        return parentButton;
    }

    public void setParentButton(UIButton parentButton) {
        this.parentButton = parentButton;
    }

    @Override
    public String toString() {
        return "OperationProperties{" +
                "operation='" + operation + '\'' +
                ", imageName='" + imageName + '\'' +
                ", bgColor=" + bgColor +
                ", jumpPageId='" + jumpPageId + '\'' +
                ", jumpSubPageId='" + jumpSubPageId + '\'' +
                ", jumpIFrameId='" + jumpIFrameId + '\'' +
                ", fileName='" + fileName + '\'' +
                ", pwdProperty=" + pwdProperty +
                '}';
    }

    /**
     * Reads the children of an OPERATION element that follow the OP element at index, up to the
     * next OP: they all belong to this operation.
     */
    public void parseXmlData(List<Element> elements, int index, String resPath) {
        // The element at index is the OP tag itself. Its text names the operation, and any dialog
        // built below is given this same text.
        this.operation = elements.get(index).getText();

        // Starts after the OP so it is not mistaken for the start of the next operation.
        for (int i = index + 1; i < elements.size(); i++) {
            Element element = elements.get(i);
            String name = element.getName();

            // A second OP begins another operation, so reading stops here. Without the break, the
            // later operation's tags would overwrite this one's.
            if (XmlUtilityInterface.ELEMENT_TAG_OP.equals(name)) {
                break;
            } else if (XmlUtilityInterface.ELEMENT_TAG_JUMPPAGE_ID.equals(name)) {
                this.jumpPageId = element.getText();
            } else if (XmlUtilityInterface.ELEMENT_TAG_JUMPSUBPAGE_ID.equals(name)) {
                this.jumpSubPageId = element.getText();
            } else if (XmlUtilityInterface.ELEMENT_TAG_JUMPIFRAME_ID.equals(name)) {
                this.jumpIFrameId = element.getText();
            } else if (XmlUtilityInterface.ELEMENT_TAG_FILENAME.equals(name)) {
                this.fileName = element.getText();
            } else if (XmlUtilityInterface.ELEMENT_TAG_IMG.equals(name)) {
                // The image path is resPath, a slash and the element text, e.g. resPath "res" and
                // "on.png" give "res/on.png".
                this.imageName = resPath + "/" + element.getText();
            } else if (XmlUtilityInterface.ELEMENT_TAG_COLOR_PRESS.equals(name) || XmlUtilityInterface.ELEMENT_TAG_COLOR_RELEASE.equals(name)) {
                if (element.attributeValue(XmlUtilityInterface.ELEMENT_TAG_COLOR) != null)
                    this.bgColor = Color.parseColor(element.attributeValue(XmlUtilityInterface.ELEMENT_TAG_COLOR).replace("0x", "#"));
            } else if (XmlUtilityInterface.ELEMENT_TAG_PASSWORD.equals(name)) {
                // Each PASSWORD element makes a new object, so a later one replaces an earlier
                // one. Absent attributes keep the empty defaults.
                PasswordProperties passwordProperties = new PasswordProperties();
                if (element.attributeValue(XmlUtilityInterface.ATTRIBUTE_TAG_PID) != null)
                    passwordProperties.setPid(element.attributeValue(XmlUtilityInterface.ATTRIBUTE_TAG_PID));
                if (element.attributeValue(XmlUtilityInterface.ATTRIBUTE_TAG_PWD) != null)
                    passwordProperties.setPwd(element.attributeValue(XmlUtilityInterface.ATTRIBUTE_TAG_PWD));
                if (element.attributeValue(XmlUtilityInterface.ATTRIBUTE_TAG_PROTECT) != null)
                    passwordProperties.setProtect(element.attributeValue(XmlUtilityInterface.ATTRIBUTE_TAG_PROTECT).equals("1"));
                this.pwdProperty = passwordProperties;
            } else if (XmlUtilityInterface.ELEMENT_TAG_DIALOG.equals(name)) {
                UIButtonDialog uiButtonDialog = new UIButtonDialog();
                uiButtonDialog.parseXmlData(element, resPath);
                // The dialog learns its button and, through the OP text, whether it belongs to a
                // press or a release.
                uiButtonDialog.setParentUIButton(parentButton);
                uiButtonDialog.setPressOrRelease(operation);
                // The dialog type, compared without case, decides whether a dialog or a message is
                // kept. A type matching neither leaves both fields unchanged.
                if (uiButtonDialog.getDialogType().equalsIgnoreCase(XmlUtilityInterface.DIALOG)) {
                    this.dialog = new UIDialog(uiButtonDialog);
                } else if (uiButtonDialog.getDialogType().equalsIgnoreCase(XmlUtilityInterface.MESSAGE)) {
                    this.message = new UIMessage(uiButtonDialog);
                }
            }
        }
    }
}
