package com.obterel.vk6000.NetworkModule.KE9970Client;

public class CCKMConfig {
    public String username = "";
    public String password = "";
    public String ip = "";
    public int port = 8443;

    public String debugMessage() {
        // the password is masked since this text ends up in logs
        return String.format("username: %s, password: %s, ip: %s", username, "***", ip);
    }
}
