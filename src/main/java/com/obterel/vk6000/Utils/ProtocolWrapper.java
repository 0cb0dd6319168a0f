/*
 * Turns HTTP protocol text into app model objects. Native JniLib methods build request packages
 * and parse responses into a ProtocolInfo. The Java methods split that ProtocolInfo's
 * comma-separated fields into ExtenderInfo entries or a ControlBox. The one shared instance's
 * native package and parse calls are synchronized on it, so only one runs at a time.
 */
package com.obterel.vk6000.Utils;

import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.JSendHttpPkg;
import com.obterel.vk6000.Model.ObjectBook.ExtenderInfo;
import com.obterel.vk6000.Model.ProtocolInfo;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ProtocolWrapper {

    /**
     * Loads JniLib on class initialisation; if it cannot be loaded the class fails to initialise
     * with an UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("JniLib");
    }

    private static ProtocolWrapper ourInstance = new ProtocolWrapper();

    public synchronized static ProtocolWrapper getInstance() {

        if (ourInstance == null)
            ourInstance = new ProtocolWrapper();

        return ourInstance;
    }

    private ProtocolWrapper() {
    }

    public native synchronized int packageHttpData(String type, String url, String arg, String cgi, int filterOptions,
                                      JSendHttpPkg packageResult);

    public native String getJniErrorMsg(int errorCode);

    public native synchronized int parseHttpData(ProtocolInfo protocolInfo, String receiveData);

    /**
     * Pairs the n-th id in extList with the n-th flag in status: "3,5" with "1,0" gives id 3
     * online and id 5 offline. Only the flag "1" counts as online. StringTokenizer drops empty
     * tokens, so "3,,5" yields two ids. A shorter status list makes get(i) throw
     * IndexOutOfBoundsException, and a non-numeric id throws NumberFormatException.
     */
    public ArrayList<ExtenderInfo> extractExtList(ProtocolInfo protocolInfo)
    {
        ArrayList<ExtenderInfo> extenderInfoList;

        extenderInfoList = new ArrayList<>();

        StringTokenizer idNum = new StringTokenizer(protocolInfo.getExtList(), ",");
        ArrayList<String> idList = new ArrayList<>();
        while (idNum.hasMoreTokens()) {
            idList.add(idNum.nextToken());
        }

        StringTokenizer onOffNum = new StringTokenizer(protocolInfo.getStatus(), ",");
        ArrayList<String> onOffList = new ArrayList<>();
        while (onOffNum.hasMoreTokens()) {
            onOffList.add(onOffNum.nextToken());
        }

        for(int i = 0; i < idList.size(); i++)
        {
            ExtenderInfo extenderInfo = new ExtenderInfo();

            extenderInfo.setAcpId(Integer.valueOf(idList.get(i)));
            if (onOffList.get(i).equalsIgnoreCase("1"))
                extenderInfo.setOnline(true);
            else
                extenderInfo.setOnline(false);
            extenderInfoList.add(extenderInfo);

        }

        return extenderInfoList;
    }

    /**
     * Copies the scalar fields, then splits vList and rList on commas; unequal counts return null.
     * A license such as "3/10" sets usage 3 and limit 10. An empty license leaves both unset, and
     * one number without a slash throws NoSuchElementException.
     */
    public ControlBox extractControlBoxInfo(ProtocolInfo protocolInfo)
    {
        ControlBox controlBox = new ControlBox();

        controlBox.setIp(protocolInfo.getIp());
        controlBox.setCgiVersion(protocolInfo.getCgiVersion());
        controlBox.setDeviceId(protocolInfo.getDeviceId());
        controlBox.setEnAccKeyType(protocolInfo.getEnAccKeyType());
        controlBox.setFwVersion(protocolInfo.getFwVersion());
        controlBox.setMac(protocolInfo.getMac());
        controlBox.setModelName(protocolInfo.getModelName());
        controlBox.setResult(protocolInfo.getResult());

        StringTokenizer vNum = new StringTokenizer(protocolInfo.getvList(), ",");
        ArrayList<String> vDataList = new ArrayList<>();
        while (vNum.hasMoreTokens()) {
            vDataList.add(vNum.nextToken());
        }
        controlBox.setvList(vDataList);

        StringTokenizer rNum = new StringTokenizer(protocolInfo.getrList(), ",");
        ArrayList<String> rDataList = new ArrayList<>();
        while (rNum.hasMoreTokens()) {
            rDataList.add(rNum.nextToken());
        }
        controlBox.setrList(rDataList);

        if (rDataList.size() != vDataList.size())
            return null;
        StringTokenizer licenseNum = new StringTokenizer(protocolInfo.getLicense(), "/");
        if (licenseNum.hasMoreTokens())
        {
            controlBox.setLicenseCurrentUsage(Integer.parseInt(licenseNum.nextToken()));
            controlBox.setLicenseLimitNumber(Integer.parseInt(licenseNum.nextToken()));
        }

        return controlBox;
    }

}
