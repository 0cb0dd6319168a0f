/*
 * Fills a tool tip from the text, background colour and font children of a node, keeping the
 * defaults wherever a child is missing.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Node;

/**
 * Tool tip of a button: its text, background colour (as written in the file) and font.
 */
public class TipProperties implements XmlUtilityInterface {
    private String text = "";
    private String backgroundColor = "";
    /**
     * Stays null until a font child is parsed, so callers must check it before use.
     */
    private FontAttribute fontAttribute;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public FontAttribute getFontAttribute() {
        return fontAttribute;
    }

    public void setFontAttribute(FontAttribute fontAttribute) {
        this.fontAttribute = fontAttribute;
    }

    @Override
    public String toString() {
        return "TipProperties{" +
                "text='" + text + '\'' +
                ", backgroundColor='" + backgroundColor + '\'' +
                ", fontAttribute=" + fontAttribute +
                '}';
    }

    @Override
    public void parseXmlData(Node node, String xmlPath) {
        if (null != node.selectSingleNode(ELEMENT_TAG_TEXT))
            this.text = node.selectSingleNode(ELEMENT_TAG_TEXT).getText();
        if (null != node.selectSingleNode(ELEMENT_TAG_BACKGROUNDCOLOR))
            this.backgroundColor = node.selectSingleNode(ELEMENT_TAG_BACKGROUNDCOLOR).getText();
        if (null != node.selectSingleNode(ELEMENT_TAG_FONT)) {
            // A fresh FontAttribute reads the font child, and xmlPath is passed to it unchanged.
            fontAttribute = new FontAttribute();
            fontAttribute.parseXmlData(node.selectSingleNode(ELEMENT_TAG_FONT), xmlPath);
        }
    }
}
