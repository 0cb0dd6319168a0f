/*
 * Reads a video widget's settings from named child elements of one node: background, auto action,
 * device info, mode, stream type and stream URL. parseXmlData always replaces autoActionAttribute
 * and deviceInfo with new objects, and fills them only when the matching child exists. After a
 * parse, both getters therefore return non-null objects even if the XML lacks those children.
 * Before any parse or setter call, both are null.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Node;

public class VideoProperties implements XmlUtilityInterface {
    private String backgroundImg = ""; //Video background image path
    private String mode = ""; //Video playback mode
    private int streamType = 0; //Hardware video stream type
    private String streamUrl = ""; //Video stream URL
    /**
     * Null until parseXmlData or the setter assigns it.
     */
    private AutoActionAttribute autoActionAttribute; //Video auto action
    private VideoDeviceInfo deviceInfo;

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public AutoActionAttribute getAutoActionAttribute() {
        return autoActionAttribute;
    }

    public void setAutoActionAttribute(AutoActionAttribute autoActionAttribute) {
        this.autoActionAttribute = autoActionAttribute;
    }

    public String getBackgroundImg() {
        return backgroundImg;
    }

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }

    public VideoDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(VideoDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void parseXmlData(Node node, String packagePath) {
        // The text is appended to packagePath with a slash, so packagePath "pkg" and text "bg.png"
        // give "pkg/bg.png".
        if (node.selectSingleNode("BACKGROUND") != null) {
            backgroundImg = packagePath + "/" + node.selectSingleNode("BACKGROUND").getText();
        }
        // A fresh object on every parse, so earlier auto action data is discarded even when
        // AUTOACTIONPRESS is absent.
        autoActionAttribute = new AutoActionAttribute();
        if (node.selectSingleNode("AUTOACTIONPRESS") != null) {
            autoActionAttribute.parseXmlData(node.selectSingleNode("AUTOACTIONPRESS"), packagePath);
        }

        // Same as above: recreated on each parse, so it keeps defaults when there is no DEVICEINFO
        // child.
        deviceInfo = new VideoDeviceInfo();
        if (node.selectSingleNode("DEVICEINFO") != null) {
            deviceInfo.parseXmlData(node.selectSingleNode("DEVICEINFO"), packagePath);
        }

        if (node.selectSingleNode("MODE") != null) {
            mode = node.selectSingleNode("MODE").getText();
        }

        if (node.selectSingleNode("STREAMTYPE") != null) {
            // parseInt throws NumberFormatException on non-numeric or padded text; a missing
            // element leaves streamType at 0.
            streamType = Integer.parseInt(node.selectSingleNode("STREAMTYPE").getText());
        }

        if (node.selectSingleNode("STREAMURL") != null) {
            streamUrl = node.selectSingleNode("STREAMURL").getText();
        }
    }
}
