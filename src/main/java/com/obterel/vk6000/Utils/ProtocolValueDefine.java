/*
 * Holds compile-time int, char and String constants for the app's TCP/UDP protocol code. They
 * cover packet and data type codes, control codes with their responses, and result and error codes
 * for run, connect, stream and checksum replies. They also cover access-key flags, UI object
 * types, JSON status strings and project feature bit indexes. Nothing here is computed or stored
 * at run time. Values repeat across groups; 0x84, for example, is a run-program failure, a
 * register response and a busy-clear code, so a number only has meaning within the group being
 * decoded.
 */
package com.obterel.vk6000.Utils;

/**
 * Module Protocol class for TCP/UDP App protocol use.
 *
 */

public class ProtocolValueDefine {
    /**
     * Data type codes are neither in numeric order (28 follows 31) nor contiguous, so check the
     * whole list for a clash before adding one.
     */
    public static final int PROTOCOL_TYPE_TEXT = 1;
    public static final int PROTOCOL_TYPE_IMAGE = 2;
    public static final int PROTOCOL_TYPE_FLOAT = 3;
    public static final int PROTOCOL_TYPE_SWITCH_PAGE = 4;
    public static final int PROTOCOL_TYPE_KEEP_ALIVE = 5;
    /**
     * 0x99 is 153, well above the other small type codes, so it cannot collide with them.
     */
    public static final int PROTOCOL_TYPE_KEEP_ALIVE_SELF = 0x99;
    public static final int PROTOCOL_TYPE_VIEWERSYNC = 6;
    public static final int PROTOCOL_TYPE_NO_CONNECTION = 7;
    public static final int PROTOCOL_TYPE_PID_NOT_MATCH = 8;
    public static final int PROTOCOL_TYPE_FEEDBACK_FROM_BOX = 9;
    /**
     * These 10 and 11 are separate codes from the feedback types 0x1a and 0x1b further down,
     * despite the similar names.
     */
    public static final int PROTOCOL_TYPE_HEX_TO_ASCII = 10;
    public static final int PROTOCOL_TYPE_HEX_TO_UTF16 = 11;
    public static final int PROTOCOL_TYPE_ERROR_TABLE_MAPPING = 12;
    public static final int PROTOCOL_TYPE_FEEDBACK_FROM_SYNC = 16;
    public static final int PROTOCOL_TYPE_SHOW_ALERT = 17;
    public static final int PROTOCOL_TYPE_SYNC_TIME = 18;
    public static final int PROTOCOL_TYPE_SWITCH_SUBPAGE = 29;
    public static final int PROTOCOL_TYPE_RBS_INFO = 30;
    public static final int PROTOCOL_TYPE_RBS_NOTIFY = 31;
    public static final int PROTOCOL_TYPE_VARIABLE_SYNC = 28;

    /**
     * Each request control code has a response code equal to itself plus 0x80: register 4 becomes
     * 0x84, viewer sync 5 becomes 0x85, disconnect 6 becomes 0x86 and clear message 7 becomes
     * 0x87.
     */
    public static final int CTRLCODE_SEND_REGISTER_V2 = 4;
    public static final int CTRLCODE_VIEWER_SYNC = 5;
    public static final int CTRLCODE_CLEAR_MSG = 7;
    public static final int CTRLCODE_DISCONNECT = 6;
    /**
     * Run-program results use 0 to 7 for plain outcomes and 0x83 to 0x85 for the rest; 0x85 is
     * also the firmware upgrade and viewer sync response value below.
     */
    public static final int PROTOCOL_RUNPROG_SUCCESS = 0;
    public static final int PROTOCOL_RUNPROG_FAIL = 1;
    public static final int PROTOCOL_RUNPROG_RUNNING = 3;
    public static final int PROTOCOL_RUNPROG_PID_NOT_MATCH = 2;
    public static final int PROTOCOL_RUNPROG_TCP_INIT_FAIL = 0x84;
    public static final int PROTOCOL_RUNPROG_TCP_SEND_FAIL = 0x85;

