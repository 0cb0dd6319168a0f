/*
 * Stores app preferences in the default SharedPreferences, keyed by the decimal string of a
 * numeric index, with every value encrypted by SecurityUtil. A CRC32 checksum is taken over the
 * stored strings for indices 1 to 4 and saved under PREF_CHECKSUM_IDX. Both getPreference and
 * putPreference recompute it first and throw FileIntegrityException on mismatch. A decrypted
 * version number below 1 selects the old-preferences message and log id instead of the
 * bad-preferences one. putPreference writes the value and then refreshes the checksum, and in demo
 * mode it returns without writing anything except MODE_IDX. Access goes through a lazily created
 * singleton.
 */
package com.obterel.vk6000.Module;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.SecurityUtil;

import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class VKPreferenceManager{
    public static final String START_VIEW = "StartView";
    public static final String PWD = "PWD";
    public static final String BUTTON_SOUND = "BUTTON_SOUND";
    public static final String VERSION = "VERSION";
    public static final String PREF_CHECKSUM = "PREF_CHECKSUM";
    public static final String LONG_PRESS_TIME = "LONG_PRESS_TIME";
    public static final String AUTO_SEARCH = "AUTO_SEARCH";
    public static final String SHOW_NETWORK ="NETWORK_ENABLE";
    public static final String SLEEP_MODE_TIME = "SLEEP_MODE_TIME";
    public static final String SLEEP_MODE_ALWAYS_TIME = "SLEEP_MODE_ALWAYS";
    public static final String SHOW_ETHERNET_DEVICE_ERROR = "SHOW_ETHERNET_DEVICE_ERROR";
    public static final String DEMO_MODE = "DEMO_MODE";
    public static final String SLEEP_MODE_OPTION = "SLEEP_MODE_OPTION";
    public static final String FLOATING_RBS = "FLOATING_RBS_INFO";
    public static final String MSG_SOUND = "MSG_SOUND";
    public static final String VISIBLE_APP = "VISIBLE_APP";
    public static final String FLOATING_APP_LIST = "FLOATING_APP_LIST";
    public static final String DEDICATED_PASSWORD = "DEDICATED_PASSWORD";
    public static final String DEDICATED_BUTTON_SOUND = "DEDICATED_BUTTON_SOUND";
    public static final String DEDICATED_FLOATING_RBS = "DEDICATED_RBS_INFO";
    public static final String DEDICATED_MSG_SOUND = "DEDICATED_MSG_SOUND";
    public static final String DEDICATED_START_APP = "DEDICATED_START_APP";
    public static final String DEDICATED_FLOATING_APP_LIST = "DEDICATED_FLOATING_APP_LIST";
    public static final String MODE = "MODE";
    public static final String LICENSE_APP_MANAGEMENT = "LICENSE_APP_MANAGEMENT";
    public static final String TCP_FAST_CONNECTION = "TCP_FAST_CONNECTION";
    public static final String CMS = "CMS";
    public static final String CRASH_RETRY_COUNT = "CRASH_RETRY_COUNT";
    public static final String WAKE_MODE_OPTION = "WAKE_MODE_OPTION";
    public static final String SLEEP_MODE_SCREEN_SAVER_STR = "Screen Saver";
    public static final String SLEEP_MODE_AUTO_LOCK_STR = "Auto Lock";
    public static final String SLEEP_MODE_ALWAYS_ON_STR = "Always On";

    /**
     * Maps each index, as a decimal string, to its readable key name, and is filled once in the
     * static block below.
     */
    private static final Map<String, String> prefMap = new HashMap<>();

    // preference property list
    public static final int START_VIEW_IDX = 1;
    /**
     * Each index is also the SharedPreferences key as a decimal string, so for example
     * BUTTON_SOUND_IDX is stored under key "3".
     */
    public static final int PWD_IDX = 2;
    public static final int BUTTON_SOUND_IDX = 3;
    public static final int VERSION_IDX = 4;
    public static final int PREF_CHECKSUM_IDX = 5;
    public static final int PREF_LONG_PRESS_TIME_IDX = 6;
    public static final int AUTO_SEARCH_IDX = 7;
    public static final int SHOW_NETWORK_IDX = 8;
    public static final int SLEEP_MODE_TIME_IDX = 9;
    public static final int SLEEP_MODE_ALWAYS_IDX = 10;
    public static final int SHOW_ETHERNET_DEVICE_ERROR_IDX =11;
    public static final int DEMO_MODE_IDX = 12;
    public static final int SLEEP_MODE_OPTION_IDX = 13;
    public static final int FLOATING_RBS_IDX = 14;
    public static final int MSG_SOUND_IDX = 15;
    public static final int VISIBLE_APP_IDX = 16;
    public static final int FLOATING_APP_LIST_IDX = 17;
    public static final int DEDICATED_PASSWORD_IDX = 18;
    public static final int DEDICATED_BUTTON_SOUND_IDX = 19;
    public static final int DEDICATED_FLOATING_RBS_IDX = 20;
    public static final int DEDICATED_MSG_SOUND_IDX = 21;
    public static final int DEDICATED_START_APP_IDX = 22;
    public static final int DEDICATED_FLOATING_APP_LIST_IDX = 23;
    public static final int MODE_IDX = 24;
    public static final int LICENSE_APP_MANAGEMENT_IDX = 25;
    public static final int TCP_FAST_CONNECTION_IDX = 26;
    public static final int CMS_IDX = 27;
    public static final int CRASH_RETRY_COUNT_IDX = 28;
    public static final int WAKE_MODE_OPTION_IDX = 29;

    /**
     * This is one past WAKE_MODE_OPTION_IDX, and clearPreferences loops up to and including it, so
     * key "30" is also written there.
     */
    public static final int LAST_PREFERENCE_IDX = 30;

    static
    {
        prefMap.put(Integer.toString(
                START_VIEW_IDX)
                ,START_VIEW);
        prefMap.put(Integer.toString(
                PWD_IDX)
                ,PWD);
        prefMap.put(Integer.toString(
                BUTTON_SOUND_IDX)
                ,BUTTON_SOUND);
        prefMap.put(Integer.toString(
                VERSION_IDX)
                ,VERSION);
        prefMap.put(Integer.toString(
                PREF_CHECKSUM_IDX)
                ,PREF_CHECKSUM);
        prefMap.put(Integer.toString(
                PREF_LONG_PRESS_TIME_IDX)
                ,LONG_PRESS_TIME);
        prefMap.put(Integer.toString(
                AUTO_SEARCH_IDX)
                ,AUTO_SEARCH);
        prefMap.put(Integer.toString(
                SHOW_NETWORK_IDX)
                ,SHOW_NETWORK);
        prefMap.put(Integer.toString(
                SLEEP_MODE_TIME_IDX)
                ,SLEEP_MODE_TIME);
        prefMap.put(Integer.toString(
                SLEEP_MODE_ALWAYS_IDX)
                ,SLEEP_MODE_ALWAYS_TIME);
        prefMap.put(Integer.toString(
                SHOW_ETHERNET_DEVICE_ERROR_IDX)
                ,SHOW_ETHERNET_DEVICE_ERROR);
        prefMap.put(Integer.toString(
                DEMO_MODE_IDX)
                ,DEMO_MODE);
        prefMap.put(Integer.toString(
                SLEEP_MODE_OPTION_IDX)
                ,SLEEP_MODE_OPTION);
        prefMap.put(Integer.toString(
                FLOATING_RBS_IDX)
                ,FLOATING_RBS);
        prefMap.put(Integer.toString(
                MSG_SOUND_IDX)
                ,MSG_SOUND);
        prefMap.put(Integer.toString(
                VISIBLE_APP_IDX)
                ,VISIBLE_APP);
        prefMap.put(Integer.toString(
                FLOATING_APP_LIST_IDX)
                ,FLOATING_APP_LIST);
        prefMap.put(Integer.toString(
                DEDICATED_PASSWORD_IDX)
                ,DEDICATED_PASSWORD);
        prefMap.put(Integer.toString(
                DEDICATED_BUTTON_SOUND_IDX)
                ,DEDICATED_BUTTON_SOUND);
        prefMap.put(Integer.toString(
                DEDICATED_FLOATING_RBS_IDX)
                ,DEDICATED_FLOATING_RBS);
        prefMap.put(Integer.toString(
                DEDICATED_MSG_SOUND_IDX)
                ,DEDICATED_MSG_SOUND);
        prefMap.put(Integer.toString(
                DEDICATED_START_APP_IDX)
                ,DEDICATED_START_APP);
        prefMap.put(Integer.toString(
                DEDICATED_FLOATING_APP_LIST_IDX)
                ,DEDICATED_FLOATING_APP_LIST);
        prefMap.put(Integer.toString(
                MODE_IDX)
                ,MODE);
        prefMap.put(Integer.toString(
                LICENSE_APP_MANAGEMENT_IDX)
                ,LICENSE_APP_MANAGEMENT);
        prefMap.put(Integer.toString(
                TCP_FAST_CONNECTION_IDX)
                ,TCP_FAST_CONNECTION);
        prefMap.put(Integer.toString(
                CMS_IDX)
                ,CMS);
        prefMap.put(Integer.toString(
                CRASH_RETRY_COUNT_IDX)
                ,CRASH_RETRY_COUNT);
        prefMap.put(Integer.toString(
                WAKE_MODE_OPTION_IDX)
                ,WAKE_MODE_OPTION);
    }

    private static VKPreferenceManager preferenceManager;

    private VKPreferenceManager(){
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized VKPreferenceManager getInstance(){
        if(preferenceManager == null)
            preferenceManager = new VKPreferenceManager();

        return preferenceManager;
    }

    /**
     * Concatenates the stored (encrypted) strings for indices 1 to 4, using "" for missing keys,
     * strips everything except ASCII letters and digits, and returns the CRC32 of the result as a
     * decimal string. When none of the four keys exist the input is empty, CRC32 of zero bytes is
     * 0, and the method returns "". That matches the "" default read for a missing stored
     * checksum, so an empty store passes the check.
     */
    public String calculatePrefChecksum(){
        StringBuffer checksumStrBuffer = new StringBuffer();
        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(MainApplication.getContext());
        long checksum = 0;
        checksumStrBuffer
                .append(appSharedPrefs.getString(Integer.toString(START_VIEW_IDX), ""))
                .append(appSharedPrefs.getString(Integer.toString(PWD_IDX), ""))
                .append(appSharedPrefs.getString(Integer.toString(BUTTON_SOUND_IDX), ""))
                .append(appSharedPrefs.getString(Integer.toString(VERSION_IDX), ""));
        // 避免出現特殊字元
        String checksumStr = checksumStrBuffer.toString().replaceAll("[^a-zA-Z0-9]","");
        CRC32 crc = new CRC32();
        // getBytes uses the platform default charset, but after the filter above only ASCII
        // letters and digits remain.
        crc.update(checksumStr.getBytes());

        checksum = crc.getValue();
        crc.reset();

        // A zero CRC is reported as "" rather than "0", which keeps the empty-store case above
        // equal to a missing checksum.
        if(checksum != 0 )
            return Long.toString(checksum);
        else
            return "";
    }

    /**
     * Writes "" to indices 1 to LAST_PREFERENCE_IDX except the checksum and license entries, going
     * through putPreference so each write is encrypted and followed by a checksum refresh. If demo
     * mode is on when this runs, putPreference returns before writing, so only MODE_IDX is
     * rewritten before demo is switched off below.
     */
    public void clearPreferences(){

        //clear all preferences except checksum and license
        for(int idx=1; idx<=LAST_PREFERENCE_IDX; idx++){
            if(idx == PREF_CHECKSUM_IDX || idx == LICENSE_APP_MANAGEMENT_IDX)
                continue;
            else {
                try{
                    preferenceManager.putPreference(idx, "");
                } catch(Exception e){
                    e.printStackTrace();
                    // The first failed write, such as a checksum mismatch, stops the loop, so the
                    // indices after it keep their old values.
                    break;
                }
            }
        }

        //取消demo mode
        MainApplication.setDemo(false);
    }

    public void putPreference(int idx, String value)
            throws FileIntegrityException
    {
        // MODE_IDX is stored before the demo and checksum checks, so it is written even in demo
        // mode or when the check below throws, and in the non-demo success path it is written a
        // second time below.
        if(idx == VKPreferenceManager.MODE_IDX) {
            SharedPreferences appSharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(MainApplication.getContext());
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            SecurityUtil securityUtil = new SecurityUtil();
            String encryptedValue = securityUtil.encryptString(value);
            prefsEditor.putString(Integer.toString(idx), encryptedValue);
            prefsEditor.apply();
        }

        // In demo mode nothing else is verified or written.
        if(MainApplication.isDemo())
            return;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(MainApplication.getContext());
        String storedChecksum = prefs.getString(Integer.toString(PREF_CHECKSUM_IDX), "");
        String currentChecksum = calculatePrefChecksum();
        // A mismatch ends in FileIntegrityException every time, and the version check only picks
        // the message and log id. For example, a version that decrypts to "0" gives the
        // old-preferences alert, while "2" or an empty version falls through to the
        // bad-preferences alert. A version that is not numeric makes Integer.valueOf throw
        // NumberFormatException, which is not caught here.
        if(!currentChecksum.equalsIgnoreCase(storedChecksum)) {
            String encryptedPrefVersionStr = prefs.getString(Integer.toString(VERSION_IDX), "");
            if (!encryptedPrefVersionStr.isEmpty()) {
                SecurityUtil securityUtil = new SecurityUtil();
                String prefVersion = "";
                try {
                    prefVersion = securityUtil.decryptString(encryptedPrefVersionStr);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                    String alertMsg = MainApplication.getContext().getResources().
                            getString(R.string.IDALERT_BAD_PREF);
                    MainApplication.appendLogWithId(
                            alertMsg,
                            "20001002");
                    throw new FileIntegrityException(alertMsg);
                }
                if (!prefVersion.isEmpty())
                    if(Integer.valueOf(prefVersion)<1){
                        String alertMsg = MainApplication.getContext().getResources().
                                getString(R.string.IDALERT_OLD_PREF);
                        MainApplication.appendLogWithId(
                                alertMsg,
                                "20001003");
                        throw new FileIntegrityException(alertMsg);
                }
            }

            String alertMsg = MainApplication.getContext().getResources().
                    getString(R.string.IDALERT_BAD_PREF);
            MainApplication.appendLogWithId(
                    alertMsg,
                    "20001002");
            throw new FileIntegrityException(alertMsg);
        }

        // The value is written and applied before the checksum is recomputed, because apply
        // updates the in-memory preferences at once, so calculatePrefChecksum sees the new value
        // when idx is 1 to 4.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SecurityUtil securityUtil = new SecurityUtil();
        String encryptedValue = securityUtil.encryptString(value);
        prefsEditor.putString(Integer.toString(idx), encryptedValue);
        prefsEditor.apply();
        String checksum = calculatePrefChecksum();
        // The checksum is stored with a second apply, and it changes only when the written index
        // is one of 1 to 4.
        prefsEditor.putString(Integer.toString(PREF_CHECKSUM_IDX), checksum);
        prefsEditor.apply();
    }

    /**
     * Verifies the checksum exactly as putPreference does, then rejects a stored version below 1
     * even when the checksum matches, and finally decrypts the requested entry. A missing or empty
     * entry returns "" without decrypting.
     */
    public String getPreference(int idx)
    throws FileIntegrityException{
        //check checksum first
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(MainApplication.getContext());
        String storedChecksum = prefs.getString(Integer.toString(PREF_CHECKSUM_IDX), "");
        String currentChecksum = calculatePrefChecksum();
        if(!currentChecksum.equalsIgnoreCase(storedChecksum)) {
            String encryptedPrefVersionStr = prefs.getString(Integer.toString(VERSION_IDX), "");
            if (!encryptedPrefVersionStr.isEmpty()) {
                SecurityUtil securityUtil = new SecurityUtil();
                String prefVersion = "";
                try {
                    prefVersion = securityUtil.decryptString(encryptedPrefVersionStr);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                    String alertMsg = MainApplication.getContext().getResources().
                            getString(R.string.IDALERT_BAD_PREF);
                    MainApplication.appendLogWithId(
                            alertMsg,
                            "20001002");
                    throw new FileIntegrityException(alertMsg);
                }
                if (!prefVersion.isEmpty())
                    if(Integer.valueOf(prefVersion)<1){
                        String alertMsg = MainApplication.getContext().getResources().
                                getString(R.string.IDALERT_OLD_PREF);
                        MainApplication.appendLogWithId(
                                alertMsg,
                                "20001003");
                        throw new FileIntegrityException(alertMsg);
                    }
            }

            String alertMsg = MainApplication.getContext().getResources().
                    getString(R.string.IDALERT_BAD_PREF);
            MainApplication.appendLogWithId(
                    alertMsg,
                    "20001002");
            throw new FileIntegrityException(alertMsg);
        }
        //checksum is OK. Next we validate preference version number
        String encryptedPrefVersionStr = prefs.getString(Integer.toString(VERSION_IDX), "");
        String prefVersion = "";
        if (!encryptedPrefVersionStr.isEmpty()) {
            SecurityUtil securityUtil = new SecurityUtil();
            try {
                prefVersion = securityUtil.decryptString(encryptedPrefVersionStr);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                String alertMsg = MainApplication.getContext().getResources().
                        getString(R.string.IDALERT_BAD_PREF);
                MainApplication.appendLogWithId(
                        alertMsg,
                        "20001002");
                throw new FileIntegrityException(alertMsg);
            }
        }
        if (!prefVersion.isEmpty())
            if(Integer.valueOf(prefVersion)<1){
                String alertMsg = MainApplication.getContext().getResources().
                        getString(R.string.IDALERT_OLD_PREF);
                MainApplication.appendLogWithId(
                        alertMsg,
                        "20001003");
                throw new FileIntegrityException(alertMsg);
            }

        // A missing key gives "", which is returned as is, so callers must treat "" as unset.
        String encryptedValue = prefs.getString(Integer.toString(idx), "");
        String decryptedValue = "";
        if(!encryptedValue.isEmpty()){
            SecurityUtil securityUtil = new SecurityUtil();
            try {
                decryptedValue = securityUtil.decryptString(encryptedValue);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                String alertMsg = MainApplication.getContext().getResources().
                        getString(R.string.IDALERT_BAD_PREF);
                MainApplication.appendLogWithId(
                        alertMsg,
                        "20001002");
                throw new FileIntegrityException(alertMsg);
            }
        }
        return decryptedValue;
    }

    /**
     * Reads the sleep option, wake option and always-on preferences, and returns false when the
     * wake option is "2" or the sleep option is "1", otherwise true. For example, sleep "0" with
     * wake "1" gives true. If any read fails the integrity check, the remaining values stay "" and
     * the result is true.
     */
    public static boolean IsScreenSaverMode(){
        String sleepModeOption = "";
        String wakeModeOption = "";
        String alwaysOn = "";
        try {
            sleepModeOption = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.SLEEP_MODE_OPTION_IDX);
            wakeModeOption = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.WAKE_MODE_OPTION_IDX);
            alwaysOn = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.SLEEP_MODE_ALWAYS_IDX);
        } catch (FileIntegrityException e) {

        }

        if(wakeModeOption.equals(String.valueOf(2)) || sleepModeOption.equals(String.valueOf(1)))
        {
            if(sleepModeOption.length()==0){
                alwaysOn.equals("true");
            }

            return false;
        }

        return true;
    }
}
