/*
 * Builds an ObjectBook model of pages and on-screen controls by reacting to SAX events from a
 * layout XML document. startElement creates an object for each control tag, pushes it on
 * objectStack and raises a boolean flag naming its kind, then fills property objects from the
 * attributes of nested tags. characters collects element text into buf, and endElement applies
 * that text to the object on top of the stack. When a control's own tag closes, endElement pops it
 * and files it into the ObjectBook of its container (the dialog, the slider or the most recently
 * closed page); most controls also go into the handler's flat object list. The flags, parentId and
 * both stacks are shared by all three callbacks, so tags must arrive in the nesting order the
 * flags expect, and getObjectBook is read once parsing has ended.
 */
package com.obterel.vk6000.Module.XML;

import android.graphics.Color;

import com.obterel.vk6000.Model.ObjectBook.AssistCtrlProperties;
import com.obterel.vk6000.Model.ObjectBook.AutoActionAttribute;
import com.obterel.vk6000.Model.ObjectBook.AutoPageAttribute;
import com.obterel.vk6000.Model.ObjectBook.BarProperties;
import com.obterel.vk6000.Model.ObjectBook.ButtonProperties;
import com.obterel.vk6000.Model.ObjectBook.DialInfo;
import com.obterel.vk6000.Model.ObjectBook.DialogProperties;
import com.obterel.vk6000.Model.ObjectBook.FontAttribute;
import com.obterel.vk6000.Model.ObjectBook.ImageProperties;
import com.obterel.vk6000.Model.ObjectBook.LineProperties;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.OperationProperties;
import com.obterel.vk6000.Model.ObjectBook.PageProperties;
import com.obterel.vk6000.Model.ObjectBook.PasswordProperties;
import com.obterel.vk6000.Model.ObjectBook.ProgressProperties;
import com.obterel.vk6000.Model.ObjectBook.RectangleProperties;
import com.obterel.vk6000.Model.ObjectBook.ScrollViewProperties;
import com.obterel.vk6000.Model.ObjectBook.StaticProperties;
import com.obterel.vk6000.Model.ObjectBook.TipProperties;
import com.obterel.vk6000.Model.ObjectBook.UIAssistControlMediaTemplate;
import com.obterel.vk6000.Model.ObjectBook.UIAssistControlPPTTemplate;
import com.obterel.vk6000.Model.ObjectBook.UIAssistControlTemplate;
import com.obterel.vk6000.Model.ObjectBook.UIBar;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIButtonDialog;
import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.Model.ObjectBook.UIDialog;
import com.obterel.vk6000.Model.ObjectBook.UIImage;
import com.obterel.vk6000.Model.ObjectBook.UILine;
import com.obterel.vk6000.Model.ObjectBook.UILongPressButton;
import com.obterel.vk6000.Model.ObjectBook.UIMessage;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ObjectBook.UIPage;
import com.obterel.vk6000.Model.ObjectBook.UIProgress;
import com.obterel.vk6000.Model.ObjectBook.UIRectangle;
import com.obterel.vk6000.Model.ObjectBook.UIScrollView;
import com.obterel.vk6000.Model.ObjectBook.UIStatic;
import com.obterel.vk6000.Model.ObjectBook.UIVideo;
import com.obterel.vk6000.Model.ObjectBook.VideoDeviceInfo;
import com.obterel.vk6000.Model.ObjectBook.VideoProperties;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 这个类用于解析汇总类表 继承于DefaultHandler，是SAX中比较常用的方法类
 *
 */

class VKXmlParseHandler extends DefaultHandler {
    /**
     * Result of the whole parse, built in place. endElement sets layout width, height and
     * condition version on it, appends pages to its page list and controls to its object list, and
     * registers grouped buttons. Image and background paths are built from its getResPath() value
     * plus "/", so a resource path "res" and the text "bg.png" give the stored path "res/bg.png".
     */
    private ObjectBook objectBook = new ObjectBook();

    /**
     * Set by every control-opening tag in startElement. While it is true, endElement treats the
     * top of objectStack as a UIObject and applies common text tags such as object id, position
     * and size to it.
     */
    private boolean bUIObject = false;//是否是控制对象
    private boolean bPage = false;//是否为页
    /**
     * Set for a BUTTON opened outside a DIALOG. A DIALOG nested inside such a button leaves it
     * set, which is how the PROPERTIES, OBJ_LIST and DIALOG-close logic recognise a dialog that
     * belongs to a button.
     */
    private boolean bButton = false;//是否为按钮,包含command、imagebutton
    /**
     * Set instead of bButton for a BUTTON opened while bButtonDialog is true. It selects the
     * dialog-button branch in endElement and lets the BUTTON close file the button into the
     * dialog's ObjectBook.
     */
    private boolean bDialogButton = false;//是否是dialog、messgae中的按钮
    private boolean bButtonProperties = false;//是否为按钮属性
    private boolean bButtonTip = false;//是否是按钮提示属性
    /**
     * Written by OP text in endElement: true when OP names the press or increase operation. Later
     * JUMPPAGE_ID, FILENAME, IMG and PASSWORD tags, and the DIALOG close, use it to choose between
     * the press and release OperationProperties. VIDEOPLAYER OP tags write this same flag.
     */
    private boolean bButtonPress = false;//默认为弹起
    /**
     * Plays the role of bButtonPress for buttons inside a dialog. Because a dialog button's OP
     * writes only this flag, it does not change which operation of the enclosing button receives
     * the dialog when the DIALOG closes.
     */
    private boolean bDialogButtonPress = false;
    private boolean bStatic = false;//是否为文本
    /**
     * Set when a STATIC's PROPERTIES opens. Together with bStatic it lets a later OBJDRAW tag fill
     * the StaticProperties.
     */
    private boolean bStaticProperties = false;//是否为文本属性
    private boolean bImage = false;//是否为图片
    private boolean bScrollView = false;//是否为可拖动条
    /**
     * For the VIDEO tag. VIDEOPLAYER raises bNewVideo instead, although both tags build a UIVideo.
     */
    private boolean bVideo = false;
    private boolean bBar = false;
    /**
     * True from a DIALOG open tag to its close. While it is set, BUTTON tags become dialog
     * buttons, and statics, progresses and dialog buttons that close are filed into the dialog's
     * ObjectBook.
     */
    private boolean bButtonDialog = false;
    /**
     * Set when the dialog's own PROPERTIES opens and cleared by the first OBJDRAW that reads it,
     * so only that OBJDRAW fills the DialogProperties.
     */
    private boolean bButtonDialogProperties = false;
    /**
     * Set by OBJ_LIST only inside a button's dialog and cleared when OBJ_LIST closes. It separates
     * the dialog's own PROPERTIES from the PROPERTIES of the controls listed within it.
     */
    private boolean bObjList = false;
    private boolean bObjButtonPress = false;
    private boolean bProgress = false;
    private boolean bProgressProperties = false;
    /**
     * Shared by the PPT and the media template tags; both are read through their common
     * UIAssistControlTemplate type.
     */
    private boolean bAssistControlTemplate = false;
    private boolean bShapeRectangle = false;
    private boolean bShapeLine = false;
    private boolean bLineProperties = false;
    private boolean bRectangleProperties = false;
    /**
     * Raised by the DIAL tag and lowered when it closes. While it is set, DIALID, CONNECTLABELID
     * and SENDSTRING text goes into the DialInfo of the open static or button.
     */
    private boolean bDialInfo = false;
    /**
     * For VIDEOPLAYER. Unlike bVideo, it also routes OPERATION, OP, AUTO_ACTION_PRESS, MODE and
     * stream tags to the UIVideo, and its close chooses the stored type from the video mode.
     */
    private boolean bNewVideo=false;
    /**
     * Container id given to each control when it opens. endElement moves it to the page id while
     * inside a PAGE, to the dialog id inside a DIALOG, and to the slider id inside a SLIDER. It
     * moves back to the last page's id when a slider or a page-level button closes.
     */
    private String parentId = "";

    /**
     * Names of the open tags, pushed in startElement and popped in endElement; only currentElement
     * reads it.
     */
    private Stack elementStack = new Stack();
    /**
     * Controls under construction, with the innermost on top. Every cast of peek() or pop()
     * assumes that the top object has the type matching the flag that is currently raised.
     */
    private Stack objectStack = new Stack();
    /**
     * Text of the current element. It is replaced by a new buffer at each start and end tag, so at
     * an end tag it holds only the characters since the previous tag boundary, which is the text
     * of a leaf element such as <X>12</X>.
     */
    private StringBuffer buf;

    /**
     * Builds a one-line dump of some of the flags, each written as "name:value" followed by
     * spaces, for inspecting parser state; it changes nothing.
     */
    public String flagOutput() {
        String str = new String();

        str += "bUIObject:" + bUIObject + "  ";
        str += "bPage:" + bPage + "  ";
        str += "bButton:" + bButton + "  ";
        str += "bButtonProperties:" + bButtonProperties + "  ";
        str += "bButtonTip:" + bButtonTip + "  ";
        str += "bButtonPress:" + bButtonPress + "  ";
        str += "bStatic:" + bStatic + "  ";
        str += "bImage:" + bImage + "  ";
        str += "bObjList:" + bObjList + "  ";
        str += "bDialogButton:" + bDialogButton + " ";
        str += "bScrollView:" + bScrollView + " ";
        str += "bButtonDialog:" + bButtonDialog + "  ";

        return str;
    }

    /**
     * Does nothing. All state comes from field initialisers and is never reset, so a second
     * document parsed with the same instance adds to the same ObjectBook and starts from whatever
     * flags the first document left.
     */
    public void startDocument() throws SAXException {
    }

    //本段代码用于读取XML标签内属性，并把值存储在ObjectBook的相关类表里边
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // The tag name is pushed and the text buffer restarted before any branch runs, so the
        // characters that follow belong to this element alone.
        elementStack.push(qName);
        buf = new StringBuffer();

