/*
 * Carries, for one room, a list of viewer ids together with an int connect type, an int connect
 * status and an int index. Values are stored exactly as handed over, with no checks, and toString
 * prints all five for logging, including the list's and the RoomInfo's own text.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

import java.util.ArrayList;

public class NotifyConnectionStatusRes {

    private ArrayList<String> m_viewerIdList;
    private RoomInfo m_roomInfo;
    private int m_connectType;
    private int m_connectStatus;
    private int m_cmsIndex;

    /**
     * Fields are assigned in parameter order with no validation. The list object is kept rather
     * than copied, so later changes to it by the caller show up in this object.
     */
    public NotifyConnectionStatusRes(ArrayList<String> m_viewerIdList, RoomInfo m_roomInfo, int m_connectType,
                                     int m_connectStatus, int m_cmsIndex) {
        this.m_viewerIdList = m_viewerIdList;
        this.m_roomInfo = m_roomInfo;
        this.m_connectType = m_connectType;
        this.m_connectStatus = m_connectStatus;
        this.m_cmsIndex = m_cmsIndex;
    }

    public int getCmsIndex() {
        return m_cmsIndex;
    }

    public void setCmsIndex(int cmsIndex) {
        this.m_cmsIndex = cmsIndex;
    }

    public ArrayList<String> getViewerIdList() {
        return m_viewerIdList;
    }

    public void setViewerIdList(ArrayList<String> m_viewerIdList) {
        this.m_viewerIdList = m_viewerIdList;
    }

    public RoomInfo getRoomInfo() {
        return m_roomInfo;
    }

    public void setRoomInfo(RoomInfo m_roomInfo) {
        this.m_roomInfo = m_roomInfo;
    }

    public int getConnectType() {
        return m_connectType;
    }

    public void setConnectType(int m_connectType) {
        this.m_connectType = m_connectType;
    }

    public int getConnectStatus() {
        return m_connectStatus;
    }

    public void setConnectStatus(int m_connectStatus) {
        this.m_connectStatus = m_connectStatus;
    }

    /**
     * String concatenation turns a null reference into the text null, so this prints without
     * failing even when the list or the room is missing.
     */
    @Override
    public String toString() {
        return "NotifyConnectionStatusRes{" +
                "m_viewerIdList=" + m_viewerIdList +
                ", m_roomInfo=" + m_roomInfo +
                ", m_connectType=" + m_connectType +
                ", m_connectStatus=" + m_connectStatus +
                ", m_cmsIndex=" + m_cmsIndex +
                '}';
    }
}
