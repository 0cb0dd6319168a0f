package com.obterel.vk6000.Model.IpMapping;

/**
 * HTTP(S) device: its port, login, and how it authenticates (an index into the list of
 * authentication types, kept as text).
 */
public class HTTPSMappingData extends MappingData {
    /**
     * Keep fixed so saved HTTP(S) entries still read back.
     */
    private final static long serialVersionUID = 1L;

    /**
     * The port is text and gets no range or format check here.
     */
    private String port = "";
    private String username = "";
    private String password = "";
    /**
     * Empty until set, so check it before parsing it into an index, e.g. "0" for the first type.
     */
    private String authType = "";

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

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }
}
