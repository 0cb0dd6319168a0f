/*
 * Holds what is known about one controlled box: its device id, network and description strings,
 * two string lists, license counters, usage, a result code, its extenders and a byte key table.
 * Callers fill it through the setters and read it through the getters. getExtenderInfoByAcpId
 * searches the extender list. equals compares the id, the five strings, both lists and the numeric
 * fields, but not extList, cmptNonProject, cmptProject or keyTable, so boxes that differ only
 * there are equal. toString prints exactly the fields equals compares.
 */
package com.obterel.vk6000.Model;

import com.obterel.vk6000.Model.ObjectBook.ExtenderInfo;

import java.util.ArrayList;

/*
The ControlBox object is used to store the control box info which on the controled box.
 */
public class ControlBox {
    private int deviceId;
    /**
     * The five string fields start as empty strings rather than null, so equals and toString see
     * "" until a setter stores something else.
     */
    private String ip = "";
    private String mac = "";
    private String description = "";
    private String fwVersion = "";
    private String modelName = "";
    /**
     * vList and rList start as null and their getters return null until a list is set.
     */
    private ArrayList<String> vList;
    private ArrayList<String> rList;
    private int cgiVersion;
    private int licenseCurrentUsage = 0;
    private int licenseLimitNumber = 0;
    private int enAccKeyType = 0;
    private double percentUsage = 0;
    private int result = 0;
    /**
     * extList starts as an empty list, so getExtenderInfoByAcpId can loop without a null check
     * unless setExtList later stores null.
     */
    private ArrayList<ExtenderInfo> extList = new ArrayList<ExtenderInfo>();
    private String cmptNonProject;
    private String cmptProject;
    /**
     * The getter and setter pass the same array reference in and out, so changing the array a
     * caller holds changes this box's table too.
     */
    private byte[] keyTable;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public ArrayList<String> getvList() {
        return vList;
    }

    /**
     * The given list itself is stored, not a copy, so later changes the caller makes to it show up
     * in this box.
     */
    public void setvList(ArrayList<String> vList) {
        this.vList = vList;
    }

    public ArrayList<String> getrList() {
        return rList;
    }

    public void setrList(ArrayList<String> rList) {
        this.rList = rList;
    }

    public int getCgiVersion() {
        return cgiVersion;
    }

    public void setCgiVersion(int cgiVersion) {
        this.cgiVersion = cgiVersion;
    }

    public int getLicenseCurrentUsage() {
        return licenseCurrentUsage;
    }

    public void setLicenseCurrentUsage(int licenseCurrentUsage) {
        this.licenseCurrentUsage = licenseCurrentUsage;
    }

    public int getLicenseLimitNumber() {
        return licenseLimitNumber;
    }

    public void setLicenseLimitNumber(int licenseLimitNumber) {
        this.licenseLimitNumber = licenseLimitNumber;
    }

    public int getEnAccKeyType() {
        return enAccKeyType;
    }

    public void setEnAccKeyType(int enAccKeyType) {
        this.enAccKeyType = enAccKeyType;
    }

    public double getPercentUsage() {
        return percentUsage;
    }

    /**
     * The parameter is a long widened to double, so the stored value is always whole; for example,
     * passing 42 stores 42.0.
     */
    public void setPercentUsage(long percentUsage) {
        this.percentUsage = percentUsage;
    }

    public int getResult() {
        return this.result;
    }

    public void setResult(int newResult) {
        this.result = newResult;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public ArrayList<ExtenderInfo> getExtList() {
        return extList;
    }

    public void setExtList(ArrayList<ExtenderInfo> extList) {
        this.extList = extList;
    }

    /**
     * Scans extList in order and returns the first extender whose acp id equals acpId, or null
     * when none matches or the list is empty.
     */
    public ExtenderInfo getExtenderInfoByAcpId(int acpId) {
        for (ExtenderInfo extenderInfo : extList) {
            if (acpId == extenderInfo.getAcpId())
                return extenderInfo;
        }
        return null;
    }

    public String getCmptNonProject() {
        return cmptNonProject;
    }

    public void setCmptNonProject(String cmptNonProject) {
        this.cmptNonProject = cmptNonProject;
    }

    public String getCmptProject() {
        return cmptProject;
    }

    public void setCmptProject(String cmptProject) {
        this.cmptProject = cmptProject;
    }

    public byte[] getKeyTable() {
        return keyTable;
    }

    public void setKeyTable(byte[] keyTable) {
        this.keyTable = keyTable;
    }

    @Override
    public boolean equals(Object obj) {
        // Any null or non-ControlBox argument is never equal.
        if (!(obj instanceof ControlBox)) return false;
        ControlBox another = (ControlBox) obj;
        // result starts true and each later line can only turn it false, so every field is checked
        // and true comes back only if all of them match.
        boolean result = true;
        result = this.deviceId == another.deviceId ? result : false;
        // Each string or list field matches only when both sides are null or both are equal.
        result = !sameValue(this.ip, another.ip) ? false : result;
        result = !sameValue(this.mac, another.mac) ? false : result;
        result = !sameValue(this.description, another.description) ? false : result;
        result = !sameValue(this.fwVersion, another.fwVersion) ? false : result;
        result = !sameValue(this.modelName, another.modelName) ? false : result;
        result = !sameValue(this.vList, another.vList) ? false : result;
        result = !sameValue(this.rList, another.rList) ? false : result;
        // ControlBoxBook.addItem relies on this method through contains, so a box matching all of
        // these fields is not queued twice.
        result = cgiVersion != another.cgiVersion ? false : result;
        result = licenseCurrentUsage != another.licenseCurrentUsage ? false : result;
        result = licenseLimitNumber != another.licenseLimitNumber ? false : result;
        result = enAccKeyType != another.enAccKeyType ? false : result;
        result = percentUsage != another.percentUsage ? false : result;
        result = this.result != another.result ? false : result;
        return result;
    }

    /**
     * Null-safe equality: two nulls match, null against non-null does not, and otherwise
     * a.equals(b) decides; for example, ip "" against ip null gives false.
     */
    private static boolean sameValue(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "ControlBox{" +
                "deviceId=" + deviceId +
                ", ip='" + ip + '\'' +
                ", mac='" + mac + '\'' +
                ", description='" + description + '\'' +
                ", fwVersion='" + fwVersion + '\'' +
                ", modelName='" + modelName + '\'' +
                ", vList=" + vList +
                ", rList=" + rList +
                ", cgiVersion=" + cgiVersion +
                ", licenseCurrentUsage=" + licenseCurrentUsage +
                ", licenseLimitNumber=" + licenseLimitNumber +
                ", enAccKeyType=" + enAccKeyType +
                ", percentUsage=" + percentUsage +
                ", result=" + result +
                '}';
    }
}
