/*
 * Holds the string constants used as tags for the floating button, for other code to share instead
 * of repeating the literals.
 */
package com.obterel.vk6000.Utils;

public class FloatingBtnValueDefine {
    public static final String TAG_STRING_INSTALL          = "install"     ;
    public static final String TAG_STRING_FROM             = "from"        ;
    public static final String TAG_STRING_TYPE             = "type"        ;
    public static final String TAG_STRING_CONTROL_MODE     = "controlMode" ;
    public static final String TAG_STRING_DISABLE          = "disable"     ;
    public static final String TAG_STRING_ENABLE           = "enable"      ;
    public static final String TAG_STRING_ACTIVITY_NAME    = "activityName";
    public static final String TAG_STRING_BACK             = "back"        ;
    public static final String TAG_STRING_APP_MANAGEMENT   = "app management";
    public static final String TAG_STRING_OVERLAY          = "overlay"     ;
    public static final String TAG_STRING_DEDICATED_MODE   = "dedicatedMode";
    /**
     * Private so the class is never instantiated and is used only through its static fields.
     */
    private FloatingBtnValueDefine(){}
}
