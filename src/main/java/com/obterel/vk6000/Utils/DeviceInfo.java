package com.obterel.vk6000.Utils;

import android.os.Build;

/**
 * The identity of the device the app runs on, from its Build values.
 */
public class DeviceInfo {
    private static String deviceIdentify;

    /**
     * Manufacturer and model, for example the identities ConnectRequest lists for the panels.
     */
    public static synchronized String getDeviceIdentify() {
        if (deviceIdentify == null)
            deviceIdentify = Build.MANUFACTURER + " " + Build.MODEL;
        return deviceIdentify;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getFWVersion() {
        return Build.DISPLAY;
    }
}
