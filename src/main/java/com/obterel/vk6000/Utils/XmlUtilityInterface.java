/*
 * Defines the shared names used to read an XML UI description with dom4j. String constants name
 * elements and attributes, and int constants give codes for element types, alignment, header
 * fields, compatibility levels, button modes and operations. A class that implements the interface
 * can use every constant by its simple name and must supply parseXmlData, the only abstract
 * method. That method returns void, so a parser keeps what it reads in its own fields. The one
 * piece of shared state is m_UIObject, a single static list of element names built once when the
 * interface is initialized.
 */
package com.obterel.vk6000.Utils;

import java.util.ArrayList;

import org.dom4j.Node;

public interface XmlUtilityInterface {
    /**
     * DIALOG and MESSAGE reuse the strings "1" and "2" that SHOW and NOTSHOW also hold, so a bare
     * value cannot tell which pair it came from and the reader must know which field it is
     * parsing.
     */
    String DIALOG = "1";
    String MESSAGE = "2";

    String SHOW = "1";
    String NOTSHOW = "2";
    /**
     * Role values are strings, not ints, so they are compared as text: "0" is RX and "1" is TX.
     */
    String BUTTON_VIDEO_ROLE_RX = "0";
    String BUTTON_VIDEO_ROLE_TX = "1";

    /**
     * Receives both a dom4j Node and the raw XML text. Because the method is void, an implementer
     * has to store its results in its own state rather than hand them back.
     */
    void parseXmlData(Node node, String xmlData);

    /**
     * Lower-case values here are attribute or child names. XML names are case-sensitive, so "name"
     * never matches an element called "NAME" (ELEMENT_TAG_NAME).
     */
    String ATTRIBUTE_TAG_PROTECT = "protect";
    String ATTRIBUTE_TAG_PORT_LIST = "portlist";
    String ATTRIBUTE_TAG_PWD = "pwd";
    String ATTRIBUTE_TAG_PID = "pid";
    String ATTRIBUTE_TAG_ACT_ID = "actid";
    String ELEMENT_ATTR_SN = "sn";
    String ELEMENT_ATTR_DEV_TYPE = "devtype";
    String ELEMENT_ATTR_DEV_TYPE_ID = "devtypeid";
    String ELEMENT_ATTR_LAN_PROTOCOL = "lanProtocol";
    String ELEMENT_ATTR_VE_CHANNEL_ID = "vechannelid";
    String ELEMENT_ATTR_IS_SUPPORT_DRAG = "issupportdrag";
    String ELEMENT_ATTR_LAN_ROLE = "role";
    /**
     * ELEMENT_ATTR_NAME, ELEMENT_TAG_ATTR_NAME and ELEMENT_TAG_EXTENDER_NAME all hold "name", so
     * any of the three reads the same attribute.
     */
    String ELEMENT_ATTR_NAME = "name";
    String ELEMENT_ATTR_PROTOCOL = "protocol";

    String ELEMENT_TAG_ACP_ID = "acpid";
    String ELEMENT_TAG_ATTR_MAC = "mac";
    String ELEMENT_TAG_ATTR_NAME = "name";
    /**
     * FONT and font differ only in case, so they match different XML nodes. Keep the case exactly
     * as written.
     */
    String ELEMENT_TAG_FONT = "FONT";
    String ELEMENT_TAG_FONT_NAME = "font";
    String ELEMENT_TAG_FONT_NAME_OS_DEPEND = "osdepend";

    String ELEMENT_TAG_FONT_COLOR = "color";
    String ELEMENT_TAG_FONT_SIZE = "size";
    String ELEMENT_TAG_FONT_BOLD = "bold";
    String ELEMENT_TAG_FONT_ITALIC = "italic";
    String ELEMENT_TAG_FONT_UNDERLINE = "underline";


    String ELEMENT_TAG_PJLINK = "PJLINK";

