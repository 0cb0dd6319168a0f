/*
 * Holds the display settings of a static object read from one XML node: name, alpha, background
 * path, alignments, font, condition text, and optional drawing values for border width, dash
 * pattern, colors and corner arc. parseXmlData copies each child element that exists, always
 * replaces fontAttribute with a new FontAttribute filled from a FONT child if present, and takes
 * the optional values from attributes of an OBJDRAWING child. Any field whose source is missing
 * keeps its earlier value or default. toString lists only the core fields, not the drawing values.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Color;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Element;
import org.dom4j.Node;

public class StaticProperties implements XmlUtilityInterface {
    private String name = "";
    private double alphaValue;
    private String background = "";
    /**
     * bgImg, like bgType, is written only through its setter; parseXmlData puts the resolved
     * background path into background instead.
     */
    private String bgImg = "";
    private int hAlignment;
    private int vAlignment;
    /**
     * Null until parseXmlData runs or setFontAttribute is called.
     */
    private FontAttribute fontAttribute;
    private String condition = "";

    // 以下為可選資訊
    float border;
    int arcOffset;
    private int borderType;
    private float dotLineLength;
    private float dotSpaceLength;

    /**
     * Both colors hold packed ARGB ints from Color.parseColor and stay zero until an OBJDRAWING
     * attribute sets them.
     */
    private int borderColor;
    private int bgColor;
    /**
     * These flags become true only when the attribute text is exactly "1".
     */
    private boolean drawBkColor;
    private boolean drawBorderColor;

    /**
     * Never filled by parseXmlData; only setBgType writes it.
     */
    private String bgType = "";

    public float getBorder() {
        return border;
    }

    public void setBorder(float border) {
        this.border = border;
    }

    public int getArcOffset() {
        return arcOffset;
    }

    public void setArcOffset(int arcOffset) {
        this.arcOffset = arcOffset;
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

    public boolean isDrawBkColor() {
        return drawBkColor;
    }

    public void setDrawBkColor(boolean drawBkColor) {
        this.drawBkColor = drawBkColor;
    }

    public boolean isDrawBorderColor() {
        return drawBorderColor;
    }

    public void setDrawBorderColor(boolean drawBorderColor) {
        this.drawBorderColor = drawBorderColor;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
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

    public FontAttribute getFontAttribute() {
        return fontAttribute;
    }

    public void setFontAttribute(FontAttribute fontAttribute) {
        this.fontAttribute = fontAttribute;
    }

    @Override
    public String toString() {
        return "StaticProperties{" +
                "name='" + name + '\'' +
                ", alphaValue='" + alphaValue + '\'' +
                ", background='" + background + '\'' +
                ", bgImg='" + bgImg + '\'' +
                ", hAlignment='" + hAlignment + '\'' +
                ", vAlignment='" + vAlignment + '\'' +
                ", fontAttribute=" + fontAttribute +
                '}';
    }

    @Override
    public void parseXmlData(Node node, String xmlParentFolderPath) {
        if (node.selectSingleNode("NAME") != null) {
            name = node.selectSingleNode("NAME").getText();
        }
        if (node.selectSingleNode("BACKGROUND") != null) {
            // The path is built as folder + "/" + text, e.g. "/data/book" and "bg.png" give
            // "/data/book/bg.png".
            background = xmlParentFolderPath + "/" + node.selectSingleNode("BACKGROUND").getText();
        }
        if (node.selectSingleNode("HAlignment") != null) {
            // Alignments are read as base-16 text, e.g. "10" gives 16 and "0A" gives 10; text that
            // is not hexadecimal throws NumberFormatException.
            hAlignment = Integer.valueOf(node.selectSingleNode("HAlignment").getText(), 16);
        }
        if (node.selectSingleNode("VAlignment") != null) {
            vAlignment = Integer.valueOf(node.selectSingleNode("VAlignment").getText(), 16);
        }
        if (node.selectSingleNode("alpha") != null) {
            // Alpha comes from the lowercase "alpha" element and is parsed as a double.
            alphaValue = Double.parseDouble(node.selectSingleNode("alpha").getText());
        }

        // A new FontAttribute is made on every call, even with no FONT element, so the font is
        // non-null after parsing and any earlier font is dropped.
        fontAttribute = new FontAttribute();
        if (node.selectSingleNode("FONT") != null) {
            Node fontNode = node.selectSingleNode("FONT");
            fontAttribute.parseXmlData(fontNode, xmlParentFolderPath);
        }

        if (node.selectSingleNode("CONDITION") != null) {
            condition = node.selectSingleNode("CONDITION").getText();
        }

        // 以下為可選項值
        if (node.selectSingleNode("OBJDRAWING") != null) {
            // The cast is needed because attributeValue is an Element method, not a Node method.
            Element objDrawingElement = (Element) node.selectSingleNode("OBJDRAWING");
            if (objDrawingElement.attributeValue("border") != null) {
                // Each attribute is optional and parsed independently; a missing one leaves its
                // field unchanged.
                border = Float.parseFloat(objDrawingElement.attributeValue("border"));
            }
            if (objDrawingElement.attributeValue("borderType") != null) {
                borderType = Integer.parseInt(objDrawingElement.attributeValue("borderType"));
            }
            if (objDrawingElement.attributeValue("dotLineLength") != null) {
                dotLineLength = Float.parseFloat(objDrawingElement.attributeValue("dotLineLength"));
            }
            if (objDrawingElement.attributeValue("dotSpaceLength") != null) {
                dotSpaceLength = Float.parseFloat(objDrawingElement.attributeValue("dotSpaceLength"));
            }
            if (objDrawingElement.attributeValue("borderColor") != null) {
                String str = objDrawingElement.attributeValue("borderColor");
                // "0x" is swapped for "#" so Color.parseColor accepts it, e.g. "0xFF0000" becomes
                // "#FF0000", which is opaque red. Every "0x" in the text is replaced, not only a
                // leading one, and text that is not a valid color afterwards makes parseColor
                // throw IllegalArgumentException.
                borderColor = Color.parseColor(str.replace("0x", "#"));
            }
            if (objDrawingElement.attributeValue("drawBkColor") != null) {
                // compareTo(...) == 0 works as an equality test, so "1" gives true while "0",
                // "true" or "01" give false.
                drawBkColor = String.valueOf(objDrawingElement.attributeValue("drawBkColor")).compareTo("1") == 0;
            }
            if (objDrawingElement.attributeValue("drawBorderColor") != null) {
                drawBorderColor = String.valueOf(objDrawingElement.attributeValue("drawBorderColor")).compareTo("1") == 0;
            }
            if (objDrawingElement.attributeValue("color") != null) {
                String str = objDrawingElement.attributeValue("color");
                bgColor = Color.parseColor(str.replace("0x", "#"));
            }
            if (objDrawingElement.attributeValue("arcOffset") != null) {
                // The arc offset must be a decimal integer.
                arcOffset = Integer.parseInt(objDrawingElement.attributeValue("arcOffset"));
            }
        }
    }
}
