/*
 * Holds a QR code object's name, opacity, background path, condition text and the string to
 * encode, read from a dom4j XML node. String fields start empty and alpha starts at 0;
 * parseXmlData overwrites each one only when its child element exists. toString labels itself
 * ImageProperties and prints only the name, alpha and background.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Node;

public class QRCodeProperties implements XmlUtilityInterface {
    private String							condition="";
    private String							qrCodeString="";
	private String							name="";
	private double 							alphaValue=0;
	private String 							background="";

	public String getQrCodeString() {
		return qrCodeString;
	}

	public void setQrCodeString(String qrCodeString) {
		this.qrCodeString = qrCodeString;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}


	public String getName() {
		return name;
	}

    public void setName(String name) {
		this.name = name;
	}

	public double getAlphaValue() {
		return alphaValue;
	}

	public void setAlphaValue(double alphaValue) {
		this.alphaValue = alphaValue;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	@Override
	public String toString() {
		return "ImageProperties{" +
				"name='" + name + '\'' +
				", alphaValue='" + alphaValue + '\'' +
				", background='" + background + '\'' +
				'}';
	}

	/**
	 * Each child element is read as raw text, except ALPHAVALUE, which is parsed as a double and
	 * throws NumberFormatException on bad text.
	 */
	public void parseXmlData(Node xmlNode,String workDir) {
		if(xmlNode.selectSingleNode("NAME") != null)
			this.name=xmlNode.selectSingleNode("NAME").getText();
		if(xmlNode.selectSingleNode("ALPHAVALUE") != null)
			this.alphaValue=Double.parseDouble(xmlNode.selectSingleNode("ALPHAVALUE").getText());
		// The background is joined to workDir with a slash, so "qr.png" under "/book" becomes
		// "/book/qr.png".
		if(xmlNode.selectSingleNode("BACKGROUND") != null)
			this.background=workDir+"/"+xmlNode.selectSingleNode("BACKGROUND").getText();
		if(xmlNode.selectSingleNode("CONDITION") != null)
			this.condition=xmlNode.selectSingleNode("CONDITION").getText();
		// The QR string is kept exactly as the XML text, with no trimming or decoding.
		if(xmlNode.selectSingleNode("QRCODESTRING") != null)
			this.qrCodeString=xmlNode.selectSingleNode("QRCODESTRING").getText();
	}
}
