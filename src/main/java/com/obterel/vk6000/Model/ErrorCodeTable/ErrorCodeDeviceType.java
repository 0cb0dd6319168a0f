package com.obterel.vk6000.Model.ErrorCodeTable;

import java.util.ArrayList;

/**
 * One device type of the error code table and the protocols whose codes it lists.
 */
public class ErrorCodeDeviceType {
    /**
     * Fields start empty rather than null, so an unfilled device type reads as a blank name with
     * no protocols.
     */
    private String deviceName = "";
    private ArrayList<ErrorCodeProtocol> protocols = new ArrayList<>();

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Returns the stored list itself, so changes made through it change this device type.
     */
    public ArrayList<ErrorCodeProtocol> getProtocols() {
        return protocols;
    }

    public void setProtocols(ArrayList<ErrorCodeProtocol> protocols) {
        this.protocols = protocols;
    }
}
