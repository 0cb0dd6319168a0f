package com.obterel.vk6000.Model.IpMapping;

import java.io.Serializable;

/**
 * One profile of an ACP extender: id, name and token. It is saved with the mapping table.
 */
public class ACPProfileData implements Serializable {
    /**
     * Changing this stops saved mapping tables that hold profiles from reading back.
     */
    private final static long serialVersionUID = 1L;

    /**
     * All three start empty, so an unfilled profile still serializes with a blank id, name and
     * token.
     */
    private String p_id = "";
    private String p_name = "";
    private String p_token = "";

    public String getP_id() {
        return p_id;
    }

    public void setP_id(String p_id) {
        this.p_id = p_id;
    }

    public String getP_name() {
        return p_name;
    }

    public void setP_name(String p_name) {
        this.p_name = p_name;
    }

    public String getP_token() {
        return p_token;
    }

    public void setP_token(String p_token) {
        this.p_token = p_token;
    }
}
