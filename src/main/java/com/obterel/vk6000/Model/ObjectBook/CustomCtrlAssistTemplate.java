/*
 * Builds the on-screen view for an assist control described by a UIAssistControlTemplate.
 * createObject sizes and places a FrameLayout from the model's scaled geometry and fills it with a
 * background image. The web view is created later, when that image is touched: the touch listener
 * runs tappedFunc, which adds a progress spinner and a VKCtrlAssistWebView to the same frame and
 * starts the web view's connection flow. createObject must run before tappedFunc, because
 * m_frameLayout starts null and tappedFunc adds children to it. Demo mode loads images from
 * packaged assets and keeps the web view from connecting.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.View.VKCtrlAssistWebView;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.FastDblClkProhibited;

/**
 * Holds one control's views; the public web view and background fields stay null until
 * createObject and tappedFunc set them.
 */
public class CustomCtrlAssistTemplate {
    private FrameLayout m_frameLayout;
    public VKCtrlAssistWebView m_webView;
    public ImageView m_bkView;
    private ProgressBar progress;
    public UIAssistControlTemplate ctrlAssistDataModel;

    public CustomCtrlAssistTemplate(UIAssistControlTemplate ctrlAssistDataModel)
    {
        m_webView = null;
        m_frameLayout = null;
        m_bkView = null;
        progress = null;
        this.ctrlAssistDataModel = ctrlAssistDataModel;
    }

    public void createObject()
    {
        // Model geometry is multiplied by the app-wide scale ratio and truncated to whole pixels,
        // e.g. width 200 at ratio 1.5 gives 300.
        double dRatio = MainApplication.getScaleRatio();

        int retH = (int) (this.ctrlAssistDataModel.getWidth() * dRatio);
        int retV = (int) (this.ctrlAssistDataModel.getHeight()* dRatio);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(retH, retV);
        Point pt = MainApplication.getOffsetXY();
        // A parent id starting with "ff" adds the app offset to the scaled margins; otherwise the
        // margins are the scaled coordinates alone. Example: x 100, ratio 1.5, offset.x 20 gives
        // leftMargin 170 in the first case and 150 in the second.
        if(this.ctrlAssistDataModel.getParentId().startsWith("ff") && !this.ctrlAssistDataModel.getParentId().startsWith("ef")) {
            lp.leftMargin = (int) (this.ctrlAssistDataModel.getX() * dRatio) + pt.x;
            lp.topMargin = (int) (this.ctrlAssistDataModel.getY() * dRatio) + pt.y;
        }
        else
        {
            lp.leftMargin = (int)(this.ctrlAssistDataModel.getX()* dRatio);
            lp.topMargin = (int)(this.ctrlAssistDataModel.getY() * dRatio);
        }
        Log.e("margin", lp.leftMargin+" "+lp.topMargin);

        m_bkView = new ImageView(MainApplication.getContext());

        m_frameLayout = new FrameLayout(MainApplication.getContext());
        m_frameLayout.setLayoutParams(lp);

        Log.e("devName", ""+this.ctrlAssistDataModel.getAssistCtrlProperties().getDeviceInfo().getName());
        String pathName = this.ctrlAssistDataModel.getAssistCtrlProperties().getBackground();
        Log.e("pathName", pathName);
        // Demo mode decodes the image from assets at the scaled size and shows it centred without
        // upscaling; otherwise the model's memory cache is tried first.
        if (MainApplication.isDemo())
        {
            Bitmap bMap = MainApplication.getBitmapFromAsset(pathName, retH, retV);
            Drawable d = new BitmapDrawable(MainApplication.getContext().getResources(), bMap);
            m_bkView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            m_bkView.setImageDrawable(d);
        }
        else {
            Bitmap bm = this.ctrlAssistDataModel.getBitmapFromMemCache(pathName);

            // On a cache miss the model's loadBitmap is given the view and target size to fill; on
            // a hit the cached bitmap becomes the view background, which stretches to the view
            // bounds instead of following a scale type.
            if (bm == null)
                this.ctrlAssistDataModel.loadBitmap(pathName, m_bkView, retH, retV);
            else {
                Drawable d = new BitmapDrawable(MainApplication.getContext().getResources(), bm);
                m_bkView.setBackground(d);
            }
        }

        // Returning false leaves the touch for other handlers; it is consumed only when the
        // disconnect alert is shown. Touches in demo mode and rapid repeat taps are ignored.
        m_bkView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                if((ViewerActivity.getInstance()!=null && ViewerActivity.getInstance().bDemoMode))
                {
                    return false;
                }
                if (FastDblClkProhibited.isFastDoubleClick()) {
                    return false;
                }
                // Only the down event acts, so one tap builds the web view once rather than again
                // on move and up events.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("m_bkView", "touch");
                    if(ViewerActivity.getInstance() != null) {
                        ViewerActivity ctx = ViewerActivity.getInstance();
                        // While the activity is reconnecting in the background, the tap shows an
                        // information alert instead of creating the web view.
                        if(ctx.isBgReconnecting()){
                            ctx.showAlert(ctx.getResources().getString(R.string.IDS_INFORMATION),
                                    ViewerActivity.getInstance().getResources().getString(R.string.IDALERT_BOX_DISCONNECT), "", false);
                            return true;
                        }
                    }
                    tappedFunc();
                }

                return false;
            }
        });


        // Added without layout params, the image gets the FrameLayout default of filling the
        // frame.
        m_frameLayout.addView(m_bkView);


    }

    public void tappedFunc() {
        Log.e("xx", "in tap func");
        double dRatio = MainApplication.getScaleRatio();

        this.ctrlAssistDataModel.getWidth();
        this.ctrlAssistDataModel.getHeight();
        this.ctrlAssistDataModel.getX();
        this.ctrlAssistDataModel.getY();
        progress = new ProgressBar(MainApplication.getContext());
        // The spinner is a 40-unit square scaled by the same ratio (60 px at 1.5), centred in the
        // frame by gravity.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(40*dRatio), (int)(40*dRatio));
        Log.e("lp",lp.topMargin+" "+lp.leftMargin);
        lp.gravity = Gravity.CENTER;

        progress.setLayoutParams(lp);
        ViewGroup.LayoutParams d = m_frameLayout.getLayoutParams();
        Log.e("d",d.width+" "+d.height);
        m_frameLayout.addView(progress);
        progress.setMax(100);
        progress.setProgress(0);

        // The web view is handed the background view and the spinner, and is tagged with the
        // model's object id.
        m_webView = new VKCtrlAssistWebView(MainApplication.getContext(), ctrlAssistDataModel, m_bkView, progress);
        if(this.ctrlAssistDataModel.getParent()!=null)
            m_webView.setViewParent(this.ctrlAssistDataModel.getParent());
        String objStr = this.ctrlAssistDataModel.getObjId();
        m_webView.setTag(objStr);
        Log.e("obj:", "" + m_webView.getTag());
        m_webView.setWebviewConfig();

        m_frameLayout.addView(m_webView);
        // bringToFront moves the image to the last child, so it is drawn over the newly added web
        // view.
        m_bkView.bringToFront();
        // In demo mode the web view is built and configured but never connects.
        if((ViewerActivity.getInstance()!=null && ViewerActivity.getInstance().bDemoMode))
        {
            return;
        }
        m_webView.doConnectionFlow();
    }

    public FrameLayout get_mframeLayout() {
        return m_frameLayout;
    }

    public void set_mframeLayout(FrameLayout m_frameLayout) {
        this.m_frameLayout = m_frameLayout;
    }
}
