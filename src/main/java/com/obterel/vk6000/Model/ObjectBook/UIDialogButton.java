/*
 * Data holder for a dialog button's panel id, response type, tip, press, release and button
 * properties, with no accessors defined here.
 */
package com.obterel.vk6000.Model.ObjectBook;

public class UIDialogButton extends  UIObject {

    private String panelId;

    private String responseType;

    private TipProperties tipProperties;

    private OperationProperties pressProperty;

    private OperationProperties releaseProperty;

    private ButtonProperties buttonProperties;

}
