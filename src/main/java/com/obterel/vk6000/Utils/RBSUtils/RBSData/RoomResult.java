/*
 * Holds the outcome for one room: its id, an int error code, an int maxMinLeft, sign-in and room
 * status codes, and a meeting id alongside a MeetingInfo. The meeting id and the MeetingInfo are
 * separate fields set independently, so nothing here keeps them matching.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

public class RoomResult {

    private String m_roomId;
    private int m_errorCode;
    private int m_maxMinLeft;
    private int m_signInStatus;
    private int m_roomStatus;
    private String m_meetingId;
    private MeetingInfo m_meetingInfo;

    /**
     * Arguments are stored in order without checks. The MeetingInfo is kept by reference, so later
     * replaceFromInfo calls on that object change what this result reports.
     */
    public RoomResult(String m_roomId, int m_errorCode, int m_maxMinLeft, int m_signInStatus, int m_roomStatus, String m_meetingId, MeetingInfo m_meetingInfo) {
        this.m_roomId = m_roomId;
        this.m_errorCode = m_errorCode;
        this.m_maxMinLeft = m_maxMinLeft;
        this.m_signInStatus = m_signInStatus;
        this.m_roomStatus = m_roomStatus;
        this.m_meetingId = m_meetingId;
        this.m_meetingInfo = m_meetingInfo;
    }

    public int getSignInStatus() {
        return m_signInStatus;
    }

    public void setSignInStatus(int m_signInStatus) {
        this.m_signInStatus = m_signInStatus;
    }

    public int getRoomStatus() {
        return m_roomStatus;
    }

    public void setRoomStatus(int m_roomStatus) {
        this.m_roomStatus = m_roomStatus;
    }

    /**
     * Returns whatever the constructor or setter stored, null included, so callers reading its
     * fields need to check for null first.
     */
    public MeetingInfo getMeetingInfo() {
        return m_meetingInfo;
    }

    public void setMeetingInfo(MeetingInfo m_meetingInfo) {
        this.m_meetingInfo = m_meetingInfo;
    }

    public String getMeetingId() {
        return m_meetingId;
    }

    public void setMeetingId(String m_meetingId) {
        this.m_meetingId = m_meetingId;
    }

    public String getRoomId() {
        return m_roomId;
    }

    public void setRoomId(String m_roomId) {
        this.m_roomId = m_roomId;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    public void setErrorCode(int m_errorCode) {
        this.m_errorCode = m_errorCode;
    }

    public int getMaxMinLeft() {
        return m_maxMinLeft;
    }

    public void setMaxMinLeft(int m_maxMinLeft) {
        this.m_maxMinLeft = m_maxMinLeft;
    }


    /**
     * Prints m_meetingId and m_meetingInfo separately, so any difference between the two ids shows
     * in the log text.
     */
    @Override
    public String toString() {
        return "RoomResult{" +
                "m_roomId='" + m_roomId + '\'' +
                ", m_errorCode=" + m_errorCode +
                ", m_maxMinLeft=" + m_maxMinLeft +
                ", m_signInStatus=" + m_signInStatus +
                ", m_roomStatus=" + m_roomStatus +
                ", m_meetingId='" + m_meetingId + '\'' +
                ", m_meetingInfo=" + m_meetingInfo +
                '}';
    }
}
