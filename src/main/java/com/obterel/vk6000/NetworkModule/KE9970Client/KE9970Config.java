/*
 * Links one app object to a transmitter or receiver by its user-defined id.
 */
package com.obterel.vk6000.NetworkModule.KE9970Client;

public class KE9970Config {
    public enum Type {
        Transmitter,
        Receiver,
    }

    public Type type;
    public String appObjectId = "";
    public String userDefinedId = ""; // tx or rx id
}
