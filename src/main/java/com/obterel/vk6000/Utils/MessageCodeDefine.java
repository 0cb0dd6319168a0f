/*
 * Holds int codes as compile-time constants with no behaviour of their own. The high byte of each
 * value groups the codes: 0x01xx discovery and info, 0x02xx connection and session steps, 0x03xx
 * upload, extended status and TCP opening, 0x04xx background choice, 0x05xx memory, and 0x06xx VE,
 * TCP progress, license and SID results. Because they are static final ints, the compiler copies
 * each value into every class that reads it, so changing a value means recompiling all of those
 * classes.
 */
package com.obterel.vk6000.Utils;

public class MessageCodeDefine {
    /**
     * The low byte numbers codes within a group, so 0x0101 is 257 in decimal and is the first code
     * of the 0x01 group.
     */
    public static final int DISCOVERY_DONE = 0x0101;
    public static final int GET_INFO_DONE = 0x0102;
    public static final int CHOOSE_BACKGROUND = 0x0401;
    public static final int UPLOAD_TABLE = 0x0301;
    public static final int GET_EXT_STATUS_DONE = 0x0302;
    public static final int OUT_OF_MEMORY = 0x0501;
    public static final int OPEN_TCP_DONE = 0x0303;
    public static final int CONNECT_DONE = 0x0201;
    public static final int CLEAR_MESSAGE_DONE = 0x0205;
    public static final int VIEWER_SYNC_DONE = 0x0206;
    public static final int KEEP_ALIVE_DONE = 0x0203;
    public static final int RUN_PROG_DONE = 0x0202;
    public static final int GUI_CHECKSUM_DONE = 0x0204;
    public static final int BUSY_CLEAR = 0x0207;
    public static final int SHOW_ALERT = 0x0208;
    public static final int BUSY_WAIT_DONE = 0x0209;
    public static final int BUSY_WAIT_FAIL = 0x020A;
    public static final int KEEP_ALIVE_ACK = 0x020B;
    /**
     * The four LEVEL_ codes take the consecutive values 0x020C to 0x020F, in the order log, info,
     * warning, error.
     */
    public static final int LEVEL_LOG = 0x020C;
    public static final int LEVEL_INFO = 0x020D;
    public static final int LEVEL_WARNING = 0x020E;
    public static final int LEVEL_ERROR = 0x020F;
    public static final int GET_FEATURE_DONE = 0x0210;
    /**
     * Within 0x06xx the declaration order does not follow numeric order: 0x0601 to 0x0605 are the
     * run-program and connect TCP codes declared below these VE codes.
     */
    public static final int VE_GET_DEVICE_LIST_DONE = 0x0607;
    public static final int VE_GET_DEVICE_LIST_TIMEOUT = 0x0612;
    public static final int VE_LOGIN_TIMEOUT = 0x0611;
    public static final int VE_LOGIN_DONE = 0x0606;
    public static final int VE_UPDATE_ONLINE_OFFLINE = 0x0609;
    public static final int VE_GET_PREVIEW_DONE = 0x0608;
    public static final int RUN_PROG_TCP_SENDING = 0x0601;
    public static final int RUN_PROG_TCP_CONNECTING = 0x0602;
    public static final int RUN_PROG_TCP_SENT = 0x0603;
    public static final int RUN_PROG_TCP_ERROR = 0x0604;
    public static final int CONNECT_TCP_ERROR = 0x0605;
    public static final int VE_UPDATE_PREVIEW_IMAGE = 0x0610;
    public static final int VE_GET_PREVIEW_TIMEOUT = 0x0613;
    public static final int VE_GET_DEVICE_LIST_FAILED = 0x0614;
    public static final int VE_GET_PREVIEW_FAILED = 0x0615;
    public static final int VE_GET_DEVICE_INFO_FROM_BOX_DONE = 0x0616;
    public static final int VE_GET_DEVICE_INFO_FROM_BOX_TIMEOUT = 0x0617;
    public static final int VE_GET_DEVICE_INFO_FROM_BOX_FAILED = 0x0618;
    public static final int VE_ALL_PREVIEW_DONE = 0x0619;
    public static final int VE_UPDATE_BLANK_IMAGE = 0x0622;
    public static final int VE_GET_PREVIEW_NO_NEED_RX = 0x0620;
    public static final int VE_LOGIN_FAILED = 0x0621;
    /**
     * All values are hex, so 0x0630 comes directly after 0x062F, not after 0x0629.
     */
    public static final int APPLY_LICENSE_FIRST = 0x0632;
    public static final int APPLY_LICENSE_FAIL = 0x0633;
    public static final int SOME_FIELDS_REQUIRED = 0x0630;
    public static final int SID_NOT_RECORD = 0x0631;
    public static final int VE_GET_PREVIEW_NO_NEED_TX = 0x0634;
    public static final int VE_SET_ALL_BLANK_IMAGE = 0x0635;
    public static final int RBS_GET_INFO_DONE = 0x0636;
    public static final int RBS_UPDATE_STATUS_DONE = 0x0637;
    public static final int NEW_VIEWER_SYNC_DONE = 0x0638;
    public static final int NEW_OPEN_TCP_ACK = 0x0639;
    public static final int NEW_CLEAR_MSG_ACK = 0x0640;
    public static final int LICENSE_SERVER_CONNECT_FAIL = 0x0622;

    /**
     * This run, from LICENSE_SEND_MAIL_FAIL through SEND_SID_FAIL, takes consecutive values up to
     * 0x0629.
     */
    public static final int LICENSE_SEND_MAIL_FAIL = 0x0623;
    public static final int LICENSE_SERVER_CONNECT_TIMEOUT = 0x0624;
    public static final int LICENSE_NOT_READY = 0x0625;
    public static final int LICENSE_ACTIVATE_SUCCESS = 0x0626;
    public static final int LICENSE_ACTIVATE_FAIL = 0x0627;

    public static final int SEND_SID_SUCCESS = 0x0628;
    public static final int SEND_SID_FAIL = 0x0629;
}
