/*
 * Holds the connection settings for one RTSP stream: an enabled flag, address, port, user name,
 * password and a stream type code. The constructor sets all six fields, and each has a plain
 * getter and setter with no validation. The fields are package-private, so code in the same
 * package can read or change them without the accessors. The port is kept as a string.
 */
package com.obterel.vk6000.Model.ObjectBook;

public class RTSPStreamModel {

    boolean enable;
    String idAddr;
    String port;
    String userName;
    String userPassword;
    int rtspType;

    public RTSPStreamModel(boolean enable, String idAddr, String port, String userName, String userPassword, int rtspType) {
        this.enable = enable;
        this.idAddr = idAddr;
        this.port = port;
        this.userName = userName;
        this.userPassword = userPassword;
        this.rtspType = rtspType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getIdAddr() {
        return idAddr;
    }

    public void setIdAddr(String idAddr) {
        this.idAddr = idAddr;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public int getRtspType() {
        return rtspType;
    }

    public void setRtspType(int rtspType) {
        this.rtspType = rtspType;
    }
}
