package com.obterel.vk6000.Model.ObjectBook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the control box's control-assist list: where the assist box answers and the account
 * to log in with.
 */
public class CtrlAssistTemplateInfo {
    private String userName = "";
    private String userPw = "";
    private String ipAddr = "";
    private String port = "";

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPw() {
        return userPw;
    }

    public void setUserPw(String userPw) {
        this.userPw = userPw;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Reads one JSON entry; a field it lacks stays empty.
     */
    public CtrlAssistTemplateInfo toObject(String json) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        JSONObject object = new JSONObject(json);
        // Fills and returns a new object; this instance is left untouched.
        CtrlAssistTemplateInfo info = new CtrlAssistTemplateInfo();
        // optString gives "" for a missing key and turns a non-string value into text, so a
        // numeric port 8080 becomes "8080".
        info.setUserName(object.optString("userName"));
        info.setUserPw(object.optString("userPw"));
        info.setIpAddr(object.optString("ipAddr"));
        info.setPort(object.optString("port"));
        return info;
    }
}
