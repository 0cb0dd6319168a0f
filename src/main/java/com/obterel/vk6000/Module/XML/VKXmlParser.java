/*
 * Turns layout and connection XML into model objects: an ObjectBook of pages and widgets, or a
 * list of ControllerInfo. parseXml and parseConnectionList hand a SAX reader to a handler class
 * and return what that handler built. parseXml2 walks a dom4j tree itself. It reads optional INFO
 * and LAYOUT values, then dispatches each child of every UI/SHOWPAGE on its element name to a UI
 * model class, whose parseXmlData fills it from the element. Each parse builds its own handler or
 * book, so calls share nothing but the tag and code constants. formatXml re-indents an XML string
 * for display.
 */
package com.obterel.vk6000.Module.XML;

import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.UIAssistControlMediaTemplate;
import com.obterel.vk6000.Model.ObjectBook.UIAssistControlPPTTemplate;
import com.obterel.vk6000.Model.ObjectBook.UIBar;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.Model.ObjectBook.UIIFrame;
import com.obterel.vk6000.Model.ObjectBook.UIImage;
import com.obterel.vk6000.Model.ObjectBook.UILine;
import com.obterel.vk6000.Model.ObjectBook.UILongPressButton;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ObjectBook.UIPage;
import com.obterel.vk6000.Model.ObjectBook.UIQRCode;
import com.obterel.vk6000.Model.ObjectBook.UIRectangle;
import com.obterel.vk6000.Model.ObjectBook.UIScrollView;
import com.obterel.vk6000.Model.ObjectBook.UIStatic;
import com.obterel.vk6000.Model.ObjectBook.UISubpage;
import com.obterel.vk6000.Model.ObjectBook.UIVideo;
import com.obterel.vk6000.Model.ObjectBook.UIWebComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Holds the tag, attribute and code constants with the parse entry points; an instance keeps no
 * state between calls apart from those constants.
 */
