package com.obterel.vk6000.Model.VEPreview;

import com.obterel.vk6000.Utils.XmlUtilityInterface;

import java.util.ArrayList;

/**
 * The device list of one VE box (named by FromDevName) with the list request's error code.
 * The finders return the very objects held in the list, never copies.
 */
public class VEDeviceListDataModel {
    private ArrayList<VEDeviceDataModel> m_devList = new ArrayList<VEDeviceDataModel>();
    private int m_devErrCode = 0;
    private String m_FromDevName = "";

    /**
     * The live list, not a copy; changes made through it show in the finders.
     */
    public ArrayList<VEDeviceDataModel> getM_devList() {
        return m_devList;
    }

    public int getM_devErrCode() {
        return m_devErrCode;
    }

    public void setM_devErrCode(int m_devErrCode) {
        this.m_devErrCode = m_devErrCode;
    }

    public String getM_FromDevName() {
        return m_FromDevName;
    }

    public void setM_FromDevName(String m_FromDevName) {
        this.m_FromDevName = m_FromDevName;
    }

    /**
     * A TX role ("1") matches transmitters and an RX role ("0") receivers, with channelId equal to veChannelId.
     */
    public VEDeviceDataModel findDeviceByRoleAndVEChannelId(String role, String veChannelId) {
        boolean bRx;
        // Roles are compared ignoring case; role must not be null, and any other role finds
        // nothing.
        if (role.compareToIgnoreCase(XmlUtilityInterface.BUTTON_VIDEO_ROLE_TX) == 0) {
            bRx = false;
        } else if (role.compareToIgnoreCase(XmlUtilityInterface.BUTTON_VIDEO_ROLE_RX) == 0) {
            bRx = true;
        } else {
            return null;
        }
        for (VEDeviceDataModel dev : m_devList) {
            // If two devices share a role and channel, the first in the list wins.
            if (dev.isM_bRxDev() == bRx && String.valueOf(dev.getM_channelId()).equals(veChannelId)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * The transmitter whose preview a button shows: the TX itself for a TX button, the TX on the
     * channel the receiver selected for an RX button.
     */
    public VEDeviceDataModel findTxPreviewModel(String role, String veChannelId) {
        VEDeviceDataModel dev = findDeviceByRoleAndVEChannelId(role, veChannelId);
        // A missing device or a TX goes back as found.
        if (dev == null || !dev.isM_bRxDev()) {
            return dev;
        }
        // The receiver has no TX selected, so there is nothing to preview.
        if (dev.getM_channelSelect() == -1) {
            return null;
        }
        return findDeviceByRoleAndVEChannelId(XmlUtilityInterface.BUTTON_VIDEO_ROLE_TX, String.valueOf(dev.getM_channelSelect()));
    }
}
