/*
 * Adds a port and a password to the inherited mapping fields; both start as empty text.
 */
package com.obterel.vk6000.Model.IpMapping;

/**
 * PJLink device reached on the LAN: its port and password.
 */
public class PJLinkMappingData extends MappingData {
    private final static long serialVersionUID = 1L;

    private String port = "";
    /**
     * No username is kept; only a password is stored for this device.
     */
    private String password = "";

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
