/*
 * Holds shared constants for the room booking feature: monitor and alert codes, command numbers,
 * REST paths, request and map keys, identification modes, and status enumerations. The other
 * classes here read them, for example RBSRemindDialog sends the CMD_ values and plays
 * SOUND_RBS_IDX.
 */
package com.obterel.vk6000.Utils.RBSUtils;

/**
 * Most ints here are not final, so they cannot be used as switch case labels; the CMD_ values are
 * final and can be.
 */
public class RBSValueDefine {
    /**
     * The monitor codes are 0 to 5 for meeting phases and 96 to 99 for meeting-info operations;
     * they are declared out of numeric order.
     */
    public static int RBS_MONITOR_BEFORE_CLOSE = 1;
    public static int RBS_MONITOR_START = 0;
    public static int RBS_MONITOR_BEFORE_START = 3;
    public static int RBS_MONITOR_END = 2;
    public static int RBS_MONITOR_RELEASE = 4;
    public static int RBS_MONITOR_EXTEND = 5;

    public static int RBS_MONITOR_ADD_MEETING_INFO = 98;
    public static int RBS_MONITOR_REMOVE_MEETING_INFO = 97;
    public static int RBS_MONITOR_UPDATE_IDENTIFICATION = 96;
    public static int RBS_MONITOR_GET_MEETING_INFO = 99;

    //Related To Unizon
    public static int RBS_UNKNOWN_TYPE = -1;
    public static final String ACTION_TYPE="actionType";
    public static int DEFAULT_RESERVE_TIME = 30;
    public static int RESERVE_TIME_INTERVAL = 15;
    public static int RBS_QUICK_BOOKING_MAX_DURATION = 121;

    public static int MAX_PIN_CODE_LENGTH = 20;

    /**
     * Alert kinds run from 1 to 6. The error codes below overlap them numerically, for example
     * DUPLICATE and RBS_ALERT_ERROR are both 3, so a value must be read according to the field it
     * came from.
     */
    public static int RBS_ALERT_SUCCESS_CHECK_IN = 1;
    public static int RBS_ALERT_SUCCESS_RELEASE = 2;
    public static int RBS_ALERT_ERROR = 3;
    public static int RBS_ALERT_EXTEND = 4;
    public static int RBS_ALERT_CHECKOUT = 5;
    public static int RBS_ALERT_AUTO_CHECKOUT = 6;

    public static int RBS_ALERT_ERROR_CODE_FAILED = -1;
    public static int RBS_ALERT_ERROR_CODE_IDENTIFY_FAILED = 401;
    public static int RBS_ALERT_ERROR_CODE_ROOM_ID_NOT_MATCH = 201;
    public static int RBS_ALERT_ERROR_CODE_DUPLICATE = 3;
    public static int RBS_ALERT_ERROR_CODE_OFFLINE = 1;
    public static int RBS_ALERT_ERROR_CODE_EXCEED_REMIND_TIME = 2015;
    public static int RBS_ALERT_ERROR_CODE_IDENTIFY_NOT_SUPPORT = 2017;
    public static int RBS_IDENTIFICATION_DIALOG_TIMEOUT = 60000;

    //RBS Command
    public static final String RBS_GET_INFO_TAG = "GetRBSInfoTask";
    public static String RBS_UNIZON_STATUS_ONLINE = "online";
    public static String RBS_UNIZON_STATUS_OFFLINE = "offline";
    /**
     * The command numbers run from 769 to 774 in sequence; RBSRemindDialog sends check-in,
     * check-out, release and extend.
     */
    public static final int CMD_CHECK_IN_MEETING = 769;
    public static final int CMD_CHECK_OUT_MEETING = 770;
    public static final int CMD_RELEASE_MEETING = 771;
    public static final int CMD_EXTEND_MEETING = 772;
    public static final int CMD_QUERY_MEETING_STATUS = 773;
    public static final int CMD_QUICK_BOOK_MEETING = 774;
    /**
     * These REST paths begin with a slash and contain no host, so a base address has to be put in
     * front of them before a request is made.
     */
    public final static String UNIZON_RESTFUL_SERVICE_RBS_URL = "/rest/communication/meetingInfo";
    public final static String UNIZON_RESTFUL_SERVICE_RBS_GET_ROOM_STATUS_URL = "/rest/communication/roomStatusInfo";
    public static String RBS_CMS_STATUS="cmsStatus";

