/*
 * Pairs a string key with an RBSStatusData value behind getters and setters. The constructor and
 * setters keep the references they are given, and toString prints both fields for logging.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

public class CMSStatusRes {

    String m_key;
    RBSStatusData m_data;

    public CMSStatusRes(String m_key, RBSStatusData m_data) {
        this.m_key = m_key;
        this.m_data = m_data;
    }

    public String getKey() {
        return m_key;
    }

    public void setKey(String m_key) {
        this.m_key = m_key;
    }

    public RBSStatusData getData() {
        return m_data;
    }

    public void setData(RBSStatusData m_data) {
        this.m_data = m_data;
    }

    @Override
    public String toString() {
        return "CMSStatusRes{" +
                "m_key='" + m_key + '\'' +
                ", m_data=" + m_data +
                '}';
    }
}
