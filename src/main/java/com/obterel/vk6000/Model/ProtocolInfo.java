/*
 * Carries a flat set of values as a mutable bean. Every field has a getter and setter pair, and
 * nothing validates or converts them, so whatever a caller stores is returned unchanged. Strings
 * start empty and numbers start at zero, so an instance that was never filled reads as blank
 * rather than null, unless a setter stores null. toString puts every field on one line and prints
 * objId in hexadecimal.
 */
package com.obterel.vk6000.Model;

/*

Data.ModelName
Data.VList
Data.RList
Data.CgiVersion
Data.License
Data.EnAccKeyType
Data.Result

{"Data":{"CgiVersion":"VK6000V8A0009","EnAccKeyType":0
,"FwVersion":"<fw version>","Ip":"<ip>"
,"License":"<license>"
,"MacAddress":"<mac>"
,"ModelName":"VK6000"
,"RList":"Viewer_NoteBook#:2.5.0.0*ATI Technologies Inc.:RADEON HD 8490:3836,VK6000 Viewer V3:0:0,SQL Server Express 2005:JXIMA"
,"VList":"1.1.6#:VSC_Launcher|2.10.0#:VK6000Webpage|1.4.4#:VK6000Viewer|1.2.5:VSCMysqld|4.0.1.0:BFM|1.1.0:ImageCapture|0.0.1:ImageInfoShow|1.0.0:VSCTimeOut|3.0.4-66.2:Update|"},"Result":true}

 */

public class ProtocolInfo {
    /**
     * With no initializer, deviceId starts at the int default of zero, like the other numeric
     * fields.
     */
    private int deviceId;
    private String ip = "";
    private String mac = "";
    private String fwVersion = "";
    private String modelName = "";
    private String vList = "";
    private String rList = "";
    /**
     * cgiVersion is an int, so a caller filling it from text must convert the value before calling
     * the setter.
     */
    private int cgiVersion = 0;
    private String license = "";
    private int enAccKeyType = 0; //0 : User Mode, 1: Key Mode
    /**
     * result is an int, not a boolean; what each number means is up to the code that sets and
     * reads it.
     */
    private int result = 0;
    private String shId= "";
    /**
     * These numeric fields hold whatever the setter is given; no range is enforced, and negative
     * values are accepted.
     */
    private int clearMsgType = 0;
    private int repeatCounter = 0;
    private String guiChkSum = "";
    private int expTime = 0;
    private int dataType = 0;
    private int dataLen = 0;
    private int objId = 0;
    /**
     * With no access modifier, dataContent can also be read and written directly by other classes
     * in this package, bypassing the accessors.
     */
    String dataContent = "";
    /**
     * The string fields from here to the end start as empty strings, so toString prints them as ''
     * until they are set.
     */
    private String extList = "";
    private String status = "";
    private String onvifAckMsg = "";
    private int alertLevel = 0;
    private String cmptProject = "";
    private String cmptNonProject = "";


    public int getDataType() {
        return dataType;
    }
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getDataLen() {
        return dataLen;
    }
    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public int getObjId() {
        return objId;
    }
    public void setObjId(int objId) {
        this.objId = objId;
    }

    public String getDataContent() {
        return dataContent;
    }
    public void setDataContent(String dataContent) {
        this.dataContent = dataContent;
    }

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

    /**
     * Accessor names keep the lower-case first letter after get and set, such as getvList and
     * setrList, so callers must use these exact spellings.
     */
    public String getvList() {
        return vList;
    }
    public void setvList(String vList) {
        this.vList = vList;
    }

    public String getrList() {
        return rList;
    }
    public void setrList(String rList) {
        this.rList = rList;
    }

    public int getCgiVersion() {
        return cgiVersion;
    }
    public void setCgiVersion(int cgiVersion) {
        this.cgiVersion = cgiVersion;
    }

    public String getLicense() {
        return license;
    }
    public void setLicense(String license) {
        this.license = license;
    }

    public int getEnAccKeyType() {
        return enAccKeyType;
    }

    public void setEnAccKeyType(int enAccKeyType) {
        this.enAccKeyType = enAccKeyType;
    }

    public int getResult() {
        return result;
    }
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * deviceId's accessors sit apart from its field but behave like the others, with a plain store
     * and a plain return.
     */
    public int getDeviceId() { return deviceId;}
    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getShId() {
        return shId;
    }
    public void setShId(String shId) {
        this.shId = shId;
    }

    public int getClearMsgType() {
        return clearMsgType;
    }

    public void setClearMsgType(int clearMsgType) {
        this.clearMsgType = clearMsgType;
    }

    public int getRepeatCounter() {
        return repeatCounter;
    }
    public void setRepeatCounter(int repeatCounter) {
        this.repeatCounter = repeatCounter;
    }

    public String getGuiChkSum() {
        return guiChkSum;
    }
    public void setGuiChkSum(String guiChkSum) {
        this.guiChkSum = guiChkSum;
    }
    public String getExtList() {
        return extList;
    }
    public void setExtList(String extList) {
        this.extList = extList;
    }


    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public String getOnvifAckMsg() {
        return onvifAckMsg;
    }
    public void setOnvifAckMsg(String onvifAckMsg) {
        this.onvifAckMsg = onvifAckMsg;
    }

    public int getAlertLevel() {
        return alertLevel;
    }
    public void setAlertLevel(int alertLevel) {
        this.alertLevel = alertLevel;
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

    public int getExpTime() {
        return expTime;
    }
    public void setExpTime(int expTime) {
        this.expTime = expTime;
    }

    @Override
    public String toString() {
        // The field order here differs from the declaration order, with alertLevel first and
        // expTime last.
        return "ProtocolInfo{" +
                "alertLevel=" + alertLevel +
                ", deviceId=" + deviceId +
                ", ip='" + ip + '\'' +
                ", mac='" + mac + '\'' +
                ", fwVersion='" + fwVersion + '\'' +
                ", modelName='" + modelName + '\'' +
                ", vList='" + vList + '\'' +
                ", rList='" + rList + '\'' +
                ", cgiVersion=" + cgiVersion +
                ", license='" + license + '\'' +
                ", enAccKeyType=" + enAccKeyType +
                ", result=" + result +
                ", shId='" + shId + '\'' +
                ", clearMsgType=" + clearMsgType +
                ", repeatCounter=" + repeatCounter +
                ", guiChkSum='" + guiChkSum + '\'' +
                ", dataType=" + dataType +
                ", dataLen=" + dataLen +
                ", objId=" + Integer.toHexString(objId)+
                ", dataContent='" + dataContent + '\'' +
                ", extList='" + extList + '\'' +
                ", status='" + status + '\'' +
                ", onvifAckMsg='" + onvifAckMsg + '\'' +

                ", cmptProject='" + cmptProject + '\'' +
                ", cmptNonProject='" + cmptNonProject + '\'' +
                ", expTime='" + expTime + '\'' +

                '}';
    }
}
