/*
 * Parses a video button's background image path, press action and device info from a dom4j node.
 * parseXmlData creates the AutoActionAttribute and ButtonVideoDeviceInfo objects before checking
 * for their XML children, so neither getter returns null after a parse, while before any parse
 * both return null. Missing children leave those objects with their own defaults.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Node;

public class ButtonVideoProperties implements XmlUtilityInterface {
    private AutoActionAttribute m_autoActionAttribute;
    private String m_backgroundImg = "";
    private ButtonVideoDeviceInfo m_deviceInfo;


    public AutoActionAttribute getAutoActionAttribute() {
        return m_autoActionAttribute;
    }

    public void setAutoActionAttribute(AutoActionAttribute m_autoActionAttribute) {
        this.m_autoActionAttribute = m_autoActionAttribute;
    }

    public String getBackgroundImg() {
        return m_backgroundImg;
    }

    public void setBackgroundImg(String m_backgroundImg) {
        this.m_backgroundImg = m_backgroundImg;
    }

    public ButtonVideoDeviceInfo getDeviceInfo() {
        return m_deviceInfo;
    }

    public void setDeviceInfo(ButtonVideoDeviceInfo m_deviceInfo) {
        this.m_deviceInfo = m_deviceInfo;
    }

    @Override
    public void parseXmlData(Node node, String xmlPath) {

        if(null != node.selectSingleNode("BACKGROUND")){
            // The text is joined to xmlPath with a slash, so xmlPath "/data/book" and text "v.png"
            // give "/data/book/v.png".
            m_backgroundImg = xmlPath+"/"+ node.selectSingleNode("BACKGROUND").getText();
        }

        // Created unconditionally, so a node without AUTOACTIONPRESS still yields an object with
        // an empty actionId and portList.
        m_autoActionAttribute =  new AutoActionAttribute();
        if(null != node.selectSingleNode("AUTOACTIONPRESS")){
            m_autoActionAttribute.parseXmlData(node.selectSingleNode("AUTOACTIONPRESS"),xmlPath);
        }

        // Created unconditionally; when DEVICEINFO exists it is passed to the subclass's
        // parseXmlData.
        m_deviceInfo = new ButtonVideoDeviceInfo();
        if(null != node.selectSingleNode("DEVICEINFO")){
            m_deviceInfo.parseXmlData(node.selectSingleNode("DEVICEINFO"),xmlPath);
        }
    }
}
