/*
 * Holds a button's display and behaviour settings read from child elements of a dom4j node. These
 * are text fields such as name, mode and symbol, several integer settings, a background image
 * path, and two nested parsed objects: AutoActionAttribute from AUTOACTIONPRESS and FontAttribute
 * from FONT. parseXmlData overwrites a field only when its child exists, so absent children keep
 * the declared defaults, and the nested objects stay null unless their element is present. Numbers
 * are parsed with Integer.parseInt or Double.parseDouble, so malformed text throws partway,
 * leaving earlier fields set and later ones untouched.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Node;

public class ButtonProperties implements XmlUtilityInterface {
    private String buttonName = "";
    private String mode = "";
    /**
     * Defaults to 1 when ALPHAVALUE is absent.
     */
    private double alphaValue = 1;
    /**
     * Null unless the node has an AUTOACTIONPRESS child.
     */
    private AutoActionAttribute autoActionAttribute;
    private String groupId = "";
    private String symbol = "";
    private String backgroundImg = "";
    /**
     * Read from HAlignment text as hexadecimal, as is vAlignment.
     */
    private int hAlignment;
    private int vAlignment;
    /**
     * Null unless the node has a FONT child.
     */
    private FontAttribute fontAttribute;
    private int interval;
    private String condition = "";
    private int initialScript = 0;
    private int enableType = 0;
    private int supportDrag = 0;



    public int getSupportDrag() {
        return supportDrag;
    }

    public void setSupportDrag(int supportDrag) {
        this.supportDrag = supportDrag;
    }



    public int getEnableType() {
        return enableType;
    }

    public void setEnableType(int enableType) {
        this.enableType = enableType;
    }


    public int getInitialScript() {
        return initialScript;
    }

    public void setInitialScript(int initialScript) {
        this.initialScript = initialScript;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }


    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public double getAlphaValue() {
        return alphaValue;
    }

    public void setAlphaValue(double alphaValue) {
        this.alphaValue = alphaValue;
    }

    public AutoActionAttribute getAutoActionAttribute() {
        return autoActionAttribute;
    }

    public void setAutoActionAttribute(AutoActionAttribute autoActionAttribute) {
        this.autoActionAttribute = autoActionAttribute;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getBackgroundImg() {
        return backgroundImg;
    }

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }


    public int gethAlignment() {
        return hAlignment;
    }

    public void sethAlignment(int hAlignment) {
        this.hAlignment = hAlignment;
    }

    public int getvAlignment() {
        return vAlignment;
    }

    public void setvAlignment(int vAlignment) {
        this.vAlignment = vAlignment;
    }

    public FontAttribute getFontAttribute() {
        return fontAttribute;
    }

    public void setFontAttribute(FontAttribute fontAttribute) {
        this.fontAttribute = fontAttribute;
    }

    /**
     * Prints only the first ten fields; interval, condition, initialScript, enableType and
     * supportDrag are not included.
     */
    @Override
    public String toString() {
        return "ButtonProperties{" +
                "buttonName='" + buttonName + '\'' +
                ", mode='" + mode + '\'' +
                ", alphaValue='" + alphaValue + '\'' +
                ", autoActionAttribute=" + autoActionAttribute +
                ", groupId='" + groupId + '\'' +
                ", symbol='" + symbol + '\'' +
                ", backgroundImg='" + backgroundImg + '\'' +
                ", hAlignment='" + hAlignment + '\'' +
                ", vAlignment='" + vAlignment + '\'' +
                ", fontAttribute=" + fontAttribute +
                '}';
    }

    @Override
    public void parseXmlData(Node node, String xmlPath) {

        if (null != node.selectSingleNode("NAME")){
            buttonName = node.selectSingleNode("NAME").getText();
        }

        if (null != node.selectSingleNode("MODE")){
            mode = node.selectSingleNode("MODE").getText();
        }

        if (null != node.selectSingleNode("ALPHAVALUE")){
            // Parsed as a double, so "0.5" gives 0.5.
            alphaValue = Double.parseDouble(node.selectSingleNode("ALPHAVALUE").getText());
        }

        if (null != node.selectSingleNode("AUTOACTIONPRESS")){
            // A fresh object is created on each parse that finds the child, replacing any earlier
            // one.
            autoActionAttribute = new AutoActionAttribute();
            autoActionAttribute.parseXmlData(node.selectSingleNode("AUTOACTIONPRESS"),xmlPath);
        }

        if (null != node.selectSingleNode("GROUPID")){
            groupId = node.selectSingleNode("GROUPID").getText();
        }

        if (null != node.selectSingleNode("SYMBOL")){
            symbol = node.selectSingleNode("SYMBOL").getText();
        }

        if (null != node.selectSingleNode("BACKGROUND")){
            // The text is joined to xmlPath with a slash, so "btn.png" under "/data/book" becomes
            // "/data/book/btn.png".
            backgroundImg = xmlPath+"/"+ node.selectSingleNode("BACKGROUND").getText();
        }

        // The XPath names here use mixed case and must match the XML exactly, unlike the all-caps
        // names around them.
        if (null != node.selectSingleNode("HAlignment")){
            // Radix 16: "10" gives 16 and "1A" gives 26; a value with a "0x" prefix throws
            // NumberFormatException.
            hAlignment = Integer.parseInt(node.selectSingleNode("HAlignment").getText(),16);
        }

        if (null != node.selectSingleNode("VAlignment")){
            vAlignment = Integer.parseInt(node.selectSingleNode("VAlignment").getText(),16);
        }

        if (null != node.selectSingleNode("FONT")){
            fontAttribute = new FontAttribute();
            fontAttribute.parseXmlData(node.selectSingleNode("FONT"),xmlPath);
        }

        if(null != node.selectSingleNode("INTERVAL")){
            // Unlike the alignments, INTERVAL is parsed as decimal, so "10" gives 10.
            interval = Integer.parseInt(node.selectSingleNode("INTERVAL").getText());
        }

        if(null != node.selectSingleNode("CONDITION")){
            condition = node.selectSingleNode("CONDITION").getText();
        }

        if (null != node.selectSingleNode("INITIALSCRIPT")){
            // INITIALSCRIPT, ENABLETYPE and SUPPORTDRAG are all decimal integers and default to 0
            // when absent.
            initialScript = Integer.parseInt(node.selectSingleNode("INITIALSCRIPT").getText());
        }

        if (null != node.selectSingleNode("ENABLETYPE")){
            enableType = Integer.parseInt(node.selectSingleNode("ENABLETYPE").getText());
        }

        if (null != node.selectSingleNode("SUPPORTDRAG")){
            supportDrag = Integer.parseInt(node.selectSingleNode("SUPPORTDRAG").getText());
        }
    }
}
