/*
 * Each static method does one read-modify-write of the CMS list stored as JSON under
 * VKPreferenceManager.CMS_IDX. It parses the stored list, changes it, and saves it back. Every
 * method swallows any exception, so a failure before putPreference leaves the stored data as it
 * was. Only deleteCmsById also pushes the new list to the running CoAP handler; the others change
 * storage only.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import android.util.Log;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;

// This class manages the cms list in preference.
public class PreferenceModule {
    public static final int DELETE_NO_ERROR=0;
    public static final int DELETE_NOT_FOUND=-1;

    /**
     * Returns whatever removeCms gives. The list is saved and passed to the handler even when
     * nothing was removed. If any step throws, the exception is swallowed and DELETE_NO_ERROR is
     * returned.
     */
    public static int deleteCmsById(String macAddr) {
        VKPreferenceManager pref = VKPreferenceManager.getInstance();
        try {
            String json = pref.getPreference(VKPreferenceManager.CMS_IDX);
            CmsList cmsList = new CmsList();
            cmsList.parse(json);
            int result = cmsList.removeCms(macAddr);
            pref.putPreference(VKPreferenceManager.CMS_IDX,cmsList.toJsonString());
            MainApplication.m_coapHandler.updateCms(cmsList);
            return result;
        } catch (Exception e) {

        }


        return DELETE_NO_ERROR;
    }
    /**
     * Matches by IP, not MAC. A list left empty is stored as an empty string rather than as
     * serialized empty-list JSON.
     */
    public static void deleteCms(String ip) {
        VKPreferenceManager pref = VKPreferenceManager.getInstance();
        try {
            String json = pref.getPreference(VKPreferenceManager.CMS_IDX);
            CmsList cmsList = new CmsList();
            cmsList.parse(json);
            cmsList.removeCmsByIp(ip);
            if (cmsList.getCmsList().size()==0) {
                pref.putPreference(VKPreferenceManager.CMS_IDX,"");
            } else {
                pref.putPreference(VKPreferenceManager.CMS_IDX,cmsList.toJsonString());
            }
        } catch (Exception e) {

        }
    }
    /**
     * Appends cms and saves the list; no MAC check is made here, unlike in setCms.
     */
    public static void addCms(CmsData cms) {
        VKPreferenceManager pref = VKPreferenceManager.getInstance();
        try {
            String json = pref.getPreference(VKPreferenceManager.CMS_IDX);
            CmsList cmsList = new CmsList();
            cmsList.parse(json);
            cmsList.addCms(cms);
            pref.putPreference(VKPreferenceManager.CMS_IDX,cmsList.toJsonString());
        } catch (Exception e) {

        }
    }
    /**
     * If the stored list is empty, cms is added. Otherwise only entries whose MAC matches ignoring
     * case take its IP, port and HTTPS port, and a cms whose MAC matches none is not added. The
     * list is saved in every case.
     */
    public static void setCms(CmsData cms) {
        VKPreferenceManager pref = VKPreferenceManager.getInstance();
        try {
            String json = pref.getPreference(VKPreferenceManager.CMS_IDX);
            CmsList cmsList = new CmsList();
            cmsList.parse(json);
            if (cmsList.getCmsList().size()==0) {
                cmsList.addCms(cms);
            } else {
                for (CmsData data:cmsList.getCmsList()) {
                    if (data.getMacAddr().equalsIgnoreCase(cms.getMacAddr())) {
                        Log.e("VK","Update data");
                        data.setIp4Addr(cms.getIp4Addr());
                        data.setPort(cms.getPort());
                        data.setHttpsPort(cms.getHttpsPort());
                    }
                }
            }
            pref.putPreference(VKPreferenceManager.CMS_IDX,cmsList.toJsonString());
        } catch (Exception e) {

        }
    }
}
