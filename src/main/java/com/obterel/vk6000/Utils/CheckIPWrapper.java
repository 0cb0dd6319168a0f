package com.obterel.vk6000.Utils;

/**
 * JNI entry points. JniLib is loaded when this class is initialised, so the first use fails if the
 * library cannot be loaded.
 */
public class CheckIPWrapper {
    static {
        System.loadLibrary("JniLib");
    }

    public native int checkIPAddress(String strIP);  //Use 'native' for calling C Function
    public native int checkIPType(String strIP);
}