public class VKXmlParser {
    /**
     * Most of these are public non-final instance fields, so each parser object has its own copy
     * and callers may reassign them; parseXml2 reads ELEMENT_TAG_INFO, ELEMENT_TAG_UI and
     * ELEMENT_TAG_SHOWPAGE from here, so changing them changes which elements it finds.
     */
    public String ELEMENT_TAG_XML = "xml";
    public String ELEMENT_TAG_INFO = "INFO";
    public String ELEMENT_TAG_UI = "UI";
    public String ELEMENT_TAG_VERSION = "VERSION";
    public String ELEMENT_TAG_TEMPLATE = "TEMPLATE";
    public String ELEMENT_TAG_SHOWPAGE = "SHOWPAGE";
    public String ELEMENT_TAG_CLASSNAME = "CLASSNAME";
    public String ELEMENT_TAG_PARENT = "PARENT";
    public String ELEMENT_TAG_MENU = "MENU";
    public String ELEMENT_TAG_INSTANCE = "INSTANCE";
    public String ELEMENT_TAG_PARAM = "PARAM";
    public String ELEMENT_TAG_OBJLIST = "OBJLIST";
    public String ELEMENT_TAG_ACTION_ID = "ACTID";
    /**
     * Static, unlike its neighbours, so other classes can read it without a parser instance.
     */
    public static String ELEMENT_TAG_OPERATION = "OPERATION";
    public String ELEMENT_TAG_OPID = "OPID";
    public String ELEMENT_TAG_MINMUMVALUE = "MINMUMVALUE";
    public String ELEMENT_TAG_MAXMUMVALUE = "MAXMUMVALUE";
    public String ELEMENT_TAG_INTERVALVALUE = "INTERVALVALUE";
    public String ELEMENT_TAG_CURRENTVALUE = "CURRENTVALUE";
    public static String ELEMENT_TAG_MAXMUMIMG = "MAXMUM";
    public static String ELEMENT_TAG_MINMUMIMG = "MINMUM";
    /**
     * Lower-case names used for bar attributes, kept apart from the upper-case element tags above.
     */
    public static String ELEMENT_BAR_TYPE = "type";
    public static String ELEMENT_BAR_VALUE_TYPE = "valueType";
    public static String ELEMENT_BAR_MIN = "min";
    public static String ELEMENT_BAR_MAX = "max";
    public static String ELEMENT_BAR_CURRENT = "current";
    public static String ELEMENT_BAR_PADDING_ZERO_LENGTH = "length";
    public static String ELEMENT_BAR_LEVEL = "level";
    public static String ELEMENT_BAR_IMG = "img";
    public static String ELEMENT_BAR_DRAWIMG = "drawImg";
    public static String ELEMENT_BAR_H = "h";
    public static String ELEMENT_BAR_W = "w";
    public static String ELEMENT_BAR_X = "x";
    public static String ELEMENT_BAR_Y = "y";
    public static String ELEMENT_BAR_COLOR = "color";
    public static String ELEMENT_TAG_BARRECT = "BARRECT";
    public static String ELEMENT_TAG_BAR_VALUE = "VALUE";
    public static String ELEMENT_TAG_MAXCOLOR = "MAXCOLOR";
    public static String ELEMENT_TAG_MINCOLOR = "MINCOLOR";
    /**
     * The six operation names here are listed in the same order as the OPERATION_TYPE codes 1 to 6
     * further down, Press first and BarSetFinalFlag last.
     */
    public static String ELEMENT_OPERATION_PRESS = "Press";
    public String ELEMENT_OPERATION_RELEASE = "Release";
    public String ELEMENT_OPERATION_DRAG = "Drag";
    public static String ELEMENT_OPERATION_INCREASE = "Increase";
    public String ELEMENT_OPERATION_DECREASE = "Decrease";
    public String ELEMENT_OPERATIIN_BARSETFLAG = "BarSetFinalFlag";
    // XML INFO fields:
    public int ELEMENT_TYPE_UNKNOWN = 0;
    /**
     * Element type codes start at 1, with 0 kept for an unknown type.
     */
    public int ELEMENT_TYPE_INFO = 1;
    public int ELEMENT_TYPE_LAYOUT = 2;
    // XML UI fields:
    // UI base 32, 32+N
    public int ELEMENT_TYPE_BASE = 32;
    /**
     * Each UI type adds its offset to the base, so PAGE is 33, BAR is 32 + 4 = 36 and SPECIAL is
     * 40; all stay above the INFO codes 0 to 2.
     */
    public int ELEMENT_TYPE_PAGE = 32 + 1;
    public int ELEMENT_TYPE_BUTTON = 32 + 2;
    public int ELEMENT_TYPE_EDIT = 32 + 3;
    public int ELEMENT_TYPE_BAR = 32 + 4;
    public int ELEMENT_TYPE_STATIC = 32 + 5;
    public int ELEMENT_TYPE_IMAGE = 32 + 6;
    public int ELEMENT_TYPE_SCROLL = 32 + 7;
    public int ELEMENT_TYPE_SPECIAL = 32 + 8;
    /**
     * Operation codes run 1 to 6, matching the order of the operation name strings above.
     */
    public int OPERATION_TYPE_PRESS = 1;
    public int OPERATION_TYPE_RELEASE = 2;
    public int OPERATION_TYPE_DRAG = 3;
    public int OPERATION_TYPE_INCREASE = 4;
    public int OPERATION_TYPE_DECREASE = 5;
    public int OPERATION_TYPE_BAR_FLAG = 6;
    // XML INFO Tag
    public static String ELEMENT_TAG_COND_VERSION = "CONDVERSION";
    public static String ELEMENT_TAG_DEVTYPE_ID = "DEVTYPID";
    /**
     * parseXml2 reads W and H under this element as integer layout width and height.
     */
    public static String ELEMENT_TAG_LAYOUT = "LAYOUT";
    public static String ELEMENT_TAG_W = "W";
    public static String ELEMENT_TAG_H = "H";
    /**
     * Horizontal alignment codes use 0x01 to 0x04; the vertical ones below use 0x11 to 0x14, so
     * the two groups never collide.
     */
    public int ALIGNMENT_LEFT = 0x01;
    public int ALIGNMENT_RIGHT = 0x02;
    public int ALIGNMENT_HCENTER = 0x03;
    public int ALIGNMENT_HCLEAR = 0x04;

    public int ALIGNMENT_TOP = 0x11;
    public int ALIGNMENT_BOTTOM = 0x12;
    public int ALIGNMENT_VCENTER = 0x13;
    public int ALIGNMENT_VCLEAR = 0x14;

    /**
     * Two button modes, 1 and 2.
     */
    public int BUTTON_MODE_NORMAL = 1;
    public int BUTTON_MODE_TOGGLE = 2;

