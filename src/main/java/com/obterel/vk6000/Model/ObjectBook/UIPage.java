/*
 * Builds a page view: an ImageView scaled and placed using the application's scale ratio and
 * screen offset, with a touch listener that leaves the viewer after a sustained press. The
 * background is either an image or a solid colour, and the page's child objects are then created
 * through its ObjectBook. In demo mode the background image comes from assets; otherwise the
 * memory cache is tried before falling back to loadBitmap. The stop methods pass straight to the
 * object book, and updateContent makes the viewer jump to this page.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;

public class UIPage extends UIBasePage {
    @Override
    public void createObject() {
        super.createObject();
        ImageView out = new ImageView(MainApplication.getContext());
        setObjView(out);

        // The size goes through convertScaledLayoutParam, while the margins below are scaled by
        // hand and then shifted by the global offset.
        Point layoutParam = new Point(0, 0);
        layoutParam.x = getWidth();
        layoutParam.y = getHeight();
        layoutParam = MainApplication.convertScaledLayoutParam(layoutParam);

        double scaleRatio = MainApplication.getScaleRatio();
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(layoutParam.x, layoutParam.y);

        Point offsetXY = MainApplication.getOffsetXY();
        // The cast truncates after scaling and before the offset is added. For example, x=101,
        // ratio 1.5 and offset.x=20 give 151 + 20 = 171.
        int leftMargin  = (int) (getX() * scaleRatio) + offsetXY.x;
        int topMargin   = (int) (getY() * scaleRatio) + offsetXY.y;
        param.leftMargin = leftMargin;
        param.topMargin = topMargin;


        out.setLayoutParams(param);


        Bitmap bitmap = null;
        String filePath = getPageProperties().getBackgroundImg();
        int bkType = getPageProperties().getBkType();
        int backgroundColor = getPageProperties().getBackgroundColor();

        // Posted with a delay on ACTION_DOWN; it runs only if no UP or CANCEL removes it first.
        Runnable longPressed = new Runnable() {
            public void run() {
                Log.i("VK", "Exit Viewer");
                ViewerActivity.getInstance().onLongPressed();
            }
        };

        // The no-argument Handler posts to the looper of the thread running createObject, which is
        // where longPressed will run.
        Handler handler = new Handler();
        out.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                String timeoutDefine = "";
                // The preference is read again on every touch event. If it throws, an alert offers
                // a return to the start page, and false is returned without scheduling anything.
                try{
                    timeoutDefine = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.PREF_LONG_PRESS_TIME_IDX)	;
                }catch(FileIntegrityException e){
                    e.createBackToStartPageAlert(ViewerActivity.getInstance()).show();

                    return false;
                }
                // Precedence: 1000 ms in demo mode, else the min_long_press_time resource in
                // seconds times 1000. A non-empty preference, also in seconds, overrides both; for
                // example "3" becomes 3000 ms. A non-numeric preference makes parseInt throw.
                int timeout = 1000;
                if(!MainApplication.isDemo()){
                    timeout = ViewerActivity.getInstance().getResources().getInteger(R.integer.min_long_press_time) * 1000;
                }

                if(!timeoutDefine.isEmpty()){
                    timeout = Integer.parseInt(timeoutDefine) * 1000;
                }

                // MOVE events are ignored, so a finger that drifts while held still triggers the
                // exit. Returning true for every event keeps the UP and CANCEL events coming to
                // this view.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handler.postDelayed(longPressed, timeout);
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(longPressed);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(longPressed);
                        break;
                }
                return true;
            }
        });

        // bkType 0 selects the background image; any other value uses backgroundColor.
        if(MainApplication.isDemo()){
            if(bkType == 0){
                Bitmap assetsBitmap = MainApplication.getBitmapFromAsset(filePath, layoutParam.x, layoutParam.y);
                out.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), assetsBitmap));
            }else{
                out.setBackgroundColor(backgroundColor);
            }
        }else{
            if (bkType == 0) {
                // A cache hit is applied at once; a miss hands the file, view and scaled size to
                // loadBitmap.
                bitmap = getBitmapFromMemCache(filePath);
                if (bitmap == null) {
                    loadBitmap(filePath, out, layoutParam.x, layoutParam.y);
                } else {
                    out.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
                }
            } else {
                out.setBackgroundColor(backgroundColor);
            }
        }


        // Child objects are created only after the page view and its background are set up.
        getObjectBook().createUIObjects();
    }

    public void stopAllStreaming(){
        getObjectBook().stopAllStreaming();
    }

    public void stopAllBtnVideo(){
        getObjectBook().stopAllButtonVideo();
    }

    public void stopVEPreviewTask(){
        getObjectBook().stopVEPreviewTask();
    }

    public void stopWebView(){
        getObjectBook().stopWebView();
    }

    /**
     * protocolInfo is ignored; the only effect is a jump to this page's id, and only while a
     * ViewerActivity instance exists.
     */
    @Override
    public void updateContent(ProtocolInfo protocolInfo){
        if(ViewerActivity.getInstance()!=null)
            ViewerActivity.getInstance().jumpPage(getObjId());
    }
}
