/*
 * Records one CoAP observer by IPv4 address string and port. It also holds a flag that tells the
 * status resource to include viewer data in that observer's next reply.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import org.json.JSONObject;

public class ObserverInfo {
    private String ip4Addr;

    public ObserverInfo(String ip, int port) {
        this.ip4Addr = ip;
        this.port = port;
    }

    public String getIp4Addr() {
        return ip4Addr;
    }

    public void setIp4Addr(String ip4Addr) {
        this.ip4Addr = ip4Addr;
    }

    private int port;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * The status resource resets this flag to false as soon as it builds one reply with viewer
     * info.
     */
    private boolean viewerChanged = false;

    public boolean isViewerChanged() {
        return viewerChanged;
    }

    public void setViewerChanged(boolean viewerChanged) {
        this.viewerChanged = viewerChanged;
    }

    @Override
    public String toString() {
        return "ObserverInfo{" +
                "ip4Addr='" + ip4Addr + '\'' +
                ", port=" + port +
                ", viewerChanged=" + viewerChanged +
                '}';
    }

    /**
     * Writes only port and ip4Addr, not viewerChanged, and returns an empty string if building the
     * JSON throws. The status resource passes this string to addRetryCms.
     */
    public String toJsonString() {
        String szData = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("port" , port);
            jsonObject.put("ip4Addr" , ip4Addr);
            szData = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return szData;
    }
}