    public static String ELEMENT_TAG_OBJID = "OBJID";
    public static String ELEMENT_TAG_OP = "OP";
    /**
     * These tags are static final because parseXml2 uses them as switch case labels, and Java
     * accepts only compile-time constants there; dropping final breaks compilation.
     */
    public static final String ELEMENT_TAG_PAGE = "PAGE";
    /**
     * VIDEOPLAYER goes through the mode check in parseXml2 and may become a video button, while
     * VIDEO always yields a plain UIVideo.
     */
    public static final String ELEMENT_TAG_NEWVIDEO = "VIDEOPLAYER";
    public static final String ELEMENT_TAG_VIDEO = "VIDEO";
    public static final String ELEMENT_TAG_BUTTON = "BUTTON";
    public static final String ELEMENT_TAG_LINE = "LINE";
    public static final String ELEMENT_TAG_RECTANGLE = "RECTANGLE";
    public static final String ELEMENT_TAG_EDIT = "EDIT";
    /**
     * parseXml2 treats only elements named NEWBAR as bars.
     */
    public static final String ELEMENT_TAG_BAR = "NEWBAR";
    public static final String ELEMENT_TAG_STATIC = "STATIC";
    public static final String ELEMENT_TAG_IMAGE = "IMAGE";
    /**
     * Elements named SLIDER are built as UIScrollView.
     */
    public static final String ELEMENT_TAG_SCROLL_VIEW = "SLIDER";
    public static final String ELEMENT_TAG_ASSISTCTRLPPTTEMPLATE = "ASSISTCTRLPPTTEMPLATE";
    public static final String ELEMENT_TAG_ASSISTCTRLMEDIATEMPLATE = "ASSISTCTRLMEDIATEMPLATE";
    public static final String ELEMENT_TAG_SUBPAGE = "SUBPAGE";
    /**
     * PROGRESS and DIALOG have constants but no case in parseXml2, so such elements fall to its
     * default branch and are dropped there.
     */
    public static final String ELEMENT_TAG_PROGRESS = "PROGRESS";
    public static final String ELEMENT_TAG_WEBVIEW = "WEBVIEW";
    public static final String ELEMENT_TAG_QRCODE = "QRCODE";
    public static final String ELEMENT_TAG_DIALOG = "DIALOG";
    /**
     * Elements named FRAME are built as UIIFrame.
     */
    public static final String ELEMENT_TAG_IFRAME = "FRAME";
    public static String ELEMENT_TAG_PROGRESSDURATION = "PROGRESSDURATION";
    public static String ELEMENT_TAG_PROGRESSTYPE = "PROGRESSTYPE";
    /**
     * Header codes come in two groups, 0x01 to 0x04 and 0xA1 to 0xA4.
     */
    public int PATTERN_LEN = 4;
    public int HEADER_MAPPING_TABLE = 0x01;
    public int HEADER_COMPATIBILITY_INFOR = 0x02;
    public int HEADER_SCRAMBLE_KEY = 0x03;
    public int HEADER_SCRAMBLE_DATA = 0x04;
    public int HEADER_AP_VERSION = 0xA1;
    public int HEADER_GUI_CHECK_SUM = 0xA2;
    public int HEADER_STRUCTURE_VERSION = 0xA3;
    public int HEADER_HEADER_CHECK_SUM = 0xA4;

    public int COMPATIBILITY_UNKNOWN = 0x01;
    public int COMPATIBILITY_VERSION_R2 = 0x02;
    public int COMPATIBILITY_VERSION_R3 = 0x03;
    /**
     * This and KEY_ADD + KEY_LEN below must stay after the fields they read, because Java rejects
     * a simple-name forward reference to an instance field inside an initializer.
     */
    public int COMPATIBILITY_VERSION_NEWEST = COMPATIBILITY_VERSION_R3;
    public int COMPATIBILITY_R2_KEY_LEN = 271;
    public int COMPATIBILITY_R2_KEY_ADD = 95;
    /**
     * Sum of the two values above: 95 + 271 = 366.
     */
    public int COMPATIBILITY_R2_DATA_ADD = COMPATIBILITY_R2_KEY_ADD + COMPATIBILITY_R2_KEY_LEN;

    /**
     * Role values are kept as strings, "1" and "0", not as ints.
     */
    public static String BUTTON_VIDEO_ROLE_TX = "1";
    public static String BUTTON_VIDEO_ROLE_RX = "0";

    /**
     * The only static final tag in this group; the rest may be reassigned.
     */
    public static final String ELEMENT_TAG_EXTENDERLIST = "EXTENDERLIST";
    public static String ELEMENT_TAG_CONNECTLIST = "CONNECTLIST";
    public static String ELEMENT_TAG_EXTENDER = "EXTENDER";
    public static String ELEMENT_TAG_EXTENDER_NAME = "name";
    public static String ELEMENT_TAG_EXTENDER_ID = "extenderid";
    /**
     * Same string as ELEMENT_TAG_OBJLIST, one static and one instance field.
     */
    public static String ELEMENT_TAG_OBJ_LIST= "OBJLIST";
    public static String ELEMENT_TAG_DIAL= "DIAL";
    public static String ELEMENT_TAG_DIALID = "DIALID";
    public static String ELEMENT_TAG_FILENAME = "FILENAME";
    public static String ELEMENT_TAG_NAME = "NAME";
    public static String ELEMENT_TAG_MODE = "MODE";
    public static String ELEMENT_TAG_DEVICE = "DEVICE";
    public static String ELEMENT_TAG_MAC = "MAC";
    public static String ELEMENT_TAG_IP = "IP";
    public static String ELEMENT_TAG_TEXT = "TEXT";
    public static String ELEMENT_TAG_ONVIF = "ONVIF";
    public static String ELEMENT_TAG_FONT =  "FONT";
    public static String ELEMENT_TAG_SYMBOL =  "SYMBOL";
    public static String ELEMENT_TAG_SERIALNUMBER = "SERIALNUMBER";