    String ELEMENT_TAG_AUTOPAGE = "AUTOPAGE";
    String ELEMENT_TAG_AUTOPAGE_DEVSERIALNO = "devserialno";
    String ELEMENT_TAG_AUTOPAGE_LINKPAGE = "linkpage";
    String ELEMENT_TAG_AUTOPAGE_CHANNELTYPE = "channeltype";
    String ELEMENT_TAG_AUTOPAGE_PORT = "port";
    String ELEMENT_TAG_AUTO_ACTION_PRESS = "AUTOACTIONPRESS";
    String ELEMENT_TAG_XML = "xml";
    String ELEMENT_TAG_UI = "UI";
    String ELEMENT_TAG_VERSION = "VERSION";
    String ELEMENT_TAG_TEXT = "TEXT";
    String ELEMENT_TAG_LAYOUT = "LAYOUT";
    String ELEMENT_TAG_PAGE = "PAGE";
    String ELEMENT_TAG_IMG = "IMG";
    String ELEMENT_TAG_BACKGROUND_TYPE = "BACKGROUNDTYPE";
    String ELEMENT_TAG_BACKGROUNDCOLOR = "BACKGROUNDCOLOR";
    String ELEMENT_TAG_NAME = "NAME";
    String ELEMENT_TAG_INFO = "INFO";
    String ELEMENT_TAG_TELNET = "TELNET";
    String ELEMENT_TAG_IP = "IP";
    String ELEMENT_TAG_PORT = "PORT";
    String ELEMENT_TAG_USERNAME = "USERNAME";
    String ELEMENT_TAG_PASSWORD = "PASSWORD";
    String ELEMENT_TAG_ENABLETYPE = "ENABLETYPE";
    String ELEMENT_TAG_SYMBOL = "SYMBOL";
    String ELEMENT_TAG_END_CHAR_TYPE = "END_CHAR_TYPE";
    String ELEMENT_TAG_END_CHAR = "END_CHAR";
    String ELEMENT_TAG_SENDSTRING = "SENDSTRING";
    String ELEMENT_TAG_RESPONSE_TYPE = "RESPONSETYPE";
    String ELEMENT_TAG_CONNECTLIST = "CONNECTLIST";
    String ELEMENT_TAG_DEVICEINFO = "DEVICEINFO";
    String ELEMENT_TAG_VIDEO = "VIDEO";
    String ELEMENT_TAG_DEVICE = "DEVICE";
    String ELEMENT_TAG_MAC = "MAC";
    String ELEMENT_TAG_EXTENDERLIST = "EXTENDERLIST";
    String ELEMENT_TAG_VIEWERID = "VIEWERID";
    String ELEMENT_TAG_STREAM_TYPE = "STREAMTYPE";
    String ELEMENT_TAG_STREAM_URL = "STREAMURL";
    String ELEMENT_TAG_URLPATH = "URLPATH";
    String ELEMENT_TAG_EXTENDER = "EXTENDER";
    String ELEMENT_TAG_EXTENDER_ID = "extenderid";
    String ELEMENT_TAG_EXTENDER_NAME = "name";
    String ELEMENT_TAG_BACKGROUND = "BACKGROUND";
    String ELEMENT_TAG_BKTYPE = "BKTYPE";
    String ELEMENT_TAG_INITIALSCRIPT = "INITIALSCRIPT";
    String ELEMENT_TAG_STARTPAGE = "STARTPAGE";
    /**
     * Upper-case X, Y, W and H are element names. The bar style further down uses lower-case x, y,
     * w and h, which are different names.
     */
    String ELEMENT_TAG_X = "X";
    String ELEMENT_TAG_Y = "Y";
    String ELEMENT_TAG_W = "W";
    String ELEMENT_TAG_H = "H";

    String ELEMENT_TAG_HALIGNMENT = "HAlignment";
    String ELEMENT_TAG_VALIGNMENT = "VAlignment";

