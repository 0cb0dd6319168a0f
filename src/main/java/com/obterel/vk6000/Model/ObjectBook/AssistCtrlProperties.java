/*
 * Reads a control's background image path and a nested VideoDeviceInfo block from a dom4j node and
 * exposes them through getters and setters. parseXmlData is the only code here that creates the
 * VideoDeviceInfo, so getDeviceInfo returns null until a parse has run. After a parse it returns
 * an object even when the DEVICEINFO child is absent.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Node;

public class AssistCtrlProperties implements XmlUtilityInterface {
    private String m_background = "";
    private VideoDeviceInfo m_deviceInfo;


    public String getBackground() {
        return m_background;
    }

    public void setBackground(String m_background) {
        this.m_background = m_background;
    }

    public VideoDeviceInfo getDeviceInfo() {
        return m_deviceInfo;
    }

    public void setDeviceInfo(VideoDeviceInfo m_deviceInfo) {
        this.m_deviceInfo = m_deviceInfo;
    }

    @Override
    public String toString() {
        return "AssistCtrlProperties{" +
                "m_background='" + m_background + '\'' +
                ", m_deviceInfo=" + m_deviceInfo +
                '}';
    }


    @Override
    public void parseXmlData(Node node, String xmlPath) {

        if(null != node.selectSingleNode("BACKGROUND")){
            // The text is joined to xmlPath with a slash, so xmlPath "/data/book" and text
            // "bg.png" give "/data/book/bg.png".
            m_background = xmlPath+"/"+ node.selectSingleNode("BACKGROUND").getText();
        }

        // The object is created before the DEVICEINFO check, so a node without that child still
        // yields an object holding VideoDeviceInfo's own defaults.
        m_deviceInfo = new VideoDeviceInfo();
        if(null != node.selectSingleNode("DEVICEINFO")){
            m_deviceInfo.parseXmlData(node.selectSingleNode("DEVICEINFO"),xmlPath);
        }
    }
}
