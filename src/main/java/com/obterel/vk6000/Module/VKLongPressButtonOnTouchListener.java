/*
 * Handles touches on a long-press button view by swapping its background between the pressed and
 * released looks and sending button commands. On ACTION_DOWN it can play a click sound, sets the
 * button's current mode to 1 and records the view bounds in rect. It then shows the pressed look,
 * which is a demo asset, a flat colour or a bitmap from the app-wide LRU cache or decoded from
 * file, and in non-demo mode may start a timer and sends command 1. ACTION_UP and ACTION_CANCEL
 * set mode 0 and restore the released look, but only if rect was set by an earlier press. The
 * bitmap field is shared between the touch handler, loadBitmap and recycleBitmap.
 */
package com.obterel.vk6000.Module;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.UILongPressButton;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.RBSUtils.RBSValueDefine;
import com.obterel.vk6000.Utils.SoundManager;

public class VKLongPressButtonOnTouchListener extends VKButtonOnTouchListener{


    private UILongPressButton longPressButton;
    /**
     * Stays null until the first ACTION_DOWN gets past the reconnect check, so a release arriving
     * without a recorded press leaves the background untouched.
     */
    private Rect rect = null;
    /**
     * Holds whichever bitmap this listener last decoded or took from the cache, and recycleBitmap
     * releases it.
     */
    private Bitmap bitmap = null;

    public VKLongPressButtonOnTouchListener(UILongPressButton button)
    {
        this.longPressButton = button;
    }

