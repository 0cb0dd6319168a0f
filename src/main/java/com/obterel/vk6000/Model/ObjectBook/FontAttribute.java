/*
 * Holds a text's font name, size, color, style flags and an OS-dependent font name; parseXmlData
 * fills them from the attributes of one XML element, and toString prints all seven as text. Fields
 * start at defaults (empty names, size 0, black, no styles), and an attribute absent from the
 * element leaves its field unchanged.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Color;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Font of a text, read from the attributes of a FONT element; "1" turns a style flag on.
 */
public class FontAttribute implements XmlUtilityInterface {
    private String name = "";
    private float size = 0;
    /**
     * A packed ARGB int as android.graphics.Color uses, not a string.
     */
    private int color = Color.BLACK;
    private boolean bold = false;
    private boolean italic = false;
    private boolean underline = false;
    private String osDepend = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public String getOsDepend() {
        return osDepend;
    }

    public void setOsDepend(String osDepend) {
        this.osDepend = osDepend;
    }

    @Override
    public String toString() {
        return "FontAttribute{" +
                "name='" + name + '\'' +
                ", size=" + size +
                ", color=" + color +
                ", bold=" + bold +
                ", italic=" + italic +
                ", underline=" + underline +
                ", osDepend='" + osDepend + '\'' +
                '}';
    }

    @Override
    public void parseXmlData(Node node, String xmlPath) {
        // Cast without a check: a node that is not an Element throws ClassCastException.
        Element element = (Element) node;

        if (null != element.attributeValue(ELEMENT_TAG_FONT_NAME))
            this.name = element.attributeValue(ELEMENT_TAG_FONT_NAME);
        // Float.valueOf throws NumberFormatException for a non-numeric size such as "large"; "12"
        // gives 12.0f.
        if (null != element.attributeValue(ELEMENT_TAG_FONT_SIZE))
            this.size = Float.valueOf(element.attributeValue(ELEMENT_TAG_FONT_SIZE));
        // A 0x prefix is swapped for #, so "0xFF0000" becomes "#FF0000", which Color.parseColor
        // reads as opaque red; text it cannot parse throws IllegalArgumentException.
        if (null != element.attributeValue(ELEMENT_TAG_FONT_COLOR))
            this.color = Color.parseColor(element.attributeValue(ELEMENT_TAG_FONT_COLOR).replace("0x", "#"));
        // Only "1" sets the flag; "0", "true" or any other text clears it.
        if (null != element.attributeValue(ELEMENT_TAG_FONT_BOLD))
            this.bold = element.attributeValue(ELEMENT_TAG_FONT_BOLD).equalsIgnoreCase("1");
        if (null != element.attributeValue(ELEMENT_TAG_FONT_ITALIC))
            this.italic = element.attributeValue(ELEMENT_TAG_FONT_ITALIC).equalsIgnoreCase("1");
        if (null != element.attributeValue(ELEMENT_TAG_FONT_UNDERLINE))
            this.underline = element.attributeValue(ELEMENT_TAG_FONT_UNDERLINE).equalsIgnoreCase("1");
        // Stored as given, separate from the plain font name.
        if (null != element.attributeValue(ELEMENT_TAG_FONT_NAME_OS_DEPEND))
            this.osDepend = element.attributeValue(ELEMENT_TAG_FONT_NAME_OS_DEPEND);
    }
}