    /**
     * String keys used to name values such as the HTTP method, body, viewer id, room id and
     * meeting id.
     */
    public static final String METHOD="method";
    public static final String BODY="body";
    public static final String VID="vid";

    public static final String ROOM_ID="roomid";
    public static final String CMS_INDEX = "cmsIndex";
    public static final String IDENTIFY_VALUE="identifyValue";
    public static final String IDENTIFY_TYPE="identifyType";
    public static final String MEETING_ID = "meetingId";
    public static final String DURATION ="duration";
    public static final String QUERY_STRING ="queryString";
    public static final String PID ="pid";

    /**
     * The identification modes run from 0 to 3; SCAN_OR_PIN is 3, which equals PIN (1) ORed with
     * SCAN (2).
     */
    public static int IDENTIFICATION_NONE = 0;
    public static int IDENTIFICATION_PIN = 1;
    public static int IDENTIFICATION_SCAN = 2;
    public static int IDENTIFICATION_SCAN_OR_PIN = 3;

    /**
     * The calendar status values below use the same numbers, 1 for connected and 0 for
     * disconnected.
     */
    public static int RBS_CONNECTION_STATUS_DISCONNECT = 0;
    public static int RBS_CONNECTION_STATUS_CONNECT = 1;
    public static int CALENDER_STATUS_CONNECTED = 1;
    public static int CALENDER_STATUS_DISCONNECTED = 0;

    /**
     * The URL codes 1 and 2 are separate from the connection types below, even though both use the
     * values 1 and 2.
     */
    public static int RBS_URL_CODE_GET_INFO = 1;
    public static int RBS_URL_CODE_UPDATE_STATUS = 2;

    public static int RBS_CONNECTION_TYPE_CALENDER = 1;
    public static int RBS_CONNECTION_TYPE_RBS = 2;

    public static String RBS_METHOD_GET = "GET";
    public static String RBS_METHOD_POST = "POST";

    //Feedback mode for syncing UI from RBS
    public static int RBS_FEEDBACK_MODE_GET_INFO = 0;
    /**
     * Feedback modes run from 0 to 4.
     */
    public static int RBS_FEEDBACK_MODE_UPDATE_STATUS = 1;
    public static int RBS_FEEDBACK_MODE_TRIGGER = 2;
    public static int RBS_FEEDBACK_MODE_CONNECTION_STATUS = 3;
    public static int RBS_FEEDBACK_MODE_GET_ROOM_STATUS = 4;

    //RBS Connection TASK TAG
    private static final String RBS_UPDATE_STATUS_TAG = "UpdateRBSStatusTask";

    //RBS Sound
    public static int SOUND_RBS_IDX = 2;
    /**
     * SOUND_RBS_IDX above is the index RBSRemindDialog.showWithSound passes to
     * SoundManager.playAudio.
     */
    public static int SOUND_BTN_IDX = 1;

    //RBS CMS index
    public static int RBS_CMS_INDEX_SELECT_ALL = 2;

    public static final String URL = "url";
    public static final String URL_CODE = "urlIndex";

    //ENUM SET START FROM 0;
    public static int ROOM_STATUS_AVAILABLE = 0;
    /**
     * The room statuses run from 0 to 3, continuing from ROOM_STATUS_AVAILABLE at 0.
     */
    public static int ROOM_STATUS_RESERVED = 1;
    public static int ROOM_STATUS_OCCUPIED = 2;
    public static int ROOM_STATUS_DISCONNECTED = 3;

}