    String ELEMENT_TAG_HEIGHT = "HEIGHT";
    String ELEMENT_TAG_WIDTH = "WIDTH";
    String ELEMENT_TAG_PARENT = "PARENTID";
    String ELEMENT_TAG_DLGTYPE = "DLGTYPE";
    String ELEMENT_TAG_ALPHAVALUE = "ALPHAVALUE";
    String ELEMENT_TAG_BUTTON = "BUTTON";
    String ELEMENT_TAG_GROUP_ID = "GROUPID";
    String ELEMENT_TAG_OBJID = "OBJID";
    String ELEMENT_TAG_CLASSNAME = "CLASSNAME";
    String ELEMENT_TAG_PROPERTIES = "PROPERTIES";
    String ELEMENT_TAG_WINDOWSNAME = "WINDOWSNAME";
    String ELEMENT_TAG_CONDITION = "CONDITION";
    String ELEMENT_TAG_COND_VERSION = "CONDVERSION";
    /**
     * "color" is also the value of ELEMENT_TAG_FONT_COLOR, ELEMENT_DIALOG_COLOR and
     * ELEMENT_BAR_COLOR, so all four match the same name.
     */
    String ELEMENT_TAG_COLOR = "color";
    String ELEMENT_TAG_IMAGE = "IMAGE";
    String ELEMENT_TAG_OP = "OP";
    String ELEMENT_TAG_ACTION_ID = "ACTID";
    String ELEMENT_TAG_OBJ_LIST = "OBJLIST";
    String ELEMENT_TAG_OPERATION = "OPERATION";
    String ELEMENT_TAG_OPID = "OPID";
    String ELEMENT_TAG_ONVIF = "ONVIF";
    /**
     * Holds the same string as ELEMENT_TAG_OBJ_LIST above, so either constant finds the same
     * OBJLIST element.
     */
    String ELEMENT_TAG_OBJLIST = "OBJLIST";
    String ELEMENT_TAG_FILENAME = "FILENAME";
    String ELEMENT_TAG_SHOWPAGE = "SHOWPAGE";
    String ELEMENT_TAG_JUMPPAGE_ID = "JUMPPAGEID";
    String ELEMENT_TAG_JUMPIFRAME_ID = "JUMPIFRAMEID";
    String ELEMENT_TAG_JUMPSUBPAGE_ID = "JUMPSUBPAGEID";
    String ELEMENT_TAG_PARAM = "PARAM";
    String ELEMENT_TAG_SHOWWINDOW = "SHOWWINDOW";
    String ELEMENT_TAG_DIALOG = "DIALOG";
    String ELEMENT_TAG_COLOR_PRESS = "COLOR_PRESS";
    String ELEMENT_TAG_COLOR_RELEASE = "COLOR_RELEASE";
    String ELEMENT_TAG_EDIT = "EDIT";
    String ELEMENT_TAG_PROGRESS = "PROGRESS";
    String ELEMENT_TAG_PROGRESSTYPE = "PROGRESSTYPE";
    String ELEMENT_TAG_PROGRESSDURATION = "PROGRESSDURATION";
    String ELEMENT_TAG_STATIC = "STATIC";
    String ELEMENT_TAG_STYLE = "STYLE";
    String ELEMENT_TAG_THUMB = "THUMB";
    String ELEMENT_TAG_MODE = "MODE";
    String ELEMENT_TAG_DIAL = "DIAL";
    String ELEMENT_TAG_QRCODESTRING = "QRCODESTRING";
    String ELEMENT_TAG_SERIALNUMBER = "SERIALNUMBER";
    String ELEMENT_TAG_INSTANCE = "INSTANCE";
    String ELEMENT_TAG_TEMPLATE = "TEMPLATE";
    /**
     * Despite its name, this constant matches elements called SLIDER, and "SLIDER" is the entry
     * m_UIObject holds for it.
     */
    String ELEMENT_TAG_SCROLL_VIEW = "SLIDER";
    String ELEMENT_TAG_TIP = "TIP";
    String ELEMENT_TAG_MENU = "MENU";
    String ELEMENT_TAG_DEVTYPE_ID = "DEVTYPID";
    String ELEMENT_TAG_CONTROLLER = "CONTROLLER";
    String ELEMENT_TAG_CONTROLLER_MAC = "mac";
    String ELEMENT_TAG_CONTROLLER_ID = "id";
    String ELEMENT_TAG_CONTROLLERID = "CONTROLLERID";
    String ELEMENT_TAG_DIALID = "DIALID";
    String ELEMENT_TAG_ASSISTCTRLPPTTEMPLATE = "ASSISTCTRLPPTTEMPLATE";
    String ELEMENT_TAG_ASSISTCTRLMEDIATEMPLATE = "ASSISTCTRLMEDIATEMPLATE";
    String ELEMENT_TAG_BARRECT = "BARRECT";
    /**
     * The bar element is read under the name NEWBAR, and its style keys are the ELEMENT_BAR_
     * constants below.
     */
    String ELEMENT_TAG_BAR = "NEWBAR";
    String ELEMENT_TAG_OBJ_DRAW_TYPE = "OBJDRAWING";

    /**
     * Object-drawing keys are camelCase, such as borderType and dotLineLength, and must match that
     * case exactly.
     */
    String ELEMENT_OBJDRAW_BORDERTYPE = "borderType";

    String ELEMENT_OBJDRAW_BORDERCOLOR = "borderColor";
    String ELEMENT_OBJDRAW_BORDER = "border";
    String ELEMENT_OBJDRAW_DRAWBKCOLOR = "drawBkColor";
    String ELEMENT_OBJDRAW_DRAWBORDERCOLOR = "drawBorderColor";
    String ELEMENT_OBJDRAW_DOTLINELENGTH = "dotLineLength";
    String ELEMENT_OBJDRAW_DOTSPACELENGTH = "dotSpaceLength";
    String ELEMENT_OBJDRAW_ARCOFFSET = "arcOffset";
    String ELEMENT_DIALOG_IMG = "img";
    String ELEMENT_DIALOG_ALPHA = "alpha";
    String ELEMENT_DIALOG_COLOR = "color";
    String ELEMENT_DIALOG_BK_TYPE = "bktype";
    String ELEMENT_TAG_SUPPORTDRAG = "SUPPORTDRAG";

