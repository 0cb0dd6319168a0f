/*
 * A plain mutable record of one device seen by the VE preview code: its address, login name,
 * password and session, last login error, TX/RX role, selected channel and IP, blank-screen flag,
 * id, name, channel id, online status and a retry count. Every field has a getter and a setter
 * with no checks, so any range rule is up to the callers.
 */
package com.obterel.vk6000.Model.VEPreview;

/**
 * One device of a VE box's device list (TX or RX), plus the box's own login data and session.
 * devErrCode -1 means no login reply was read yet; channelSelect -1 means no TX is selected; status 2 is online.
 */
public class VEDeviceDataModel {
    private String m_devIp4 = "";
    private String m_loginUserName = "";
    private String m_loginPassword = "";
    /**
     * This stays null until a session is set, unlike the string fields above, which start as "".
     */
    private String m_SessionId = null;
    private int m_devErrCode = -1;
    /**
     * The default false makes a new entry count as a transmitter. VEDeviceListDataModel matches a
     * TX role against false and an RX role against true.
     */
    private boolean m_bRxDev = false;
    /**
     * This is the channel id of the TX a receiver has picked. findTxPreviewModel looks up the
     * transmitter whose channelId equals it, and returns null while it is -1.
     */
    private int m_channelSelect = -1;
    private boolean m_blankScreen = false;
    private String m_ipSelect = "";
    private String m_devId = "";
    private String m_devName = "";
    /**
     * It is matched as its decimal string against a button's veChannelId, so 3 matches "3" but not
     * "03".
     */
    private int m_channelId = 0;
    private int m_status = 0;
    /**
     * It starts at 0, and nothing in this class bounds or resets it.
     */
    private int retryCount = 0;

    public String getM_devIp4() {
        return m_devIp4;
    }

    public void setM_devIp4(String m_devIp4) {
        this.m_devIp4 = m_devIp4;
    }

    public String getM_loginUserName() {
        return m_loginUserName;
    }

    public void setM_loginUserName(String m_loginUserName) {
        this.m_loginUserName = m_loginUserName;
    }

    public String getM_loginPassword() {
        return m_loginPassword;
    }

    public void setM_loginPassword(String m_loginPassword) {
        this.m_loginPassword = m_loginPassword;
    }

    public String getM_SessionId() {
        return m_SessionId;
    }

    public void setM_SessionId(String m_SessionId) {
        this.m_SessionId = m_SessionId;
    }

    public int getM_devErrCode() {
        return m_devErrCode;
    }

    public void setM_devErrCode(int m_devErrCode) {
        this.m_devErrCode = m_devErrCode;
    }

    public boolean isM_bRxDev() {
        return m_bRxDev;
    }

    public void setM_bRxDev(boolean m_bRxDev) {
        this.m_bRxDev = m_bRxDev;
    }

    public int getM_channelSelect() {
        return m_channelSelect;
    }

    public void setM_channelSelect(int m_channelSelect) {
        this.m_channelSelect = m_channelSelect;
    }

    public boolean isM_blankScreen() {
        return m_blankScreen;
    }

    public void setM_blankScreen(boolean m_blankScreen) {
        this.m_blankScreen = m_blankScreen;
    }

    public String getM_ipSelect() {
        return m_ipSelect;
    }

    public void setM_ipSelect(String m_ipSelect) {
        this.m_ipSelect = m_ipSelect;
    }

    public String getM_devId() {
        return m_devId;
    }

    public void setM_devId(String m_devId) {
        this.m_devId = m_devId;
    }

    public String getM_devName() {
        return m_devName;
    }

    public void setM_devName(String m_devName) {
        this.m_devName = m_devName;
    }

    public int getM_channelId() {
        return m_channelId;
    }

    public void setM_channelId(int m_channelId) {
        this.m_channelId = m_channelId;
    }

    public int getM_status() {
        return m_status;
    }

    public void setM_status(int m_status) {
        this.m_status = m_status;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
