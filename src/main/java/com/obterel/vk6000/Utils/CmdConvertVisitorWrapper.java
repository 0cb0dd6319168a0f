/*
 * One shared instance exposes native command-conversion functions from JniLib; each takes a
 * button's command data, a dedicated id, an IP, an HTTP header and a mode, and returns a String
 * built in native code.
 */
package com.obterel.vk6000.Utils;

public class CmdConvertVisitorWrapper {
    static  {
        // Runs before the ourInstance initializer because it appears first in the class, so the
        // library is loaded before the instance exists.
        System.loadLibrary("JniLib");
    }
    public native String convertCommand(String strBTN, String strDefaultCmdList, String str_dedicatedId, String strCmdList, String strIp, String strHttpHead,int iMode);
    public native String newBar(String strBTN, String strSliderCmdList, String str_dedicatedId, String strIp, String strHttpHead, int iMode);
    public native String newRadio(String strBTN, String strRadioCmdList, String str_dedicatedId, String strIp, String strHttpHead, int iMode);
    public native String newToggle(String strBTN, String strToggleCmdList, String str_dedicatedId, String strIp, String strHttpHead, int iMode);
    public native String newStatic(String strBTN, String strStaticCmdList, String str_dedicatedId, String strIp, String strHttpHead, int iMode);

    public static CmdConvertVisitorWrapper getInstance() {

        return ourInstance;
    }

    private static CmdConvertVisitorWrapper ourInstance = new CmdConvertVisitorWrapper();
}
