/*
 * Shows a numeric value as a horizontal or vertical SeekBar whose discrete steps map linearly onto
 * a min to max range, and turns user drags into outgoing commands. parseXmlData loads
 * BarProperties, and createObject builds and styles the seek bar. Incoming "bar value:" content
 * moves the thumb and records the last synced value; it arrives directly or through
 * changeUIByCommand on the UI thread. A drag sets mode 1 and starts a 300 ms timer that sends the
 * current value. Releasing sets mode 0, stops the timer and sends at once, or keeps the position
 * in releaseAt until an "enable" message empties the long-press list.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.View.VerticalSeekBar;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.CmdConvertVisitorWrapper;
import com.obterel.vk6000.Utils.StringTransformer;
import com.obterel.vk6000.Utils.UIValueDefine;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Node;

/**
 * Acts as both the seek bar's change listener and its touch listener; assignBarProperties
 * registers it as both.
 */
public class UIBar extends UILongPressButton implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    private SeekBar seekBar = null;
    /**
     * Period in milliseconds of the repeat-send timer, also used as the interval of the inherited
     * button properties.
     */
    private static final int barInterval = 300;
    private BarProperties barProperties;
    /**
     * Progress remembered when a drag ends or is blocked; -1 after it has been sent, and only
     * values of 0 or more are replayed later in updateContent.
     */
    private int releaseAt = 0;

    /**
     * Gives the bar a ButtonProperties whose interval matches the 300 ms send period;
     * barProperties stays null until setBarProperties or parseXmlData runs, and createObject needs
     * it.
     */
    public UIBar()
    {
        ButtonProperties buttonProperties = new ButtonProperties();
        buttonProperties.setInterval(barInterval);
        setButtonProperties(buttonProperties);

    }
    public BarProperties getBarProperties() {
        return barProperties;
    }

    public void setBarProperties(BarProperties barProperties) {
        this.barProperties = barProperties;
    }

    /**
     * Last value received from or sent to the device, in range units rather than steps;
     * createObject places the thumb from it, and sendBarCommand skips sending when the current
     * value equals it.
     */
    private float syncVal = 0;
    private float getSyncVal(){return this.syncVal;}
    private void setSyncVal(float value)
    {
        this.syncVal = value;
    }

    public int getReleaseAt() {
        return this.releaseAt;
    }
    private void setReleaseAt(int progress)
    {
        this.releaseAt = progress;
    }

    /**
     * Synchronized because the send timer reads it off the UI thread; returns 0 while no seek bar
     * exists, that is before createObject or after destroyObject.
     */
    public synchronized int getProgress()
    {
        if (this.seekBar!=null)
        {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Moves the primary seek bar and every other SeekBar in objViewList to the same step; SeekBar
     * itself clamps values outside 0 to its max.
     */
    public void setProgress(int progress)
    {
        if (this.seekBar!=null)
        {
            this.seekBar.setProgress(progress);
        }

        //keep the other seek bars of this object in sync
        for (View view : objViewList)
        {
            if (view instanceof  SeekBar)
            {
                if (view!=seekBar)
                {
                    SeekBar tmpView = (SeekBar) view;
                    if (tmpView!=null)
                    {
                        tmpView.setProgress(progress);
                    }
                }
            }
        }
    }

    ViewParent m_parent = null;
    public void setParent(ViewParent p)
    {
        m_parent = p;
    }

    /**
     * Builds the seek bar kind chosen by the bar type (0 horizontal, 1 vertical; any other type
     * keeps the horizontal SeekBar created first), registers it as this object's view, styles it,
     * and then places the thumb from syncVal.
     */
    @Override
    public void createObject() {
        seekBar = new SeekBar(MainApplication.getContext());
        switch (barProperties.getType())
        {
            case 0://HORIZONTAL
                seekBar = new SeekBar(MainApplication.getContext());
                break;
            case 1://VERTICAL
                seekBar = new VerticalSeekBar(MainApplication.getContext());
                break;
        }

        this.setObjView(seekBar);
        this.objViewList.add(seekBar);
        assignBarProperties();
        //set start value
        float min = Float.parseFloat(barProperties.getMinVal());
        float max = Float.parseFloat(barProperties.getMaxVal());

        // Example: min 0, max 100 and 11 levels give 10 steps, so a syncVal of 37 yields
        // round(3.7) = 4. This overrides the currentVal progress set in assignBarProperties, and
        // equal min and max make the division non-finite.
        int level = barProperties.getLevel() - 1; //0 start
        int p = Math.round(((getSyncVal() - min) * level) / (max - min));
        setProgress(0);
        setProgress(p);

    }

    /**
     * Clears the view list first so setProgress no longer reaches the old views, recycles cached
     * bitmaps through the base class, then detaches the track and thumb drawables before dropping
     * the seek bar.
     */
    @Override
    public void destroyObject(boolean forceToDestroy) {

        this.objViewList.clear();
        super.recycleBitmap(forceToDestroy);
        if (seekBar!=null)
        {
            seekBar.setProgressDrawable(null);
            seekBar.setThumb(null);
            setObjView(null);
            seekBar = null;
        }
    }

    /**
     * Sizes and positions the seek bar from the object's scaled geometry. It then builds the track
     * from a background layer and a clipped progress layer, sets the thumb, step count and start
     * value, and registers this object as listener. seekBar must already exist.
     */
    private void assignBarProperties()
    {
        double screenRatio = MainApplication.getScaleRatio();

        int w = (int) (getWidth()*screenRatio);
        int h = (int) (getHeight()*screenRatio);

        //only the thickness of the bar has a minimum size
        if (barProperties.getType() == 0)
        {
            // Example: a horizontal bar 20 px high at ratio 1.0 is raised to 32, while its length
            // is left as scaled.
            if (h < 32) h = 32;
        }
        else if (w < 32) w = 32;

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w,h);
        //======================================================

        Point offsetXY = MainApplication.getOffsetXY();

        // Only objects whose parent id starts with "ff" get the global screen offset added to
        // their margins; the others use the scaled position alone.
        if ((getParentId().startsWith("ff")) && (!getParentId().startsWith("ef")))
        {
            p.leftMargin = (int) (getX()*screenRatio) + offsetXY.x;
            p.topMargin = (int) (getY()*screenRatio) + offsetXY.y;
        }
        else
        {
            p.leftMargin = (int) (getX()*screenRatio);
            p.topMargin = (int) (getY() * screenRatio);
        }

        //==============================================================================================
        //1. Background
        //Deal with BgImg
        Drawable d;
        // An image type of "no", in any case, draws a plain rectangle in the configured colour.
        // Otherwise the image comes from the memory cache or is decoded at the bar's scaled size
        // and cached, and a black rectangle stands in if decoding fails.
        if (barProperties.getBgImgType().equalsIgnoreCase("no"))
        {
            ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
            shapeDrawable.getPaint().setColor(barProperties.getBgColor());
            d = new ClipDrawable(shapeDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
        }
        else
        {
            //deal with background image
            String imagePath = barProperties.getBgImg();
            Bitmap bitmap = getBitmapFromMemCache(imagePath);
            if (bitmap==null)
            {
                bitmap = MainApplication.decodeSampledBitmapFromFile(imagePath, w, h);
                if (bitmap!=null) addBitmapToMemoryCache(imagePath, bitmap);
            }

            if (seekBar!=null)
            {
                if (bitmap!=null)
                {
                    d = new BitmapDrawable(MainApplication.getContext().getResources(),bitmap);
                }
                else
                {
                    ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
                    //default use black
                    shapeDrawable.getPaint().setColor(Color.BLACK);
                    d = new ClipDrawable(shapeDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

                }
            }
            else
            {
                d = null;
            }

        }


        //=========================================
        //2. Progress
        //Deal with ProgressImg
        ClipDrawable progressClip =null;
        // The progress layer follows the same rules as the background, and always ends up in a
        // horizontal ClipDrawable anchored at the start, so only the part up to the level set by
        // the seek bar is drawn.
        if (barProperties.getProgressImgType().equalsIgnoreCase("no"))
        {
            ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
            shapeDrawable.getPaint().setColor(barProperties.getProgressColor());
            progressClip = new ClipDrawable(shapeDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
        }
        else
        {
            //deal with progress image
            String progressImgPath = barProperties.getProgressImg();
            Bitmap bitmap = getBitmapFromMemCache(progressImgPath);
            if (bitmap!=null)
            {
                Drawable gd = new BitmapDrawable(MainApplication.getContext().getResources(),bitmap);
                progressClip = new ClipDrawable(gd, Gravity.START, ClipDrawable.HORIZONTAL);
            }
            else
            {
                //progress image not cached
                bitmap = MainApplication.decodeSampledBitmapFromFile(progressImgPath, w, h);
                addBitmapToMemoryCache(progressImgPath,bitmap);

                if (bitmap!=null)
                {
                    Drawable gd = new BitmapDrawable(MainApplication.getContext().getResources(),bitmap);
                    progressClip = new ClipDrawable(gd, Gravity.START, ClipDrawable.HORIZONTAL);
                }
                else
                {
                    ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
                    //default use black
                    shapeDrawable.getPaint().setColor(Color.BLACK);
                    progressClip = new ClipDrawable(shapeDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

                }
            }
        }


        //3. Thumb
        if (barProperties.getThumbImgType().equalsIgnoreCase("no"))
        {
            // A ColorDrawable reports an intrinsic width of -1, so the padding and thumb offset
            // computed below come out as 0 for this thumb.
            Drawable thumb = new ColorDrawable(barProperties.getThumbColor());
            seekBar.setThumb(thumb);
        }
        else
        {
            //deal with thumb image
            String imagePath = barProperties.getThumbImg();
            Bitmap bitmap = getBitmapFromMemCache(imagePath);
            if (bitmap==null) {
                // On a cache miss the full image is decoded, scaled by the screen ratio with a 32
                // px floor on each side, then fitted to the bar thickness. Example: a 20x30 image
                // at ratio 1.5 becomes 30x45; on a horizontal bar 40 px high it becomes about
                // 26.7x40 before resize.
                bitmap = BitmapFactory.decodeFile(imagePath);

                if (bitmap != null) {
                    double newWidth = (double)bitmap.getWidth();
                    double newHeight = (double)bitmap.getHeight();
                    newWidth *= screenRatio;
                    newHeight *= screenRatio;

                    if (newHeight < 32) newHeight = 32;
                    if (newWidth < 32) newWidth = 32;
                    //fit the thumb to the bar thickness, keeping its aspect ratio
                    if (barProperties.getType() == 0)
                    {
                        newWidth = h * (newWidth / newHeight);
                        newHeight = h;
                    }
                    else
                    {
                        newHeight = w * (newHeight / newWidth);
                        newWidth = w;
                    }

                    bitmap = resize(bitmap, (int)newWidth, (int)newHeight);
                    // The resized thumb is cached under its path plus pixel size, as built by
                    // generateCacheKey.
                    String key = generateCacheKey(imagePath, (int)newWidth, (int)newHeight);
                    addBitmapToMemoryCache(key, bitmap);
                }
            }

            if (bitmap != null) {
                Drawable thumb =new BitmapDrawable(MainApplication.getContext().getResources(),bitmap);
                seekBar.setThumb(thumb);
            } else {
                //deal with default thumb style
                Drawable thumb = new ColorDrawable(Color.BLACK);
                seekBar.setThumb(thumb);
            }
        }

        // Progress runs in whole steps from 0 to level-1; updateContent and sendBarCommand use the
        // same level-1 divisor to convert between steps and range values.
        seekBar.setMax(barProperties.getLevel()-1);
        seekBar.incrementProgressBy(1);
        // Layer order puts the progress layer above the background.
        LayerDrawable ld = new LayerDrawable(new Drawable[]{d, progressClip});
        seekBar.setProgressDrawable(ld);
        seekBar.setProgress(barProperties.getCurrentVal());

        seekBar.setBackground(null);
        // With split track off, the track is drawn continuously under the thumb instead of leaving
        // a gap around it.
        seekBar.setSplitTrack(false);

        // Half the thumb width on each side keeps the thumb inside the view at step 0 and at the
        // last step.
        int offsetSize = seekBar.getThumb().getIntrinsicWidth()/2;
        seekBar.setPadding(offsetSize,0,offsetSize,0);
        seekBar.setThumbOffset(seekBar.getThumb().getIntrinsicWidth()/2);

        seekBar.setLayoutParams(p);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setOnTouchListener(this);
    }

    /**
     * Example: a path with 26 and 40 gives the path followed by "_26x40".
     */
    String generateCacheKey(String imagePath, int dstWidth, int dstHeight) {

        return imagePath + "_" + dstWidth + "x" + dstHeight;
    }


    /**
     * Scales the bitmap toward the target while keeping the bitmap's own aspect ratio. A target
     * wider than tall keeps its height and gets a recomputed width; otherwise the width is kept
     * and the height recomputed. Example: a 100x50 bitmap with target 80x32 yields 64x32.
     * Non-positive sizes return the bitmap unchanged.
     */
    private static Bitmap resize(Bitmap bm,int w,int h) {
        if (h > 0 && w > 0) {
            float scaleWidth = ((float) bm.getWidth()) / bm.getHeight();
            float scaleHeight = ((float) w) / h;
            if (scaleHeight > 1)
            {
                w = (int)(scaleWidth * h);
            }
            else
            {
                h = (int)(w / scaleWidth);
            }

            bm = Bitmap.createScaledBitmap(bm, w, h, true);
        }
        return bm;
    }

    /**
     * Handles two kinds of content, which may arrive in one message. A "bar value:" payload
     * updates syncVal and the thumb. An "enable" notice, once the long-press list is empty after a
     * drag has stopped, sends the remembered release step. Nothing happens while no ViewerActivity
     * instance exists.
     */
    @Override
    public void updateContent(ProtocolInfo info) {
        if (ViewerActivity.getInstance()!=null)
        {
            if (info.getDataContent().contains("bar value:"))
            {
                String content = info.getDataContent();
                // Everything after the 10-character marker is the payload. It is read by value
                // type: hex-encoded ASCII text, a base-16 number, or a plain decimal index.
                // Unparsable input leaves 0.
                int start = content.indexOf("bar value:") + 10;
                int end = content.length();
                String data = content.subSequence(start, end).toString();
                StringTransformer transformer = new StringTransformer();

                float value = 0;

                if (barProperties.getValueType().equalsIgnoreCase(UIValueDefine.ELEMENT_BAR_VALUE_TYPE_ASCII))
                {
                    String syncStr = transformer.hexToString(data);
                    try {
                        value = Float.valueOf(syncStr);
                    } catch (NumberFormatException ex) {
                        // keep 0 on invalid input
                    }
                }
                else if (barProperties.getValueType().equalsIgnoreCase(UIValueDefine.ELEMENT_BAR_VALUE_TYPE_HEX))
                {
                    try {
                        // Parsing as long and casting keeps the low 32 bits, so "ffffffff" becomes
                        // -1, matching the 32-bit form sendBarCommand produces for negative hex
                        // values.
                        value = (int)Long.parseLong(data, 16);
                    } catch (NumberFormatException ex) {
                        // keep 0 on invalid input
                    }
                }
                else if (barProperties.getValueType().equalsIgnoreCase(UIValueDefine.ELEMENT_BAR_VALUE_TYPE_INDEX))
                {
                    try {
                        value = Float.valueOf(data);
                    } catch (NumberFormatException ex) {
                        // keep 0 on invalid input
                    }
                }

                setSyncVal(value);
                Log.d("VK", "Bar val: receive sync " + value);

                float min = Float.parseFloat(barProperties.getMinVal());
                float max = Float.parseFloat(barProperties.getMaxVal());
                int level = barProperties.getLevel() - 1; //0 start
                // Same value-to-step mapping as createObject; the seek bar clamps results outside
                // its range.
                int p = Math.round(((value - min) * level) / (max - min));
                setProgress(p);


                Log.d("VK", "Bar val: receive " + p);
            }


            // The sender's IP is removed from the long-press list. Only when no entries remain and
            // the bar is stopped (mode 0) is the released step sent; if it was already sent (-1),
            // the inherited clearState runs instead.
            if ((isClicked()==true)&&(info.getDataContent().contains("enable")))
            {
                getLongPressList().remove(info.getIp());
                Log.d("VK","BAR Receive ENABLE");

                // mode 0: stopped
                if ((getLongPressList().isEmpty()==true) && (getCurrentMode()==0))
                {
                    //send last command only after receiving myself's enable command
                    if (this.releaseAt >= 0)
                    {
                        setProgress(this.releaseAt);
                        Log.d("VK","Bar val: receive release At" + this.releaseAt);
                        sendBarCommand();
                        this.releaseAt = -1;
                    }
                    else
                    {
                        clearState();
                    }
                }
            }
        }
    }

    @Override
    public void createTimer(){
        killTimer();

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // mode 1: moving
                if ((getCurrentMode()==1) && (isClicked()==true))
                {
                    sendBarCommand();
                }
            }
        };

        mTimer = new Timer();
        mTimer.schedule(mTimerTask,0,barInterval);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Converts the current step back into a range value rounded to one decimal. It sends only when
     * no long-press entries are pending and the value differs from syncVal, so a tick at a value
     * equal to syncVal sends nothing. Example: min 0, max 100, 11 levels and step 4 give 40.0. Any
     * exception is logged with the computed value rather than thrown.
     */
    private void sendBarCommand()
    {
        float min = Float.parseFloat(barProperties.getMinVal());
        float max = Float.parseFloat(barProperties.getMaxVal());
        float progress = 0;
        try
        {
            int proVal = getProgress();
            progress = (max-min)*proVal/(barProperties.getLevel()-1) + min;
            // Forcing '.' as the decimal separator keeps the formatted text parseable by
            // Float.parseFloat under any locale; for example 33.333 becomes 33.3.
            DecimalFormat format = new DecimalFormat("##.0");
            DecimalFormatSymbols symbols = new  DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            format.setDecimalFormatSymbols(symbols);

            progress = Float.parseFloat(format.format(progress));

            Log.d("VK", "send Bar val: send progress "+progress);


            Log.d("VK", "send Bar barProperties" + barProperties);

            int value = 0;
            value = Math.round(progress);

           String sCompare = "" + value;

            if ((getLongPressList().isEmpty()==true) && (getSyncVal() != progress))
            {

                StringTransformer transformer = new StringTransformer();

                scriptParam = "";
                if (barProperties.getValueType().equalsIgnoreCase(UIValueDefine.ELEMENT_BAR_VALUE_TYPE_ASCII))
                {
                    if (progress >=0)
                    {
                        String resultStr;
                        String valStr;
                        // Ranges written with a decimal point send the one-decimal value with
                        // padding argument -1. Integer ranges send the rounded value padded to the
                        // configured width. Either string then goes through
                        // convertIntToAsciiHexString.
                        if ((barProperties.getMinVal().contains(".")) || (barProperties.getMaxVal().contains(".")))
                        {
                            sCompare = "" + progress;
                            valStr = transformer.paddingZeroString(sCompare, -1, false);
                            resultStr = transformer.convertIntToAsciiHexString(valStr);
                        }
                        else
                        {
                            value = Math.round(progress);
                            sCompare = "" + value;
                            valStr = transformer.paddingZeroString(sCompare, barProperties.getPaddingZero(), false);
                            resultStr = transformer.convertIntToAsciiHexString(valStr);
                        }

                        scriptParam = resultStr;
                    }
                    else
                    {
                        // Negative values skip padding and are converted as they are.
                        String resultStr;
                        if ((barProperties.getMinVal().contains(".")) || (barProperties.getMaxVal().contains(".")))
                        {
                            sCompare = "" + progress;
                            resultStr = transformer.convertIntToAsciiHexString(sCompare);
                        }
                        else
                        {
                            value = Math.round(progress);
                            sCompare = "" + value;
                            resultStr = transformer.convertIntToAsciiHexString(sCompare);
                        }
                        scriptParam = resultStr;
                    }

                }
                else if (barProperties.getValueType().equalsIgnoreCase(UIValueDefine.ELEMENT_BAR_VALUE_TYPE_HEX))
                {
                    // Non-negative values are padded to twice the configured padding count in hex
                    // digits; negative ones use Integer.toHexString's 32-bit two's-complement
                    // form, e.g. -1 gives "ffffffff".
                    value = Math.round(progress);
                    if (value >=0)
                    {
                        String resultStr;
                        String valStr = Integer.toHexString(value);
                        resultStr= transformer.paddingZeroString(valStr, barProperties.getPaddingZero()*2, true);
                        scriptParam =resultStr;
                    }
                    else
                    {
                        scriptParam = Integer.toHexString(value);
                    }
                }
                else if (barProperties.getValueType().equalsIgnoreCase(UIValueDefine.ELEMENT_BAR_VALUE_TYPE_INDEX))
                {
                    // Index values are sent as plain decimal integers.
                    value = Math.round(progress);
                    scriptParam = "" + value;
                }

                // scriptParam must be filled before the inherited sendCommand(1); syncVal then
                // records the rounded value that was sent.
                sendCommand(1);
                this.setSyncVal(value);
                Log.d("VK", "scriptParam " + scriptParam);
                Log.d("VK", "Bar val: send sync " + value);

                Log.d("VK", "Bar val: send " + getProgress());
            }
        }
        catch(Exception e)
        {
            Log.e("VK", e.toString());
            MainApplication.appendLogWithId("send bar command Exception curVal:"+ progress +", Exception type:" + e.toString(), "20001001");
        }
    }


    /**
     * While a background reconnect runs, the current step is stored in releaseAt and an alert is
     * shown instead of entering moving mode, so no timer starts. Otherwise the bar enters mode 1
     * and the repeat-send timer starts.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        ViewerActivity activity = ViewerActivity.getInstance();
        if (activity.isBgReconnecting()==true)
        {
            this.setReleaseAt(getProgress());
            String title = activity.getResources().getString(R.string.IDS_INFORMATION);
            String info = ViewerActivity.getInstance().getResources().getString(R.string.IDALERT_BOX_DISCONNECT);
            activity.showAlert(title,info, "",false);
        }
        else
        {
            // mode 1: moving
            setCurrentMode(1);
            setClicked(true);
            createTimer();
        }
    }

    /**
     * During a reconnect the thumb snaps back to the step stored when the drag began. Otherwise
     * the timer stops and the final step is sent at once if the long-press list is empty, which
     * marks releaseAt -1. If entries remain, releaseAt keeps the step for updateContent to send
     * once an "enable" empties the list.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        ViewerActivity activity = ViewerActivity.getInstance();
        if (activity.isBgReconnecting()==true)
        {
            setProgress(getReleaseAt());
        }
        else
        {
            // mode 0: stopped
            setCurrentMode(0);
            if (isClicked()==true)
            {
                killTimer();
                this.setReleaseAt(getProgress());

                if (getLongPressList().isEmpty()==true)
                {
                    sendBarCommand();
                    this.setReleaseAt(-1);
                }
            }
        }
    }

    /**
     * Ignores scripts when no condition is configured. When a ';' appears after index 2, the text
     * from index 2 up to it must appear in the condition as "varId":"<text>"; e.g. "xxT1;..."
     * requires "varId":"T1". The converted content is applied through updateContent on the UI
     * thread because it changes views.
     */
    @Override
    public void changeUIByCommand(String iscript, int iType) {
        if (getButtonProperties().getCondition()==null || (getButtonProperties().getCondition().length()==0))
        {
            return;
        }
        else
        {
            if (iscript.indexOf(";")>2)
            {
                int start = 2;
                int end = iscript.indexOf(";");
                String sCheck = iscript.substring(start, end);
                String sConName = "\"varId\":\"" + sCheck + "\"";

                if (getButtonProperties().getCondition().contains(sConName) == false)
                {
                    return;
                }
            }
        }

        String currentDataContent = CmdConvertVisitorWrapper.getInstance().newBar(iscript,getObjId(),getGroupId(),getParentId(),getButtonProperties().getCondition(),iType);

        // A null or empty conversion result leaves the bar unchanged.
        if (currentDataContent==null || (currentDataContent.length()==0))
        {
            return;
        }

        final ProtocolInfo tmpInfo = new ProtocolInfo();
        tmpInfo.setDataContent(currentDataContent);

        ViewerActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIBar.this.updateContent(tmpInfo);
            }
        });
    }

    /**
     * Parses the shared object fields first, then always creates a fresh BarProperties, filled
     * from PROPERTIES only when that node exists.
     */
    @Override
    public void parseXmlData(Node objNode, String conditions)
    {
        super.parseXmlData(objNode,conditions);

        this.barProperties = new BarProperties();

        if(objNode.selectSingleNode("PROPERTIES") != null)
        {
            this.barProperties.parseXmlData(objNode.selectSingleNode("PROPERTIES"),conditions);
        }
    }

    /**
     * Keeping the parent's interception off from ACTION_DOWN to ACTION_UP stops enclosing scroll
     * containers from taking over a drag. The event is then passed to the seek bar's own handler
     * and always reported as consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Disallow ScrollView to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);

                break;

            case MotionEvent.ACTION_UP:
                // Allow ScrollView to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(false);

                break;

            default:
                break;
        }

        // Handle SeekBar touch events.
        v.onTouchEvent(event);
        return true;
    }
}
