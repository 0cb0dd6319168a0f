/*
 * SAX callbacks build a list of ControllerInfo, one for each CONTROLLER start tag met inside
 * CONNECTLIST, and attach each EXTENDER to the controller still open. Two fields carry state
 * between callbacks: bConnectList marks being inside CONNECTLIST, and controllerInfo is the open
 * controller, cleared at its end tag. Read getConnectionList once parsing has finished.
 */
package com.obterel.vk6000.Module.XML;

import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;
import com.obterel.vk6000.Model.ObjectBook.ExtenderInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the controllers of a viewer's CONNECTLIST: each CONTROLLER (id, mac)
 * with the EXTENDERs (name, extenderid, acpid, mac) listed inside it.
 */
public class VKConnectionParseHandler extends DefaultHandler {

    /**
     * Entries are added in document order. The getter hands out this same list, so parsing another
     * document with this handler appends to it.
     */
    private ArrayList<ControllerInfo> connectionList = new ArrayList<ControllerInfo>();

    private boolean bConnectList = false;

    private ControllerInfo controllerInfo = null;

    public ArrayList<ControllerInfo> getConnectionList() {
        return connectionList;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Tag names are compared without regard to case, so "ConnectList" counts too.
        if (VKXmlParser.ELEMENT_TAG_CONNECTLIST.equalsIgnoreCase(qName)) {
            bConnectList = true;
        }
        // Every element outside CONNECTLIST is ignored, including any CONTROLLER found there.
        if (!bConnectList)
            return;

        if (VKXmlParser.ELEMENT_TAG_CONTROLLER.equalsIgnoreCase(qName)) {
            controllerInfo = new ControllerInfo();
            String value = attributes.getValue(VKXmlParser.ELEMENT_TAG_CONTROLLER_ID);
            if (value != null)
                controllerInfo.setDid(Integer.parseInt(value.trim()));
            value = attributes.getValue(VKXmlParser.ELEMENT_TAG_CONTROLLER_MAC);
            if (value != null)
                controllerInfo.setMac(value);
            // The controller is added at its start tag. Its extenders are appended to its list in
            // place as they arrive.
            connectionList.add(controllerInfo);
        }

        // An EXTENDER with no open controller, meaning before the first CONTROLLER or after one
        // has closed, is dropped.
        if (VKXmlParser.ELEMENT_TAG_EXTENDER.equalsIgnoreCase(qName) && controllerInfo != null) {
            ExtenderInfo extenderInfo = new ExtenderInfo();
            String value = attributes.getValue(VKXmlParser.ELEMENT_TAG_EXTENDER_NAME);
            if (value != null)
                extenderInfo.setName(value);
            value = attributes.getValue(VKXmlParser.ELEMENT_TAG_EXTENDER_ID);
            // Numeric attributes are trimmed and parsed as decimal. A non-number throws
            // NumberFormatException out of the parse. Names and MACs are kept untrimmed.
            if (value != null)
                extenderInfo.setExtenderId(Integer.parseInt(value.trim()));
            value = attributes.getValue(VKXmlParser.ELEMENT_TAG_ACP_ID);
            if (value != null)
                extenderInfo.setAcpId(Integer.parseInt(value.trim()));
            value = attributes.getValue(VKXmlParser.ELEMENT_TAG_ATTR_MAC);
            if (value != null)
                extenderInfo.setMac(value);
            controllerInfo.getExtenderInfoList().add(extenderInfo);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (VKXmlParser.ELEMENT_TAG_CONNECTLIST.equalsIgnoreCase(qName)) {
            bConnectList = false;
        }
        if (VKXmlParser.ELEMENT_TAG_CONTROLLER.equalsIgnoreCase(qName)) {
            // Clearing here makes later extenders outside any controller get dropped instead of
            // attached to this one.
            controllerInfo = null;
        }
    }
}