        // A PAGE gets no parentId. Its controls are filed, when they close, into the page found
        // last in the page list, and a page enters that list only when its own tag closes.
        if ("PAGE".equalsIgnoreCase(qName)) {
            UIPage uiPage = new UIPage();
            bUIObject = true;
            bPage = true;
            objectStack.push(uiPage);
        }
        // The dialog records the parentId current at opening, which is the container id endElement
        // last set.
        if ("DIALOG".equalsIgnoreCase(qName)) {
            UIButtonDialog uiButtonDialog = new UIButtonDialog();
            uiButtonDialog.setParentId(parentId);
            bUIObject = true;
            bButtonDialog = true;
            objectStack.push(uiButtonDialog);
        }
        // Both branches build the same UIButton; only the raised flag differs. That flag chooses
        // the endElement branch and the ObjectBook the button goes into when it closes.
        if ("BUTTON".equalsIgnoreCase(qName)) {
            if (!bButtonDialog) {
                UIButton uiButton = new UIButton();
                uiButton.setParentId(parentId);
                bUIObject = true;
                bButton = true;
                objectStack.push(uiButton);
            } else {
                UIButton uiButton = new UIButton();
                uiButton.setParentId(parentId);
                bUIObject = true;
                bDialogButton = true;
                objectStack.push(uiButton);
            }


        }
        if ("STATIC".equalsIgnoreCase(qName)) {
            UIStatic uiStatic = new UIStatic();
            uiStatic.setParentId(parentId);
            bUIObject = true;
            bStatic = true;
            objectStack.push(uiStatic);
        }
        if ("PROGRESS".equalsIgnoreCase(qName)) {
            UIProgress uiProgress = new UIProgress();
            uiProgress.setParentId(parentId);
            bUIObject = true;
            bProgress = true;
            objectStack.push(uiProgress);
        }
        if ("IMAGE".equalsIgnoreCase(qName)) {
            UIImage uiImage = new UIImage();
            uiImage.setParentId(parentId);
            bUIObject = true;
            bImage = true;
            objectStack.push(uiImage);
        }

        // SLIDER is a container. While bScrollView is set, closing buttons, images, videos, bars,
        // lines and rectangles go into its ObjectBook, and so do statics and progresses outside a
        // dialog.
        if ("SLIDER".equalsIgnoreCase(qName)) {
            UIScrollView uiScrollView = new UIScrollView();
            uiScrollView.setParentId(parentId);
            bUIObject = true;
            bScrollView = true;
            objectStack.push(uiScrollView);
        }

        if ("VIDEO".equalsIgnoreCase(qName)) {
            UIVideo uiVideo = new UIVideo();
            uiVideo.setParentId(parentId);
            bUIObject = true;
            bVideo = true;
            objectStack.push(uiVideo);
        }

        // Same class as VIDEO. The separate flag makes later tags follow the video-player paths,
        // and at close the video mode decides whether the UIVideo is kept as it is or wrapped.
        if ("VIDEOPLAYER".equalsIgnoreCase(qName)) {
            UIVideo uiVideo = new UIVideo();
            uiVideo.setParentId(parentId);
            bUIObject = true;
            bNewVideo = true;
            objectStack.push(uiVideo);
        }


        // A bar takes its geometry from BARRECT attributes, which is why the X, Y, WIDTH, HEIGHT,
        // W and H text tags are ignored while bBar is set.
        if ("NEWBAR".equalsIgnoreCase(qName)) {
            UIBar uiBar = new UIBar();
            uiBar.setParentId(parentId);
            bUIObject = true;
            bBar = true;
            objectStack.push(uiBar);
        }


        // Both template tags raise the same flag, and later code reads either one through
        // UIAssistControlTemplate, so only the concrete class differs.
        if ("ASSISTCTRLPPTTEMPLATE".equalsIgnoreCase(qName)) {
            UIAssistControlPPTTemplate assistCtrlPPTTemplate = new UIAssistControlPPTTemplate();
            assistCtrlPPTTemplate.setParentId(parentId);
            bUIObject = true;
            bAssistControlTemplate = true;
            objectStack.push(assistCtrlPPTTemplate);
        }
        if ("ASSISTCTRLMEDIATEMPLATE".equalsIgnoreCase(qName)) {
            UIAssistControlMediaTemplate assistCtrlMediaTemplate = new UIAssistControlMediaTemplate();
            assistCtrlMediaTemplate.setParentId(parentId);
            bUIObject = true;
            bAssistControlTemplate = true;
            objectStack.push(assistCtrlMediaTemplate);
        }
        // Lines and rectangles take their drawing settings from OBJDRAW attributes rather than
        // from text tags.
        if("LINE".equalsIgnoreCase(qName)){
            UILine uiLine = new UILine();
            uiLine.setParentId(parentId);
            bUIObject = true;
            bShapeLine= true;
            objectStack.push(uiLine);
        }
        if("RECTANGLE".equalsIgnoreCase(qName)){
            UIRectangle uiRectangle = new UIRectangle();
            uiRectangle.setParentId(parentId);
            bUIObject = true;
            bShapeRectangle = true;
            objectStack.push(uiRectangle);
        }
        // OBJ_LIST counts only inside a dialog that belongs to a button, with bButton and
        // bButtonDialog both set; anywhere else the tag leaves bObjList unchanged.
        if (VKXmlParser.ELEMENT_TAG_OBJ_LIST.equalsIgnoreCase(qName) && bButton && bButtonDialog) {
            bObjList = true;

        }

        // PROPERTIES attaches one new properties object to the top control. The else-if chain
        // takes the first match, so the order of tests decides ownership when several flags are
        // raised; for example, a dialog inside a button has both bButton and bButtonDialog set.
        if (VKXmlParser.ELEMENT_TAG_PROPERTIES.equalsIgnoreCase(qName)) {
            if (bPage) {
                UIPage page = (UIPage) objectStack.peek();
                PageProperties pageProperties = new PageProperties();
                page.setPageProperties(pageProperties);
            } else if (bButton && bButtonDialog && !bObjList) {
                UIButtonDialog uiButtonDialog = (UIButtonDialog) objectStack.peek();
                DialogProperties dialogProperties = new DialogProperties();
                bButtonDialogProperties=true;
                uiButtonDialog.setDialogProperties(dialogProperties);
            } else if (bButton && !bButtonDialog || bButton && bButtonDialog && bObjList && !bStatic && !bProgress) {

                UIButton button = (UIButton) objectStack.peek();
                ButtonProperties buttonProperties = new ButtonProperties();
                bButtonProperties = true;
                button.setButtonProperties(buttonProperties);

            } else if (bStatic) {
                // The static gets StaticProperties and raises bStaticProperties, which lets a
                // later OBJDRAW fill its background and border.
                UIStatic uiStatic = (UIStatic) objectStack.peek();
                StaticProperties staticProperties = new StaticProperties();
                bStaticProperties = true;
                uiStatic.setStaticProperties(staticProperties);
            } else if (bProgress) {
                UIProgress uiProgress = (UIProgress) objectStack.peek();
                ProgressProperties progressProperties = new ProgressProperties();
                bProgressProperties = true;
                uiProgress.setProgressProperties(progressProperties);
            } else if (bImage) {
                UIImage uiImage = (UIImage) objectStack.peek();
                ImageProperties imageProperties = new ImageProperties();
                uiImage.setImageProperties(imageProperties);
            }else if(bShapeLine){
                // Lines and rectangles raise their own properties flags so that the OBJDRAW
                // handling below knows a properties object exists to write into.
                UILine uiLine = (UILine)objectStack.peek();
                LineProperties lineProperties = new LineProperties();
                uiLine.setLineProperties(lineProperties);
                bLineProperties = true;
            }else if(bShapeRectangle){
                UIRectangle uiRectangle = (UIRectangle)objectStack.peek();
                RectangleProperties rectangleProperties = new RectangleProperties();
                uiRectangle.setRectangleProperties(rectangleProperties);
                bRectangleProperties = true;
            }else if (bScrollView) {
                UIScrollView uiScrollView = (UIScrollView) objectStack.peek();
                ScrollViewProperties scrollViewProperties = new ScrollViewProperties();
                uiScrollView.setScrollViewProperties(scrollViewProperties);
            } else if (bVideo) {
                UIVideo uiVideo = (UIVideo) objectStack.peek();
                VideoProperties videoProperties = new VideoProperties();
                uiVideo.setVideoProperties(videoProperties);
            } else if (bBar) {
                UIBar uiBar = (UIBar) objectStack.peek();
                BarProperties barProperties = new BarProperties();
                uiBar.setBarProperties(barProperties);
            } else if (bAssistControlTemplate) {

                UIAssistControlTemplate assistCtrlTemplate = (UIAssistControlTemplate) objectStack.peek();
                AssistCtrlProperties assistCtrlProperties = new AssistCtrlProperties();
                assistCtrlTemplate.setAssistCtrlProperties(assistCtrlProperties);

            }else if (bNewVideo) {
                // VIDEOPLAYER gets the same VideoProperties type as VIDEO.
                UIVideo uiVideo = (UIVideo) objectStack.peek();
                VideoProperties videoProperties = new VideoProperties();
                uiVideo.setVideoProperties(videoProperties);
            }
        }

        if (VKXmlParser.ELEMENT_TAG_DIAL.equalsIgnoreCase(qName)) {
            // bDialInfo is raised even when neither branch below attaches a DialInfo; endElement
            // fills the DialInfo created here from DIALID, CONNECTLABELID and SENDSTRING text.
            bDialInfo = true;

            // The static test comes first, so a static that is open while bButton is also set gets
            // the DialInfo.
            if (bStatic && !bButtonDialog) {
                DialInfo dialInfo = new DialInfo();
                UIStatic uiStatic = (UIStatic) objectStack.peek();
                uiStatic.setDialInfo(dialInfo);
            } else if (bButton && !bButtonDialog) {
                DialInfo dialInfo = new DialInfo();
                UIButton button = (UIButton) objectStack.peek();
                button.setDialInfo(dialInfo);
            }

        }

