package com.obterel.vk6000.NetworkModule.HTTP;

/**
 * The outcome of one CGI or TCP round for one controller IP. errCode 0 means success; errMsg and
 * auxMsg start as "" (auxMsg carries extra data such as the GUI checksum, the key table or an object id).
 */
public class CGIResult {

    /**
     * No default: stays null until setIp.
     */
    private String m_ip;
    private int m_errCode = 0;
    private String m_errMsg = "";
    private String m_auxMsg = "";

    public CGIResult() {
    }

    public String getIp() {
        return m_ip;
    }

    public void setIp(String ip) {
        this.m_ip = ip;
    }

    public int getErrCode() {
        return m_errCode;
    }

    /**
     * Setters store whatever they are given, null included.
     */
    public void setErrCode(int errCode) {
        this.m_errCode = errCode;
    }

    public String getErrMsg() {
        return m_errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.m_errMsg = errMsg;
    }

    public String getAuxMsg() {
        return m_auxMsg;
    }

    public void setAuxMsg(String auxMsg) {
        this.m_auxMsg = auxMsg;
    }
}
