/*
 * Stores the port and login for a PC control device alongside the mapping fields it inherits, all
 * as text that starts empty, so getters return "" until a value is set.
 */
package com.obterel.vk6000.Model.IpMapping;

/**
 * PC control device: its port and login.
 */
public class PCCTRLMappingData extends MappingData {
    private final static long serialVersionUID = 1L;

    /**
     * Text, not a number: no range check is made here.
     */
    private String port = "";
    private String username = "";
    private String password = "";

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
