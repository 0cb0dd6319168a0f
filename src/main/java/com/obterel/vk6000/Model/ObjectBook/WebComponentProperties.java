/*
 * Holds a web component's page address and background image path, both starting as empty strings,
 * and fills them from one XML node when parseXmlData is called.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Node;

/**
 * Web component settings: the page it opens and the background image shown while it loads.
 */
public class WebComponentProperties implements XmlUtilityInterface {
    private String url = "";
    private String background = "";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    @Override
    public String toString() {
        return "WebComponentProperties{" +
                "url='" + url + '\'' +
                ", background='" + background + '\'' +
                '}';
    }

    @Override
    public void parseXmlData(Node node, String resPath) {
        // Each child tag is looked up on its own. A missing tag keeps the field's current value,
        // so a second parse with a sparser node does not clear what an earlier one set.
        if (null != node.selectSingleNode(ELEMENT_TAG_URLPATH))
            this.url = node.selectSingleNode(ELEMENT_TAG_URLPATH).getText();
        // The background text becomes a path under resPath. For example, resPath "res" and text
        // "bg.png" give "res/bg.png". The URL is stored exactly as written.
        if (null != node.selectSingleNode(ELEMENT_TAG_BACKGROUND))
            this.background = resPath + "/" + node.selectSingleNode(ELEMENT_TAG_BACKGROUND).getText();
    }
}
