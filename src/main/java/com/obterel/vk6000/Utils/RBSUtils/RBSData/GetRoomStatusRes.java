/*
 * Carries a viewer id, a pid and a list of RoomStatus entries, each pairing a RoomInfo with an int
 * status. The list is stored by reference, and toString appends the list's own text, so each
 * RoomStatus and its RoomInfo appear in the output.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

import java.util.ArrayList;

public class GetRoomStatusRes {

    private String m_viewerId;
    private String m_pid;
    /**
     * Package-private, unlike the two fields above it, so classes in this package can read it
     * without the getter.
     */
    ArrayList<RoomStatus> mStatusList;

    public GetRoomStatusRes(String m_viewerId, String m_pid, ArrayList<RoomStatus> mStatusList) {
        this.m_viewerId = m_viewerId;
        this.m_pid = m_pid;
        this.mStatusList = mStatusList;
    }

    public String getViewerId() {
        return m_viewerId;
    }

    public void setViewerId(String m_viewerId) {
        this.m_viewerId = m_viewerId;
    }

    public String getPid() {
        return m_pid;
    }

    public void setPid(String m_pid) {
        this.m_pid = m_pid;
    }

    public ArrayList<RoomStatus> getStatusList() {
        return mStatusList;
    }

    public void setStatusList(ArrayList<RoomStatus> mStatusList) {
        this.mStatusList = mStatusList;
    }

    @Override
    public String toString() {
        return "GetRoomStatusRes{" +
                "m_viewerId='" + m_viewerId + '\'' +
                ", m_pid='" + m_pid + '\'' +
                ", mStatusList=" + mStatusList +
                '}';
    }
}
