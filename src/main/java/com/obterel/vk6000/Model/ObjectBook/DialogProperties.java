/*
 * Holds a dialog's background settings (type, alpha, image name and colour), read from the
 * attributes of an OBJDRAWING child by parseXmlData.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Color;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Element;
import org.dom4j.Node;

public class DialogProperties implements XmlUtilityInterface {
    private String bgType;
    /**
     * alphaValue and bgColor stay 0 when the XML gives no value for them.
     */
    private double alphaValue;
    private String bgImg;
    private int bgColor;

    public DialogProperties(){
        this.bgType = "";
        this.bgImg = "";
    }

    public String getBgType() {
        return bgType;
    }

    public void setBgType(String bgType) {
        this.bgType = bgType;
    }

    public double getAlphaValue() {
        return alphaValue;
    }

    public void setAlphaValue(double alphaValue) {
        this.alphaValue = alphaValue;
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

    @Override
    public String toString() {
        return "DialogProperties{" +
                "bgType='" + bgType + '\'' +
                ", alphaValue=" + alphaValue +
                ", bgImg='" + bgImg + '\'' +
                ", bgColor=" + bgColor +
                '}';
    }

    @Override
    public void parseXmlData(Node node, String tag) {
        if(node.selectSingleNode("OBJDRAWING") != null) {
            Element obj_drawing_ele = (Element) node.selectSingleNode("OBJDRAWING");
            if (obj_drawing_ele.attributeValue("bktype") != null)
                this.bgType = obj_drawing_ele.attributeValue("bktype");
            if (obj_drawing_ele.attributeValue("alpha") != null)
                this.alphaValue = Double.parseDouble(obj_drawing_ele.attributeValue("alpha"));
            if (obj_drawing_ele.attributeValue("img") != null)
                this.bgImg = obj_drawing_ele.attributeValue("img");
            if (obj_drawing_ele.attributeValue("color") != null) {
                // Colours arrive as hex with a 0x prefix; rewriting it to # lets Color.parseColor
                // read them, e.g. 0xFF00FF00 becomes #FF00FF00, opaque green. Any other format
                // makes parseColor throw IllegalArgumentException.
                this.bgColor = Color.parseColor(obj_drawing_ele.attributeValue("color").replace("0x", "#"));
            }
        }
    }
}
