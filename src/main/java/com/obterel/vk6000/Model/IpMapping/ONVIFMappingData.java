/*
 * Holds what is needed to reach an ONVIF camera on top of the inherited mapping fields:
 * credentials, an outside address and a service URI, each kept as text that starts empty.
 */
package com.obterel.vk6000.Model.IpMapping;

/**
 * ONVIF camera: its login, the address it is reached at from outside (NAT) and its service URI.
 */
public class ONVIFMappingData extends MappingData {
    private final static long serialVersionUID = 1L;

    private String username = "";
    private String password = "";
    /**
     * Plain text; nothing here checks that it is a valid IP address.
     */
    private String natIp = "";
    private String serverUri = "";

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

    public String getNatIp() {
        return natIp;
    }

    public void setNatIp(String natIp) {
        this.natIp = natIp;
    }

    public String getServerUri() {
        return serverUri;
    }

    public void setServerUri(String serverUri) {
        this.serverUri = serverUri;
    }
}
