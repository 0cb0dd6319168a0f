/*
 * Pairs a status string with an int index. Both fields are package-private and can be changed
 * through setters, and toString quotes the status. CMSStatusRes holds one of these as its data.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

public class RBSStatusData {

    String m_status;
    int m_cmsIndex;

    public RBSStatusData(String m_status, int m_cmsIndex) {
        this.m_status = m_status;
        this.m_cmsIndex = m_cmsIndex;
    }

    public String getStatus() {
        return m_status;
    }

    public void setStatus(String m_status) {
        this.m_status = m_status;
    }

    public int getCmsIndex() {
        return m_cmsIndex;
    }

    public void setCmsIndex(int m_cmsIndex) {
        this.m_cmsIndex = m_cmsIndex;
    }

    @Override
    public String toString() {
        return "RBSStatusData{" +
                "m_status='" + m_status + '\'' +
                ", m_cmsIndex=" + m_cmsIndex +
                '}';
    }
}
