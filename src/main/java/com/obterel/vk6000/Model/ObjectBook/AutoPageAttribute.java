/*
 * Parses a page-link flag, channel type, port and device serial number from the attributes of an
 * XML element into typed fields. parseXmlData casts the node to Element and converts each present
 * attribute with Integer.valueOf. Absent attributes keep their defaults of false and 0. A
 * non-numeric value throws NumberFormatException, and any attributes after it are not parsed.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Element;
import org.dom4j.Node;

public class AutoPageAttribute implements XmlUtilityInterface {
    private boolean bLinkPage = false;
    private int channelType = 0;
    private int port = 0;
    private int devSerialNo = 0;


    public boolean isbLinkPage() {
        return bLinkPage;
    }

    public void setbLinkPage(boolean bLinkPage) {
        this.bLinkPage = bLinkPage;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getDevSerialNo() {
        return devSerialNo;
    }

    public void setDevSerialNo(int devSerialNo) {
        this.devSerialNo = devSerialNo;
    }

    @Override
    public String toString() {
        return "AutoPageAttribute{" +
                "bLinkPage=" + bLinkPage +
                ", channelType=" + channelType +
                ", port=" + port +
                ", devSerialNo=" + devSerialNo +
                '}';
    }

    @Override
    public void parseXmlData(Node node, String xmlPath) {
        // The node must be an Element, or the cast throws ClassCastException.
        Element element = (Element)node;

        if (null != element.attributeValue("linkpage")){
            // Any non-zero integer counts as true: "1" or "-2" gives true, and "0" gives false.
            // Text that is not an integer throws instead of giving false.
            this.bLinkPage = Integer.valueOf(element.attributeValue("linkpage"))!= 0;
        }

        if (null != element.attributeValue("channeltype")){
            this.channelType = Integer.valueOf(element.attributeValue("channeltype"));
        }

        if (null != element.attributeValue("port")){
            this.port = Integer.valueOf(element.attributeValue("port"));
        }

        if (null != element.attributeValue("devserialno")){
            this.devSerialNo = Integer.valueOf(element.attributeValue("devserialno"));
        }
    }
}
