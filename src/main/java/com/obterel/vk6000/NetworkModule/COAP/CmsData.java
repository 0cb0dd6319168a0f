/*
 * Holds one CMS entry: id, MAC address, IPv4 and IPv6 addresses, port and HTTPS port. It converts
 * to and from JSON with org.json. The default constructor leaves the strings empty and the ports
 * at 0. Jackson is told to skip unknown properties when it maps JSON into this class.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Without this, Jackson would fail on JSON fields this class does not declare; with it, they are
 * dropped.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class  CmsData {
    private  String id = "";
    private String macAddr = "";
    private String ip4Addr = "";
    private String ip6Addr = "";
    private  int  port=0;
    private int httpsPort = 0;

    public CmsData(){};

    // Copies field by field. The strings are immutable, so later setter calls on either object do
    // not affect the other.
    public CmsData(CmsData data)
    {
        id = data.getId();
        macAddr = data.getMacAddr();
        ip4Addr= data.getIp4Addr();
        ip6Addr= data.getIp6Addr();
        port=data.getPort();
        httpsPort = data.getHttpsPort();
    }

    public CmsData(String id,String macAddr,String ip4Addr,String ip6Addr,int port,int httpsPort)
    {
        this.id = id;
        this.macAddr = macAddr;
        this.ip4Addr= ip4Addr;
        this.ip6Addr= ip6Addr;
        this.port=port;
        this.httpsPort = httpsPort;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getIp4Addr() {
        return ip4Addr;
    }

    public void setIp4Addr(String ip4Addr) {
        this.ip4Addr = ip4Addr;
    }

    public String getIp6Addr() {
        return ip6Addr;
    }

    public void setIp6Addr(String ip6Addr) {
        this.ip6Addr = ip6Addr;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    // Merges only the keys that are present, and absent keys keep their current values. For
    // example, parsing {"port":5683} into a default object sets port to 5683 and leaves the
    // strings empty. Any failure, such as malformed JSON or "port":"abc", is printed. Fields
    // already set before the failing key stay set; keys are read in the order id, ip4Addr, port,
    // macAddr, httpsPort, ip6Addr. Returns this object.
    public CmsData parse(String data)
    {
        try {
            JSONObject jsonobject = new JSONObject(data);

            if(jsonobject.has("id"))
                setId(jsonobject.getString("id"));

            if(jsonobject.has("ip4Addr")) {
                setIp4Addr(jsonobject.getString("ip4Addr"));
            }
            if(jsonobject.has("port")) {
                setPort(jsonobject.getInt("port"));
            }
            if(jsonobject.has("macAddr")) {
                setMacAddr(jsonobject.getString("macAddr"));
            }
            if(jsonobject.has("httpsPort")) {
                setHttpsPort(jsonobject.getInt("httpsPort"));
            }
            if(jsonobject.has("ip6Addr"))
                setIp6Addr(jsonobject.getString("ip6Addr"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return this;
    }

    // Writes all six fields, including empty strings and zero ports. CmsList.parse reads this
    // shape back in.
    JSONObject toJsonObject() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",id);
        jsonObject.put("ip4Addr",ip4Addr);
        jsonObject.put("port",port);
        jsonObject.put("macAddr",macAddr);
        jsonObject.put("httpsPort",httpsPort);
        jsonObject.put("ip6Addr",ip6Addr);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "CmsData{" +
                "id='" + id + '\'' +
                ", macAddr='" + macAddr + '\'' +
                ", ip4Addr='" + ip4Addr + '\'' +
                ", ip6Addr='" + ip6Addr + '\'' +
                ", port=" + port + '\'' +
                ", httpsPort=" + httpsPort + '}';
    }
}