    public static final int PROTOCOL_RUNPROG_EXPIRE = 4;
    public static final int PROTOCOL_RUNPROG_PARAM_POOR = 5;
    public static final int PROTOCOL_RUNPROG_PWD_NOTFOUND = 6;
    public static final int PROTOCOL_RUNPROG_PWD_ERROR = 7;
    public static final int PROTOCOL_RUNPROG_BUSY = 0x83;
    /**
     * Same number as PROTOCOL_RUNPROG_PID_NOT_MATCH, but read from clear-message replies.
     */
    public static final int PROTOCOL_CLEARMSG_PID_NOT_MATCH = 2;
    public static final int PROTOCOL_FIRMWARE_UPGRADE = 0x85;
    public static final int CTRLCODE_RESPONSE_REGISTER_V2 = 0x84;
    public static final int CTRLCODE_RESPONSE_VIEWER_SYNC = 0x85;
    public static final int CTRLCODE_RESPONSE_CLEAR_MSG = 0x87;
    public static final int CTRLCODE_RESPONSE_DISCONNECT = 0x86;
    /**
     * 0x84 and 0x83 repeat PROTOCOL_RUNPROG_TCP_INIT_FAIL and PROTOCOL_RUNPROG_BUSY, so a switch
     * mixing these groups would have duplicate case labels and fail to compile.
     */
    public static final int PROTOCOL_BUSY_CLEAR = 0x84;
    public static final int PROTOCOL_BUSY = 0x83;

    public static final int PROTOCOL_UNKNOWN_DEVICE_ID = 0xff;
    /**
     * The only type code here wider than one byte, so it cannot be held in a byte field without
     * losing bits.
     */
    public static final int PROTOCOL_TYPE_GET_FEATURE = 0x0A30;


    public static final int COMMAND_TYPE_CLEARMSG_KEEPALIVE = 1;
    public static final int COMMAND_TYPE_CLEARMSG_VIEWERSYNC = 2;
    /**
     * 255 equals PROTOCOL_UNKNOWN_DEVICE_ID; both take the largest unsigned byte value.
     */
    public static final int COMMAND_TYPE_CLEARMSG_UNKNOWN = 255;
    /**
     * Declared as char, so these compare as unsigned 16-bit values: 0xFFFF widens to the int
     * 65535, not -1.
     */
    public static final char CMPT_OK = 0x00;
    public static final char CMPT_INFO_FAIL_RANGE_INIT_VALUE = 0xFFFF;

    public static final int ALERT_LEVEL_LOG = 0;
    public static final int ALERT_LEVEL_INFO = 1;
    public static final int ALERT_LEVEL_WARNING = 2;
    public static final int ALERT_LEVEL_ERROR = 3;

    //TCP add encrypt and CMDSEND
    public static final String ENCRYPT_CIRCLE_SHIFT_KEY = "CIRCLE_SHIFT_KEY_PLACEHOLDER";
    /**
     * Feature bit index 10, kept apart from the other indexes at the bottom of the class.
     */
    public static final int CMPT_STATE_PROJECT_SUPPORT_CONTROLASSIST = 10;
    /**
     * Lowercase hex text of the 0x1a and 0x1b feedback types below; String.equals is
     * case-sensitive, so "1A" would not match.
     */
    public static final String STR_PROTOCOL_TYPE_FEEDBACK_HEX_TO_ASCII="1a";
    public static final String STR_PROTOCOL_TYPE_FEEDBACK_HEX_TO_UTF16="1b";
    public static final String VIEWER_SYNC_LABEL_PREFIX = "msg=";
    public static final int KEEPALIVE_RETRY_TIMEOUT = 1;
    public static final int VE_GET_PRIVIEW_TIMEOUT = 10;
    /**
     * Encryption modes are the single values 0, 1 and 2; no combined value is defined.
     */
    public static final int TCP_ENCRYPT_TYPE_NONE = 0;
    public static final int TCP_ENCRYPT_TYPE_AES = 1;
    public static final int TCP_ENCRYPT_TYPE_CIRCLE_SHIFT = 2;

