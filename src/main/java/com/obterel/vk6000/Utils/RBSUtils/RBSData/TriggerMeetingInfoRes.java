/*
 * Carries one meeting entry for a list of viewer ids, with a pid, an int index, an int operation
 * code and a separate RoomInfo. The MeetingContent carries a RoomInfo of its own, so the room here
 * and the one inside m_meeting are set apart and can differ.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

import java.util.ArrayList;

public class TriggerMeetingInfoRes {

    private ArrayList<String> m_viewerIdList;
    private String m_pid;
    private int m_cmsIndex;
    MeetingContent m_meeting;
    private int m_rbsOperation;
    RoomInfo m_roomInfo;

    public TriggerMeetingInfoRes(ArrayList<String> m_viewerIdList, String m_pid, int m_cmsIndex, MeetingContent m_meeting, int m_rbsOperation, RoomInfo m_roomInfo) {
        this.m_viewerIdList = m_viewerIdList;
        this.m_pid = m_pid;
        this.m_cmsIndex = m_cmsIndex;
        this.m_meeting = m_meeting;
        this.m_rbsOperation = m_rbsOperation;
        this.m_roomInfo = m_roomInfo;
    }

    public int getRbsOperation() {
        return m_rbsOperation;
    }

    public void setRbsOperation(int rbsOperation) {
        this.m_rbsOperation = rbsOperation;
    }

    public ArrayList<String> getViewerIdList() {
        return m_viewerIdList;
    }

    public void setViewerIdList(ArrayList<String> viewerIdList) {
        this.m_viewerIdList = viewerIdList;
    }

    public String getPid() {
        return m_pid;
    }

    public void setPid(String pid) {
        this.m_pid = pid;
    }

    /**
     * Returns m_cmsIndex, the int passed as the constructor's third argument or through
     * setUnizonIP.
     */
    public int getUnizonIP() {
        return m_cmsIndex;
    }

    public void setUnizonIP(int cmsIndex) {
        this.m_cmsIndex = cmsIndex;
    }

    public MeetingContent getMeeting() {
        return m_meeting;
    }

    public void setMeeting(MeetingContent meeting) {
        this.m_meeting = meeting;
    }

    public RoomInfo getRoomInfo() {
        return m_roomInfo;
    }

    public void setRoomInfo(RoomInfo m_roomInfo) {
        this.m_roomInfo = m_roomInfo;
    }

    /**
     * Prints all six fields, nesting MeetingContent's toString, which in turn prints its RoomInfo
     * and MeetingInfo.
     */
    @Override
    public String toString() {
        return "TriggerMeetingInfoRes{" +
                "m_viewerIdList=" + m_viewerIdList +
                ", m_pid='" + m_pid + '\'' +
                ", m_cmsIndex=" + m_cmsIndex +
                ", m_meeting=" + m_meeting +
                ", m_rbsOperation=" + m_rbsOperation +
                ", m_roomInfo=" + m_roomInfo +
                '}';
    }
}
