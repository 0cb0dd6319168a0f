/*
 * Groups a RoomInfo, a MeetingInfo, an int room status and an int index into one meeting entry.
 * Besides the plain accessors, two methods write through to the held objects instead of replacing
 * them, so any other holder of the same RoomInfo or MeetingInfo sees the change.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

public class MeetingContent {

    private RoomInfo m_roomInfo;
    private MeetingInfo m_meetingInfo;
    private int m_roomStatus;
    private int m_cmsIndex;

    public MeetingContent(RoomInfo m_roomInfo, MeetingInfo m_meetingInfo, int m_roomStatus, int m_cmsIndex) {
        this.m_roomInfo = m_roomInfo;
        this.m_meetingInfo = m_meetingInfo;
        this.m_roomStatus = m_roomStatus;
        this.m_cmsIndex = m_cmsIndex;
    }

    public int getCmsIndex() {
        return m_cmsIndex;
    }

    public void setCmsIndex(int m_cmsIndex) {
        this.m_cmsIndex = m_cmsIndex;
    }

    /**
     * Changes the end value inside the held MeetingInfo in place, so m_meetingInfo must be
     * non-null when this is called.
     */
    public void setMeetingEnd(String end) {
        m_meetingInfo.setEnd(end);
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

    public int getRoomStatus() {
        return m_roomStatus;
    }

    public void setRoomStatus(int m_roomStatus) {
        this.m_roomStatus = m_roomStatus;
    }


    /**
     * Sets the identification on the held RoomInfo in place, so m_roomInfo must be non-null when
     * this is called.
     */
    public void updateRoomIdentification(int identification) {
        m_roomInfo.setIdentification(identification);
    }

    @Override
    public String toString() {
        return "MeetingContent{" +
                "m_roomInfo=" + m_roomInfo +
                ", m_meetingInfo=" + m_meetingInfo +
                ", m_roomStatus=" + m_roomStatus +
                '}';
    }
}
