package com.obterel.vk6000.Utils;

/**
 * Shared string codes and integer constants for UI objects, modes and request codes; not
 * instantiable.
 */
public class UIValueDefine
{
    /**
     * Same value as BUTTON_MODE_DIALOG and NO_JUMP_PAGE_ID, so comparisons cannot tell these apart
     * by value.
     */
    public static final String BUTTON_NON_GROUP_ID     = "00000000" ;  // the button doesn't belong any radio group

    /*  - button  */
    // - Button mode
    public static final String BUTTON_MODE_NORMAL      = "00000001" ;  // normal button
    public static final String BUTTON_MODE_TOGGLE      = "00000002" ;  // toggle button
    public static final String BUTTON_MODE_LONG_PRESS_INV = "00000003" ; // press packet is release control
    public static final String BUTTON_MODE_LONG_PRESS  = "00000004" ;  // long press button (long press / release)
    public static final String BUTTON_MODE_SLIDER_BAR  = "00000005" ;  // slider bar button (press / switch packet)
    public static final String BUTTON_MODE_RADIO       = "00000006" ;  // radio button
    public static final String BUTTON_MODE_SLIDER_BAR_INDEX  = "00000007" ;  // slider bar button index (press / switch packet)

    public static final String BUTTON_MODE_DIAL_NORMAL    = "00000008" ;  // dial button
    public static final String BUTTON_MODE_DIAL_SEND    = "00000009" ;  // dial send button
    /**
     * Mode codes are eight-digit lowercase hex strings, so string comparison must match this
     * casing.
     */
    public static final String BUTTON_MODE_DIAL_HANG_UP    = "0000000a" ;  // hang up button
    public static final String BUTTON_MODE_DIAL_DELETE    = "0000000b" ;  // delete button
    public static final String BUTTON_MODE_DIAL_DELETE_ALL    = "0000000c" ;  // delete all button
    public static final String BUTTON_MODE_DIALOG      = "00000000" ;    // dialog button

    // element bar packet value type : hex
    public static String ELEMENT_BAR_VALUE_TYPE_HEX     = "HEX";

    // element bar packet value type : ascii
    public static String ELEMENT_BAR_VALUE_TYPE_ASCII   = "ASCII";

    // element bar packet value type : index
    public static String ELEMENT_BAR_VALUE_TYPE_INDEX   = "INDEX";


    public static final String BUTTON_DIALOG           = "ButtonDialog" ;          // button dialog button
    public static final String DIALOG_BUTTON           = "DialogButton" ;          // button dialog button

    public static final int BUTTON_PROPERTY_RELEASE = 0 ;
    public static final int BUTTON_PROPERTY_PRESS   = 1 ;

    /* button */

    /*  - page  */
    public static final String UI_PREFIX_SUBPAGE             = "ef" ;  // UI object prefix : subpage
    public static final int BUTTON_INITIALSCRIPT = 1;
    /* page */

    /* - obj name  */
    public static final String BG_IMG_NAME             = "bg_img" ;  // background image object name
    /* obj name */

    public static final String BAR_DRAW_IMG_YES       = "yes" ;
    public static final String BAR_DRAW_IMG_NO        = "no" ;

    public static final int BAR_HORIZONTAL        = 0 ;  // bar orientation : horizontal
    public static final int BAR_VERTICAL          = 1 ;  // bar orientation : vertical

    public static final int BG_TYPE_IMG           = 0 ;  // bg is image
    public static final int BG_TYPE_COLOR         = 1 ;  // bg is color

    public static final int CIRCULAR_PROGRESS = 1;
    public static final int HORIZONTAL_PROGRESS = 2;
    public static final int PROGRESS_WIDTH = 5;

    public static final int ALIGNMENT_LEFT = 1 ;
    public static final int ALIGNMENT_RIGHT = 2 ;
    public static final int ALIGNMENT_HCENTER  = 3 ;
    public static final int ALIGNMENT_HCLEAR   = 4 ;

    /**
     * Vertical alignments start at 17, separate from the horizontal 1-4, so one int identifies
     * both the axis and the position.
     */
    public static final int ALIGNMENT_TOP = 17 ;
    public static final int ALIGNMENT_BOTTOM = 18 ;
    public static final int ALIGNMENT_VCENTER  = 19 ;
    public static final int ALIGNMENT_VCLEAR   = 20 ;


    public static final int MIN_SEEK_BAR_HEIGHT = 32;
    /**
     * Permission and overlay request codes must stay distinct to route results; OVERLAY is 300 and
     * SYSTEM_ALERT is 400.
     */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 100;
    public static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 200;
    public static final int SYSTEM_ALERT_REQUEST_CODE = 400;
    public static final int OVERLAY_REQUEST_CODE = 300;
    /**
     * ARGB value, fully opaque dark grey.
     */
    public static final int BUTTON_VIDEO_LOCK_BACKGROUND_COLOR = 0xFF505050;

    /**
     * Video mode codes continue the button mode hex sequence past 0000000c, so the two sets must
     * not overlap.
     */
    public static final String VIDEO_MODE_VE   = "0000000e";

    public static final String VIDEO_MODE_ONVIF   = "0000000d";
    public static final String VIDEO_MODE_RTSP = "0000000f";
    public static final String NO_JUMP_PAGE_ID = "00000000";

    public static final int MAX_CONCURRENT_RUNPROG = 4;

    public static final String UI_PREFIX_SCROLLVIEW   = "f6" ;  // UI object prefix : Scrollview
    public static final String UI_PREFIX_DIALOG_OBJECT   = "f9" ;  // UI object prefix for dialog object

    public static final int VE_FUNCTION_CODE = 1;

    public static final int OK = 1;
    public static final int CANCEL = 2;
    public static final String LOG_COMPONENT_ID = "fd000001";

    // CMPT
    public static final String CMPT_PROJECT = "FFFFFFFFEFFFF";
    public static final String CMPT_NON_PROJECT = "634";
    public static final String CMPT_VIEWER_MASK = "183FFFFFFFFFF";
    public static final String CMPT_FILE_NAME = "CMPTInfo";
    /**
     * Two-digit codes; judging from the names, a first digit of 1 shows the dialog and a second
     * digit of 1 shows the message, while 2 hides it.
     */
    public static final String SHOW_DIALOG_AND_MESSAGE = "11";
    public static final String SHOW_ONLY_MESSAGE = "21";
    public static final String SHOW_ONLY_DIALOG = "12";
    public static final String SHOW_NOTHING = "22";

    public static final int SHOW = 1;
    public static final int NOTSHOW = 2;

    private UIValueDefine()
    {
    }
}
