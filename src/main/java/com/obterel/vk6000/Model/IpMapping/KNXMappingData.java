package com.obterel.vk6000.Model.IpMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * KNX gateway: its port, the controllers it serves and the group addresses it is used with.
 */
public class KNXMappingData extends MappingData {
    /**
     * Keep fixed so saved KNX entries still read back.
     */
    private final static long serialVersionUID = 1L;

    private String port = "";
    private ArrayList<Integer> controllerList = new ArrayList<Integer>();
    private ArrayList<String> groupAddressList = new ArrayList<String>();

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * There are no setters for either list. Callers fill them through these live lists, which this
     * class never replaces.
     */
    public List<Integer> getControllerList() {
        return controllerList;
    }

    public List<String> getGroupAddressList() {
        return groupAddressList;
    }
}
