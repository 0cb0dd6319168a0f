package com.obterel.vk6000.Utils;

import android.os.Build;

/**
 * The identity of the device the app runs on, from its Build values.
 */
public class DeviceInfo {
    /**
     * Manufacturer and model, for example the identities ConnectRequest lists for the panels.
     */
    public static String getDeviceIdentify() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getFWVersion() {
        return Build.DISPLAY;
    }
}
