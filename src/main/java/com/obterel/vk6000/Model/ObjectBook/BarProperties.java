/*
 * Describes a bar-style control parsed from a dom4j node: its name and mode, a value range and
 * current value from VALUE, and image and colour settings for three drawn parts from THUMB, MINMUM
 * and MAXMUM. parseXmlData reads each child only if present and otherwise keeps the field
 * defaults. Numeric attributes go through Integer.valueOf and colours through Color.parseColor, so
 * malformed text throws and stops the parse with the earlier fields already set. Image attributes
 * are prefixed with xmlPath and a slash.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Color;
import android.util.Log;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Element;
import org.dom4j.Node;

public class BarProperties implements XmlUtilityInterface {
    private String barName = "";
    private String mode = "";
    /**
     * Kept as raw strings, unlike level and currentVal. Stays null when VALUE or its min attribute
     * is missing, and toString then prints "null".
     */
    private String minVal;
    /**
     * Like minVal, this is null unless VALUE carries a max attribute.
     */
    private String maxVal;
    private int level;
    private int currentVal;
    private int type;
    private String valueType = "";
    /**
     * Filled from the VALUE element's length attribute, not from an attribute of the same name.
     */
    private int paddingZero;

    /**
     * The drawImg, img and color of MINMUM land in these bg fields.
     */
    private String bgImgType = "";
    private String bgImg = "";
    /**
     * Stays 0 when no color attribute is given. 0 is the int for a fully transparent colour in
     * android.graphics.Color.
     */
    private int bgColor;

    /**
     * The drawImg, img and color of MAXMUM land in these progress fields.
     */
    private String progressImgType = "";
    private String progressImg = "";
    private int progressColor;

    private String thumbImgType = "";
    private String thumbImg = "";
    private int thumbColor;

    /**
     * Set from the CONDITION child's text by parseXmlData.
     */
    private String condition = "";

    public int getPaddingZero() {
        return paddingZero;
    }

    public void setPaddingZero(int paddingZero) {
        this.paddingZero = paddingZero;
    }

    public String getBarName() {
        return barName;
    }

    public void setBarName(String barName) {
        this.barName = barName;
    }

    public String getBgImg() {
        return bgImg;
    }

    public void setBgImg(String bgImg) {
        this.bgImg = bgImg;
    }

    public String getBgImgType() {
        return bgImgType;
    }

    public void setBgImgType(String bgImgType) {
        this.bgImgType = bgImgType;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getCurrentVal() {
        return currentVal;
    }

    public void setCurrentVal(int currentVal) {
        this.currentVal = currentVal;
    }

    public String getMaxVal() {
        return maxVal;
    }

    public void setMaxVal(String maxVal) {
        this.maxVal = maxVal;
    }

    public String getMinVal() {
        return minVal;
    }

    public void setMinVal(String minVal) {
        this.minVal = minVal;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getProgressImg() {
        return progressImg;
    }

    public void setProgressImg(String progressImg) {
        this.progressImg = progressImg;
    }

    public String getProgressImgType() {
        return progressImgType;
    }

    public void setProgressImgType(String progressImgType) {
        this.progressImgType = progressImgType;
    }

    public int getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public String getThumbImg() {
        return thumbImg;
    }

    public void setThumbImg(String thumbImg) {
        this.thumbImg = thumbImg;
    }

    public String getThumbImgType() {
        return thumbImgType;
    }

    public void setThumbImgType(String thumbImgType) {
        this.thumbImgType = thumbImgType;
    }

    public int getThumbColor() {
        return thumbColor;
    }

    public void setThumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    @Override
    public String toString() {
        return "BarProperties{" +
                "barName='" + barName + '\'' +
                ", mode='" + mode + '\'' +
                ", minVal=" + minVal +
                ", maxVal=" + maxVal +
                ", level=" + level +
                ", currentVal=" + currentVal +
                ", type=" + type +
                ", valueType='" + valueType + '\'' +
                ", paddingZero=" + paddingZero +
                ", bgImgType='" + bgImgType + '\'' +
                ", bgImg='" + bgImg + '\'' +
                ", bgColor=" + bgColor +
                ", progressImgType='" + progressImgType + '\'' +
                ", progressImg='" + progressImg + '\'' +
                ", progressColor=" + progressColor +
                ", thumbImgType='" + thumbImgType + '\'' +
                ", thumbImg='" + thumbImg + '\'' +
                ", thumbColor=" + thumbColor +
                '}';
    }

    @Override
    public void parseXmlData(Node node, String xmlPath) {
        // Logs the whole node's XML at error level under tag "bar" on every parse.
        Log.e("bar",node.asXML());

        if (null != node.selectSingleNode("NAME")){
            barName = node.selectSingleNode("NAME").getText();
        }

        if (null != node.selectSingleNode("MODE")){
            mode = node.selectSingleNode("MODE").getText();
        }

        //value
        if (null != node.selectSingleNode("VALUE")){
            // The VALUE child must be an element for this cast to succeed.
            Element element = (Element) node.selectSingleNode("VALUE");

            if (null != element.attributeValue("min")){
                minVal = element.attributeValue("min");
            }

            if (null != element.attributeValue("max")){
                maxVal = element.attributeValue("max");
            }


            if (null != element.attributeValue("level")){
                // Integer.valueOf throws on text like "1.5", so level, current, type and length
                // must be plain integers.
                level = Integer.valueOf(element.attributeValue("level"));
            }


            if (null != element.attributeValue("current")){
                currentVal = Integer.valueOf(element.attributeValue("current"));
            }

            if (null != element.attributeValue("type")){
                type = Integer.valueOf(element.attributeValue("type"));
            }

            if (null != element.attributeValue("valueType")){
                valueType = element.attributeValue("valueType");
            }

            if (null != element.attributeValue("length")){
                paddingZero = Integer.valueOf(element.attributeValue("length"));
            }
        }

        //thumb
        if (null != node.selectSingleNode("THUMB")){
            Element element = (Element) node.selectSingleNode("THUMB");

            if (null != element.attributeValue("drawImg")){
                // The drawImg text is stored as given and is not interpreted here.
                thumbImgType = element.attributeValue("drawImg");
            }

            if (null != element.attributeValue("img")){
                // For xmlPath "/data/book" and img "thumb.png", this gives "/data/book/thumb.png".
                thumbImg = xmlPath+"/"+ element.attributeValue("img");
            }

            if (null != element.attributeValue("color")){
                // Colours are written with a 0x prefix, and replacing it with # lets
                // Color.parseColor accept them. For example "0xFF0000" becomes "#FF0000", and
                // "0x80FF0000" becomes "#80FF0000" with alpha 0x80. Any other form makes
                // parseColor throw IllegalArgumentException.
                thumbColor = Color.parseColor(element.attributeValue("color").replace("0x","#"));
            }
        }

        //minmum
        if (null != node.selectSingleNode("MINMUM")) {
            // MINMUM fills the background fields (bgImgType, bgImg, bgColor).
            Element element = (Element) node.selectSingleNode("MINMUM");

            if (null != element.attributeValue("drawImg")){
                bgImgType = element.attributeValue("drawImg");
            }

            if (null != element.attributeValue("img")){
                bgImg = xmlPath+"/"+ element.attributeValue("img");
            }

            if (null != element.attributeValue("color")){
                bgColor = Color.parseColor(element.attributeValue("color").replace("0x","#"));
            }
        }

        //maxmum
        if (null != node.selectSingleNode("MAXMUM")) {
            // MAXMUM fills the progress fields (progressImgType, progressImg, progressColor).
            Element element = (Element) node.selectSingleNode("MAXMUM");

            if (null != element.attributeValue("drawImg")){
                progressImgType = element.attributeValue("drawImg");
            }

            if (null != element.attributeValue("img")){
                progressImg = xmlPath+"/"+ element.attributeValue("img");
            }

            if (null != element.attributeValue("color")){
                progressColor = Color.parseColor(element.attributeValue("color").replace("0x","#"));
            }
        }

        if(null != node.selectSingleNode("CONDITION")){
            condition = node.selectSingleNode("CONDITION").getText();
        }
    }
}
