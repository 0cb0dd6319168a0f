/*
 * Holds one page's display settings read from a dom4j XML node: the start-page flag, device type
 * id, name, background image path, background type and colour, opacity, and an auto-page block.
 * parseXmlData overwrites a field only when its child element exists, so missing tags leave the
 * defaults or earlier values in place. ObjectBook.getStartPage reads the start flag to pick the
 * first page.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Color;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Node;

public class PageProperties implements XmlUtilityInterface {

    private boolean			            bStartPage=false;
    private String 						devTypeId="";
    private String 						pageName="";
    private String 						backgroundImg="";
    private int                         bkType = 0;
    private int                         backgroundColor = 0;
    /**
     * Null until parseXmlData runs; after that it is never null.
     */
    private AutoPageAttribute 			autoPageAttribute;
    private double 						alphaValue = 0;

    public double getAlphaValue() {
		return alphaValue;
	}

	public void setAlphaValue(double alphaValue) {
		this.alphaValue = alphaValue;
	}

    public int getBkType() {
        return bkType;
    }

    public void setBkType(int bkType) {
        this.bkType = bkType;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isbStartPage() {
		return bStartPage;
	}

	public void setbStartPage(boolean bStartPage) {
		this.bStartPage = bStartPage;
	}

	public String getDevTypeId() {
		return devTypeId;
	}

	public void setDevTypeId(String devTypeId) {
		this.devTypeId = devTypeId;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	
	public String getBackgroundImg() {
		return backgroundImg;
	}

	public void setBackgroundImg(String backgroundImg) {
		this.backgroundImg = backgroundImg;
	}
	
	public AutoPageAttribute getAutoPageAttribute() {
		return autoPageAttribute;
	}

	public void setAutoPageAttribute(AutoPageAttribute autoPageAttribute) {
		this.autoPageAttribute = autoPageAttribute;
	}

	@Override
	public String toString() {
		return "PageProperties{" +
				"bStartPage=" + bStartPage +
				", devTypeId='" + devTypeId + '\'' +
				", pageName='" + pageName + '\'' +
				", backgroundImg='" + backgroundImg + '\'' +
				", autoPageAttribute=" + autoPageAttribute +
				'}';
	}
	
	/**
	 * Each child element is selected twice, once to test and once to read. Any nonzero STARTPAGE
	 * integer counts as true, so "2" gives true; non-numeric text throws NumberFormatException.
	 */
	public void parseXmlData(Node xmlNode,String workDir) {
		if(xmlNode.selectSingleNode("STARTPAGE") != null)
			this.bStartPage=(Integer.parseInt(xmlNode.selectSingleNode("STARTPAGE").getText())==0)?false:true;
		if(xmlNode.selectSingleNode("DEVTYPID") != null)
			this.devTypeId=xmlNode.selectSingleNode("DEVTYPID").getText();
		if(xmlNode.selectSingleNode("NAME") != null)
			this.pageName=xmlNode.selectSingleNode("NAME").getText();
		// The image name is joined to workDir with a slash, so workDir "/book" and "bg.png" give
		// "/book/bg.png".
		if(xmlNode.selectSingleNode("BACKGROUND") != null)
			this.backgroundImg=workDir +"/"+ xmlNode.selectSingleNode("BACKGROUND").getText();
        if(xmlNode.selectSingleNode("BACKGROUNDTYPE") != null)
            this.bkType=Integer.parseInt(xmlNode.selectSingleNode("BACKGROUNDTYPE").getText());
        // Every "0x" is turned into "#" so Color.parseColor accepts the value, so "0xFF336699"
        // becomes "#FF336699" and is read as ARGB; a malformed colour throws
        // IllegalArgumentException.
        if(xmlNode.selectSingleNode("BACKGROUNDCOLOR") != null)
            this.backgroundColor=Color.parseColor(xmlNode.selectSingleNode("BACKGROUNDCOLOR").getText().replace("0x","#"));
        // A fresh AutoPageAttribute replaces any earlier one on every parse, even when AUTOPAGE is
        // absent, in which case it keeps its own defaults.
        this.autoPageAttribute=new AutoPageAttribute();
		if(xmlNode.selectSingleNode("AUTOPAGE") != null)
			this.autoPageAttribute.parseXmlData(xmlNode.selectSingleNode("AUTOPAGE"), workDir);
		// Read as a double with no range check.
		if(xmlNode.selectSingleNode("ALPHAVALUE") != null)
			this.alphaValue=Double.parseDouble(xmlNode.selectSingleNode("ALPHAVALUE").getText());
	}
}
