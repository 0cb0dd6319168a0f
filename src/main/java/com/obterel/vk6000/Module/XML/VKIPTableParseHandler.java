/*
 * Turns an IP-table XML document, read through SAX, into a flat list of MappingData objects.
 * PJLink, Telnet and ONVIF section elements set flags that decide which subclass a device element
 * creates, and an extender element creates an ExtenderMappingData directly. The object being built
 * sits on objectStack: endElement writes each field element's text into the top object, and the
 * closing device or extender tag pops that object into mappingDatas. Read the results with
 * getMappingDatas once parsing has finished.
 */
package com.obterel.vk6000.Module.XML;

import com.obterel.vk6000.Model.IpMapping.ExtenderMappingData;
import com.obterel.vk6000.Model.IpMapping.MappingData;
import com.obterel.vk6000.Model.IpMapping.ONVIFMappingData;
import com.obterel.vk6000.Model.IpMapping.PJLinkMappingData;
import com.obterel.vk6000.Model.IpMapping.TelnetMappingData;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VKIPTableParseHandler extends DefaultHandler {
    
    /**
     * Holds the qNames of open elements, pushed and popped in step with start and end tags.
     */
    private Stack elementStack = new Stack();
    
    /**
     * Objects still being filled; a device pushed inside an open extender sits above it and
     * receives the field values until it is popped.
     */
    private Stack objectStack = new Stack();

    /**
     * Null before the first start tag, so characters ignores any text that comes before it.
     */
    private StringBuffer buf;
    
    /**
     * A section flag is set by its opening tag, matched case-insensitively, and cleared by its
     * closing tag, matched exactly. When more than one is set, PJLink wins over Telnet, and Telnet
     * over ONVIF.
     */
    private boolean bPjlink=false;
    private boolean bTelnet=false;
    private boolean bOnvif=false;
    private boolean bExtender=false;
    
    /**
     * Filled in order of closing tags and never cleared, so reusing the handler for a second parse
     * adds to the earlier results.
     */
    ArrayList<MappingData> mappingDatas = new ArrayList<MappingData>();
    
	@Override
	public void startDocument() throws SAXException {
	} 

    @Override
	public void endDocument() throws SAXException {

	}
    
    @Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
    	
    	elementStack.push(qName);
		// A new buffer for every element, so text a parent held before a child opened is dropped.
		buf = new StringBuffer();
    	if (VKXmlParser.ELEMENT_TAG_PJLINK.equalsIgnoreCase(qName)) {
    		bPjlink=true;
			}
    	if (VKXmlParser.ELEMENT_TAG_TELNET.equalsIgnoreCase(qName)) {
    		bTelnet=true;
			}
    	if (VKXmlParser.ELEMENT_TAG_ONVIF.equalsIgnoreCase(qName)) {
    		bOnvif=true;
			}
    	if (VKXmlParser.ELEMENT_TAG_EXTENDER.equalsIgnoreCase(qName)) {
    		bExtender=true;
			// The extender is popped and added to mappingDatas when its element ends, and
			// bExtender is cleared then.
			ExtenderMappingData extenderMappingData = new ExtenderMappingData();
			objectStack.push(extenderMappingData);
			}
    	// A device is only pushed inside a PJLink, Telnet or ONVIF section; elsewhere nothing is
    	// pushed here and nothing is popped at its end tag.
    	if (VKXmlParser.ELEMENT_TAG_DEVICE.equalsIgnoreCase(qName)) {
    		if(bPjlink)
    		{
    			PJLinkMappingData pjLinkMappingData = new PJLinkMappingData();
    			objectStack.push(pjLinkMappingData);
    		}
    		else if(bTelnet)
    		{
    			TelnetMappingData telnetMappingData = new TelnetMappingData();
    			objectStack.push(telnetMappingData);
    		}
    		else if(bOnvif)
    		{
    			ONVIFMappingData onvifMappingData = new ONVIFMappingData();
    			objectStack.push(onvifMappingData);
    		}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		elementStack.pop();
		// Field tags below are matched by exact, case-sensitive qName.
		String value = buf.toString();
		if (VKXmlParser.ELEMENT_TAG_NAME.equals(qName)) {
			// Common fields go to the top object, which is a device or, outside any device, the
			// enclosing extender.
			MappingData mappingData = (MappingData) objectStack.peek();
			mappingData.setDeviceName(value);
		}
		if (VKXmlParser.ELEMENT_TAG_SERIALNUMBER.equals(qName)) {
			MappingData mappingData = (MappingData) objectStack.peek();
			// Integer.valueOf does not trim, so empty text or " 12" throws NumberFormatException.
			mappingData.setSerialNumber(Integer.valueOf(value));
		}
		if (VKXmlParser.ELEMENT_TAG_IP.equals(qName)) {
			MappingData mappingData = (MappingData) objectStack.peek();
			mappingData.setIp(value);
		}
		if (VKXmlParser.ELEMENT_TAG_MAC.equals(qName)) {
			MappingData mappingData = (MappingData) objectStack.peek();
			mappingData.setMac(value);
		}
		if (VKXmlParser.ELEMENT_TAG_END_CHAR.equals(qName)) {
			MappingData mappingData = (MappingData) objectStack.peek();
			mappingData.setEndChar(value);
		}
		if (VKXmlParser.ELEMENT_TAG_END_CHAR_TYPE.equals(qName)) {
			MappingData mappingData = (MappingData) objectStack.peek();
			mappingData.setEndCharType(value);
		}
		// Protocol-specific fields are cast to the section's subclass; ONVIF takes no port.
		if (bPjlink) {
			if (VKXmlParser.ELEMENT_TAG_PORT.equals(qName)) {
				PJLinkMappingData pjLinkMappingData = (PJLinkMappingData) objectStack.peek();
				pjLinkMappingData.setPort(value);
			}
			if (VKXmlParser.ELEMENT_TAG_PASSWORD.equals(qName)) {
				PJLinkMappingData pjLinkMappingData = (PJLinkMappingData) objectStack.peek();
				pjLinkMappingData.setPassword(value);
			}
		}
		if (bTelnet) {
			if (VKXmlParser.ELEMENT_TAG_PORT.equals(qName)) {
				TelnetMappingData telnetMappingData = (TelnetMappingData) objectStack.peek();
				telnetMappingData.setPort(value);
			}
			if (VKXmlParser.ELEMENT_TAG_PASSWORD.equals(qName)) {
				TelnetMappingData telnetMappingData = (TelnetMappingData) objectStack.peek();
				telnetMappingData.setPassword(value);
			}
			if (VKXmlParser.ELEMENT_TAG_USERNAME.equals(qName)) {
				TelnetMappingData telnetMappingData = (TelnetMappingData) objectStack.peek();
				telnetMappingData.setUsername(value);
			}
		}
		if (bOnvif) {
			if (VKXmlParser.ELEMENT_TAG_PASSWORD.equals(qName)) {
				ONVIFMappingData onvifMappingData = (ONVIFMappingData) objectStack.peek();
				onvifMappingData.setPassword(value);
			}
			if (VKXmlParser.ELEMENT_TAG_USERNAME.equals(qName)) {
				ONVIFMappingData onvifMappingData = (ONVIFMappingData) objectStack.peek();
				onvifMappingData.setUsername(value);
			}
		}
		// Uses the same flag precedence as startElement, so the cast matches the type that was
		// pushed.
		if (VKXmlParser.ELEMENT_TAG_DEVICE.equals(qName)) {
		if (bPjlink) {
			PJLinkMappingData pjLinkMappingData = (PJLinkMappingData) objectStack.pop();
			mappingDatas.add(pjLinkMappingData);
		}
		else if (bTelnet) {
			TelnetMappingData telnetMappingData = (TelnetMappingData) objectStack.pop();
			mappingDatas.add(telnetMappingData);
		}
		else if (bOnvif) {
			ONVIFMappingData onvifMappingData = (ONVIFMappingData) objectStack.pop();
			mappingDatas.add(onvifMappingData);
		}
		}
		if (VKXmlParser.ELEMENT_TAG_PJLINK.equals(qName))
		bPjlink=false;
		if (VKXmlParser.ELEMENT_TAG_TELNET.equals(qName))
		bTelnet=false;
		if (VKXmlParser.ELEMENT_TAG_ONVIF.equals(qName))
		bOnvif=false;
		// Any devices inside the extender were added at their own end tags, so the extender lands
		// after them in the list.
		if (VKXmlParser.ELEMENT_TAG_EXTENDER.equals(qName)) {
			ExtenderMappingData extenderMappingData = (ExtenderMappingData) objectStack.pop();
			mappingDatas.add(extenderMappingData);
			bExtender=false;
		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text can arrive in several chunks for one element, so it is appended rather than
		// assigned.
		if (null != buf) {
			for (int i = start; i < start + length; i++) {
				{
					buf.append(ch[i]);
				}
			}
		}
	}
	
	private Object currentElement() {
		return elementStack.peek();
	}

	/**
	 * Returns the handler's own list, so changes made by a caller show up here too.
	 */
	public ArrayList<MappingData> getMappingDatas() {
        return this.mappingDatas;
    }

}
