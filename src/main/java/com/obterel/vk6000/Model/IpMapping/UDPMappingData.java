/*
 * Adds only a UDP port, as text starting empty, to the inherited mapping fields.
 */
package com.obterel.vk6000.Model.IpMapping;

/**
 * Device reached over a UDP port.
 */
public class UDPMappingData extends MappingData {
    private final static long serialVersionUID = 1L;

    private String port = "";

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
