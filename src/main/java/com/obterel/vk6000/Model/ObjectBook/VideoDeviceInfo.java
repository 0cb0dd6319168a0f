/*
 * Holds the attributes of one video device that are read from a single XML element. parseXmlData
 * copies each attribute that is present into its field. Absent attributes keep their current
 * value, which is an empty string, or 0 for sn, on a fresh object. The getters and setters let
 * callers read the parsed values or override them afterwards.
 */
package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Element;
import org.dom4j.Node;

public class VideoDeviceInfo implements XmlUtilityInterface {
    private String protocol = ""; //anato protocol
    /**
     * Stays 0 when the element has no "sn" attribute.
     */
    private int sn = 0; //device serial number
    private String name = ""; //device name
    private String deviceTypeId = ""; //anato deviceType id
    private String deviceType = ""; //anato deviceType
    private String bSupportDrag = "";
    private String veChannelId = "";
    private String lanProtocol = "";
    private String role = "";

    public String getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(String deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getbSupportDrag() {
        return bSupportDrag;
    }

    public void setbSupportDrag(String bSupportDrag) {
        this.bSupportDrag = bSupportDrag;
    }

    public String getVeChannelId() {
        return veChannelId;
    }

    public void setVeChannelId(String veChannelId) {
        this.veChannelId = veChannelId;
    }

    public String getLanProtocol() {
        return lanProtocol;
    }

    public void setLanProtocol(String lanProtocol) {
        this.lanProtocol = lanProtocol;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    @Override
    public void parseXmlData(Node node, String packagePath) {
        // The node must be an Element; any other node type makes this cast throw
        // ClassCastException.
        Element element = (Element) node;
        // Each attribute is assigned only when present, so parsing a second element keeps earlier
        // values for whatever that element omits.
        if (element.attributeValue("protocol") != null) {
            protocol = element.attributeValue("protocol");
        }
        if (element.attributeValue("sn") != null) {
            // Integer.valueOf accepts only plain decimal text: "42" gives 42, while "12a" or " 42"
            // throws NumberFormatException and stops the parse, leaving the later fields unread.
            sn = Integer.valueOf(element.attributeValue("sn"));
        }
        if (element.attributeValue("name") != null) {
            name = element.attributeValue("name");
        }
        if (element.attributeValue("devtypeid") != null) {
            deviceTypeId = element.attributeValue("devtypeid");
        }
        if (element.attributeValue("devtype") != null) {
            deviceType = element.attributeValue("devtype");
        }
        if (element.attributeValue("issupportdrag") != null) {
            bSupportDrag = element.attributeValue("issupportdrag");
        }
        if (element.attributeValue("vechannelid") != null) {
            veChannelId = element.attributeValue("vechannelid");
        }
        // Unlike the other attribute names, this lookup is camel case, and dom4j matches attribute
        // names case-sensitively.
        if (element.attributeValue("lanProtocol") != null) {
            lanProtocol = element.attributeValue("lanProtocol");
        }
        if (element.attributeValue("role") != null) {
            role = element.attributeValue("role");
        }
    }
}
