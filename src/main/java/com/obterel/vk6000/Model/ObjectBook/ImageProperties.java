/*
 * Fills an image's settings from the NAME, ALPHAVALUE and BACKGROUND children of a node. A child
 * that is absent keeps the field's default, and callers read the result through the getters.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Node;

/**
 * Image settings read from a node: name, opacity (0 to 1) and the background file's full path.
 * Without an ALPHAVALUE tag the image is opaque.
 */
public class ImageProperties implements XmlUtilityInterface {
	private String							name="";
	private double 							alphaValue=1;
	private String 							background="";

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

	public void parseXmlData(Node xmlNode,String workDir) {
		if(xmlNode.selectSingleNode("NAME") != null)
			this.name=xmlNode.selectSingleNode("NAME").getText();
		if(xmlNode.selectSingleNode("ALPHAVALUE") != null)
			this.alphaValue=Double.parseDouble(xmlNode.selectSingleNode("ALPHAVALUE").getText());
		if(xmlNode.selectSingleNode("BACKGROUND") != null)
			this.background=workDir+"/"+xmlNode.selectSingleNode("BACKGROUND").getText();
	}
}
