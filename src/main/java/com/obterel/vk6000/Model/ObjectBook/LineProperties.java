/*
 * Holds a line object's name and drawing settings: border width, colour and style, dash lengths,
 * background type, image and alpha. parseXmlData takes the name from a NAME child and the other
 * values from attributes on an OBJDRAWING child. In this class, background, bgColor and the two
 * alignments are set only through their setters.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Color;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Element;
import org.dom4j.Node;

public class LineProperties implements XmlUtilityInterface {
    private String name;
    /**
     * Numeric fields stay 0 when the XML omits them; the string fields start empty.
     */
    private float border;
    private int borderColor;
    /**
     * borderType holds an integer style code, and the dash and gap lengths are kept exactly as
     * given in the XML.
     */
    private int borderType;
    private float dotLineLength;
    private float dotSpaceLength;
    private String background;
    private String bgType;
    private String bgImg;
    private int bgColor;
    private String condition;

    private double alphaValue;
    private int hAlignment;
    private int vAlignment;

    private FontAttribute fontAttribute;

    public LineProperties(){
        this.name = "";
        this.background = "";

        this.bgType = "";
        this.bgImg = "";
        this.condition = "";

    }

    public int getBorderType() {
        return borderType;
    }

    public void setBorderType(int borderType) {
        this.borderType = borderType;
    }

    public float getDotLineLength() {
        return dotLineLength;
    }

    public void setDotLineLength(float dotLineLength) {
        this.dotLineLength = dotLineLength;
    }

    public float getDotSpaceLength() {
        return dotSpaceLength;
    }

    public void setDotSpaceLength(float dotSpaceLength) {
        this.dotSpaceLength = dotSpaceLength;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public float getBorder() {
        return border;
    }

    public void setBorder(float border) {
        this.border = border;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getAlphaValue() {
        return alphaValue;
    }

    public void setAlphaValue(double alphaValue) {
        this.alphaValue = alphaValue;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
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

    public String getBgType() {
        return bgType;
    }

    public void setBgType(String bgType) {
        this.bgType = bgType;
    }

    public String getBgImg() {
        return bgImg;
    }

    public void setBgImg(String bgImg) {
        this.bgImg = bgImg;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    @Override
    public void parseXmlData(Node node, String tag) {
        if(node.selectSingleNode("NAME") != null)
            this.name = node.selectSingleNode("NAME").getText();
        if(node.selectSingleNode("OBJDRAWING") != null) {
            Element obj_drawing_ele = (Element) node.selectSingleNode("OBJDRAWING");
            if (obj_drawing_ele.attributeValue("bktype") != null)
                this.bgType = obj_drawing_ele.attributeValue("bktype");
            // A malformed number in alpha, border, borderType or either dash length throws
            // NumberFormatException there, leaving the later fields unchanged.
            if (obj_drawing_ele.attributeValue("alpha") != null)
                this.alphaValue = Double.parseDouble(obj_drawing_ele.attributeValue("alpha"));
            if (obj_drawing_ele.attributeValue("border") != null)
                this.border = Float.parseFloat(obj_drawing_ele.attributeValue("border"));
            if (obj_drawing_ele.attributeValue("borderType") != null)
                this.borderType = Integer.parseInt(obj_drawing_ele.attributeValue("borderType"));
            if (obj_drawing_ele.attributeValue("dotLineLength") != null)
                this.dotLineLength = Float.parseFloat(obj_drawing_ele.attributeValue("dotLineLength"));
            if (obj_drawing_ele.attributeValue("dotSpaceLength") != null)
                this.dotSpaceLength = Float.parseFloat(obj_drawing_ele.attributeValue("dotSpaceLength"));
            // The border colour uses the same 0x-to-# rewrite so Color.parseColor accepts it:
            // 0x80000000 becomes #80000000, black at about half alpha.
            if (obj_drawing_ele.attributeValue("borderColor") != null)
                this.borderColor = Color.parseColor(obj_drawing_ele.attributeValue("borderColor").replace("0x", "#"));
        }
    }

}