    public static String ELEMENT_TAG_SENDSTRING = "SENDSTRING";
    public static String ELEMENT_TAG_WINDOWSNAME = "WINDOWSNAME";
    public static String ELEMENT_TAG_ALPHAVALUE = "ALPHAVALUE";
    public static String ELEMENT_TAG_HEIGHT = "HEIGHT";
    public static String ELEMENT_TAG_WIDTH = "WIDTH";
    public static String ELEMENT_TAG_X = "X";
    public static String ELEMENT_TAG_Y = "Y";
    public static String ELEMENT_TAG_PASSWORD = "PASSWORD";
    public static String ELEMENT_TAG_USERNAME = "USERNAME";
    public static String ELEMENT_TAG_DEVICEINFO = "DEVICEINFO";
    public static String ELEMENT_TAG_PORT = "PORT";
    public static String ELEMENT_ATTR_VE_CHANNEL_ID = "vechannelid";
    public static String ELEMENT_TAG_ACP_ID = "acpid";
    public static String ELEMENT_TAG_CONTROLLERID = "CONTROLLERID";
    /**
     * The string "color" is shared with ELEMENT_BAR_COLOR, ELEMENT_DIALOG_COLOR and
     * ELEMENT_TAG_COLOR, so a change to one name must be checked against the others.
     */
    public static String ELEMENT_TAG_FONT_COLOR = "color";
    public static String ELEMENT_TAG_FONT_NAME = "font";
    public static String ELEMENT_TAG_FONT_SIZE = "size";
    public static String ELEMENT_TAG_FONT_BOLD = "bold";
    public static String ELEMENT_TAG_FONT_ITALIC = "italic";
    public static String ELEMENT_TAG_FONT_UNDERLINE = "underline";
    public static String ELEMENT_TAG_FONT_NAME_OS_DEPEND = "osdepend";
    /**
     * "name" is also the value of ELEMENT_TAG_EXTENDER_NAME and ELEMENT_TAG_ATTR_NAME.
     */
    public static String ELEMENT_ATTR_NAME = "name";

    /**
     * These two names are mixed case, unlike most tags here, and must match the XML exactly.
     */
    public static String ELEMENT_TAG_VALIGNMENT = "VAlignment";
    public static String ELEMENT_TAG_HALIGNMENT = "HAlignment";
    public static String ELEMENT_TAG_CONTROLLER = "CONTROLLER";

    public static String ELEMENT_TAG_AUTOPAGE = "AUTOPAGE";
    public static String ELEMENT_TAG_AUTOPAGE_DEVSERIALNO = "devserialno";
    public static String ELEMENT_TAG_AUTOPAGE_PORT = "port";
    public static String ELEMENT_TAG_AUTOPAGE_CHANNELTYPE = "channeltype";
    public static String ELEMENT_TAG_AUTOPAGE_LINKPAGE = "linkpage";

    public static String ELEMENT_ATTR_LAN_ROLE = "role";
    public static String ELEMENT_ATTR_PROTOCOL = "protocol";
    public static String ELEMENT_ATTR_LAN_PROTOCOL = "lanProtocol";
    public static String ELEMENT_ATTR_SN = "sn";

    /**
     * Lower-case controller attributes; "mac" also appears in ELEMENT_TAG_ATTR_MAC.
     */
    public static String ELEMENT_TAG_CONTROLLER_ID = "id";
    public static String ELEMENT_TAG_CONTROLLER_MAC = "mac";
    public static String ELEMENT_TAG_JUMPPAGE_ID = "JUMPPAGEID";

    public static String ELEMENT_TAG_ATTR_NAME = "name";
    public static String ELEMENT_TAG_ATTR_MAC = "mac";

    public static String ELEMENT_TAG_CONNECTLABELID = "CONNECTLABELID";

    public static String ELEMENT_TAG_DLGTYPE = "DLGTYPE";// 对话框类型
    public static String SHOW = "1";//显示
    public static String NOTSHOW = "2";//不显示
    public static String DIALOG = "1";//普通对话框
    public static String MESSAGE = "2";//MESSAGE对话框

    /**
     * Attribute form of drag support, distinct from the upper-case SUPPORTDRAG element below.
     */
    public static String ELEMENT_ATTR_IS_SUPPORT_DRAG = "issupportdrag";
    public static String ATTRIBUTE_TAG_PORT_LIST = "portlist";
    public static String ATTRIBUTE_TAG_PID = "pid";

    //对话框
    public static String ELEMENT_DIALOG_BK_TYPE = "bktype";
    public static String ELEMENT_TAG_BACKGROUND = "BACKGROUND";
    public static String ELEMENT_DIALOG_COLOR = "color";
    public static String ELEMENT_DIALOG_IMG = "img";
    public static String ELEMENT_DIALOG_ALPHA = "alpha";
    public static String ELEMENT_TAG_BACKGROUNDCOLOR = "BACKGROUNDCOLOR";
    public static String ELEMENT_TAG_BKTYPE = "BKTYPE";
    public static String ELEMENT_TAG_COLOR = "color";
    public static String ELEMENT_TAG_IMG = "IMG";