    public static final int TCP_CTRL_TYPE_RUNPROG = 1;
    public static final int TCP_CTRL_TYPE_CONNECT = 3;
    public static final int TCP_CTRL_TYPE_RBS_GET_INFO = 11;
    /**
     * Acknowledgement types have bit 0x80 set: CONNECT_ACK 131 is CONNECT 3 plus 128, and
     * KEEPALIVE_ACK is 128 itself.
     */
    public static final int TCP_CTRL_TYPE_KEEPALIVE_ACK = 128;
    public static final int TCP_CTRL_TYPE_CONNECT_ACK = 131;
    public static final int TCP_CTRL_TYPE_RESPONSE_CLEAR_MSG_ACK = 162;
    public static final int TCP_CTRL_TYPE_RESPONSE_VIEWER_SYNC_ACK = 164;
    public static final int TCP_CTRL_TYPE_RESPONSE_REGISTER_V2_ACK = 163;
    // TCP data type
    public static final int PROTOCOL_TYPE_TCP_CONNECT = 0xb1;
	public static final int PROTOCOL_TYPE_FEEDBACK_HEX_TO_ASCII = 0x1a;
    public static final int PROTOCOL_TYPE_FEEDBACK_HEX_TO_UTF16 = 0x1b;
    public static final int  PROTOCOL_TYPE_RUNPROG = 0xa0;
    //connect result
    public static final int PROTOCOL_CONNECT_SUCCESS = 0;
    public static final int PROTOCOL_CONNECT_LICENSES_FULL = 4;
    public static final int PROTOCOL_CONNECT_FAIL = 1;
    public static final int PROTOCOL_CONNECT_REPEAT = 2;
    public static final int PROTOCOL_CONNECT_SUM_NO_MATCH = 5;//Checksum
    public static final int PROTOCOL_CONNECT_NO_HWSETTING = 6;//No hardware setting send.

    //general result
    public static final int PROTOCOL_RESULT_SUCCESS = 0;
    public static final int PROTOCOL_RESULT_FAIL = 1;
    public static final int PROTOCOL_RESULT_CGI_REPEAT = 2;
    public static final int PROTOCOL_RESULT_NEED_ACCESS_KEY = 2;
    public static final int PROTOCOL_RESULT_KEY_NO_MATCH = 3;
    public static final int PROTOCOL_RESULT_PROC_RUNNING = 3;
    public static final int PROTOCOL_RESULT_DOWNLOAD_BUSY = 4;

    //stream result
    public static final int PROTOCOL_STREAM_SUCCESS = 0;
    public static final int PROTOCOL_STREAM_DNAME_ERROR = 1;
    public static final int PROTOCOL_STREAM_DID_ERROR = 2;
    public static final int PROTOCOL_STREAM_OFFLINE = 3;
    public static final int PROTOCOL_STREAM_ERROR_MSG = 4;

    /**
     * Negative, so they cannot be confused with any of the non-negative result, connect and stream
     * codes in this class.
     */
    public static final int PROTOCOL_TIMEOUT = -1;
    public static final int PROTOCOL_OLD_FW = -2;
    public static final int PROTOCOL_OLD_APP = -3;
    public static final int PROTOCOL_ERROR_FORMAT = -4;
    public static final int PROTOCOL_ERROR_CGI_NOT_FOUND = -5;

    /**
     * chars 255 and 254 widen to positive ints, so a signed byte from a packet must be masked with
     * 0xFF before comparing; (byte) 0xFF alone is -1.
     */
    public static final char CMPT_FAIL_BEHAVIOR_CONNECT = 0xff;
    public static final char CMPT_FAIL_BEHAVIOR_DISCONNECT = 0xfe;