    String ELEMENT_TAG_MAXMUMIMG = "MAXMUM";
    String ELEMENT_TAG_MINMUMIMG = "MINMUM";
    String ELEMENT_TAG_MAXMUMVALUE = "MAXMUMVALUE";
    String ELEMENT_TAG_MINMUMVALUE = "MINMUMVALUE";
    String ELEMENT_TAG_INTERVALVALUE = "INTERVALVALUE";
    String ELEMENT_TAG_INTERVAL = "INTERVAL";
    String ELEMENT_TAG_CURRENTVALUE = "CURRENTVALUE";
    String ELEMENT_TAG_MINCOLOR = "MINCOLOR";
    String ELEMENT_TAG_MAXCOLOR = "MAXCOLOR";

    String ELEMENT_TAG_BAR_VALUE = "VALUE";
    String ELEMENT_TAG_BOUNDHEIGHT = "BOUNDHEIGHT";
    String ELEMENT_TAG_BOUNDWIDTH = "BOUNDWIDTH";

    /**
     * VIDEOPLAYER is a different element name from VIDEO, and m_UIObject lists both.
     */
    String ELEMENT_TAG_NEWVIDEO = "VIDEOPLAYER";
    String ELEMENT_TAG_RECTANGLE = "RECTANGLE";
    String ELEMENT_TAG_LINE = "LINE";
    String ELEMENT_TAG_CONNECTLABELID = "CONNECTLABELID";
    String ELEMENT_TAG_MEMORYUSAGE = "MEMORYUSAGE";


    /**
     * NewBar _ Style
     */
    String ELEMENT_BAR_TYPE = "type";
    String ELEMENT_BAR_LEVEL = "level";
    String ELEMENT_BAR_DRAWIMG = "drawImg";
    String ELEMENT_BAR_IMG = "img";
    String ELEMENT_BAR_MIN = "min";
    String ELEMENT_BAR_MAX = "max";
    String ELEMENT_BAR_COLOR = "color";
    String ELEMENT_BAR_VALUE_TYPE = "valueType";
    /**
     * The constant's name differs from its value: the key searched for is "length".
     */
    String ELEMENT_BAR_PADDING_ZERO_LENGTH = "length";
    String ELEMENT_BAR_CURRENT = "current";
    String ELEMENT_BAR_W = "w";
    String ELEMENT_BAR_H = "h";
    String ELEMENT_BAR_X = "x";
    String ELEMENT_BAR_Y = "y";


    /**
     * Header Offset
     **/
    int HEADER_AP_VERSION = 0xA1;
    /**
     * Together with HEADER_AP_VERSION, this group's eight values fall into 0x01 to 0x04 and 0xA1
     * to 0xA4. Each value is used once, so one int identifies one header field without a clash.
     */
    int HEADER_COMPATIBILITY_INFOR = 0x02;
    int HEADER_GUI_CHECK_SUM = 0xA2;
    int HEADER_STRUCTURE_VERSION = 0xA3;
    int HEADER_MAPPING_TABLE = 0x01;
    int HEADER_SCRAMBLE_DATA = 0x04;
    int HEADER_HEADER_CHECK_SUM = 0xA4;
    int HEADER_SCRAMBLE_KEY = 0x03;

    /**
     * layout Alignment Mode
     **/
    int ALIGNMENT_LEFT = 1;
    /**
     * Horizontal modes use 1 to 4 and vertical modes use 17 to 20. Each vertical value is its
     * horizontal counterpart plus 16: LEFT 1 and TOP 17, RIGHT 2 and BOTTOM 18, HCENTER 3 and
     * VCENTER 19, HCLEAR 4 and VCLEAR 20. The ranges never overlap, so a value alone shows its
     * axis.
     */
    int ALIGNMENT_RIGHT = 2;
    int ALIGNMENT_HCLEAR = 4;
    int ALIGNMENT_HCENTER = 3;
    int ALIGNMENT_TOP = 17;
    int ALIGNMENT_BOTTOM = 18;
    int ALIGNMENT_VCLEAR = 20;
    int ALIGNMENT_VCENTER = 19;

    int PATTERN_LEN = 4;

    /**
     * layout self define type
     **/