    @Override
    public void recycleBitmap()
    {
        // A second call, or a call with nothing loaded, does nothing, because the field is nulled
        // after recycling.
        if(bitmap != null && !bitmap.isRecycled())
        {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public Bitmap getBitmapFromMemCache(String key)
    {
        return MainApplication.mLruCache.get(key);
    }

    @Override
    public void addBitmapToMemoryCache(String key, Bitmap bitmap)
    {
        // An existing entry for the key is kept, and a failed decode (null) is never cached.
        if(getBitmapFromMemCache(key) == null)
        {
            if(bitmap != null)
            {
                MainApplication.mLruCache.put(key, bitmap);
            }
        }
    }

    @Override
    public void loadBitmap(String name,View view,int width,int height)
    {
        // The previous bitmap in the shared field is released before it is overwritten by the new
        // decode.
        recycleBitmap();
        bitmap = MainApplication.decodeSampledBitmapFromFile(name,width,height);

        // The file name is used as the cache key, so later presses with the same image name find
        // it via getBitmapFromMemCache instead of decoding again.
        addBitmapToMemoryCache(String.valueOf(name), bitmap);  //將圖片放進memory cache
        if(view!=null)
        {
            if(bitmap != null)
            {
                Drawable background = new BitmapDrawable(MainApplication.getContext().getResources(), bitmap);
                // The button's alpha fraction is scaled to the 0 to 255 drawable range, so for
                // example 0.5 * 255 = 127.5 truncates to 127.
                background.setAlpha((int)(this.longPressButton.getButtonProperties().getAlphaValue()*255.0));
                view.setBackground(background);
            }
            else
            {   //解碼圖片失敗,就設成黑底
                view.setBackgroundColor(Color.BLACK);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        Log.d("VK","EVENT:"+event.getAction());

        // The raw action is compared, so ACTION_MOVE and pointer actions match no case and go
        // straight to the clicked-state and alpha steps below.
        int eventaction = event.getAction();

        switch (eventaction )
        {
            case MotionEvent.ACTION_DOWN: // 手指壓著
                // 禁止父親攔截Child事件
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // While a background reconnection is running, the press shows an alert and is
                // consumed before any sound, mode change, background change or command happens.
                ViewerActivity viewActivity = ViewerActivity.getInstance();

                if(viewActivity != null){
                    ViewerActivity viewerActivity = ViewerActivity.getInstance();

                    if(viewerActivity.isBgReconnecting()) {
                        viewerActivity.showAlert(
                                viewerActivity.getResources().getString(R.string.IDS_INFORMATION),
                                ViewerActivity.getInstance().getResources().getString(R.string.IDALERT_BOX_DISCONNECT),
                                "",
                                false);
                        return true;
                    }
                }

                // Sound stays off if the preference is empty or reading it throws, for example a
                // FileIntegrityException from the checksum check, and Boolean.valueOf is true only
                // for "true" in any letter case.
                boolean btnSoundEnable = false;
                try{
                    String btnSound = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.BUTTON_SOUND_IDX);

                    if(!btnSound.equals(""))
                        btnSoundEnable = Boolean.valueOf(btnSound);
                } catch(Exception e){
                    e.printStackTrace();
                }

                if(btnSoundEnable)
                     SoundManager.playAudio(RBSValueDefine.SOUND_BTN_IDX);

                // The pressed mode is set before the background and command steps, and the release
                // branch sets it back to 0.
                this.longPressButton.setCurrentMode(1);
                // The bounds are saved so the release branch knows a press was handled.
                rect = new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());

                // Demo mode draws the pressed image from assets and skips the timer and
                // sendCommand, so no command leaves the device.
                if(MainApplication.isDemo())
                {
                    bitmap = MainApplication.getBitmapFromAsset(this.longPressButton.getPressProperty().getImageName(),v.getWidth(),v.getHeight());
                    v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                }
                else
                {
                    // A background type of 0x01 uses a flat colour, and any other type uses the
                    // pressed image, taken from the cache first and otherwise decoded at the
                    // view's current size by loadBitmap.
                    if(this.longPressButton.getBkType() == 0x01)
                        v.setBackgroundColor(this.longPressButton.getPressProperty().getBgColor());
                    else
                    {
                        bitmap = getBitmapFromMemCache(this.longPressButton.getPressProperty().getImageName());
                        if(bitmap==null)
                            loadBitmap(this.longPressButton.getPressProperty().getImageName(),v,v.getWidth(),v.getHeight());
                        else
                            v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                    }
                    // Only a mode string equal to 00000003, ignoring case, starts the button
                    // timer, and the timer starts before command 1 is sent.
                    if(this.longPressButton.getButtonProperties().getMode().equalsIgnoreCase("00000003"))
                        this.longPressButton.createTimer();

                    this.longPressButton.sendCommand(1);
                }
                break;

            case MotionEvent.ACTION_UP: // 手指離開
            case MotionEvent.ACTION_CANCEL: // 拖拉到signal等行為
                // 禁止父親攔截Child事件
                v.getParent().requestDisallowInterceptTouchEvent(true);

                // During reconnection the release is consumed, so the current mode stays at 1 and
                // the background is not restored.
                if(ViewerActivity.getInstance().isBgReconnecting())
                    return true;

                this.longPressButton.setCurrentMode(0);

                if(rect != null)
                {
                    if(MainApplication.isDemo())
                    {
                        bitmap = MainApplication.getBitmapFromAsset(this.longPressButton.getReleaseProperty().getImageName(),v.getWidth(),v.getHeight());
                        v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                    }
                    else
                    {
                        if(this.longPressButton.getBkType() == 0x01) {
                                v.setBackgroundColor(this.longPressButton.getReleaseProperty().getBgColor());
                        } else if(v.getBackground()!=null && this.longPressButton.getBkType() ==0x00) {
                                bitmap = getBitmapFromMemCache(this.longPressButton.getReleaseProperty().getImageName());
                                if (bitmap == null)//快取沒有就從檔案載入
                                    loadBitmap(this.longPressButton.getReleaseProperty().getImageName(), v, v.getWidth(), v.getHeight());
                                else
                                    v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                        }
                    }
                }
                break;
        }

        // After the switch, ACTION_UP in mode 00000004 with an empty long-press list sends command
        // 0 and clears state, while ACTION_CANCEL in mode 00000003 clears state without sending
        // anything.
        if(this.longPressButton.isClicked())
        {
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                if(this.longPressButton.getButtonProperties().getMode().equalsIgnoreCase("00000004"))
                {
                    if(this.longPressButton.getLongPressList().isEmpty())
                    {
                        this.longPressButton.sendCommand(0);
                        this.longPressButton.clearState();
                    }
                }
            }

            if(event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                if(this.longPressButton.getButtonProperties().getMode().equalsIgnoreCase("00000003"))
                    this.longPressButton.clearState();
            }
        }


        // Alpha is applied again here because a new BitmapDrawable or background colour set above
        // starts fully opaque.
        if(v.getBackground()!=null && this.longPressButton!=null)
        {
            v.getBackground().setAlpha((int)(this.longPressButton.getButtonProperties().getAlphaValue() * 255.0));
        }
        v.invalidate();
        // Returning true consumes every event, so the view's own onTouchEvent and click handling
        // do not run.
        return true;
    }
}
