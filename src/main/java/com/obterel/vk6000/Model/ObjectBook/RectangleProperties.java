/*
 * Holds how a rectangle is drawn: name, opacity, background type and colour, border width, colour,
 * style and dash lengths, corner offset, and flags for whether to paint the fill and the border.
 * parseXmlData reads only the NAME element and the attributes of OBJDRAWING. Alignment, font,
 * condition, background and background image are left to their setters. An attribute that is
 * absent leaves its field unchanged, so fields without initialisers stay at 0 or null and the
 * string fields stay empty.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Color;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Element;
import org.dom4j.Node;

public class RectangleProperties implements XmlUtilityInterface {
    private String							name="";
    private double 							alphaValue;
    private String 							background="";
    private String 							bgType="";
    private int 							bgColor;
    private String 							bgImg="";
    private int 							hAlignment;
    private int 							vAlignment;
    /**
     * Not set by parseXmlData; it stays null unless setFontAttribute is called.
     */
    private FontAttribute 					fontAttribute;
    private String							condition="";
    private int                             borderType = 0;
    private boolean                         drawBkColor = false;
    private boolean                         drawBorderColor = false;
    /**
     * Dash and gap lengths, read only from the dotLineLength and dotSpaceLength attributes; they
     * stay 0 when those are absent.
     */
    private float dotLineLength;
    private float dotSpaceLength;
    private int                             borderColor;
    /**
     * Package-private, like arcOffset, so same-package code can read both directly as well as
     * through the accessors.
     */
    float border;
    int arcOffset;

    public int getBorderType() {
        return borderType;
    }

    public void setBorderType(int borderType) {
        this.borderType = borderType;
    }

    public boolean isDrawBkColor() {
        return drawBkColor;
    }

    public void setDrawBkColor(boolean drawBkColor) {
        this.drawBkColor = drawBkColor;
    }

    public boolean isDrawBorderColor() {
        return drawBorderColor;
    }

    public void setDrawBorderColor(boolean drawBorderColor) {
        this.drawBorderColor = drawBorderColor;
    }

    public float getDotLineLength() {
        return dotLineLength;
    }

    public void setDotLineLength(float dotLineLength) {
        this.dotLineLength = dotLineLength;
    }

    public float getDotSpaceLength() {
        return dotSpaceLength;
    }

    public void setDotSpaceLength(float dotSpaceLength) {
        this.dotSpaceLength = dotSpaceLength;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public float getBorder() {
        return border;
    }

    public void setBorder(float border) {
        this.border = border;
    }

    public int getArcOffset() {
        return arcOffset;
    }

    public void setArcOffset(int arcOffset) {
        this.arcOffset = arcOffset;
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

	public int gethAlignment() {
		return hAlignment;
	}

	public void sethAlignment(int hAlignment) {
		this.hAlignment = hAlignment;
	}

	public int getvAlignment() {
		return vAlignment;
	}

	public void setvAlignment(int vAlignment) {
		this.vAlignment = vAlignment;
	}

	public String getBgType() {
		return bgType;
	}

	public void setBgType(String bgType) {
		this.bgType = bgType;
	}
	
	public String getBgImg() {
		return bgImg;
	}

	public void setBgImg(String bgImg) {
		this.bgImg = bgImg;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public FontAttribute getFontAttribute() {
		return fontAttribute;
	}

	public void setFontAttribute(FontAttribute fontAttribute) {
		this.fontAttribute = fontAttribute;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * NAME is read first, then the attributes of OBJDRAWING. The node is cast to Element, so an
	 * OBJDRAWING node that is not an element throws ClassCastException. Numeric attributes throw
	 * NumberFormatException on bad text.
	 */
	public void parseXmlData(Node xmlNode,String workDir) {
		if(xmlNode.selectSingleNode("NAME") != null)
			this.name=xmlNode.selectSingleNode("NAME").getText();
		if(xmlNode.selectSingleNode("OBJDRAWING") != null){
			Element drawElement =(Element) xmlNode.selectSingleNode("OBJDRAWING");
			if(drawElement.attributeValue("bktype") != null)
				this.bgType=drawElement.attributeValue("bktype");
			if(drawElement.attributeValue("alpha") != null)
				this.alphaValue=Double.parseDouble(drawElement.attributeValue("alpha"));
			if(drawElement.attributeValue("border") != null)
				this.border=Float.parseFloat(drawElement.attributeValue("border"));
			if(drawElement.attributeValue("arcOffset") != null)
				this.arcOffset=Integer.parseInt(drawElement.attributeValue("arcOffset"));
			if(drawElement.attributeValue("borderType") != null)
				this.borderType=Integer.parseInt(drawElement.attributeValue("borderType"));
			if(drawElement.attributeValue("dotLineLength") != null)
				this.dotLineLength=Float.parseFloat(drawElement.attributeValue("dotLineLength"));
			if(drawElement.attributeValue("dotSpaceLength") != null)
				this.dotSpaceLength=Float.parseFloat(drawElement.attributeValue("dotSpaceLength"));
			// Colour attributes have every "0x" turned into "#" so parseColor accepts them;
			// "0x80FF0000" becomes "#80FF0000", which is read as ARGB.
			if(drawElement.attributeValue("borderColor") != null)
				this.borderColor=Color.parseColor(drawElement.attributeValue("borderColor").replace("0x","#"));
			if(drawElement.attributeValue("color") != null)
				this.bgColor=Color.parseColor(drawElement.attributeValue("color").replace("0x","#"));
			// Only the exact text "1" turns a flag on: "1" gives true, while "true" or "01" give
			// false.
			if(drawElement.attributeValue("drawBorderColor") != null)
				this.drawBorderColor=(drawElement.attributeValue("drawBorderColor").compareTo("1")==0)?true:false;
			if(drawElement.attributeValue("drawBkColor") != null)
				this.drawBkColor=(drawElement.attributeValue("drawBkColor").compareTo("1")==0)?true:false;
		}
	}
}
