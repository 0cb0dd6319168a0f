/*
 * Extends VideoDeviceInfo and overrides the device-related getters and setters so that they read
 * and write the private fields declared here. Each of these fields starts as an empty string.
 * parseXmlData reads no values from the node, so the fields change only through the setters.
 * ButtonVideoProperties creates an instance on every parse and passes it any DEVICEINFO child.
 */
package com.obterel.vk6000.Model.ObjectBook;

import org.dom4j.Element;
import org.dom4j.Node;

public class ButtonVideoDeviceInfo extends VideoDeviceInfo {
    private String deviceTypeId = "";
    private String deviceType = "";
    private String bSupportDrag = "";
    private String veChannelId = "";
    private String lanProtocol = "";
    private String role = "";


    /**
     * Each override returns or stores this class's own field of the same name.
     */
    @Override
    public String getRole() {
        return role;
    }

    @Override
    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public String getDeviceTypeId() {
        return deviceTypeId;
    }

    @Override
    public void setDeviceTypeId(String deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public String getbSupportDrag() {
        return bSupportDrag;
    }

    @Override
    public void setbSupportDrag(String bSupportDrag) {
        this.bSupportDrag = bSupportDrag;
    }

    @Override
    public String getVeChannelId() {
        return veChannelId;
    }

    @Override
    public void setVeChannelId(String veChannelId) {
        this.veChannelId = veChannelId;
    }

    @Override
    public String getLanProtocol() {
        return lanProtocol;
    }

    @Override
    public void setLanProtocol(String lanProtocol) {
        this.lanProtocol = lanProtocol;
    }


    @Override
    public void parseXmlData(Node node, String xmlPath) {
        // The cast requires an Element node and throws ClassCastException for any other node type.
        Element element = (Element) node;


    }
}
