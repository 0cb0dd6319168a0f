/*
 * Holds one meeting's id, start, end, title, status, host, before-time and sign-in status. An
 * empty string, 0 or -1 marks a field as holding no value. replaceFromInfo uses those markers to
 * merge a newer MeetingInfo into this one. The copy constructor builds a new Host, so a later
 * merge into the copy leaves the source's Host as it was.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

public class MeetingInfo {
    private String m_id = "";
    private String m_start = "";
    private String m_end = "";
    private String m_title = "";
    private String m_status = "";
    private int m_beforeTime = 0;
    /**
     * -1 means no sign-in status. The seven-argument constructor leaves it at -1, and
     * replaceFromInfo never copies a -1 over an existing value.
     */
    private int m_signInStatus = -1;//none

    private Host m_host;

    /**
     * Copies every field. The source's host must be non-null, because its account and display name
     * are read to build the fresh Host.
     */
    public MeetingInfo(MeetingInfo info) {
        m_id = info.m_id;
        m_start = info.m_start;
        m_end = info.m_end;
        m_title = info.m_title;
        m_status = info.m_status;
        m_host = new Host(info.getHost().getAccount(), info.getHost().getDisplayName());
        m_beforeTime = info.m_beforeTime;
        m_signInStatus = info.m_signInStatus;
    }


    public MeetingInfo(String m_id, String m_start, String m_end, String m_title, String m_status, Host m_host, int m_beforeTime) {
        this.m_id = m_id;
        this.m_start = m_start;
        this.m_end = m_end;
        this.m_title = m_title;
        this.m_status = m_status;
        this.m_host = m_host;
        this.m_beforeTime = m_beforeTime;
    }

    //update new info to existed info
    public void replaceFromInfo(MeetingInfo info) {
        // A null argument leaves this object unchanged. Otherwise each string field is copied only
        // when the incoming one is not empty, so the incoming fields must be non-null. Example:
        // this holds id "A", end "X" and before-time 5, and info holds id "", end "Y" and
        // before-time 0. Afterwards the id stays "A", the end becomes "Y" and the before-time
        // stays 5.
        if (info == null)
            return;

        if (!info.m_id.equals(""))
            this.m_id = info.m_id;

        if (!info.m_start.equals(""))
            this.m_start = info.m_start;

        if (!info.m_end.equals(""))
            this.m_end = info.m_end;

        if (!info.m_title.equals(""))
            this.m_title = info.m_title;

        if (!info.m_status.equals(""))
            this.m_status = info.m_status;

        // The host is taken only when both its account and display name are non-empty. It is
        // written into this object's existing Host, which must be non-null, so any object sharing
        // that Host sees the new values too.
        if (info.m_host != null && !info.m_host.getAccount().equals("") && !info.m_host.getDisplayName().equals("")) {
            this.m_host.setAccount(info.m_host.getAccount());
            this.m_host.setDisplayName(info.m_host.getDisplayName());
        }

        if (info.m_beforeTime != 0)
            this.m_beforeTime = info.m_beforeTime;

        if (info.m_signInStatus != -1)
            this.m_signInStatus = info.m_signInStatus;
    }

    public int getSignInStatus() {
        return m_signInStatus;
    }

    public void setSignInStatus(int mStatus) {
        this.m_signInStatus = mStatus;
    }

    public int getBeforeTime() {
        return m_beforeTime;
    }

    public void setBeforeTime(int m_beforeTime) {
        this.m_beforeTime = m_beforeTime;
    }

    public String getId() {
        return m_id;
    }

    public void setId(String m_id) {
        this.m_id = m_id;
    }

    public String getStart() {
        return m_start;
    }

    public void setStart(String m_start) {
        this.m_start = m_start;
    }

    public String getEnd() {
        return m_end;
    }

    public void setEnd(String m_end) {
        this.m_end = m_end;
    }

    public String getTitle() {
        return m_title;
    }

    public void setM_title(String m_title) {
        this.m_title = m_title;
    }

    public String getStatus() {
        return m_status;
    }

    public void setStatus(String m_status) {
        this.m_status = m_status;
    }


    public Host getHost() {
        return m_host;
    }

    public void setHost(Host m_host) {
        this.m_host = m_host;
    }

    @Override
    public String toString() {
        return "MeetingInfo{" +
                "m_id='" + m_id + '\'' +
                ", m_start='" + m_start + '\'' +
                ", m_end='" + m_end + '\'' +
                ", m_title='" + m_title + '\'' +
                ", m_status='" + m_status + '\'' +
                ", m_host=" + m_host +
                '}';
    }
}
