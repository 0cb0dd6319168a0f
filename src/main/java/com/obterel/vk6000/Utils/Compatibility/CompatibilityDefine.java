/*
 * Collects fixed integer version numbers as public static final constants, some single and some in
 * MIN/MAX pairs, with no behaviour.
 */
package com.obterel.vk6000.Utils.Compatibility;

public class CompatibilityDefine {

    /**
     * As constant expressions, these values are copied into the classes that read them, so
     * changing one means rebuilding those classes.
     */
    public static final int PREFERENCE_VERSION = 1 ;

    public final static int MIN_GUI_XML_VERSION = 1;

    public final static int MAX_GUI_XML_VERSION = 3;

    public final static int CONTROLLER_INFO_VERSION = 2;

    public final static int VIEWER_INFO_VERSION = 1;

    public final static int IP_MAPPING_RECORD_VERSION = 1;

    public final static int DOWNLOAD_BOX_INFO_VERSION = 1;

    public final static int EXTENDER_INFO_VERSION = 1;

    public final static int MAPPING_DATA_VERSION = 2;

    public final static int MIN_VERSION_CGI_VERSION = 1;

    public final static int MAX_VERSION_CGI_VERSION = 2;

    public final static int MIN_SCRAMBLE_VERSION = 1;

    public final static int MAX_SCRAMBLE_VERSION = 1;
}
