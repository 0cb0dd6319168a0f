/*
 * Bundles the room and meeting a notice concerns with the list of viewer ids it goes to and an int
 * operation code. All four values are kept as given, the list by reference, and changed only
 * through the setters.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

import java.util.ArrayList;

public class MeetingNotifyContent {

    private RoomInfo m_roomInfo;
    private MeetingInfo m_meetingInfo;
    /**
     * Package-private, so code in this package can reach the list directly as well as through the
     * accessors.
     */
    ArrayList<String> m_viewerIdList;
    private int m_rbsOperation;

    public MeetingNotifyContent(RoomInfo m_roomInfo, MeetingInfo m_meetingInfo, ArrayList<String> viewerIdList, int rbsOperation) {
        this.m_roomInfo = m_roomInfo;
        this.m_meetingInfo = m_meetingInfo;
        this.m_viewerIdList = viewerIdList;
        this.m_rbsOperation = rbsOperation;
    }

    public RoomInfo getRoomInfo() {
        return m_roomInfo;
    }

    public void setRoomInfo(RoomInfo m_roomInfo) {
        this.m_roomInfo = m_roomInfo;
    }

    public MeetingInfo getMeetingInfo() {
        return m_meetingInfo;
    }

    public void setMeetingInfo(MeetingInfo m_meetingInfo) {
        this.m_meetingInfo = m_meetingInfo;
    }

    public ArrayList<String> getM_viewerIdList() {
        return m_viewerIdList;
    }

    public void setM_viewerIdList(ArrayList<String> m_viewerIdList) {
        this.m_viewerIdList = m_viewerIdList;
    }

    public int getM_rbsOperation() {
        return m_rbsOperation;
    }

    public void setM_rbsOperation(int m_rbsOperation) {
        this.m_rbsOperation = m_rbsOperation;
    }
}