    int ELEMENT_TYPE_BASE = 0x20;
    /**
     * With ELEMENT_TYPE_BASE at 0x20 (32), PAGE is 33, BUTTON 34, EDIT 35, BAR 36, STATIC 37,
     * IMAGE 38, SCROLL 39 and SPECIAL 40. UNKNOWN, INFO and LAYOUT use 0 to 2, below the base, so
     * the two sets share no code.
     */
    int ELEMENT_TYPE_STATIC = ELEMENT_TYPE_BASE + 5;
    int ELEMENT_TYPE_BAR = ELEMENT_TYPE_BASE + 4;
    int ELEMENT_TYPE_EDIT = ELEMENT_TYPE_BASE + 3;
    int ELEMENT_TYPE_BUTTON = ELEMENT_TYPE_BASE + 2;
    int ELEMENT_TYPE_PAGE = ELEMENT_TYPE_BASE + 1;
    int ELEMENT_TYPE_UNKNOWN = 0;
    int ELEMENT_TYPE_INFO = 1;
    int ELEMENT_TYPE_LAYOUT = 2;

    int ELEMENT_TYPE_IMAGE = ELEMENT_TYPE_BASE + 6;
    int ELEMENT_TYPE_SCROLL = ELEMENT_TYPE_BASE + 7;
    int ELEMENT_TYPE_SPECIAL = ELEMENT_TYPE_BASE + 8;

    /**
     * As an interface field this list is implicitly public, static and final. One instance, filled
     * by the anonymous subclass's initializer block, is shared by every implementer. Final fixes
     * only the reference, so adding or removing entries changes what all users see. Entries are
     * tag strings, and String equality is case-sensitive: contains("SLIDER") is true, while
     * contains("slider") is false.
     */
    ArrayList<String> m_UIObject = new ArrayList<String>() {
        {
            //对象需要加tag
            add(ELEMENT_TAG_PAGE);
            add(ELEMENT_TAG_BUTTON);
            add(ELEMENT_TAG_BAR);
            add(ELEMENT_TAG_STATIC);
            add(ELEMENT_TAG_IMAGE);
            add(ELEMENT_TAG_SCROLL_VIEW);
            add(ELEMENT_TAG_VIDEO);
            add(ELEMENT_TAG_ASSISTCTRLPPTTEMPLATE);
            add(ELEMENT_TAG_ASSISTCTRLMEDIATEMPLATE);
            add(ELEMENT_TAG_LINE);
            add(ELEMENT_TAG_RECTANGLE);
            add(ELEMENT_TAG_NEWVIDEO);
        }
    };

    /**
     * layout button setting save mode type
     **/

    int BUTTON_MODE_NORMAL_NUM = 1;
    /**
     * Button modes start at 1, so 0 is not one of these two codes.
     */
    int BUTTON_MODE_TOGGLE_NUM = 2;

    /**
     * Release is declared before Press here, while the int codes below give Press 1 and Release 2.
     * The interface declares no mapping between these strings and those codes, so declaration
     * order is no guide to a code.
     */
    String ELEMENT_OPERATION_RELEASE = "Release";
    String ELEMENT_OPERATION_PRESS = "Press";
    String ELEMENT_OPERATION_DRAG = "Drag";
    String ELEMENT_OPERATION_INCREASE = "Increase";
    String ELEMENT_OPERATION_DECREASE = "Decrease";
    String ELEMENT_OPERATIIN_BARSETFLAG = "BarSetFinalFlag";

    /**
     * UNKNOWN is 1, one below R2's 2, and NEWEST equals R3's 3. Any level compared against
     * COMPATIBILITY_VERSION_NEWEST therefore counts R3 as the newest until this value changes.
     */
    int COMPATIBILITY_UNKNOWN = 1;
    int COMPATIBILITY_VERSION_R2 = 2;
    int COMPATIBILITY_VERSION_R3 = 3;
    int COMPATIBILITY_VERSION_NEWEST = 3;

    int COMPATIBILITY_R2_KEY_LEN = 271;
    int COMPATIBILITY_R2_KEY_ADD = 95;
    int COMPATIBILITY_R2_DATA_ADD = 366;


    /**
     * The six operation codes run from 1 to 6 with no gaps, and 0 is not among them.
     */
    int OPERATION_TYPE_PRESS = 1;
    int OPERATION_TYPE_RELEASE = 2;
    int OPERATION_TYPE_DRAG = 3;
    int OPERATION_TYPE_INCREASE = 4;
    int OPERATION_TYPE_DECREASE = 5;
    int OPERATION_TYPE_BAR_FLAG = 6;

}
