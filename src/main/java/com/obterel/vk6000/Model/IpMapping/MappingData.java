/*
 * Describes one device mapped to a controller (name, device name, serial number, IP, MAC, end
 * character settings and controller id). It writes its own versioned serialized form, so streams
 * written before the controller id existed can still be read.
 */
package com.obterel.vk6000.Model.IpMapping;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MappingData implements Serializable {

    private final static long serialVersionUID = 1L;
    private static int version = 2;

    private String name = "";
    private String deviceName = "";
    private int serialNumber = 0;
    private String ip = "";
    private String mac = "";
    private String endChar = "";
    private String endCharType = "";
    private int controllerID = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getEndChar() {
        return endChar;
    }

    public void setEndChar(String endChar) {
        this.endChar = endChar;
    }

    public String getEndCharType() {
        return endCharType;
    }

    public void setEndCharType(String endCharType) {
        this.endCharType = endCharType;
    }

    public int getControllerID() {
        return controllerID;
    }

    public void setControllerID(int controllerID) {
        this.controllerID = controllerID;
    }

    /**
     * The version read first tells whether a trailing controller id is present. A version 2 stream
     * carries it, while an older stream ends after endCharType, so reading stops there and
     * controllerID keeps the default 0. Fields must come in the order writeObject uses.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        int versionSerial = in.readInt();
        this.deviceName = (String) in.readObject();
        this.serialNumber = in.readInt();
        this.ip = (String) in.readObject();
        this.mac = (String) in.readObject();
        this.endChar = (String) in.readObject();
        this.endCharType = (String) in.readObject();

        if (versionSerial == 2)
            this.controllerID = in.readInt();

    }

    /**
     * Always writes the current version, 2, so every new stream includes the controller id. The
     * name field is not part of the stream.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeObject(this.deviceName);
        out.writeInt(this.serialNumber);
        out.writeObject(this.ip);
        out.writeObject(this.mac);
        out.writeObject(this.endChar);
        out.writeObject(this.endCharType);
        out.writeInt(this.controllerID);
    }
}