    public static final int PROTOCOL_CHECKSUM_SUCCESS = 0;
    public static final int PROTOCOL_CHECKSUM_FAIL = 1;
    public static final int PROTOCOL_CHECKSUM_NOVIEW = 2;
    /**
     * Access-key values form a two-bit mask: upload is bit 0, download is bit 1, and ALL_ENABLE 3
     * equals 1 | 2.
     */
    public static final int ACCESS_KEY_ALL_DISABLE = 0;
    public static final int ACCESS_KEY_UPLOAD_ENABLE = 1;
    public static final int ACCESS_KEY_DOWNLOAD_ENABLE = 2;
    public static final int ACCESS_KEY_ALL_ENABLE = 3;


    // TCP keep alive timeout 15 second if no any respond and disconnect.
    public static final int KEEPALIVE_TIMEOUT = 15;
    //Command type for connect flow
    public static final int CONNECT_FLOW_NORMAL = 0;
    public static final int CONNECT_FLOW_FAST = 1;


    /**
     * Object types run consecutively from 32 for BASE to 40 for SCROLL, with 0 for unknown.
     */
    public static final int OBJ_TYPE_UNKNOWN = 0;
    public static final int OBJ_TYPE_BASE = 32;
    public static final int OBJ_TYPE_PAGE = 33;
    public static final int OBJ_TYPE_BUTTON = 34;
    public static final int OBJ_TYPE_EDIT = 35;
    public static final int OBJ_TYPE_BAR = 36;
    public static final int OBJ_TYPE_STATIC = 37;
    public static final int OBJ_TYPE_IMAGE = 38;
    public static final int OBJ_TYPE_SETTING = 39;
    public static final int OBJ_TYPE_SCROLL = 40;

    // JSon String definition
    public static final String PWD_DISABLE = "-1";

    /**
     * Keeps its trailing colon, so a prefix match against it must include the colon.
     */
    public static final String	BAR_VAL	=	"bar value:";

    public static final String	BUTTON_RADIO_CHECKED	=	"radio checked";
    public static final String	BUTTON_TOGGLE_ON	=	"toggle on";
    public static final String	BUTTON_TOGGLE_OFF	=	"toggle off";
    public static final String	BUTTON_ENABLE	=	"enable";
    public static final String	BUTTON_DISABLE	=	"disable";