    public static String ELEMENT_TAG_BOUNDWIDTH = "BOUNDWIDTH";
    public static String ELEMENT_TAG_BOUNDHEIGHT = "BOUNDHEIGHT";

    public static String ELEMENT_ATTR_DEV_TYPE = "devtype";
    public static String ELEMENT_ATTR_DEV_TYPE_ID = "devtypeid";

    public static String ELEMENT_TAG_SHOWWINDOW = "SHOWWINDOW";
    public static String ELEMENT_TAG_STARTPAGE = "STARTPAGE";

    public static String ELEMENT_TAG_TIP = "TIP";

    public static String ELEMENT_TAG_TELNET = "TELNET";
    public static String ELEMENT_TAG_INITIALSCRIPT = "INITIALSCRIPT";

    public static String ATTRIBUTE_TAG_PROTECT = "protect";
    public static String ATTRIBUTE_TAG_ACT_ID = "actid";
    public static String ATTRIBUTE_TAG_PWD = "pwd";
    public static String ELEMENT_TAG_MEMORYUSAGE = "MEMORYUSAGE";
    public static String ELEMENT_TAG_INTERVAL = "INTERVAL";
    public static String ELEMENT_TAG_GROUP_ID = "GROUPID";
    public static String ELEMENT_TAG_STREAM_URL = "STREAMURL";
    public static String ELEMENT_TAG_THUMB = "THUMB";

    /**
     * Drawing attribute names in camel case, to be matched exactly as written.
     */
    public static String ELEMENT_OBJDRAW_DRAWBORDERCOLOR = "drawBorderColor";
    public static String ELEMENT_OBJDRAW_DRAWBKCOLOR = "drawBkColor";
    public static String ELEMENT_OBJDRAW_ARCOFFSET = "arcOffset";
    public static String ELEMENT_OBJDRAW_BORDERTYPE = "borderType";
    public static String ELEMENT_OBJDRAW_BORDER = "border";
    public static String ELEMENT_OBJDRAW_BORDERCOLOR = "borderColor";
    public static String ELEMENT_OBJDRAW_DOTLINELENGTH = "dotLineLength";
    public static String ELEMENT_OBJDRAW_DOTSPACELENGTH = "dotSpaceLength";

    public static String ELEMENT_TAG_STREAM_TYPE = "STREAMTYPE";

    public static String ELEMENT_TAG_RESPONSE_TYPE = "RESPONSETYPE";

    //ObjDrawType
    public static String ELEMENT_TAG_OBJ_DRAW_TYPE = "OBJDRAWING";


    public static String ELEMENT_TAG_PJLINK = "PJLINK";

    public static String ELEMENT_TAG_COLOR_PRESS = "COLOR_PRESS";
    public static String ELEMENT_TAG_COLOR_RELEASE = "COLOR_RELEASE";

    public static String ELEMENT_TAG_END_CHAR = "END_CHAR";
    public static String ELEMENT_TAG_END_CHAR_TYPE = "END_CHAR_TYPE";

    public static String ELEMENT_TAG_AUTO_ACTION_PRESS = "AUTOACTIONPRESS";
    public static String ELEMENT_TAG_CONDITION = "CONDITION";
    public static String ELEMENT_TAG_PROPERTIES = "PROPERTIES";
    public static String ELEMENT_TAG_STYLE = "STYLE";
    public static String ELEMENT_TAG_SUPPORTDRAG = "SUPPORTDRAG";

    /**
     * Parses a connection list with SAX and returns what VKConnectionParseHandler collected, or
     * null when parsing fails.
     */
    public ArrayList<ControllerInfo> parseConnectionList(InputStream inputStream) {
        try {
            try {
                // A new handler per call keeps lists from earlier calls out of this result.
                VKConnectionParseHandler vkConnectionParseHandler = new VKConnectionParseHandler();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                XMLReader xmlReader = spf.newSAXParser().getXMLReader();
                xmlReader.setContentHandler(vkConnectionParseHandler);
                // external entities are not resolved
                xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                InputSource is = new InputSource(inputStream);
                // Parsing runs synchronously and drives the handler's callbacks, so the handler's
                // list is complete when this returns.
                xmlReader.parse(is);
                return vkConnectionParseHandler.getConnectionList();
            } catch (SAXException e) {
                // On SAX, IO or parser configuration errors the stack trace is printed and null
                // returned, so callers must check for null.
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                return null;
            }
        } catch (Throwable e) {
            // Any other throwable is rethrown as it is.
            throw e;
        }
    }

