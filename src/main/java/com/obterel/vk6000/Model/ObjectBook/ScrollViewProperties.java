/*
 * Holds the settings of a scrollable view read from one XML node: a name, alpha text, a background
 * image path and a bound width and height, plus an ObjectBook instance. parseXmlData copies only
 * the child elements that exist, so any missing element leaves its field at its earlier value or
 * its default (empty string or zero). The getters and setters read or replace the fields after
 * parsing.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Node;

public class ScrollViewProperties implements XmlUtilityInterface {
    private String name = "";
    private String alphaValue = "";
    private String backgroundImg = "";
    private int boundWidth;
    private int boundHeight;
    /**
     * Starts as a new ObjectBook and parseXmlData never replaces it, so only setObjectBook swaps
     * it out.
     */
    private ObjectBook objectBook = new ObjectBook();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlphaValue() {
        return alphaValue;
    }

    public void setAlphaValue(String alphaValue) {
        this.alphaValue = alphaValue;
    }

    public String getBackgroundImg() {
        return backgroundImg;
    }

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }

    public int getBoundWidth() {
        return boundWidth;
    }

    public void setBoundWidth(int boundWidth) {
        this.boundWidth = boundWidth;
    }

    public int getBoundHeight() {
        return boundHeight;
    }

    public void setBoundHeight(int boundHeight) {
        this.boundHeight = boundHeight;
    }

    public ObjectBook getObjectBook() {
        return objectBook;
    }

    public void setObjectBook(ObjectBook objectBook) {
        this.objectBook = objectBook;
    }

    @Override
    public String toString() {
        return "ScrollViewProperties{" +
                "name='" + name + '\'' +
                ", alphaValue='" + alphaValue + '\'' +
                ", backgroundImg='" + backgroundImg + '\'' +
                ", boundWidth='" + boundWidth + '\'' +
                ", boundHeight='" + boundHeight + '\'' +
                ", objectBook=" + objectBook +
                '}';
    }

    @Override
    public void parseXmlData(Node node, String xmlParentFolderPath) {
        if (node.selectSingleNode("NAME") != null) {
            // Each element is looked up twice, once for the null test and once to read its text.
            name = node.selectSingleNode("NAME").getText();
        }
        if (node.selectSingleNode("ALPHAVALUE") != null) {
            // Alpha is kept as raw text here, with no numeric parsing.
            alphaValue = node.selectSingleNode("ALPHAVALUE").getText();
        }
        if (node.selectSingleNode("BACKGROUND") != null) {
            // The background is joined to the XML's folder, e.g. folder "/data/book" and text
            // "bg.png" give "/data/book/bg.png"; the text is appended even if it is already an
            // absolute path.
            backgroundImg = xmlParentFolderPath + "/" + node.selectSingleNode("BACKGROUND").getText();
        }
        if (node.selectSingleNode("BOUNDWIDTH") != null) {
            // Width and height must be decimal text; parseInt throws NumberFormatException on
            // blank or non-numeric text, and fields not yet read then keep their old values.
            boundWidth = Integer.parseInt(node.selectSingleNode("BOUNDWIDTH").getText());
        }
        if (node.selectSingleNode("BOUNDHEIGHT") != null) {
            boundHeight = Integer.parseInt(node.selectSingleNode("BOUNDHEIGHT").getText());
        }
    }
}
