/*
 * Holds an action id and a port list, read as raw strings from the actid and portlist attributes
 * of an XML element. parseXmlData casts the node to a dom4j Element, so callers must pass an
 * element node.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Element;
import org.dom4j.Node;

public class AutoActionAttribute implements XmlUtilityInterface {
    private String actionId = "";
    private String portList = "";

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getPortList() {
        return portList;
    }

    public void setPortList(String portList) {
        this.portList = portList;
    }

    @Override
    public String toString() {
        return "AutoActionAttribute{" +
                "actionId='" + actionId + '\'' +
                ", portList='" + portList + '\'' +
                '}';
    }

    @Override
    public void parseXmlData(Node node, String xmlPath) {
        // A non-element node here throws ClassCastException.
        Element element = (Element)node;

        // dom4j's attributeValue returns null for a missing attribute, so an absent attribute
        // keeps the current value, which starts as an empty string.
        if (null != element.attributeValue("actid")){
            this.actionId = element.attributeValue("actid");
        }

        if (null != element.attributeValue("portlist")){
            this.portList = element.attributeValue("portlist");
        }
    }
}
