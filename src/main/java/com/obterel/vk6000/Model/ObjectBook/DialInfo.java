/*
 * Holds a dial entry's dial id, connect-label id and send string, filled from XML child elements
 * by parseXmlData.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Node;

public class DialInfo implements XmlUtilityInterface {
    String dialID;
    String connectLabelID;
    String sendString;

    /**
     * Fields start empty so a missing XML element leaves an empty string rather than null.
     */
    public DialInfo(){
        dialID = "";
        connectLabelID = "";
        sendString = "";
    }
    public String getDialID() {
        return dialID;
    }

    public void setDialID(String dialID) {
        this.dialID = dialID;
    }

    public String getConnectLabelID() {
        return connectLabelID;
    }

    public void setConnectLabelID(String connectLabelID) {
        this.connectLabelID = connectLabelID;
    }

    public String getSendString() {
        return sendString;
    }

    public void setSendString(String sendString) {
        this.sendString = sendString;
    }

    @Override
    public void parseXmlData(Node xmlNode, String objType) {
        if (xmlNode.selectSingleNode("DIALID") != null)
            dialID = xmlNode.selectSingleNode("DIALID").getText();
        if (xmlNode.selectSingleNode("CONNECTLABELID") != null)
            connectLabelID = xmlNode.selectSingleNode("CONNECTLABELID").getText();
        if (xmlNode.selectSingleNode("SENDSTRING") != null)
            sendString = xmlNode.selectSingleNode("SENDSTRING").getText();
    }
}