        // OBJDRAW attributes are applied by four independent ifs, one for each target kind, each
        // gated by its kind flag and its properties flag. Attributes are looked up by local name
        // with an empty namespace, and an index of -1 means the attribute is absent, so the
        // existing value stays.
        if (VKXmlParser.ELEMENT_TAG_OBJ_DRAW_TYPE.equalsIgnoreCase(qName)) {

            //获取多重属性，以及  按钮属性，静态属性，按钮输出属性，静态输出属性，按钮弹出输出属性
            //       <OBJDRAW LINE="0" LINECOLOR="0x00cc99" FRONT="1" FRONTCOLORFILLTYPE="1" FRONTCOLOR="0x000000"  FRONTALPHAVALUE="1" BACK="1" BACKCOLOR="0x959994"\
            //           BACKALPHAVALUE="0.070000" ARC="1" ARCOFFSET="6" DOUBLECOLOR="0xbbbbbb" BORDER="2" BORDERCOLOR="0xCC33CC" BORDERTYPE="2"\
            //           STYLE="0"  FONTCOLOR="0x000000" HALIGNMENT="20" VALIGNMENT="02" LIGHT="0" LIGHTBOLD="0" LIGHTCOLOR="0xFFFF99"\
            //           DRAWBKCOLOR="1" DRAWBORDERCOLOR="1" DRAWICON="1" VALID="1" SPACE="0" />
            if (bButtonDialog && bButtonDialogProperties) {

                // bButtonDialogProperties is raised only while the dialog is the innermost open
                // control, so the dialog is the top of the stack here.
                UIButtonDialog uiButtonDialog = (UIButtonDialog) objectStack.peek();
                DialogProperties dialogProperties = uiButtonDialog.getDialogProperties();
                if (attributes != null) {
                    int index = attributes.getIndex("", VKXmlParser.ELEMENT_DIALOG_BK_TYPE);
                    if (index != -1) {
                        dialogProperties.setBgType(attributes.getValue(index));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_DIALOG_ALPHA);
                    if (index != -1) {
                        // ALPHA is parsed with Double.parseDouble, so "0.070000" gives 0.07.
                        // Malformed text throws NumberFormatException, which is not caught here
                        // and propagates out of the handler.
                        dialogProperties.setAlphaValue(Double.parseDouble(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_DIALOG_IMG);
                    if (index != -1) {
                        dialogProperties.setBgImg(objectBook.getResPath() + "/" + attributes.getValue(index));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_DIALOG_COLOR);
                    if (index != -1) {
                        // Colors are written as 0x-prefixed hex. Replacing "0x" with "#" gives the
                        // form Color.parseColor accepts: "0x959994" becomes "#959994" and parses
                        // to the opaque value 0xFF959994. An unrecognised string makes parseColor
                        // throw IllegalArgumentException.
                        dialogProperties.setBgColor(Color.parseColor(attributes.getValue(index).replace("0x", "#")));
                    }
                }
                // Cleared so that later OBJDRAW tags in the same dialog, such as those of its
                // listed controls, no longer write into the DialogProperties.
                bButtonDialogProperties = false;

            }
            if (bStatic && bStaticProperties) {
                UIStatic uiStatic = (UIStatic) objectStack.peek();
                StaticProperties staticProperties = uiStatic.getStaticProperties();
                if (attributes != null) {

                    int index = attributes.getIndex("", VKXmlParser.ELEMENT_DIALOG_BK_TYPE);
                    if (index != -1) {
                        staticProperties.setBgType(attributes.getValue(index));
                    }

                    index = attributes.getIndex("", VKXmlParser.ELEMENT_DIALOG_ALPHA);
                    if (index != -1) {
                        staticProperties.setAlphaValue(Double.parseDouble(attributes.getValue(index)));
                    }

                    index = attributes.getIndex("", VKXmlParser.ELEMENT_DIALOG_IMG);
                    if (index != -1) {
                        staticProperties.setBgImg(objectBook.getResPath() + "/" + attributes.getValue(index));
                    }

                    index = attributes.getIndex("", VKXmlParser.ELEMENT_DIALOG_COLOR);
                    if (index != -1) {
                        staticProperties.setBgColor(Color.parseColor(attributes.getValue(index).replace("0x", "#")));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_OBJDRAW_ARCOFFSET);
                    if (index != -1) {
                        // ARCOFFSET and BORDERTYPE are parsed as base-10 ints, so "6" gives 6;
                        // BORDER and the two dash lengths are parsed as floats.
                        staticProperties.setArcOffset(Integer.parseInt(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_DIALOG_COLOR);
                    if (index != -1) {
                        staticProperties.setBgColor(Color.parseColor(attributes.getValue(index).replace("0x", "#")));

                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_OBJDRAW_BORDER);

                    if (index != -1) {
                        staticProperties.setBorder(Float.parseFloat(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_OBJDRAW_BORDERCOLOR);
                    if (index != -1) {
                        staticProperties.setBorderColor(Color.parseColor(attributes.getValue(index).replace("0x", "#")));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_OBJDRAW_BORDERTYPE);
                    if (index != -1) {
                        staticProperties.setBorderType(Integer.parseInt(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_OBJDRAW_DOTLINELENGTH);
                    if (index != -1) {
                        staticProperties.setDotLineLength(Float.parseFloat(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_OBJDRAW_DOTSPACELENGTH);
                    if (index != -1) {
                        staticProperties.setDotSpaceLength(Float.parseFloat(attributes.getValue(index)));
                    }

                    index = attributes.getIndex("", VKXmlParser.ELEMENT_OBJDRAW_DRAWBKCOLOR);
                    if (index != -1) {
                        // Only the exact string "1" yields true; "0", "true" and any other text
                        // yield false.
                        staticProperties.setDrawBkColor(attributes.getValue(index).equals("1"));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_OBJDRAW_DRAWBORDERCOLOR);
                    if (index != -1) {
                        staticProperties.setDrawBorderColor(attributes.getValue(index).equals("1"));
                    }
                }

                bButtonDialogProperties = false;

            }

            // A line reads background type, alpha, border width, border color, border type and the
            // two dash lengths; it reads no arc offset, fill color or draw flags.
            if(bShapeLine&&bLineProperties){
                UILine uiLine = (UILine)objectStack.peek();
                LineProperties lineProperties = uiLine.getLineProperties();
                if(attributes!=null){
                    int index = attributes.getIndex("",VKXmlParser.ELEMENT_DIALOG_BK_TYPE);
                    if(index!=-1){
                        lineProperties.setBgType(attributes.getValue(index));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_DIALOG_ALPHA);
                    if(index!=-1){
                        lineProperties.setAlphaValue(Double.parseDouble(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_BORDER);
                    if(index!=-1){
                        lineProperties.setBorder(Float.parseFloat(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_BORDERCOLOR);
                    if(index!=-1){
                        lineProperties.setBorderColor(Color.parseColor(attributes.getValue(index).replace("0x","#")));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_DOTLINELENGTH);
                    if(index!=-1){
                        lineProperties.setDotLineLength(Float.parseFloat(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_DOTSPACELENGTH);
                    if(index!=-1){
                        lineProperties.setDotSpaceLength(Float.parseFloat(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_BORDERTYPE);
                    if(index!=-1){
                        lineProperties.setBorderType(Integer.parseInt(attributes.getValue(index)));
                    }

                }

            }

            // A rectangle reads the same attributes as a static's OBJDRAW, except that no
            // background image is read.
            if(bShapeRectangle&&bRectangleProperties){
                UIRectangle uiRectangle = (UIRectangle)objectStack.peek();
                RectangleProperties rectangleProperties = uiRectangle.getRectangleProperties();
                if(attributes!=null){
                    int index = attributes.getIndex("",VKXmlParser.ELEMENT_DIALOG_BK_TYPE);
                    if(index!=-1){
                        rectangleProperties.setBgType(attributes.getValue(index));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_DIALOG_ALPHA);
                    if(index!=-1){
                        rectangleProperties.setAlphaValue(Double.parseDouble(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_BORDER);
                    if(index!=-1){
                        rectangleProperties.setBorder(Float.parseFloat(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_ARCOFFSET);
                    if(index!=-1){
                        rectangleProperties.setArcOffset(Integer.parseInt(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_DIALOG_COLOR);
                    if(index!=-1){
                        rectangleProperties.setBgColor(Color.parseColor(attributes.getValue(index).replace("0x","#")));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_BORDERCOLOR);
                    if(index!=-1){
                        rectangleProperties.setBorderColor(Color.parseColor(attributes.getValue(index).replace("0x","#")));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_BORDERTYPE);
                    if(index!=-1){
                        rectangleProperties.setBorderType(Integer.parseInt(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_DOTLINELENGTH);
                    if(index!=-1){
                        rectangleProperties.setDotLineLength(Float.parseFloat(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_DOTSPACELENGTH);
                    if(index!=-1){
                        rectangleProperties.setDotSpaceLength(Float.parseFloat(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_DRAWBKCOLOR);
                    if(index!=-1){
                        rectangleProperties.setDrawBkColor(attributes.getValue(index).equals("1"));
                    }
                    index = attributes.getIndex("",VKXmlParser.ELEMENT_OBJDRAW_DRAWBORDERCOLOR);
                    if(index!=-1){
                        rectangleProperties.setDrawBorderColor(attributes.getValue(index).equals("1"));
                    }

                }

            }

        }

        // AUTOPAGE is read only inside a page and writes into the page's PageProperties. The
        // page's PROPERTIES tag must therefore open first, because that is the only place this
        // handler creates them.
        if (VKXmlParser.ELEMENT_TAG_AUTOPAGE.equalsIgnoreCase(qName) && bPage) {

            UIPage uiPage = (UIPage) objectStack.peek();
            if (attributes != null) {

                AutoPageAttribute autopageAttribute = new AutoPageAttribute();
                int index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_AUTOPAGE_LINKPAGE);
                if (index != -1) {
                    // A case-insensitive "1" means linked; any other value, "0" included, means
                    // not linked. The Integer.valueOf calls below throw NumberFormatException on
                    // non-numeric text.
                    autopageAttribute.setbLinkPage(attributes.getValue(index).equalsIgnoreCase("1") ? true : false);
                }
                index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_AUTOPAGE_CHANNELTYPE);
                if (index != -1) {
                    autopageAttribute.setChannelType(Integer.valueOf(attributes.getValue(index)));
                }
                index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_AUTOPAGE_PORT);
                if (index != -1) {
                    autopageAttribute.setPort(Integer.valueOf(attributes.getValue(index)));
                }
                index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_AUTOPAGE_DEVSERIALNO);
                if (index != -1) {
                    autopageAttribute.setDevSerialNo(Integer.valueOf(attributes.getValue(index)));
                }
                uiPage.getPageProperties().setAutoPageAttribute(autopageAttribute);
            }


        }


        // A button takes AUTO_ACTION_PRESS only inside its PROPERTIES, where bButtonProperties is
        // set; otherwise an open VIDEOPLAYER takes it. The action id and the port list are kept as
        // raw strings.
        if (VKXmlParser.ELEMENT_TAG_AUTO_ACTION_PRESS.equalsIgnoreCase(qName)) {
            if (bButton && bButtonProperties) {
                UIButton button = (UIButton) objectStack.peek();
                if (attributes != null) {
                    AutoActionAttribute autoActionAttribute = new AutoActionAttribute();

                    int index = attributes.getIndex("", VKXmlParser.ATTRIBUTE_TAG_ACT_ID);
                    if (index != -1) {
                        autoActionAttribute.setActionId(attributes.getValue(index));
                    }
                    index = attributes.getIndex("", VKXmlParser.ATTRIBUTE_TAG_PORT_LIST);
                    if (index != -1) {
                        autoActionAttribute.setPortList(attributes.getValue(index));

                    }
                    button.getButtonProperties().setAutoActionAttribute(autoActionAttribute);
                }
            }else if(bNewVideo){

                // For VIDEOPLAYER the attribute goes into VideoProperties, which the player's
                // PROPERTIES tag must have created earlier.
                UIVideo video = (UIVideo) objectStack.peek();
                if (attributes != null) {
                    AutoActionAttribute autoActionAttribute = new AutoActionAttribute();

                    int index = attributes.getIndex("", VKXmlParser.ATTRIBUTE_TAG_ACT_ID);
                    if (index != -1) {
                        autoActionAttribute.setActionId(attributes.getValue(index));
                    }
                    index = attributes.getIndex("", VKXmlParser.ATTRIBUTE_TAG_PORT_LIST);
                    if (index != -1) {
                        autoActionAttribute.setPortList(attributes.getValue(index));

                    }
                    video.getVideoProperties().setAutoActionAttribute(autoActionAttribute);
                }


            }
        }


        // A FontAttribute is built from whatever attributes are present and then given to each
        // target whose flag is set. When both bButtonProperties and bButtonTip are set, the button
        // properties and the tip share the same instance.
        if (VKXmlParser.ELEMENT_TAG_FONT.equalsIgnoreCase(qName)) {
            //<FONT NAME="Arial" SIZE="9.000000" COLOR="0x000000" BOLD="1" ITALIC="0" UNDERLINE="0" NAME_OS_DEPEND="MS Shell Dlg 2" />
            FontAttribute fontAttribute = new FontAttribute();
            if (attributes != null) {

                int index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_FONT_NAME);
                if (index != -1) {
                    fontAttribute.setName(attributes.getValue(index));
                }
                index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_FONT_SIZE);
                if (index != -1) {
                    // SIZE is a float, so "9.000000" gives 9.0.
                    fontAttribute.setSize(Float.valueOf(attributes.getValue(index)));
                }
                index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_FONT_COLOR);
                if (index != -1) {
                    fontAttribute.setColor(Color.parseColor(attributes.getValue(index).replace("0x", "#")));
                }
                index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_FONT_BOLD);
                if (index != -1) {
                    fontAttribute.setBold(attributes.getValue(index).equalsIgnoreCase("1") ? true : false);
                }
                index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_FONT_ITALIC);
                if (index != -1) {
                    fontAttribute.setItalic(attributes.getValue(index).equalsIgnoreCase("1") ? true : false);
                }
                index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_FONT_UNDERLINE);
                if (index != -1) {
                    fontAttribute.setUnderline(attributes.getValue(index).equalsIgnoreCase("1") ? true : false);
                }
                index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_FONT_NAME_OS_DEPEND);
                if (index != -1) {
                    fontAttribute.setOsDepend(attributes.getValue(index));
                }
            }

            // A static listed in a button's dialog leaves bButton set while the static is on top;
            // the !bStatic test keeps that case away from the UIButton cast.
            if (bButton && !bStatic) {
                UIButton uiButton = (UIButton) objectStack.peek();
                if (bButtonProperties) {
                    uiButton.getButtonProperties().setFontAttribute(fontAttribute);
                }
                if (bButtonTip) {
                    uiButton.getTipProperties().setFontAttribute(fontAttribute);
                }
            }
            if (bStatic) {
                UIStatic uiStatic = (UIStatic) objectStack.peek();
                uiStatic.getStaticProperties().setFontAttribute(fontAttribute);
            }
        }

        // TIP is handled only inside a button. It creates the TipProperties that later FONT, TEXT
        // and BACKGROUNDCOLOR tags fill until TIP closes.
        if (VKXmlParser.ELEMENT_TAG_TIP.equalsIgnoreCase(qName) && bButton) { // for button tip
            TipProperties tipProperties = new TipProperties();
            bButtonTip = true;
            UIButton uiButton = (UIButton) objectStack.peek();
            uiButton.setTipProperties(tipProperties);
        }

        // OPERATION gives the top control fresh, empty press and release OperationProperties.
        // Later OP, JUMPPAGE_ID, FILENAME, IMG, COLOR_PRESS, COLOR_RELEASE and PASSWORD tags write
        // into them, so OPERATION must come first. The three tests below are separate ifs, not an
        // else chain.
        if (VKXmlParser.ELEMENT_TAG_OPERATION.equalsIgnoreCase(qName)) {
            if (bButton || bDialogButton) {    // for button

                OperationProperties operation1 = new OperationProperties();
                OperationProperties operation2 = new OperationProperties();
                UIButton uiButton = (UIButton) objectStack.peek();
                uiButton.setPressProperty(operation1);
                uiButton.setReleaseProperty(operation2);
            } if (bBar) { //for bar

                OperationProperties operation1 = new OperationProperties();
                OperationProperties operation2 = new OperationProperties();
                UIBar uiBar = (UIBar) objectStack.peek();
                uiBar.setPressProperty(operation1);
                uiBar.setReleaseProperty(operation2);
            } if(bNewVideo){
                OperationProperties operation1 = new OperationProperties();
                OperationProperties operation2 = new OperationProperties();
                UIVideo uiVideo = (UIVideo) objectStack.peek();
                uiVideo.setPressProperty(operation1);
                uiVideo.setReleaseProperty(operation2);
            }
        }

        // COLOR_PRESS and COLOR_RELEASE are matched case-sensitively with equals and write the
        // background color of the press or the release operation, using the same 0x-to-#
        // conversion.
        if (VKXmlParser.ELEMENT_TAG_COLOR_PRESS.equals(qName) && bButton) {
            UIButton button = (UIButton) objectStack.peek();

            if (attributes != null) {
                int index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_COLOR);

                if (index != -1) {
                    String colorStr = attributes.getValue(index).replace("0x", "#");
                    button.getPressProperty().setBgColor(Color.parseColor(colorStr));
                }
            }
        }

        if (VKXmlParser.ELEMENT_TAG_COLOR_RELEASE.equals(qName) && bButton) {
            UIButton button = (UIButton) objectStack.peek();

            if (attributes != null) {
                int index = attributes.getIndex("", VKXmlParser.ELEMENT_TAG_COLOR);
                if (index != -1) {
                    String colorStr = attributes.getValue(index).replace("0x", "#");
                    button.getReleaseProperty().setBgColor(Color.parseColor(colorStr));
                }
            }
        }

        // The password goes to the operation chosen by bButtonPress, which is the one named by the
        // most recent OP text; after an OP equal to the press constant it lands on the press
        // operation.
        if (VKXmlParser.ELEMENT_TAG_PASSWORD.equals(qName) && bButton) {
            UIButton button = (UIButton) objectStack.peek();
            PasswordProperties passwordProperties = new PasswordProperties();
            OperationProperties operationProperties = bButtonPress ? button.getPressProperty() : button.getReleaseProperty();

            if (attributes != null) {
                int index = attributes.getIndex("", VKXmlParser.ATTRIBUTE_TAG_PID);

                if (index != -1) {
                    passwordProperties.setPid(attributes.getValue(index));
                }
                index = attributes.getIndex("", VKXmlParser.ATTRIBUTE_TAG_PWD);
                if (index != -1) {
                    passwordProperties.setPwd(attributes.getValue(index));
                }
                index = attributes.getIndex("", VKXmlParser.ATTRIBUTE_TAG_PROTECT);
                if (index != -1) {
                    passwordProperties.setProtect(attributes.getValue(index).equals("1") ? true : false);
                }
                operationProperties.setPwdProperty(passwordProperties);

            }
        }

        // VIDEOPLAYER reads the full device description into its own VideoProperties. In any other
        // context only the serial number, name and LAN protocol are read, and the result goes to
        // an open VIDEO, an open assist template, both, or neither, in which case it is dropped.
        if (VKXmlParser.ELEMENT_TAG_DEVICEINFO.equalsIgnoreCase(qName)) {
            //解析视频组件中设备信息内容
            if(bNewVideo){
                VideoDeviceInfo videoDeviceInfo = new VideoDeviceInfo();
                UIVideo uiVideo = (UIVideo) objectStack.peek();
                if (attributes != null) {
                    int index = attributes.getIndex("", VKXmlParser.ELEMENT_ATTR_SN);
                    if (index != -1) {
                        // SN is parsed with Integer.valueOf and throws NumberFormatException on
                        // non-numeric text; the other device fields stay strings.
                        videoDeviceInfo.setSn(Integer.valueOf(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_ATTR_NAME);
                    if (index != -1) {
                        videoDeviceInfo.setName(attributes.getValue(index));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_ATTR_DEV_TYPE);
                    if (index != -1) {
                        videoDeviceInfo.setDeviceType(attributes.getValue(index));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_ATTR_DEV_TYPE_ID);
                    if (index != -1) {
                        videoDeviceInfo.setDeviceTypeId(attributes.getValue(index));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_ATTR_IS_SUPPORT_DRAG);
                    if (index != -1) {
                        videoDeviceInfo.setbSupportDrag(attributes.getValue(index));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_ATTR_PROTOCOL);
                    if (index != -1) {
                        videoDeviceInfo.setProtocol(attributes.getValue(index));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_ATTR_VE_CHANNEL_ID);
                    if (index != -1) {
                        videoDeviceInfo.setVeChannelId(attributes.getValue(index));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_ATTR_LAN_PROTOCOL);
                    if (index != -1) {
                        videoDeviceInfo.setLanProtocol(attributes.getValue(index));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_ATTR_LAN_ROLE);
                    if (index != -1) {
                        videoDeviceInfo.setRole(attributes.getValue(index));
                    }
                }
                uiVideo.getVideoProperties().setDeviceInfo(videoDeviceInfo);
            }else{
                VideoDeviceInfo videoDeviceInfo = new VideoDeviceInfo();
                if (attributes != null) {
                    int index = attributes.getIndex("", VKXmlParser.ELEMENT_ATTR_SN);
                    if (index != -1) {
                        videoDeviceInfo.setSn(Integer.valueOf(attributes.getValue(index)));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_ATTR_NAME);
                    if (index != -1) {
                        videoDeviceInfo.setName(attributes.getValue(index));
                    }
                    index = attributes.getIndex("", VKXmlParser.ELEMENT_ATTR_LAN_PROTOCOL);
                    if (index != -1) {
                        videoDeviceInfo.setLanProtocol(attributes.getValue(index));
                    }
                }
                if (bVideo) {
                    UIVideo uiVideo = (UIVideo) objectStack.peek();
                    uiVideo.getVideoProperties().setDeviceInfo(videoDeviceInfo);
                }

                if (bAssistControlTemplate) {


                    UIAssistControlTemplate assistCtrlTemplate = (UIAssistControlTemplate) objectStack.peek();
                    assistCtrlTemplate.getAssistCtrlProperties().setDeviceInfo(videoDeviceInfo);
                }
            }

        }

        // BAR_VALUE fills the bar's value range and display settings. Minimum and maximum stay
        // strings, while level, current value, type and zero-padding length are parsed as ints.
        if (VKXmlParser.ELEMENT_TAG_BAR_VALUE.equalsIgnoreCase(qName) && bBar) {
            BarProperties barProperties = ((UIBar) objectStack.peek()).getBarProperties();

            if (attributes != null) {

                int index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_MIN);
                if (index != -1) {
                    barProperties.setMinVal(attributes.getValue(index));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_MAX);
                if (index != -1) {
                    barProperties.setMaxVal(attributes.getValue(index));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_LEVEL);
                if (index != -1) {
                    barProperties.setLevel(Integer.valueOf(attributes.getValue(index)));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_CURRENT);
                if (index != -1) {
                    barProperties.setCurrentVal(Integer.valueOf(attributes.getValue(index)));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_TYPE);
                if (index != -1) {
                    barProperties.setType(Integer.valueOf(attributes.getValue(index)));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_VALUE_TYPE);
                if (index != -1) {
                    barProperties.setValueType(attributes.getValue(index));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_PADDING_ZERO_LENGTH);
                if (index != -1) {
                    barProperties.setPaddingZero(Integer.valueOf(attributes.getValue(index)));
                }
            }

        }

        // The image, color and draw type of the bar's minimum side become the bar background
        // values.
        if (VKXmlParser.ELEMENT_TAG_MINMUMIMG.equalsIgnoreCase(qName) && bBar) {
            BarProperties barProperties = ((UIBar) objectStack.peek()).getBarProperties();

            if (attributes != null) {

                int index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_IMG);
                if (index != -1) {
                    barProperties.setBgImg(objectBook.getResPath() + "/" + attributes.getValue(index));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_COLOR);
                if (index != -1) {
                    barProperties.setBgColor(Color.parseColor(attributes.getValue(index).replace("0x", "#")));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_DRAWIMG);
                if (index != -1) {
                    barProperties.setBgImgType(attributes.getValue(index));
                }
            }

        }

        // The maximum side becomes the progress part of the bar; index > -1 is the same absence
        // test as != -1.
        if (VKXmlParser.ELEMENT_TAG_MAXMUMIMG.equalsIgnoreCase(qName) && bBar) {
            BarProperties barProperties = ((UIBar) objectStack.peek()).getBarProperties();

            if (attributes != null) {

                int index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_IMG);
                if (index != -1) {
                    barProperties.setProgressImg(objectBook.getResPath() + "/" + attributes.getValue(index));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_COLOR);
                if (index != -1) {
                    barProperties.setProgressColor(Color.parseColor(attributes.getValue(index).replace("0x", "#")));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_DRAWIMG);
                if (index > -1) {
                    barProperties.setProgressImgType(attributes.getValue(index));
                }
            }

        }

        // The thumb's image, color and draw type are stored the same way as the two ends of the
        // bar.
        if (VKXmlParser.ELEMENT_TAG_THUMB.equalsIgnoreCase(qName) && bBar) { // for slider of bar
            BarProperties barProperties = ((UIBar) objectStack.peek()).getBarProperties();

            if (attributes != null) {

                int index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_IMG);
                if (index != -1) {
                    barProperties.setThumbImg(objectBook.getResPath() + "/" + attributes.getValue(index));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_COLOR);
                if (index != -1) {
                    barProperties.setThumbColor(Color.parseColor(attributes.getValue(index).replace("0x", "#")));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_DRAWIMG);
                if (index > -1) {
                    barProperties.setThumbImgType(attributes.getValue(index));
                }
            }

        }

        // BARRECT sets the bar's position and size from attributes: X="10" and W="200" give x 10
        // and width 200. This is why the X, Y, WIDTH and HEIGHT text tags are skipped for bars.
        if (VKXmlParser.ELEMENT_TAG_BARRECT.equalsIgnoreCase(qName) && bBar) {
            UIBar bar = (UIBar) objectStack.peek();

            if (attributes != null) {

                int index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_X);
                if (index != -1) {
                    bar.setX(Integer.valueOf(attributes.getValue(index)));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_Y);
                if (index != -1) {
                    bar.setY(Integer.valueOf(attributes.getValue(index)));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_W);
                if (index != -1) {
                    bar.setWidth(Integer.valueOf(attributes.getValue(index)));
                }

                index = attributes.getIndex("", VKXmlParser.ELEMENT_BAR_H);
                if (index != -1) {
                    bar.setHeight(Integer.valueOf(attributes.getValue(index)));
                }
            }

        }

    }

    /**
     * Handles each closing tag in order. Layout-level text tags come first, then text tags applied
     * to the top control, then the closing of a control tag, which pops the control and files it
     * into its container, then the clearing of any scope flag that ends here. Each step reads the
     * flags left by earlier callbacks, so the order of tags in the document decides which object
     * receives each value.
     */
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // Read before buf is replaced, because the new buffer would otherwise lose the element's
        // text.
        String text_data = buf.toString();

        elementStack.pop();
        buf = new StringBuffer();

        // Outside a bar, W and H give the layout size of the whole book, so <W>1024</W> sets a
        // layout width of 1024; inside a bar they are ignored.
        if (VKXmlParser.ELEMENT_TAG_W.equals(qName)) {
            if (!bBar)
                objectBook.setLayoutWidth(Integer.valueOf(text_data));
        }

        if (VKXmlParser.ELEMENT_TAG_H.equals(qName)) {
            if (!bBar)
                objectBook.setLayoutHeight(Integer.valueOf(text_data));
        }
        // COND_VERSION is read in any context and stored on the book as an int.
        if (VKXmlParser.ELEMENT_TAG_COND_VERSION.equals(qName)) {
            objectBook.setCondVersion(Integer.valueOf(text_data));
        }
        // At most one object-kind branch below runs, chosen by the first raised flag in the
        // else-if chain. The common tags just before that chain apply to whichever control is on
        // top.
        if (bUIObject) {
            UIObject object = (UIObject) objectStack.peek();

            // for object
            if (VKXmlParser.ELEMENT_TAG_OBJID.equals(qName)) {
                object.setObjId(text_data);
            }
            // SHOWWINDOW and DLGTYPE assume a dialog is on top. DLGTYPE text is compared with the
            // DIALOG and MESSAGE constants when the dialog closes.
            if (VKXmlParser.ELEMENT_TAG_SHOWWINDOW.equals(qName)) {
                UIButtonDialog uiButtonDialog = (UIButtonDialog) objectStack.peek();
                uiButtonDialog.setShowWindow(text_data);


            }
            if (VKXmlParser.ELEMENT_TAG_DLGTYPE.equals(qName)) {
                UIButtonDialog uiButtonDialog = (UIButtonDialog) objectStack.peek();
                uiButtonDialog.setDialogType(text_data);
            }
            if (VKXmlParser.ELEMENT_TAG_WINDOWSNAME.equals(qName)) {
                object.setWindowsName(text_data);
            }
            // X, Y, WIDTH and HEIGHT are base-10 ints. They are skipped for bars, which take their
            // geometry from BARRECT.
            if (VKXmlParser.ELEMENT_TAG_X.equals(qName)) {
                if (!bBar)
                    object.setX(Integer.valueOf(text_data));
            }
            if (VKXmlParser.ELEMENT_TAG_Y.equals(qName)) {
                if (!bBar)
                    object.setY(Integer.valueOf(text_data));
            }
            if (VKXmlParser.ELEMENT_TAG_STYLE.equals(qName)) {
                object.setStyle(Integer.valueOf(text_data));
            }
            if (VKXmlParser.ELEMENT_TAG_WIDTH.equals(qName)) {
                if (!bBar)
                    object.setWidth(Integer.valueOf(text_data));
            }
            if (VKXmlParser.ELEMENT_TAG_HEIGHT.equals(qName)) {
                if (!bBar)
                    object.setHeight(Integer.valueOf(text_data));
            }

            // Each tag end inside a page resets parentId to the page id. As soon as the page's
            // OBJID closes, controls opened afterwards carry that id as their parent.
            if (bPage) {
                UIPage page = (UIPage) objectStack.peek();
                parentId = page.getObjId();
                PageProperties pageProperties = page.getPageProperties();

                //for page
                if (VKXmlParser.ELEMENT_TAG_MEMORYUSAGE.equals(qName)) {
                    page.setMemorySize(text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_STARTPAGE.equals(qName)) {
                    // Only the exact text "1" marks the start page.
                    pageProperties.setbStartPage(text_data.equals("1") ? true : false);
                }
                if (VKXmlParser.ELEMENT_TAG_DEVTYPE_ID.equals(qName)) {
                    pageProperties.setDevTypeId(text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_NAME.equals(qName)) {
                    pageProperties.setPageName(text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_BACKGROUND.equals(qName)) {
                    // The background is resolved against the resource path; the color below uses
                    // the same 0x-to-# conversion as OBJDRAW colors.
                    pageProperties.setBackgroundImg(objectBook.getResPath() + "/" + text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_BKTYPE.equals(qName)) {
                    pageProperties.setBkType(Integer.parseInt(text_data, 10));
                }
                if (VKXmlParser.ELEMENT_TAG_BACKGROUNDCOLOR.equals(qName)) {
                    pageProperties.setBackgroundColor(Color.parseColor(text_data.replace("0x", "#")));
                }

            } else if (bDialogButton) {
                UIButton uiButton = (UIButton) objectStack.peek();

                //for command button OP
                if (VKXmlParser.ELEMENT_TAG_OP.equals(qName)) {
                    OperationProperties operation;

                    // OP text equal to the press or the increase constant selects the press
                    // operation; any other text selects release. The choice is stored so that the
                    // JUMPPAGE_ID, FILENAME and IMG tags that follow go to the same operation.
                    if (VKXmlParser.ELEMENT_OPERATION_PRESS.equals(text_data) || VKXmlParser.ELEMENT_OPERATION_INCREASE.equals(text_data)) {
                        operation = uiButton.getPressProperty();
                        bDialogButtonPress = true;
                    } else {
                        operation = uiButton.getReleaseProperty();
                        bDialogButtonPress = false;
                    }
                    // The raw OP text is kept on the chosen operation, and the DIALOG close later
                    // copies it onto a dialog.
                    operation.setOperation(text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_BKTYPE.equals(qName)) {
                    uiButton.setBkType(Integer.parseInt(text_data, 10));
                }
                if (VKXmlParser.ELEMENT_TAG_RESPONSE_TYPE.equals(qName)) {
                    uiButton.setResponseType(Integer.parseInt(text_data));
                }
                if (VKXmlParser.ELEMENT_TAG_JUMPPAGE_ID.equals(qName)) {
                    if (bDialogButtonPress) {
                        uiButton.getPressProperty().setJumpPageId(text_data);
                    } else {
                        uiButton.getReleaseProperty().setJumpPageId(text_data);
                    }

                }
                if (VKXmlParser.ELEMENT_TAG_FILENAME.equals(qName)) {
                    if (bDialogButtonPress) {
                        uiButton.getPressProperty().setFileName(text_data);
                    } else {
                        uiButton.getReleaseProperty().setFileName(text_data);
                    }
                }
                if (VKXmlParser.ELEMENT_TAG_IMG.equals(qName)) {
                    if (bDialogButtonPress) {
                        uiButton.getPressProperty().setImageName(objectBook.getResPath() + "/" + text_data);
                    } else {
                        uiButton.getReleaseProperty().setImageName(objectBook.getResPath() + "/" + text_data);
                    }
                }

                //for button properties
                if (bButtonProperties) {
                    ButtonProperties buttonProperties = uiButton.getButtonProperties();
                    if (VKXmlParser.ELEMENT_TAG_NAME.equals(qName)) {
                        buttonProperties.setButtonName(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_MODE.equals(qName)) {
                        buttonProperties.setMode(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_GROUP_ID.equals(qName)) {
                        // GROUP_ID goes on the object, not on ButtonProperties. At BUTTON close,
                        // any id other than "00000000" puts the button into a group.
                        object.setGroupId(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_SYMBOL.equals(qName)) {
                        buttonProperties.setSymbol(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_BACKGROUND.equals(qName)) {
                        buttonProperties.setBackgroundImg(objectBook.getResPath() + "/" + text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_HALIGNMENT.equals(qName)) {
                        // Alignments are hexadecimal: "20" gives 0x20 = 32, and "02" gives 2.
                        buttonProperties.sethAlignment(Integer.parseInt(text_data, 16));
                    }
                    if (VKXmlParser.ELEMENT_TAG_VALIGNMENT.equals(qName)) {
                        buttonProperties.setvAlignment(Integer.parseInt(text_data, 16));
                    }
                    if (VKXmlParser.ELEMENT_TAG_INTERVAL.equals(qName)) {
                        buttonProperties.setInterval(Integer.valueOf(text_data));
                    }

                }

                //for button tip properties
                if (bButtonTip) {
                    TipProperties tipProperties = uiButton.getTipProperties();
                    if (VKXmlParser.ELEMENT_TAG_TEXT.equals(qName)) {
                        tipProperties.setText(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_BACKGROUNDCOLOR.equals(qName)) {
                        // The tip background color is kept as raw text, unlike the other colors,
                        // which are converted with Color.parseColor.
                        tipProperties.setBackgroundColor(text_data);
                    }
                }
            } else if ((bButton || bBar) && !bButtonDialog) {
                UIButton uiButton = (UIButton) objectStack.peek();

                //for command button OP
                if (VKXmlParser.ELEMENT_TAG_OP.equals(qName)) {
                    OperationProperties operation;

                    // The same press/release rule applies as for dialog buttons, so an OP equal to
                    // the increase constant also counts as press.
                    if (VKXmlParser.ELEMENT_OPERATION_PRESS.equals(text_data) || VKXmlParser.ELEMENT_OPERATION_INCREASE.equals(text_data)) {
                        operation = uiButton.getPressProperty();
                        bButtonPress = true;
                    } else {
                        operation = uiButton.getReleaseProperty();
                        bButtonPress = false;
                    }
                    operation.setOperation(text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_BKTYPE.equals(qName)) {
                    uiButton.setBkType(Integer.parseInt(text_data, 10));
                }
                if (VKXmlParser.ELEMENT_TAG_JUMPPAGE_ID.equals(qName)) {
                    if (bButtonPress) {
                        uiButton.getPressProperty().setJumpPageId(text_data);
                    } else {
                        uiButton.getReleaseProperty().setJumpPageId(text_data);
                    }
                }
                if (VKXmlParser.ELEMENT_TAG_FILENAME.equals(qName)) {
                    if (bButtonPress) {
                        uiButton.getPressProperty().setFileName(text_data);
                    } else {
                        uiButton.getReleaseProperty().setFileName(text_data);
                    }
                }
                if (VKXmlParser.ELEMENT_TAG_IMG.equals(qName)) {
                    if (bButtonPress) {
                        uiButton.getPressProperty().setImageName(objectBook.getResPath() + "/" + text_data);
                    } else {
                        uiButton.getReleaseProperty().setImageName(objectBook.getResPath() + "/" + text_data);
                    }
                }
                // A DialInfo is attached to the button only if a DIAL tag opened inside it while
                // no dialog was open.
                if (bDialInfo && !bButtonDialog) {
                    DialInfo dialInfo = uiButton.getDialInfo();
                    if (VKXmlParser.ELEMENT_TAG_DIALID.equals(qName)) {
                        dialInfo.setDialID(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_CONNECTLABELID.equals(qName)) {
                        dialInfo.setConnectLabelID(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_SENDSTRING.equals(qName)) {
                        dialInfo.setSendString(text_data);
                    }
                }


                //for button properties
                if (bButtonProperties) {
                    ButtonProperties buttonProperties = uiButton.getButtonProperties();
                    if (VKXmlParser.ELEMENT_TAG_NAME.equals(qName)) {
                        buttonProperties.setButtonName(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_MODE.equals(qName)) {
                        buttonProperties.setMode(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_GROUP_ID.equals(qName)) {
                        object.setGroupId(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_SYMBOL.equals(qName)) {
                        buttonProperties.setSymbol(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_BACKGROUND.equals(qName)) {
                        buttonProperties.setBackgroundImg(objectBook.getResPath() + "/" + text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_HALIGNMENT.equals(qName)) {
                        buttonProperties.sethAlignment(Integer.parseInt(text_data, 16));
                    }
                    if (VKXmlParser.ELEMENT_TAG_VALIGNMENT.equals(qName)) {
                        buttonProperties.setvAlignment(Integer.parseInt(text_data, 16));
                    }
                    if (VKXmlParser.ELEMENT_TAG_INTERVAL.equals(qName)) {
                        buttonProperties.setInterval(Integer.valueOf(text_data));
                    }

                    //condition属性
                    if (VKXmlParser.ELEMENT_TAG_CONDITION.equals(qName)) {
                        // CONDITION text is stored verbatim; INITIALSCRIPT and SUPPORTDRAG are
                        // parsed as ints.
                        buttonProperties.setCondition(text_data);
                    }
                    //initialscript属性
                    if (VKXmlParser.ELEMENT_TAG_INITIALSCRIPT.equals(qName)) {
                        buttonProperties.setInitialScript(Integer.valueOf(text_data));
                    }
                    //SupportDrag属性
                    if (VKXmlParser.ELEMENT_TAG_SUPPORTDRAG.equals(qName)) {
                        buttonProperties.setSupportDrag(Integer.valueOf(text_data));
                    }
                }

                //for button tip properties
                if (bButtonTip) {
                    TipProperties tipProperties = uiButton.getTipProperties();
                    if (VKXmlParser.ELEMENT_TAG_TEXT.equals(qName)) {
                        tipProperties.setText(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_BACKGROUNDCOLOR.equals(qName)) {
                        tipProperties.setBackgroundColor(text_data);
                    }
                }

            } else if (bButtonDialog && !bObjList) {

                // For a dialog itself, with no object list open, its tags only make parentId the
                // dialog id, so the controls it lists open with the dialog as their parent.
                parentId = ((UIButtonDialog) objectStack.peek()).getObjId();

            } else if (bStatic) {
                UIStatic uiStatic = (UIStatic) objectStack.peek();
                StaticProperties staticProperties = uiStatic.getStaticProperties();
                if (VKXmlParser.ELEMENT_TAG_NAME.equals(qName)) {
                    // Only the NAME tag checks for missing StaticProperties; the other tags assume
                    // that a PROPERTIES tag already created them.
                    if (staticProperties != null) {
                        staticProperties.setName(text_data);
                    }
                }

                if (VKXmlParser.ELEMENT_TAG_BACKGROUND.equals(qName)) {
                    staticProperties.setBackground(objectBook.getResPath() + "/" + text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_HALIGNMENT.equals(qName)) {
                    staticProperties.sethAlignment(Integer.parseInt(text_data, 16));
                }
                if (VKXmlParser.ELEMENT_TAG_VALIGNMENT.equals(qName)) {
                    staticProperties.setvAlignment(Integer.parseInt(text_data, 16));
                }
                if (bDialInfo && !bButtonDialog) {
                    DialInfo dialInfo = uiStatic.getDialInfo();
                    if (VKXmlParser.ELEMENT_TAG_DIALID.equals(qName)) {
                        dialInfo.setDialID(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_CONNECTLABELID.equals(qName)) {
                        dialInfo.setConnectLabelID(text_data);
                    }
                    if (VKXmlParser.ELEMENT_TAG_SENDSTRING.equals(qName)) {
                        dialInfo.setSendString(text_data);
                    }
                }
            } else if (bProgress) {
                UIProgress uiProgress = (UIProgress) objectStack.peek();
                ProgressProperties progressProperties = uiProgress.getProgressProperties();
                if (VKXmlParser.ELEMENT_TAG_PROGRESSTYPE.equals(qName)) {
                    // Progress type and duration are decimal ints, and the minimum and maximum
                    // colors use the 0x-to-# conversion.
                    progressProperties.setProgressType(Integer.parseInt(text_data, 10));
                }

                if (VKXmlParser.ELEMENT_TAG_PROGRESSDURATION.equals(qName)) {
                    progressProperties.setProgressDuration(Integer.parseInt(text_data, 10));
                }

                if (VKXmlParser.ELEMENT_TAG_MINCOLOR.equals(qName)) {
                    progressProperties.setMinColor(Color.parseColor(text_data.replace("0x", "#")));
                }
                if (VKXmlParser.ELEMENT_TAG_MAXCOLOR.equals(qName)) {
                    progressProperties.setMaxColor(Color.parseColor(text_data.replace("0x", "#")));
                }


            } else if (bImage) {

                UIImage uiImage = (UIImage) objectStack.peek();
                ImageProperties imageProperties = uiImage.getImageProperties();
                if (VKXmlParser.ELEMENT_TAG_NAME.equals(qName)) {
                    imageProperties.setName(text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_ALPHAVALUE.equals(qName)) {
                    // Images parse ALPHAVALUE as a double, whereas sliders keep it as text.
                    imageProperties.setAlphaValue(Double.parseDouble(text_data));
                }
                if (VKXmlParser.ELEMENT_TAG_BACKGROUND.equals(qName)) {
                    imageProperties.setBackground(objectBook.getResPath() + "/" + text_data);
                }

            }else if(bShapeLine){
                // Lines and rectangles take all their settings from attributes. These branches
                // still match so that a shape inside a slider does not fall through to the slider
                // branch and overwrite the slider's name, alpha or background.
                UILine uiLine = (UILine) objectStack.peek();
            }else if(bShapeRectangle){
                UIRectangle uiRectangle = (UIRectangle) objectStack.peek();
            } else if (bScrollView && !bButtonDialog) {

                UIScrollView uiScrollView = (UIScrollView) objectStack.peek();
                ScrollViewProperties scrollViewProperties = uiScrollView.getScrollViewProperties();
                // While the slider is on top, each tag end makes its id the parentId, so controls
                // opened inside it carry the slider as their parent.
                parentId = uiScrollView.getObjId();

                if (VKXmlParser.ELEMENT_TAG_NAME.equals(qName)) {
                    scrollViewProperties.setName(text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_ALPHAVALUE.equals(qName)) {
                    scrollViewProperties.setAlphaValue(text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_BACKGROUND.equals(qName)) {
                    scrollViewProperties.setBackgroundImg(objectBook.getResPath() + "/" + text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_BOUNDWIDTH.equals(qName)) {
                    // Bound width and height are ints; lines and rectangles that close inside this
                    // slider copy them.
                    scrollViewProperties.setBoundWidth(Integer.valueOf(text_data));
                }
                if (VKXmlParser.ELEMENT_TAG_BOUNDHEIGHT.equals(qName)) {
                    scrollViewProperties.setBoundHeight(Integer.valueOf(text_data));
                }

            } else if (bVideo) {

                UIVideo uiVideo = (UIVideo) objectStack.peek();
                VideoProperties videoProperties = uiVideo.getVideoProperties();

                if (VKXmlParser.ELEMENT_TAG_BACKGROUND.equals(qName)) {
                    videoProperties.setBackgroundImg(objectBook.getResPath() + "/" + text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_CONTROLLERID.equals(qName)) {
                    // ControllerId is parsed as a decimal int.
                    uiVideo.setControllerId(Integer.valueOf(text_data));
                }
            } else if (bAssistControlTemplate) {


                UIAssistControlTemplate assistCtrlTemplate = (UIAssistControlTemplate) objectStack.peek();
                AssistCtrlProperties assistCtrlProperties = assistCtrlTemplate.getAssistCtrlProperties();

                if (VKXmlParser.ELEMENT_TAG_BACKGROUND.equals(qName)) {
                    assistCtrlProperties.setBackground(objectBook.getResPath() + "/" + text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_CONTROLLERID.equals(qName)) {
                    assistCtrlTemplate.setControllerID(Integer.valueOf(text_data));
                }
            } else if (bBar) {

                UIBar uiBar = (UIBar) objectStack.peek();
                // Bars keep their mode and condition in the ButtonProperties obtained from the
                // UIBar.
                ButtonProperties buttonProperties = uiBar.getButtonProperties();

                if (VKXmlParser.ELEMENT_TAG_MODE.equals(qName)) {
                    buttonProperties.setMode(text_data);
                }

                if (VKXmlParser.ELEMENT_TAG_CONDITION.equals(qName)) {
                    buttonProperties.setCondition(text_data);
                }


            }else if (bNewVideo){
                // A video player handles OP as a plain button does and shares bButtonPress, so its
                // JUMPPAGE_ID, FILENAME and IMG tags go to the operation its last OP picked.
                UIVideo uiVideo = (UIVideo) objectStack.peek();
                VideoProperties videoProperties = uiVideo.getVideoProperties();

                if (VKXmlParser.ELEMENT_TAG_BACKGROUND.equals(qName)) {
                    videoProperties.setBackgroundImg(objectBook.getResPath() + "/" + text_data);
                }
                //视频控件ControllerId标签解析
                if (VKXmlParser.ELEMENT_TAG_CONTROLLERID.equals(qName)) {
                    uiVideo.setControllerId(Integer.valueOf(text_data));
                }
                //视频控件OP标签解析
                if (VKXmlParser.ELEMENT_TAG_OP.equals(qName)) {
                    OperationProperties operation;

                    if (VKXmlParser.ELEMENT_OPERATION_PRESS.equals(text_data) || VKXmlParser.ELEMENT_OPERATION_INCREASE.equals(text_data)) {
                        operation = uiVideo.getPressProperty();
                        bButtonPress = true;
                    } else {
                        operation = uiVideo.getReleaseProperty();
                        bButtonPress = false;
                    }
                    operation.setOperation(text_data);
                }
                if (VKXmlParser.ELEMENT_TAG_JUMPPAGE_ID.equals(qName)) {
                    if (bButtonPress) {
                        uiVideo.getPressProperty().setJumpPageId(text_data);
                    } else {
                        uiVideo.getReleaseProperty().setJumpPageId(text_data);
                    }

                }
                if (VKXmlParser.ELEMENT_TAG_FILENAME.equals(qName)) {
                    if (bButtonPress) {
                        uiVideo.getPressProperty().setFileName(text_data);
                    } else {
                        uiVideo.getReleaseProperty().setFileName(text_data);
                    }
                }

                if (VKXmlParser.ELEMENT_TAG_IMG.equals(qName)) {
                    if (bButtonPress) {
                        uiVideo.getPressProperty().setImageName(objectBook.getResPath() + "/" + text_data);
                    } else {
                        uiVideo.getReleaseProperty().setImageName(objectBook.getResPath() + "/" + text_data);
                    }
                }
                //视频控件mode标签
                if (VKXmlParser.ELEMENT_TAG_MODE.equals(qName)) {
                    // MODE decides, when the VIDEOPLAYER closes, which form and which lists the
                    // video goes into.
                    uiVideo.getVideoProperties().setMode(text_data);
                }
                //流类型标签解析
                if (VKXmlParser.ELEMENT_TAG_STREAM_TYPE.equals(qName)) {
                    // Stream type is parsed as an int, and the stream URL is kept as text.
                    uiVideo.getVideoProperties().setStreamType(Integer.valueOf(text_data));
                }
                //流地址标签解析
                if (VKXmlParser.ELEMENT_TAG_STREAM_URL.equals(qName)) {
                    uiVideo.getVideoProperties().setStreamUrl(text_data);
                }

            }

        }


        //将某些解析好的数据存储到ObjectBook中
        //PAGE对象以及相关信息，保存至ObjectBook
        if ("PAGE".equals(qName)) {
            // Once added, this page is the last entry of the page list, which page-level controls
            // are filed into until the next PAGE closes.
            UIPage page = (UIPage) objectStack.pop();
            //Page放入pageList
            objectBook.getPageList().add(page);
            //Page也是一种UI object，放入objects
            objectBook.getObjects().add(page);

            bUIObject = false;
            bPage = false;
        }
        if ("SLIDER".equals(qName)) {

            // The slider is filed into the last page's book and the flat list, and parentId
            // returns to the page id so that later page-level controls get the page as their
            // parent.
            UIScrollView uiScrollView = (UIScrollView) objectStack.pop();
            UIPage page = (UIPage) objectBook.getPageList().get(objectBook.getPageList().size() - 1); // get the last page
            page.getObjectBook().getObjects().add(uiScrollView);

            objectBook.getObjects().add(uiScrollView);
            parentId = page.getObjId();

            bUIObject = false;
            bScrollView = false;
        }
        // Ends the button-properties scope, so later FONT and AUTO_ACTION_PRESS tags no longer
        // target ButtonProperties.
        if (VKXmlParser.ELEMENT_TAG_PROPERTIES.equals(qName)) {
            if (bButton) {
                bButtonProperties = false;
            }
        }
        if (VKXmlParser.ELEMENT_TAG_DIAL.equals(qName)) {
            bDialInfo = false;
        }

        if (VKXmlParser.ELEMENT_TAG_TIP.equals(qName)) { // for button tip
            if (bButton)
                bButtonTip = false;
        }

        // A plain button goes to the slider or the last page; a dialog button goes to the slider,
        // the dialog or the last page. Either way createButtonByMode may replace it, and the
        // returned object is what the books and the group table receive.
        if ("BUTTON".equals(qName)) {

            if (!bDialogButton) {
                UIScrollView uiScrollView;
                UIButton uiButton = (UIButton) objectStack.pop();
                ObjectBook objectBook_tmp;
                // Inside a slider the slider is the next item on the stack; its book receives the
                // button, and the button records the slider id.
                if (bScrollView) {

                    uiScrollView = (UIScrollView) objectStack.peek();
                    objectBook_tmp = uiScrollView.getObjectBook();
                    uiButton.setSliderId(uiScrollView.getSliderId());
                } else {
                    // get(size - 1) on an empty page list throws IndexOutOfBoundsException, so a
                    // PAGE must have closed before any page-level control closes.
                    UIPage page = (UIPage) objectBook.getPageList().get(objectBook.getPageList().size() - 1); // get the last page
                    objectBook_tmp = page.getObjectBook();
                    parentId = page.getObjId();
                }


                UIButton button=createButtonByMode(uiButton);

                objectBook_tmp.getObjects().add(button);
                objectBook.getObjects().add(button);

                // The comparison with "00000000" ignores case; any other id registers the button
                // in its group.
                if (!button.getGroupId().equalsIgnoreCase("00000000")) {
                    objectBook.addToUIGroup(button);
                }
                bUIObject = false;
                bButton = false;
            } else {


                UIScrollView uiScrollView;
                UIButton uiButton = (UIButton) objectStack.pop();
                ObjectBook objectBookTemp;
                // For dialog buttons a dialog wins over a slider, because the slider test requires
                // !bButtonDialog.
                if (!bButtonDialog && bScrollView) {
                    uiScrollView = (UIScrollView) objectStack.peek();
                    objectBookTemp = uiScrollView.getObjectBook();
                }else if(bButtonDialog){
                    UIButtonDialog uiButtonDialog = (UIButtonDialog)objectStack.peek();
                    objectBookTemp = uiButtonDialog.getObjectBook();
                } else {
                    UIPage page = (UIPage) objectBook.getPageList().get(objectBook.getPageList().size() - 1); // get the last page
                    parentId = page.getObjId();
                    objectBookTemp = page.getObjectBook();
                }

                UIButton button = createButtonByMode(uiButton);

                objectBookTemp.getObjects().add(button);
                objectBook.getObjects().add(button);
                if (!button.getGroupId().equalsIgnoreCase("00000000")) {
                    objectBook.addToUIGroup(button);
                }
                bDialogButton = false;
            }

        }
        if ("PROGRESS".equals(qName)) {

            UIProgress uiProgress = (UIProgress) objectStack.pop();
            // A PROGRESS goes to the dialog, the slider or the last page, with that precedence,
            // plus the flat list.
            ObjectBook objectbook = bButtonDialog ? ((UIButtonDialog) objectStack.peek()).getObjectBook()
                    : bScrollView ? ((UIScrollView) objectStack.peek()).getObjectBook()
                    : ((UIPage) objectBook.getPageList().get(objectBook.getPageList().size() - 1)).getObjectBook();
            objectbook.getObjects().add(uiProgress);
            objectBook.getObjects().add(uiProgress);

            bProgress = false;
        }
        if ("STATIC".equals(qName)) {
            // The same placement order applies as for PROGRESS: the dialog first, then the slider,
            // then the last page.
            UIStatic uiStatic = (UIStatic) objectStack.pop();
            ObjectBook objectbook = null;

            if(!bButtonDialog && bScrollView){
                ObjectBook scrollbook = ((UIScrollView) objectStack.peek()).getObjectBook();
                objectbook = scrollbook;
            }else if(bButtonDialog){
                objectbook = ((UIButtonDialog)objectStack.peek()).getObjectBook();
            }else{
                UIPage page = (UIPage) objectBook.getPageList().get(objectBook.getPageList().size() - 1); // get the last page
                objectbook = page.getObjectBook();
            }
            objectbook.getObjects().add(uiStatic);
            objectBook.getObjects().add(uiStatic);

            bUIObject = false;
            bStatic = false;
        }
        if ("IMAGE".equals(qName)) {
            // Images, videos and bars are not checked against a dialog; they go to the slider when
            // one is open and otherwise to the last page.
            UIImage uiImage = (UIImage) objectStack.pop();
            ObjectBook objectbook;
            if (bScrollView) {
                ObjectBook scrollbook = ((UIScrollView) objectStack.peek()).getObjectBook();
                objectbook = scrollbook;
            } else {
                UIPage page = (UIPage) objectBook.getPageList().get(objectBook.getPageList().size() - 1); // get the last page
                objectbook = page.getObjectBook();
            }
            objectbook.getObjects().add(uiImage);
            objectBook.getObjects().add(uiImage);

            bUIObject = false;
            bImage = false;
        }
        if ("VIDEO".equals(qName)) {
            UIVideo uiVideo = (UIVideo) objectStack.pop();

            ObjectBook objectbook;
            if (bScrollView) {
                ObjectBook scrollbook = ((UIScrollView) objectStack.peek()).getObjectBook();
                objectbook = scrollbook;
            } else {
                UIPage page = (UIPage) objectBook.getPageList().get(objectBook.getPageList().size() - 1); // get the last page
                objectbook = page.getObjectBook();
            }
            objectbook.getObjects().add(uiVideo);
            objectBook.getObjects().add(uiVideo);

            bUIObject = false;
            bVideo = false;
        }
        if ("VIDEOPLAYER".equals(qName)){

            UIVideo uiVideo = (UIVideo) objectStack.pop();

            ObjectBook objectbook;
            if (bScrollView) {
                ObjectBook scrollbook = ((UIScrollView) objectStack.peek()).getObjectBook();
                objectbook = scrollbook;
            } else {
                UIPage page = (UIPage) objectBook.getPageList().get(objectBook.getPageList().size() - 1); // get the last page
                objectbook = page.getObjectBook();
            }

            // The mode string, compared ignoring case, picks the stored form. "0000000d" and
            // "0000000f" keep the UIVideo, "0000000e" wraps it in a UIButtonVideo that also goes
            // into both button-video lists, and any other mode files it nowhere.
            if(uiVideo.getVideoProperties().getMode().compareToIgnoreCase("0000000d")==0){
                objectbook.getObjects().add(uiVideo);
                objectBook.getObjects().add(uiVideo);
            }else if(uiVideo.getVideoProperties().getMode().compareToIgnoreCase("0000000e")==0){

                UIButtonVideo buttonVideo = new UIButtonVideo(uiVideo);
                objectbook.getObjects().add(buttonVideo);
                objectbook.getBtnVideoObjects().add(buttonVideo);
                objectBook.getObjects().add(buttonVideo);
                objectBook.getBtnVideoObjects().add(buttonVideo);
            }else if(uiVideo.getVideoProperties().getMode().compareToIgnoreCase("0000000f")==0){
                objectbook.getObjects().add(uiVideo);
                objectBook.getObjects().add(uiVideo);
            }


            bUIObject = false;
            bNewVideo = false;
        }

        if ("NEWBAR".equals(qName)) {
            UIBar uiBar = (UIBar) objectStack.pop();

            ObjectBook objectbook;
            if (bScrollView) {
                ObjectBook scrollbook = ((UIScrollView) objectStack.peek()).getObjectBook();
                objectbook = scrollbook;
            } else {
                UIPage page = (UIPage) objectBook.getPageList().get(objectBook.getPageList().size() - 1); // get the last page
                objectbook = page.getObjectBook();
            }
            objectbook.getObjects().add(uiBar);
            objectBook.getObjects().add(uiBar);

            bUIObject = false;
            bBar = false;
        }


        if ("DIALOG".equals(qName)) {

            // The dialog is not added to any object list; it becomes part of the enclosing
            // button's operation instead.
            UIButtonDialog uiButtonDialog = (UIButtonDialog) objectStack.pop();

           // With the dialog popped, the button below it is on top. bButtonPress, set by that
           // button's last OP, picks which operation carries the dialog, and that operation's text
           // is recorded on the dialog as well.
           if (bButton&&bButtonDialog) {
                UIButton uiButton = (UIButton) objectStack.peek();
                OperationProperties operation;
                if (bButtonPress) {
                    operation = uiButton.getPressProperty();
                } else {
                    operation = uiButton.getReleaseProperty();
                }


                uiButtonDialog.setParentUIButton(uiButton);
                uiButtonDialog.setPressOrRelease(operation.getOperation());
                // A DLGTYPE equal to DIALOG, ignoring case, yields a UIDialog and MESSAGE yields a
                // UIMessage; any other type attaches neither.
                if ((uiButtonDialog.getDialogType()).equalsIgnoreCase(VKXmlParser.DIALOG)) {
                    operation.setDialog(new UIDialog(uiButtonDialog));
                } else if (uiButtonDialog.getDialogType().equalsIgnoreCase(VKXmlParser.MESSAGE)) {
                    operation.setMessage(new UIMessage(uiButtonDialog));
                }
            }

            // Cleared even when no enclosing button took the dialog.
            bButtonDialog = false;

        }
        if ("ASSISTCTRLPPTTEMPLATE".equals(qName) || "ASSISTCTRLMEDIATEMPLATE".equals(qName)) {
            UIAssistControlTemplate assistCtrlTemplate = (UIAssistControlTemplate) objectStack.pop();
            // Templates always go into the last page, whether or not a slider or a dialog is open.
            UIPage page = (UIPage) objectBook.getPageList().get(objectBook.getPageList().size() - 1); // get the last page
            page.getObjectBook().getObjects().add(assistCtrlTemplate);

            objectBook.getObjects().add(assistCtrlTemplate);

            bUIObject = false;
            bAssistControlTemplate = false;
        }

        if("LINE".equals(qName)){
            UILine  uiLine = (UILine)objectStack.pop();
            ObjectBook objectbook;
            if(bScrollView){
                UIScrollView  scrollviewlist = (UIScrollView)objectStack.peek();
                objectbook = scrollviewlist.getObjectBook();
                // These bounds come from the slider's BOUNDWIDTH and BOUNDHEIGHT tags, so those
                // tags must close before the line or rectangle does.
                uiLine.setScrollViewBoundWidth(scrollviewlist.getScrollViewProperties().getBoundWidth());
                uiLine.setScrollViewBoundHeight(scrollviewlist.getScrollViewProperties().getBoundHeight());
            }else{
                UIPage pagelist = (UIPage)objectBook.getPageList().get(objectBook.getPageList().size()-1);
                objectbook = pagelist.getObjectBook();
            }
            objectbook.getObjects().add(uiLine);
            objectBook.getObjects().add(uiLine);

            bUIObject = false;
            bShapeLine = false;

        }

        if("RECTANGLE".equals(qName)){
            UIRectangle uiRectangle = (UIRectangle)objectStack.pop();
            ObjectBook objectbook;
            if(bScrollView){
                UIScrollView scrollViewList = (UIScrollView)objectStack.peek();
                objectbook = scrollViewList.getObjectBook();
                uiRectangle.setScrollViewBoundWidth(scrollViewList.getScrollViewProperties().getBoundWidth());
                uiRectangle.setScrollViewBoundHeight(scrollViewList.getScrollViewProperties().getBoundHeight());
            }else{
                UIPage pageList = (UIPage)objectBook.getPageList().get(objectBook.getPageList().size()-1);
                objectbook = pageList.getObjectBook();
            }

            objectbook.getObjects().add(uiRectangle);
            objectBook.getObjects().add(uiRectangle);

            bUIObject = false;
            bShapeRectangle = false;
        }

        if (VKXmlParser.ELEMENT_TAG_OBJ_LIST.equals(qName)) {
            // Ends the object-list scope; a later PROPERTIES inside the same dialog is read again
            // as the dialog's own.
            bObjList = false;

        }

        // This check runs whether or not bUIObject is set and gives CONDITION text to an open bar
        // or static; MODE below does the same for bars.
        if (VKXmlParser.ELEMENT_TAG_CONDITION.equalsIgnoreCase(qName)) {
            if (bBar) {
             ((UIBar) objectStack.peek()).getButtonProperties().setCondition(text_data);
            } else if (bStatic) {
                ((UIStatic) objectStack.peek()).getStaticProperties().setCondition(text_data);
            }
        }

        if (VKXmlParser.ELEMENT_TAG_MODE.equalsIgnoreCase(qName)) {
            if (bBar) {
                ((UIBar) objectStack.peek()).getButtonProperties().setMode(text_data);
            }
        }


    }

    /**
     * Buttons whose mode is "00000003" or "00000004", ignoring case, are rebuilt as a
     * UILongPressButton from the parsed button; any other mode returns the same instance. The mode
     * is read from ButtonProperties, so the button must have had a PROPERTIES tag.
     */
    public UIButton createButtonByMode(UIButton uiButton1){
        String mode = uiButton1.getButtonProperties().getMode();
        UIButton uiButton;

        if(mode.equalsIgnoreCase("00000003") || mode.equalsIgnoreCase("00000004")){
            uiButton = new UILongPressButton(uiButton1);
        }else{
            uiButton = uiButton1;
        }

        return uiButton;
    }

    /**
     * SAX may deliver one element's text in several chunks, and appending each chunk keeps the
     * whole text until endElement reads it. buf is null only before the first start tag, and any
     * text arriving then is ignored.
     */
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (buf != null) {
            for (int i = start; i < start + length; i++) {
                buf.append(ch[i]);
            }
        }
    }

    /**
     * Returns the innermost open tag name without removing it; Stack.peek throws
     * EmptyStackException when no tag is open.
     */
    private Object currentElement() {
        return elementStack.peek();
    }

    /**
     * Returns the instance filled during parsing, so it is complete only after the last tag has
     * closed.
     */
    public ObjectBook getObjectBook() {
        return objectBook;
    }

    /**
     * Nothing to finish, because each control has already been filed when its own tag closed.
     */
    public void endDocument() throws SAXException {

    }
}
