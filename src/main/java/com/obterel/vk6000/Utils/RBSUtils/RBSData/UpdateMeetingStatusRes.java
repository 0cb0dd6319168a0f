/*
 * Holds, for one viewer id and pid, an int action type and a list of RoomResult entries. The list
 * is stored as given, so its order and size are whatever the caller supplied, including empty or
 * null.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

import java.util.ArrayList;

public class UpdateMeetingStatusRes {
    private String m_viewerId;
    private String m_pid;
    private int m_actionType;
    private ArrayList<RoomResult> m_resultList;

    /**
     * Stores the four values without checks, so a null list is kept and later returned as null by
     * getResultList.
     */
    public UpdateMeetingStatusRes(String m_viewerId, String m_pid, int m_actionType, ArrayList<RoomResult> m_resultList) {
        this.m_viewerId = m_viewerId;
        this.m_pid = m_pid;
        this.m_actionType = m_actionType;
        this.m_resultList = m_resultList;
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

    public int getActionType() {
        return m_actionType;
    }

    public void setActionType(int m_actionType) {
        this.m_actionType = m_actionType;
    }

    public ArrayList<RoomResult> getResultList() {
        return m_resultList;
    }

    public void setResultList(ArrayList<RoomResult> m_resultList) {
        this.m_resultList = m_resultList;
    }

    @Override
    public String toString() {
        return "UpdateMeetingStatusRes{" +
                "m_viewerId='" + m_viewerId + '\'' +
                ", m_pid='" + m_pid + '\'' +
                ", m_resultList=" + m_resultList +
                '}';
    }
}
