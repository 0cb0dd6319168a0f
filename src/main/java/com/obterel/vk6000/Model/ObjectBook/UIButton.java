/*
 * Wraps an Android Button for a UI object that is described by XML and changed at run time by
 * protocol messages. parseXmlData fills the press, release, button, tip and dial properties.
 * createObject then builds the Button, sizes and places it, sets its font and attaches touch, drag
 * and click listeners. After that, updateContent, changeUIByCommand, receiveCgiError and
 * receiveAllAck change the checked state, the text and enablement. setChecked and updateView
 * redraw the background from either the press or the release image or colour. enableCount is
 * shared by the disable and enable paths, so repeated disables need the same number of enables.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Module.VKButtonOnClickListener;
import com.obterel.vk6000.Module.VKButtonOnDragListener;
import com.obterel.vk6000.Module.VKButtonOnTouchListener;
import com.obterel.vk6000.Module.VKDialogButtonOnClickListener;
import com.obterel.vk6000.Utils.CmdConvertVisitorWrapper;
import com.obterel.vk6000.Utils.StateMachine.StateMachine;

import org.dom4j.Element;
import org.dom4j.Node;

public class UIButton extends UIObject {
    protected Button button = null;
    private ButtonProperties buttonProperties;
    private TipProperties tipProperties;
    private OperationProperties pressProperty;
    private OperationProperties releaseProperty;

    VKButtonOnDragListener onDragListener;
    View.OnClickListener onClickListener = null;
    View.OnTouchListener onTouchListener;

    public UIButton() {
        super();
    }

    /**
     * Copies through the setters, so the new button holds the same property objects as btn rather
     * than copies of them.
     */
    public UIButton(UIButton btn) {

        super(btn);

        this.setButtonProperties(btn.getButtonProperties());
        this.setTipProperties(btn.getTipProperties());

        this.setPressProperty(btn.getPressProperty());
        this.setReleaseProperty(btn.getReleaseProperty());

        this.setBkType(btn.getBkType());
    }

    private DialInfo dialInfo;
    private boolean isChecked = false;
    private boolean isEnable = true;
    private int enableCount = 0;
    private boolean isClicked = false;
    /**
     * Any value other than 1 takes the image path in setChecked, updateView and
     * assignButtonProperties.
     */
    private int bkType = 0; // 0=img, 1=color,

    /**
     * Its string form becomes the Button's tag in createObject, so an unparsed button is tagged
     * "9999".
     */
    private int responseType = 9999;

    public UIDialog getParentUIDialog() {
        return parentUIDialog;
    }

    public void setParentUIDialog(UIDialog parentUIDialog) {
        this.parentUIDialog = parentUIDialog;
    }

    private UIDialog parentUIDialog = null;

    StateMachine stateMachine = null;
    private boolean allProgDoneFlag = false;

    public UIButton(UIVideo uiVideo) {
        super(uiVideo);
    }

    public Button getButton() {
        return button;
    }

    public boolean isAllProgDoneFlag() {
        return allProgDoneFlag;
    }

    public void setAllProgDoneFlag(boolean allProgDoneFlag) {
        this.allProgDoneFlag = allProgDoneFlag;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public StateMachine getStateMachine() {
        return stateMachine;
    }

    public void setStateMachine(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    public int getResponseType() {
        return responseType;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    public int getEnableCount() {
        return enableCount;
    }

    public void setEnableCount(int enableCount) {
        this.enableCount = enableCount;
    }

    public boolean isClicked() {
        return isClicked;
    }

    public void setClicked(boolean clicked) {
        isClicked = clicked;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Needs pressProperty and releaseProperty set whenever button exists, because both are read
     * without a null check. In demo mode the image is always loaded from assets. Otherwise bkType
     * 1 uses the press or release colour, and any other value uses the cached bitmap or hands off
     * to loadBitmap. On the image path, alpha is then applied to whatever background the Button
     * holds. For example, an alpha value of 0.5 gives (int) 127.5 = 127. Afterwards every view in
     * objViewList is redrawn through updateView.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
        if (button != null) {
            String imgName;
            if (isChecked) {
                imgName = pressProperty.getImageName();
            } else {
                imgName = releaseProperty.getImageName();
            }

            double rScale = MainApplication.getScaleRatio();
            int w = (int) (this.getWidth() * rScale);
            int h = (int) (this.getHeight() * rScale);
            if (MainApplication.isDemo()) {
                Bitmap mbm = MainApplication.getBitmapFromAsset(imgName, w, h);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(MainApplication.getContext().getResources(), mbm);
                button.setBackground(bitmapDrawable);
            } else {
                if (bkType == 1) {
                    if (isChecked) {
                        button.setBackgroundColor(pressProperty.getBgColor());
                    } else {
                        button.setBackgroundColor(releaseProperty.getBgColor());
                    }
                } else {
                    Bitmap bm = getBitmapFromMemCache(imgName);
                    if (bm == null) {
                        loadBitmap(imgName, button, w, h);
                    } else {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(MainApplication.getContext().getResources(), bm);
                        button.setBackground(bitmapDrawable);
                    }
                    button.getBackground().setAlpha((int) (getButtonProperties().getAlphaValue() * 255.0));
                }
            }
        }

        for (View view : this.objViewList) {
            updateView(view);
        }
    }

    /**
     * Repeats the background logic of setChecked for a single view, using the same press or
     * release choice.
     */
    public void updateView(View view) {
        Button button = null;
        // A view that is not a Button but differs from this.button still reaches the cast.
        if (view instanceof Button || this.button != view) {
            button = (Button) view;
        } else {
            return;
        }

        if (button != null) {
            String imgName;
            if (isChecked) {
                imgName = pressProperty.getImageName();
            } else {
                imgName = releaseProperty.getImageName();
            }

            double rScale = MainApplication.getScaleRatio();
            int w = (int) (this.getWidth() * rScale);
            int h = (int) (this.getHeight() * rScale);
            if (MainApplication.isDemo()) {
                Bitmap mbm = MainApplication.getBitmapFromAsset(imgName, w, h);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(MainApplication.getContext().getResources(), mbm);
                button.setBackground(bitmapDrawable);
            } else {
                if (bkType == 1) {
                    if (isChecked) {
                        button.setBackgroundColor(pressProperty.getBgColor());
                    } else {
                        button.setBackgroundColor(releaseProperty.getBgColor());
                    }
                } else {
                    Bitmap bm = getBitmapFromMemCache(imgName);
                    if (bm == null) {
                        loadBitmap(imgName, button, w, h);
                    } else {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(MainApplication.getContext().getResources(), bm);
                        button.setBackground(bitmapDrawable);
                    }
                    button.getBackground().setAlpha((int) (getButtonProperties().getAlphaValue() * 255.0));
                }
            }
        }

    }

    public DialInfo getDialInfo() {
        return dialInfo;
    }

    public void setDialInfo(DialInfo dialInfo) {
        this.dialInfo = dialInfo;
    }

    public ButtonProperties getButtonProperties() {
        return buttonProperties;
    }

    public void setButtonProperties(ButtonProperties buttonProperties) {
        this.buttonProperties = buttonProperties;
    }

    public TipProperties getTipProperties() {
        return tipProperties;
    }

    public void setTipProperties(TipProperties tipProperties) {
        this.tipProperties = tipProperties;
    }

    public OperationProperties getPressProperty() {
        return pressProperty;
    }

    public void setPressProperty(OperationProperties pressProperty) {
        this.pressProperty = pressProperty;
    }

    public OperationProperties getReleaseProperty() {
        return releaseProperty;
    }

    public void setReleaseProperty(OperationProperties releaseProperty) {
        this.releaseProperty = releaseProperty;
    }

    /**
     * Updates the main Button and every other Button in objViewList; non-Button views are skipped.
     */
    public void setText(String text) {
        if (button != null) {
            button.setText(text);
        }

        for (View view : this.objViewList) {
            if (view instanceof Button && view != button) {
                ((Button) view).setText(text);
            }
        }

    }

    /**
     * Needs buttonProperties, pressProperty and releaseProperty already parsed, since all three
     * are dereferenced.
     */
    @Override
    public void createObject() {
        super.createObject();


        // The Button is stored as the object view and also added to objViewList, so setChecked's
        // loop redraws it a second time through updateView.
        setObjView(button = new Button(MainApplication.getContext()));
        objViewList.add(button);
        button.setTag(String.valueOf(this.responseType));

        // Layout and background must be set before the touch listener is built and setChecked
        // runs, because both work on the Button as configured here.
        assignButtonProperties();
        assignFontProperties();

        onTouchListener = (VKButtonOnTouchListener) new VKButtonOnTouchListener(this, pressProperty, releaseProperty, buttonProperties.getMode(), bkType);
        VKButtonOnTouchListener buttonOnTouchListener = (VKButtonOnTouchListener) onTouchListener;
        buttonOnTouchListener.setResources(MainApplication.getContext().getResources());
        button.setOnTouchListener(onTouchListener);


        // Drag handling is attached only for mode "00000001".
        if (buttonProperties.getMode().equalsIgnoreCase("00000001")) {
            onDragListener = new VKButtonOnDragListener(this);
            button.setOnDragListener(onDragListener);
        }
        // Clears the Button's default press-elevation animation so that only the background swap
        // shows a press.
        button.setStateListAnimator(null);
        // Click listeners and the initial enable and checked state are applied only while a
        // ViewerActivity instance exists.
        ViewerActivity activity = ViewerActivity.getInstance();
        if (activity != null) {
            // Modes "00000003" and "00000004" get no click listener. Objects whose id starts with
            // "f9" get the dialog variant, which needs parentUIDialog to be set before this call.
            if (!"00000004".equals(getButtonProperties().getMode()) && !"00000003".equals(getButtonProperties().getMode())) {
                if (!getObjId().startsWith("f9")) {
                    onClickListener = new VKButtonOnClickListener(this);
                } else {
                    onClickListener = new VKDialogButtonOnClickListener(this, parentUIDialog.getParentUIButton());
                }
                button.setOnClickListener(onClickListener);
            }

            setEnable(isEnable);
            setChecked(isChecked());
        }
        // With no transformation method the text is shown as given, without the Button's default
        // all-caps styling.
        button.setTransformationMethod(null);

        if (button.getBackground() != null && this.getBkType() == 0) {
            button.getBackground().setAlpha((int) (getButtonProperties().getAlphaValue() * 255.0));
        }
    }

    /**
     * Scales the stored geometry by the application scale ratio. For example, a width of 100 at a
     * ratio of 1.5 gives 150 px.
     */
    protected void assignButtonProperties() {

        double rScale = MainApplication.getScaleRatio();
        int w, h;

        w = (int) (this.getWidth() * rScale);
        h = (int) (this.getHeight() * rScale);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        Point offset = MainApplication.getOffsetXY();
        // Only parents whose id starts with "ff" add the application offset; every other branch
        // uses the scaled x and y alone.
        if (getParentId().startsWith("ff") && !getParentId().startsWith("ef")) {
            params.leftMargin = (int) (this.getX() * rScale) + offset.x;
            params.topMargin = (int) (this.getY() * rScale) + offset.y;
        } else if (getParentId().startsWith("f6")) {
            params.leftMargin = (int) (this.getX() * rScale);
            params.topMargin = (int) (this.getY() * rScale);
        } else if (getParentId().startsWith("f9") && getSliderId() == "") {
            params.leftMargin = (int) (this.getX() * rScale);
            params.topMargin = (int) (this.getY() * rScale);
        } else {
            params.leftMargin = (int) (this.getX() * rScale);
            params.topMargin = (int) (this.getY() * rScale);
        }

        button.setPadding(0, 0, 0, 0);

        // Horizontal codes 1, 2 and 3 or 4 map to start, end and centre. Vertical codes 17, 18 and
        // 19 or 20 are OR-ed in as top, bottom and centre. Unknown codes add nothing, so 0 leaves
        // the default gravity.
        int aligns = 0;
        switch (buttonProperties.gethAlignment()) {
            case 1:
                // left
                aligns = Gravity.START;
                break;
            case 2:
                // right
                aligns = Gravity.END;
                break;
            case 3:
                // center
            case 4:
                // justified
                aligns = Gravity.CENTER_HORIZONTAL;
                break;
            default:
                break;
        }

        switch (buttonProperties.getvAlignment()) {
            case 17:
                // top
                aligns |= Gravity.TOP;
                break;
            case 18:
                // bottom
                aligns |= Gravity.BOTTOM;
                break;
            case 19:
                // vertical center
            case 20:
                // baseline
                aligns |= Gravity.CENTER_VERTICAL;
                break;
            default:
                break;
        }
        button.setGravity(aligns);

        button.setLayoutParams(params);

        // The first background comes from the properties' background image in image mode. In
        // colour mode (bkType 1) it comes from the release colour.
        String imgName = getButtonProperties().getBackgroundImg();

        if (MainApplication.isDemo()) {
            Bitmap mbm = MainApplication.getBitmapFromAsset(imgName, w, h);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(MainApplication.getContext().getResources(), mbm);
            button.setBackground(bitmapDrawable);
        } else {

            if (bkType == 1) {
                button.setBackgroundColor(releaseProperty.getBgColor());
            } else {
                Bitmap bm = getBitmapFromMemCache(imgName);
                if (bm == null) {
                    loadBitmap(imgName, button, w, h);
                } else {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(MainApplication.getContext().getResources(), bm);
                    button.setBackground(bitmapDrawable);
                }

            }

        }

    }

    public int getBkType() {
        return bkType;
    }

    public void setBkType(int bkType) {
        this.bkType = bkType;
    }

    /**
     * Bold and italic together give BOLD_ITALIC. The face is sans-serif or serif only for the
     * exact names "Droid Sans" and "Droid Serif", and default otherwise.
     */
    protected void assignFontProperties() {
        int fontType = Typeface.NORMAL;
        FontAttribute fontAttr = buttonProperties.getFontAttribute();
        FontAttribute fntAttr = fontAttr;
        if (fontAttr.isBold() && buttonProperties.getFontAttribute().isItalic()) {
            fontType = Typeface.BOLD_ITALIC;
        } else if (fontAttr.isBold()) {
            fontType = Typeface.BOLD;
        } else if (fontAttr.isItalic()) {
            fontType = Typeface.ITALIC;
        }

        Typeface tf;
        if (fntAttr.getOsDepend().equals("Droid Sans")) {
            tf = Typeface.create(Typeface.SANS_SERIF, fontType);
        } else if (fntAttr.getOsDepend().equals("Droid Serif")) {
            tf = Typeface.create(Typeface.SERIF, fontType);
        } else {
            tf = Typeface.create(Typeface.DEFAULT, fontType);
        }

        button.setTypeface(tf);

        // The window name is the button text; when underline is set it is wrapped in a span that
        // covers the whole string.
        if (fntAttr.isUnderline()) {
            SpannableString content = new SpannableString(this.getWindowsName());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            button.setText(content);
        } else {
            button.setText(this.getWindowsName());
        }

        button.setTextColor(fntAttr.getColor());

        // Converts the stored size to dip, scales it and takes 85 percent, then adds 0.5. For
        // example, size 24 at density 2 and ratio 1 gives 24/2*0.85+0.5 = 10.7 dip.
        final float scale = MainApplication.getContext().getResources().getDisplayMetrics().density;
        float fontSize = (float) ((fntAttr.getSize() / scale * (float) MainApplication.getScaleRatio() * 0.85) + 0.5);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }

    /**
     * Buttons whose id starts with "f9" keep their Button, listeners and background; only
     * objViewList is cleared for them.
     */
    @Override
    public void destroyObject(boolean isChild) {
        super.recycleBitmap(isChild);
        objViewList.clear();

        if (button != null) {
            if (!getObjId().startsWith("f9")) {
                button.setBackground(null);

                setObjView(null);

                button.setOnTouchListener(null);
                button.setOnClickListener(null);
                button = null;
            }
        }

    }

    @Override
    public String toString() {
        return "UIButton{" +
                "buttonProperties=" + buttonProperties +
                ", tipProperties=" + tipProperties +
                ", pressProperty=" + pressProperty +
                ", releaseProperty=" + releaseProperty +
                ", parentID=" + getParentId() +
                '}';
    }

    /**
     * Data types 9, 16 and 28 count as composite commands. Any other type is plain text: "msg=" is
     * stripped and the rest becomes both the window name and the button text. Radio checks also
     * refresh the group so that the other members can update their own state.
     */
    @Override
    public void updateContent(ProtocolInfo protInfo) {
        ViewerActivity activity = ViewerActivity.getInstance();


        if (activity != null) {
            String tcpContent = protInfo.getDataContent();
            int contentType = protInfo.getDataType();
            boolean isCompositeMsg = false;

            if (contentType == 9 || contentType == 16 || contentType == 28) isCompositeMsg = true;
            if (tcpContent.contains("toggle on") && isCompositeMsg == true) {
                this.setChecked(true);
                String imgName = getPressProperty().getImageName();
                this.buttonProperties.setBackgroundImg(imgName);
            } else if (tcpContent.contains("toggle off") && isCompositeMsg == true) {
                this.setChecked(false);
                String imgName = getReleaseProperty().getImageName();
                this.buttonProperties.setBackgroundImg(imgName);
            } else if (tcpContent.contains("radio checked") && isCompositeMsg == true) {
                this.setChecked(true);

                UIGroup group = activity.objectBook.lookupUIGroup(this.getGroupId());
                if (group != null) {
                    group.refreshCheckedState(this.getObjId());
                }

                String imgName = getPressProperty().getImageName();
                this.buttonProperties.setBackgroundImg(imgName);
            } else if (isCompositeMsg == false) {
                tcpContent = tcpContent.replace("msg=", "");
                this.setWindowsName(tcpContent);
                this.setText(tcpContent);

            }


            // "disable" has to be tested before "enable", because "disable" also contains
            // "enable". A disable while not clicked adds one to enableCount, and an enable
            // subtracts one, re-enabling only at zero or below. For example, two disables give 2;
            // the first enable leaves 1 and the button stays disabled, and the second reaches 0
            // and enables it.
            if (tcpContent.contains("disable") && isCompositeMsg == true) {
                if (!isClicked) {
                    this.setEnable(false);
                    enableCount++;

                    // For mode "00000006" the whole group is disabled and, on the enable path,
                    // re-enabled together with the button.
                    if (getButtonProperties().getMode().equalsIgnoreCase("00000006")) {
                        UIGroup group = activity.objectBook.lookupUIGroup(this.getGroupId());

                        if (group != null) {
                            group.setGroupEnable(false);
                        }
                    }
                }
                MainApplication.appendLog(this.getObjId() + " disable");

            } else if (tcpContent.contains("enable") && isCompositeMsg == true) {

                if (--enableCount <= 0) {
                    this.setEnable(true);
                    isClicked = false;

                    Log.e("VK", "RECEIVE TCP MSG:" + getObjId() + " !!!!!!enable");


                    if (getButtonProperties().getMode().equalsIgnoreCase("00000006")) {
                        UIGroup group = activity.objectBook.lookupUIGroup(this.getGroupId());

                        if (group != null) {
                            group.setGroupEnable(true);
                        }
                    }
                }
                MainApplication.appendLog(this.getObjId() + " enable");
            }


        }


    }

    /**
     * Treats an error like one enable: the button and, for mode "00000006", its group are
     * re-enabled when the counter reaches zero, and then receiveAllAck runs.
     */
    @Override
    public void receiveCgiError() {

        if (--enableCount <= 0) {
            this.setEnable(true);
            ViewerActivity activity = ViewerActivity.getInstance();
            if (activity != null && getButtonProperties().getMode().equalsIgnoreCase("00000006")) {
                UIGroup group = activity.objectBook.lookupUIGroup(this.getGroupId());

                if (group != null) {
                    group.setGroupEnable(true);
                }
            }// radio
            receiveAllAck();
        }
    }

    /**
     * Acts only for mode "00000001" with a live Button, and only in demo mode, where it restores
     * the release image from assets.
     */
    @Override
    public void receiveAllAck() {

        if (buttonProperties.getMode().equals("00000001") && button != null) {
            String imgName = getReleaseProperty().getImageName();
            double rScale = MainApplication.getScaleRatio();
            int w = (int) (this.getWidth() * rScale);
            int h = (int) (this.getHeight() * rScale);
            if (MainApplication.isDemo()) {
                Bitmap mbm = MainApplication.getBitmapFromAsset(imgName, w, h);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(MainApplication.getContext().getResources(), mbm);
                button.setBackground(bitmapDrawable);
            }
        }
    }

    /**
     * Does nothing without a condition. If the command has a ';' after index 2, the text between
     * index 2 and the ';' must appear as a varId in the condition. For example, "ab42;x" needs
     * "\"varId\":\"42\"".
     */
    @Override
    public void changeUIByCommand(String command, int condCount) {
        if (getButtonProperties().getCondition() == null || getButtonProperties().getCondition().length() == 0)
            return;
        if (command.indexOf(";") > 2) {
            String varId = "\"varId\":\"" + command.substring(2, command.indexOf(";")) + "\"";
            if (getButtonProperties().getCondition().contains(varId) == false) {
                return;
            }
        }

        CmdConvertVisitorWrapper convertWrapper = CmdConvertVisitorWrapper.getInstance();
        String contentStr = "";
        // Only modes "00000002" and "00000006" produce content; any other mode leaves the string
        // empty and nothing is posted.
        if (getButtonProperties().getMode().equalsIgnoreCase("00000002")) {
            contentStr = convertWrapper.newToggle(command, getObjId(), getGroupId(), getParentId(), getButtonProperties().getCondition(), condCount);
        } else if (getButtonProperties().getMode().equalsIgnoreCase("00000006")) {
            contentStr = convertWrapper.newRadio(command, getObjId(), getGroupId(), getParentId(), getButtonProperties().getCondition(), condCount);
        }


        if (contentStr != null && contentStr.length() != 0) {
            // Type 28 makes updateContent treat the converted text as composite. updateContent is
            // posted to the UI thread because it touches views.
            final ProtocolInfo tmpInfo = new ProtocolInfo();
            tmpInfo.setDataContent(contentStr);
            tmpInfo.setDataType(28);
            ViewerActivity activity = ViewerActivity.getInstance();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    updateContent(tmpInfo);
                }
            });
        }
    }

    /**
     * The base data is parsed first. Under OPERATION, each child whose text is exactly "Press" or
     * "Release" builds that property, parsing from the child list at its index. A later match
     * replaces an earlier one. A BKTYPE or RESPONSETYPE that is not numeric throws
     * NumberFormatException.
     */
    @Override
    public void parseXmlData(Node elmSuper, String fileType) {
        super.parseXmlData(elmSuper, fileType);
        //operation
        if (elmSuper.selectSingleNode("OPERATION") != null) {
            Node elmOperation = elmSuper.selectSingleNode("OPERATION");
            if (elmOperation.selectSingleNode("BKTYPE") != null)
                this.bkType = Integer.parseInt(elmOperation.selectSingleNode("BKTYPE").getText());

            Element eBtn = (Element) elmOperation;
            for (int i = 0; i < eBtn.elements().size(); ++i) {
                Element ele = (Element) eBtn.elements().get(i);
                if (ele.getText().compareTo("Press") == 0) {
                    pressProperty = new OperationProperties();
                    pressProperty.setOperation(ele.getText());
                    pressProperty.setParentButton(this);
                    pressProperty.parseXmlData(eBtn.elements(), i, fileType);
                }

                if (ele.getText().compareTo("Release") == 0) {
                    releaseProperty = new OperationProperties();
                    releaseProperty.setOperation(ele.getText());
                    releaseProperty.setParentButton(this);
                    releaseProperty.parseXmlData(eBtn.elements(), i, fileType);
                }
            }
        }

        //responsetype
        if (elmSuper.selectSingleNode("RESPONSETYPE") != null) {
            this.responseType = Integer.parseInt(elmSuper.selectSingleNode("RESPONSETYPE").getText());
        }

        //properties
        if (elmSuper.selectSingleNode("PROPERTIES") != null) {
            buttonProperties = new ButtonProperties();
            buttonProperties.parseXmlData(elmSuper.selectSingleNode("PROPERTIES"), fileType);
            // The group id comes from PROPERTIES, so a button without that node keeps whatever
            // group id the base parse set.
            this.setGroupId(buttonProperties.getGroupId());
        }

        if (elmSuper.selectSingleNode("TIP") != null) {
            tipProperties = new TipProperties();
            tipProperties.parseXmlData(elmSuper.selectSingleNode("TIP"), fileType);
        }

        if (elmSuper.selectSingleNode("DIAL") != null) {
            dialInfo = new DialInfo();
            dialInfo.parseXmlData(elmSuper.selectSingleNode("DIAL"), fileType);
        }

    }
}
