/*
 * Holds one reply about meetings: a viewer id, a pid, an int index, an int operation code and a
 * list of MeetingContent entries. The constructor keeps the list object itself rather than a copy,
 * so later changes the caller makes to that list are seen through getMeetingList.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

import java.util.ArrayList;

public class GetMeetingInfoRes {
    private String m_viewerId;
    private String m_pid;
    private int m_cmsIndex;
    private ArrayList<MeetingContent> m_meetingList;
    private int m_rbsOperation;

    public GetMeetingInfoRes(String m_viewerId, String m_pid, int cmsIndex, ArrayList<MeetingContent> m_meetingList, int m_rbsOperation) {
        this.m_viewerId = m_viewerId;
        this.m_pid = m_pid;
        this.m_cmsIndex = cmsIndex;
        this.m_meetingList = m_meetingList;
        this.m_rbsOperation = m_rbsOperation;
    }

    public int getRbsOperation() {
        return m_rbsOperation;
    }

    public void setRbsOperation(int m_rbsOperation) {
        this.m_rbsOperation = m_rbsOperation;
    }

    public String getViewerId() {
        return m_viewerId;
    }

    public void setViewerId(String viewerId) {
        this.m_viewerId = viewerId;
    }

    public String getPid() {
        return m_pid;
    }

    public void setPid(String pid) {
        this.m_pid = pid;
    }

    /**
     * Returns the int kept in m_cmsIndex, which the constructor sets from cmsIndex and setUnizonIP
     * replaces.
     */
    public int getUnizonIP() {
        return m_cmsIndex;
    }

    public void setUnizonIP(int cmsIndex) {
        this.m_cmsIndex = cmsIndex;
    }

    public ArrayList<MeetingContent> getMeetingList() {
        return m_meetingList;
    }

    public void setMeetingList(ArrayList<MeetingContent> m_meetingList) {
        this.m_meetingList = m_meetingList;
    }
}
