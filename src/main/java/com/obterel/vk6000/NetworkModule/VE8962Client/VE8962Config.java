/*
 * Mutable holder for one device's address, app object id, credentials, transmitter or receiver
 * role and id.
 */
package com.obterel.vk6000.NetworkModule.VE8962Client;

public class VE8962Config {
    public String ip;
    public String appObjectId;
    public String username;
    public String password;
    public Type type;
    public int veId;

    public enum Type {
        Transmitter,
        Receiver
    }
    ;
}
