/*
 * Holds a progress display's type, duration, and minimum and maximum colours, read from a dom4j
 * XML node. The fields have no initialisers, so any tag missing from the XML leaves its field at
 * 0. parseXmlData sets only the fields whose child element exists.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Color;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Node;

public class ProgressProperties implements XmlUtilityInterface {
	private int 						progressType;
	private int 						progressDuration;
	private int 						minColor;
	private int 						maxColor;
	public int getProgressType() {
		return progressType;
	}

	public void setProgressType(int progressType) {
		this.progressType = progressType;
	}

	public int getProgressDuration() {
		return progressDuration;
	}

	public void setProgressDuration(int progressDuration) {
		this.progressDuration = progressDuration;
	}

	public int getMinColor() {
		return minColor;
	}

	public void setMinColor(int minColor) {
		this.minColor = minColor;
	}

	public int getMaxColor() {
		return maxColor;
	}

	public void setMaxColor(int maxColor) {
		this.maxColor = maxColor;
	}

	@Override
	public String toString() {
		return "ProgressProperties{" +
				"progressType=" + progressType +
				", progressDuration=" + progressDuration +
				", minColor=" + minColor +
				", maxColor=" + maxColor +
				'}';
	}

	/**
	 * Integers go through Integer.parseInt and throw NumberFormatException on bad text. The
	 * colours have "0x" replaced by "#" for Color.parseColor, so "0xFF00FF00" becomes "#FF00FF00".
	 */
	public void parseXmlData(Node xmlNode,String workDir) {
		if(xmlNode.selectSingleNode("PROGRESSTYPE") != null)
			this.progressType=Integer.parseInt(xmlNode.selectSingleNode("PROGRESSTYPE").getText());
		if(xmlNode.selectSingleNode("PROGRESSDURATION") != null)
			this.progressDuration=Integer.parseInt(xmlNode.selectSingleNode("PROGRESSDURATION").getText());
		if(xmlNode.selectSingleNode("MINCOLOR") != null)
			this.minColor=Color.parseColor(xmlNode.selectSingleNode("MINCOLOR").getText().replace("0x","#"));
	    // A MAXCOLOR tag that is present but malformed makes parseColor throw, leaving maxColor
	    // unchanged.
	    if(xmlNode.selectSingleNode("MAXCOLOR") != null)
			this.maxColor=Color.parseColor(xmlNode.selectSingleNode("MAXCOLOR").getText().replace("0x","#"));
	}
}