    /**
     * Reads a whole stream into one string.
     */
    static String convertStreamToString(java.io.InputStream is) {
        // The delimiter \A matches only at the start of input, so the first token is the entire
        // stream content.
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        // An empty stream has no token, so the result is an empty string rather than an exception.
        return s.hasNext() ? s.next() : "";
    }


    /**
     * Builds an ObjectBook with SAX through VKXmlParseHandler, tagging it with resPath; returns
     * null on parse, IO or configuration errors.
     */
    public ObjectBook parseXml(InputStream inputStream, String resPath) {
        try {
            try {
                VKXmlParseHandler vkXmlParseHandler = new VKXmlParseHandler();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                XMLReader xmlReader = spf.newSAXParser().getXMLReader();
                xmlReader.setContentHandler(vkXmlParseHandler);
                // external entities are not resolved
                xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                // The handler's book is fetched before parsing so resPath is already set on it
                // when the first element arrives.
                ObjectBook book = vkXmlParseHandler.getObjectBook();
                book.setResPath(resPath);
                InputSource is = new InputSource(inputStream);
                xmlReader.parse(is);
                // Returns the handler's book after the parse has finished.
                return vkXmlParseHandler.getObjectBook();
            } catch (SAXException e) {
                // Failure handling matches parseConnectionList: print and return null.
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                return null;
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * DOM variant: parses the whole string with dom4j and walks UI/SHOWPAGE children in document
     * order, building each widget and filing it in both the flat book list and the current page's
     * book.
     */
    public ObjectBook parseXml2(String string, String resPath) {
        // A fresh book per call, so repeated calls never merge results.
        ObjectBook book = new ObjectBook();
        SAXReader reader = new SAXReader();
        // external entities are not resolved
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        try {
            Document document = reader.read(new StringReader(string), "UTF-8");
            Element element = document.getRootElement();
            // INFO is optional; when absent, the book keeps its own defaults for condition version
            // and viewer id.
            Node item_xml = element.selectSingleNode(ELEMENT_TAG_INFO);
            if (item_xml != null) {
                // Integer.valueOf throws NumberFormatException on non-numeric text; that exception
                // is not caught here and leaves the method.
                if (item_xml.selectSingleNode(ELEMENT_TAG_COND_VERSION) != null)
                    book.setCondVersion(Integer.valueOf(item_xml.selectSingleNode(ELEMENT_TAG_COND_VERSION).getText()));
                // The viewer id is stored as raw text without conversion.
                if (item_xml.selectSingleNode("VIEWERID") != null)
                    book.setViewerId(item_xml.selectSingleNode("VIEWERID").getText());
            }
            // LAYOUT is optional too; W and H follow the same integer rule as CONDVERSION.
            Node node_layout = element.selectSingleNode(ELEMENT_TAG_LAYOUT);
            if (node_layout != null) {
                if (node_layout.selectSingleNode(ELEMENT_TAG_W) != null)
                    book.setLayoutWidth(Integer.valueOf(node_layout.selectSingleNode(ELEMENT_TAG_W).getText()));
                if (node_layout.selectSingleNode(ELEMENT_TAG_H) != null)
                    book.setLayoutHeight(Integer.valueOf(node_layout.selectSingleNode(ELEMENT_TAG_H).getText()));
            }
            book.setResPath(resPath);
            // Requires a UI child of the root element, because the result is used without a null
            // check.
            Node node_ui = element.selectSingleNode(ELEMENT_TAG_UI);
            List<Node> page_xml_list = node_ui.selectNodes(ELEMENT_TAG_SHOWPAGE);
            // Id given as parent to widgets that follow; PAGE, SUBPAGE, FRAME, WEBVIEW and QRCODE
            // replace it.
            String pageId = "";

            String type = null;
            for (Node page_Node : page_xml_list) {
                // Reset for each SHOWPAGE, so parent ids never carry over from the previous one.
                pageId = "";
                // object book of the current page or subpage
                ObjectBook pageBook = null;
                Element pageElement = (Element) page_Node;
                // Child count is taken once, and each index is read again through elements().
                int numOfUIElement = pageElement.elements().size();
                for (int i = 0; i < numOfUIElement; i++) {
                    Element e = (Element) pageElement.elements().get(i);
                    // Children whose getData is null are skipped before the switch.
                    if (e.getData() != null) {
                        e.getStringValue();
                        type = e.getName();

                    } else continue;
                    // Matching is on the exact, case-sensitive element name; unknown names reach
                    // default and are ignored.
                    switch (type) {
                        // A PAGE starts a new context: its own book receives the widgets that
                        // follow, and only pages go into the book's page list.
                        case ELEMENT_TAG_PAGE: {
                            UIPage currPage = new UIPage();
                            currPage.parseXmlData(e, resPath);
                            pageBook = currPage.getObjectBook();
                            book.getPageList().add(currPage);
                            book.getObjects().add(currPage);
                            pageId = currPage.getObjId();
                            break;
                        }
                        // Every widget case below adds to pageBook, so within a SHOWPAGE a PAGE or
                        // SUBPAGE must come before any widget.
                        case ELEMENT_TAG_BUTTON: {
                            UIButton uiButton = new UIButton();
                            // The parent id is set before parseXmlData runs.
                            uiButton.setParentId(pageId);
                            uiButton.parseXmlData(e, resPath);
                            // Mode may swap the button for a UILongPressButton wrapper, and the
                            // wrapper is what both lists receive.
                            uiButton = createButtonByMode(uiButton);
                            book.getObjects().add(uiButton);
                            pageBook.getObjects().add(uiButton);
                            // Only buttons whose group id differs from 00000000, compared ignoring
                            // case, join a UI group.
                            if (!uiButton.getGroupId().equalsIgnoreCase("00000000")) {
                                book.addToUIGroup(uiButton);
                            }
                            break;
                        }
                        // Bars follow the common pattern: set parent, parse, add to both lists.
                        case ELEMENT_TAG_BAR: {
                            UIBar uiBar = new UIBar();
                            uiBar.setParentId(pageId);
                            uiBar.parseXmlData(e, resPath);
                            book.getObjects().add(uiBar);
                            pageBook.getObjects().add(uiBar);
                            break;
                        }
                        case ELEMENT_TAG_STATIC: {
                            UIStatic uiStatic = new UIStatic();
                            uiStatic.setParentId(pageId);
                            uiStatic.parseXmlData(e, resPath);

                            book.getObjects().add(uiStatic);
                            pageBook.getObjects().add(uiStatic);
                            break;
                        }
                        case ELEMENT_TAG_IMAGE: {
                            UIImage uiImage = new UIImage();
                            uiImage.setParentId(pageId);
                            uiImage.parseXmlData(e, resPath);

                            book.getObjects().add(uiImage);
                            pageBook.getObjects().add(uiImage);
                            break;
                        }
                        // A scroll view parses its own children into its own object book.
                        case ELEMENT_TAG_SCROLL_VIEW: {
                            UIScrollView scrollView = new UIScrollView();
                            scrollView.setParentId(pageId);
                            scrollView.parseXmlData(e, resPath);
                            book.getObjects().add(scrollView);
                            pageBook.getObjects().add(scrollView);

                            // Children of the scroll view are added to the flat list only, not to
                            // pageBook, which holds the scroll view itself.
                            List<UIObject> objectArrayList = scrollView.getObjectBook().getObjects();
                            for (UIObject scrollObject : objectArrayList) {
                                book.getObjects().add(scrollObject);
                                if (scrollObject instanceof UIButton) {
                                    // Same group rule as top-level buttons, applied only to
                                    // UIButton children.
                                    if (!scrollObject.getGroupId().equalsIgnoreCase("00000000")) {
                                        book.addToUIGroup(scrollObject);
                                    }
                                }
                            }
                            break;
                        }
                        // Template controls use the common pattern.
                        case ELEMENT_TAG_ASSISTCTRLPPTTEMPLATE: {
                            UIAssistControlPPTTemplate uiPPTTemplate = new UIAssistControlPPTTemplate();
                            uiPPTTemplate.setParentId(pageId);
                            uiPPTTemplate.parseXmlData(e, resPath);
                            book.getObjects().add(uiPPTTemplate);
                            pageBook.getObjects().add(uiPPTTemplate);
                            break;
                        }
                        case ELEMENT_TAG_ASSISTCTRLMEDIATEMPLATE: {
                            UIAssistControlMediaTemplate uiMediaTemplate = new UIAssistControlMediaTemplate();
                            uiMediaTemplate.setParentId(pageId);
                            uiMediaTemplate.parseXmlData(e, resPath);
                            book.getObjects().add(uiMediaTemplate);
                            pageBook.getObjects().add(uiMediaTemplate);
                            break;
                        }
                        // VIDEO elements are always added as plain videos with no mode check.
                        case ELEMENT_TAG_VIDEO: {
                            UIVideo video = new UIVideo();
                            video.setParentId(pageId);
                            video.parseXmlData(e, resPath);
                            book.getObjects().add(video);
                            pageBook.getObjects().add(video);
                            break;
                        }
                        //线条
                        case ELEMENT_TAG_LINE: {
                            UILine line = new UILine();
                            line.setParentId(pageId);
                            line.parseXmlData(e, resPath);
                            book.getObjects().add(line);
                            pageBook.getObjects().add(line);
                            break;
                        }
                        //矩形
                        case ELEMENT_TAG_RECTANGLE: {
                            UIRectangle rect = new UIRectangle();
                            rect.setParentId(pageId);
                            rect.parseXmlData(e, resPath);
                            book.getObjects().add(rect);
                            pageBook.getObjects().add(rect);
                            break;
                        }
                        //视频
                        case ELEMENT_TAG_NEWVIDEO: {
                            // Mode decides the stored type; for example "0000000E" compares equal
                            // ignoring case to 0000000e, so that element becomes a UIButtonVideo.
                            UIVideo video = new UIVideo();
                            video.setParentId(pageId);
                            video.parseXmlData(e, resPath);
                            // Modes 0000000d, 0000000f and any other value all store the plain
                            // video; only 0000000e differs.
                            if (video.getVideoProperties().getMode().compareToIgnoreCase("0000000d") == 0) {
                                book.getObjects().add(video);
                                pageBook.getObjects().add(video);
                            } else if (video.getVideoProperties().getMode().compareToIgnoreCase("0000000e") == 0) {
                                //视频按钮
                                UIButtonVideo videoButton = new UIButtonVideo(video);
                                // Video buttons also go into the separate button-video lists of
                                // both books.
                                book.getObjects().add(videoButton);
                                pageBook.getObjects().add(videoButton);
                                book.getBtnVideoObjects().add(videoButton);
                                pageBook.getBtnVideoObjects().add(videoButton);
                            } else if (video.getVideoProperties().getMode().compareToIgnoreCase("0000000f") == 0) {
                                book.getObjects().add(video);
                                pageBook.getObjects().add(video);
                            } else {
                                //未知, 全部按视频处理
                                book.getObjects().add(video);
                                pageBook.getObjects().add(video);
                            }
                            break;
                        }
                        // A SUBPAGE, like a PAGE, becomes the context for the widgets that follow.
                        case ELEMENT_TAG_SUBPAGE: {
                            UISubpage uiSubpage = new UISubpage();
                            uiSubpage.parseXmlData(e, resPath);
                            pageBook = uiSubpage.getObjectBook();
                            // Unlike PAGE, a subpage is not added to the page list or to any
                            // page's book, and its parent id is not set.
                            book.getObjects().add(uiSubpage);
                            pageId = uiSubpage.getObjId();
                            break;
                        }
                        // FRAME, WEBVIEW and QRCODE get no parent id, and each replaces pageId
                        // with its own id, so later widgets in this SHOWPAGE name it as parent.
                        case ELEMENT_TAG_IFRAME: {
                            UIIFrame iframe = new UIIFrame();
                            iframe.parseXmlData(e, resPath);
                            book.getObjects().add(iframe);
                            pageBook.getObjects().add(iframe);
                            pageId = iframe.getObjId();
                            break;
                        }
                        case ELEMENT_TAG_WEBVIEW: {
                            UIWebComponent webComponent = new UIWebComponent();
                            webComponent.parseXmlData(e, resPath);
                            book.getObjects().add(webComponent);
                            pageBook.getObjects().add(webComponent);
                            pageId = webComponent.getObjId();
                            break;
                        }
                        case ELEMENT_TAG_QRCODE: {
                            UIQRCode qrCode = new UIQRCode();
                            qrCode.parseXmlData(e, resPath);
                            book.getObjects().add(qrCode);
                            pageBook.getObjects().add(qrCode);
                            pageId = qrCode.getObjId();
                            break;
                        }

                        // Unmatched elements are dropped without error.
                        default: {
                            break;
                        }
                    }
                }
            }
            // The book holds every page and widget in document order.
            return book;
        } catch (DocumentException e) {
            // A malformed document is printed to standard output and the method returns null.
            System.out.println(e);
        }
        return null;
    }

    /**
     * Returns a UILongPressButton wrapping the button when its mode is 00000003 or 00000004,
     * compared ignoring case; any other mode returns the same instance.
     */
    public UIButton createButtonByMode(UIButton button) {
        String mode = button.getButtonProperties().getMode();
        if (mode.equalsIgnoreCase("00000003")) {
            //长摁
            return new UILongPressButton(button);
        }
        // Mode 00000004 is wrapped the same way as 00000003.
        if (mode.equalsIgnoreCase("00000004")) {
            return new UILongPressButton(button);
        }
        return button;
    }

    /**
     * Re-indents XML with two spaces per level, omitting the XML declaration.
     */
    public String formatXml(String xml) {
        try {
            Transformer serializer = TransformerFactory.newInstance().newTransformer();
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // The html output method controls how the result is serialized.
            serializer.setOutputProperty(OutputKeys.METHOD, "html");
            // Indent amount is set through the Apache XSLT property name.
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StreamSource xmlSource = new StreamSource(new StringReader(xml));
            StreamResult res = new StreamResult(new ByteArrayOutputStream());
            serializer.transform(xmlSource, res);
            // Bytes are decoded with the platform default charset.
            return new String(((ByteArrayOutputStream) res.getOutputStream()).toByteArray());
        } catch (Exception e) {
            // On any failure, including an unsupported output property or malformed input, the
            // original string is returned unchanged.
            return xml;
        }
    }
}
