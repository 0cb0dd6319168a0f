/*
 * Pairs small int mode values with the label text for each mode: three wake modes and two screen
 * modes. It also holds a default screen time and a set of plain string keys and flag words.
 */
package com.obterel.vk6000.Utils;

public class NormalDefine {
    /**
     * The wake mode ints 0, 1 and 2 follow the same order as the three _STR labels declared below
     * them.
     */
    public static final int WAKE_MODE_BY_SENSOR = 0;
    public static final int WAKE_MODE_BY_TAP = 1;
    public static final int WAKE_MODE_BY_ALWAYS_ON = 2;
    public static final String WAKE_MODE_SENSOR_STR = "Wake by sensor";
    public static final String WAKE_MODE_TAP_STR = "Tap to wake";
    public static final String WAKE_MODE_ALWAYS_ON_STR = "Always on";


    public static final int SCREEN_MODE_BY_TIME = 0;
    public static final int SCREEN_MODE_BY_DEVICE = 1;
    /**
     * SCREEN_MODE_DEFAULT_TIME is a plain count, and no unit is attached to it here.
     */
    public static final int SCREEN_MODE_DEFAULT_TIME = 10;

    public static final String SCREEN_MODE_BY_TIME_STR = "Based on idle time";
    public static final String SCREEN_MODE_DEVICE_STR = "Based on device setting";


    /**
     * Unlike the constants above, these String fields are static but not final, so any code can
     * reassign them at runtime and the compiler does not inline their values.
     */
    public static String STRING_FLOATING_EXTRA_DEF = "inputExtra";
    public static String STRING_CLICK_DEF = "click";
    public static String STRING_ENABLED_DEF = "enabled";
    public static String STRING_DISABLED_DEF = "disabled";
    public static String STRING_NORMAL_DEF = "normal";
    public static String STRING_TRUE_DEF = "true";
    public static String STRING_FALSE_DEF = "false";
    public static String STRING_RBS_LOG_ID = "10001014";
}