        // Project feature support bit indexes
        public static final int CMPT_STATE_PROJECT_SUPPORT_UDP_IDX = 0;
        /**
         * Indexes run from 0 to 51 and are not in strict order (38 precedes 37, and 10 is defined
         * earlier). An int shift masks its count to five bits, so 1 << 32 gives 1; indexes above
         * 31 need a long, and 1L << 51 still fits.
         */
        public static final int CMPT_STATE_PROJECT_SUPPORT_KNX_IDX	= 1;	//supports the KNX index
        public static final int CMPT_STATE_PROJECT_SUPPORT_GROUP_BUTTON	=	2;	//controlpadjs supports the group button
        public static final int CMPT_STATE_PROJECT_SUPPORT_SLIDER_BAR = 3;    // supports slider bar
        public static final int CMPT_STATE_PROJECT_SUPPORT_LONG_PRESS_BUTTON	=	4;	//supports the long press button
        public static final int CMPT_STATE_PROJECT_SUPPORT_COLOR_BUTTON=5;
        public static final int CMPT_STATE_PROJECT_SUPPORT_RECEIVE_TIME_SETTING=6;
        public static final int CMPT_STATE_PROJECT_SUPPORT_VK108=7;
        public static final int CMPT_STATE_PROJECT_SUPPORT_TCP_FLAG_ON_COMMAND=8;
        public static final int CMPT_STATE_PROJECT_SUPPORT_SCHEDULING=9;
        public static final int CMPT_STATE_PROJECT_SUPPORT_WAKEONLAN =	11;	//WOL
        public static final int CMPT_STATE_PROJECT_SUPPORT_HTTPS =12;//HTTPS
        public static final int CMPT_STATE_PROJECT_SUPPORT_NEW_MEDIA_COMPONENT =13;
        public static final int CMPT_STATE_PROJECT_SUPPORT_BUTTON_DIALOG =14;//BUTTONDIALOG
        public static final int CMPT_STATE_PROJECT_SUPPORT_LONG_LENGTH_DATA=15;
        public static final int CMPT_STATE_PROJECT_SUPPORT_VARIABLE=16;
        public static final int CMPT_STATE_PROJECT_SUPPORT_BTN_PASSWORD =17;
        public static final int CMPT_STATE_PROJECT_SUPPORT_NEW_VAR_SYNC =18;
        public static final int CMPT_STATE_PROJECT_SUPPORT_SCRIPT_REFACTOR =19;
        public static final int CMPT_STATE_PROJECT_SUPPORT_TCP_SERVER=20;
        public static final int CMPT_STATE_PROJECT_SUPPORT_IP_BASED_OPTION =21;
        public static final int CMPT_STATE_PROJECT_SUPPORT_SERIAL_KEEPALIVE =22;
        public static final int CMPT_STATE_PROJECT_SUPPORT_VK258=23;
        public static final int CMPT_STATE_PROJECT_SUPPORT_CHANGE_BTN_NAME =24;
        public static final int CMPT_STATE_PROJECT_SUPPORT_DRAW_SHAPE=25;
        public static final int CMPT_STATE_PROJECT_SUPPORT_DIAL_KIT=26;
        public static final int CMPT_STATE_PROJECT_SUPPORT_FLOAT =27;
        public static final int CMPT_STATE_PROJECT_SUPPORT_REQUIRE=28;
        public static final int CMPT_STATE_PROJECT_SUPPORT_TIMER=29;
        public static final int CMPT_STATE_PROJECT_SUPPORT_SEPERATE_MONITOR=30;
        public static final int CMPT_STATE_PROJECT_SUPPORT_SEPERATE_SCHEDULE=31;
        public static final int CMPT_STATE_PROJECT_SUPPORT_RTSP=32;
        public static final int CMPT_STATE_PROJECT_SUPPORT_VAR_NAME_128 = 33; // feature: Variable with name length max up to 128.
        public static final int CMPT_STATE_PROJECT_SUPPORT_WEBSOCKET = 34;    // supports websocket.
        public static final int CMPT_STATE_PROJECT_SUPPORT_SEPERATE_TIMER = 35;  // supports timer.
        public static final int CMPT_STATE_PROJECT_SUPPORT_SUBPAGE_ALL_COMPONENT = 36;    // subpage can use all component.
        public static final int CMPT_STATE_PROJECT_SUPPORT_UDP_LISTEN =	38;	//UDP
        public static final int CMPT_STATE_PROJECT_SUPPORT_CTRLPAD_SUPPORT_KEYPAD =	37;
        public static final int CMPT_STATE_PROJECT_SUPPORT_SERIAL_MODBUS = 39;
        public static final int CMPT_STATE_PROJECT_SUPPORT_PRONTO_HEX_CODE = 40;
        public static final int CMPT_STATE_PROJECT_SUPPORT_SERIAL_EXP_ADV_SETTING = 41;
        public static final int CMPT_STATE_PROJECT_SUPPORT_LINK_OPTION = 42;
        public static final int CMPT_STATE_PROJECT_SUPPORT_VARIABLE_MULTI_LAN =	43;
        public static final int CMPT_STATE_PROJECT_SUPPORT_SEPARATE_VARIABLE = 44;    // separate variable for test and submit
        public static final int CMPT_STATE_PROJECT_SUPPORT_KNX_LISTEN = 45;
        public static final int CMPT_STATE_PROJECT_SUPPORT_HTTP_DIGEST = 46;
        public static final int CMPT_STATE_PROJECT_SUPPORT_VARIABLE_512 = 47;
        public static final int CMPT_STATE_PROJECT_SUPPORT_DOMAIN_NAME = 48; // HTTP, UDP, TCP domain name support
        public static final int CMPT_STATE_PROJECT_SUPPORT_KILL_CMD    = 49;
        public static final int CMPT_STATE_PROJECT_SUPPORT_SAVE_VARIABLE = 50;
        public static final int CMPT_STATE_PROJECT_SUPPORT_BUTTON_DRAG = 51;		//support button drag


}
