/*
 * Builds the view for an embedded web page described by a UIWebComponent: a scaled, positioned
 * FrameLayout holding a dark backdrop, a background image, a progress spinner, a VKWebComponent
 * and a four-button navigation bar along the bottom. Unlike the assist-control template,
 * createObject creates the web view up front and ends by calling tappedFunc, which hides the image
 * and starts the web view's connection flow unless the activity is in demo mode. coverBKView shows
 * the image over everything again, and touching it then runs tappedFunc once more. The bar buttons
 * drive the web view's history, reload and home URL.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.View.VKWebComponent;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.FastDblClkProhibited;

public class CustomWebComponent {
    private FrameLayout m_frameLayout;
    public VKWebComponent m_webView;
    public ImageView m_bkView;
    public UIWebComponent webComponentModel;
    private ProgressBar progress;

    public CustomWebComponent(UIWebComponent webComponentModel)
    {
        m_webView = null;
        m_frameLayout = null;
        m_bkView = null;
        progress = null;
        this.webComponentModel = webComponentModel;
    }

    /**
     * Returns null until createObject has run.
     */
    public FrameLayout getLayout() {
        return this.m_frameLayout;
    }
    public void createObject()
    {
        double dRatio = MainApplication.getScaleRatio();
        // The scaled size, e.g. width 320 at ratio 1.5 gives 480 px, sizes both the frame and any
        // asset bitmap.
        int retH = (int) (this.webComponentModel.getWidth() * dRatio);
        int retV = (int) (this.webComponentModel.getHeight()* dRatio);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(retH, retV);
        Point pt = MainApplication.getOffsetXY();
        // Same placement rule as the assist-control template: a parent id starting with "ff" adds
        // the app offset to the scaled margins.
        if(this.webComponentModel.getParentId().startsWith("ff") && !this.webComponentModel.getParentId().startsWith("ef")) {
            lp.leftMargin = (int) (this.webComponentModel.getX() * dRatio) + pt.x;
            lp.topMargin = (int) (this.webComponentModel.getY() * dRatio) + pt.y;
        }
        else
        {
            lp.leftMargin = (int)(this.webComponentModel.getX()* dRatio);
            lp.topMargin = (int)(this.webComponentModel.getY() * dRatio);
        }


        m_frameLayout = new FrameLayout(MainApplication.getContext());
        m_frameLayout.setLayoutParams(lp);
        Log.e("margin", lp.leftMargin+" "+lp.topMargin);

        m_bkView = new ImageView(MainApplication.getContext());

        // The image fills the whole frame, including the area under the navigation bar.
        FrameLayout.LayoutParams lpp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
        m_bkView.setLayoutParams(lpp);

        // A dark vertical container is added first, so it is the lowest child and its colour shows
        // wherever nothing above it draws.
        LinearLayout wvContainer = new LinearLayout(MainApplication.getContext());
        wvContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lpw =new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        wvContainer.setLayoutParams(lpw);

        wvContainer.setBackgroundColor(Color.parseColor("#151515"));

        m_frameLayout.addView(wvContainer);


        String pathName = this.webComponentModel.getWebComponentProperties().getBackground();
        Log.e("pathName", pathName);
        // Demo mode reads the image from assets; on the live path a cache miss uses the
        // black-background loader and a hit passes through FillBitmapBackground before becoming
        // the view background.
        if (MainApplication.isDemo())
        {
            Bitmap bMap = MainApplication.getBitmapFromAsset(pathName, retH, retV);
            Drawable d = new BitmapDrawable(MainApplication.getContext().getResources(), bMap);
            m_bkView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            m_bkView.setImageDrawable(d);
        }
        else {
            Bitmap bm = this.webComponentModel.getBitmapFromMemCache(pathName);

            if (bm == null) {
                    this.webComponentModel.loadBitmapWithBlackBackground(pathName, m_bkView, retH, retV);
            }
            else {
                Bitmap b= this.webComponentModel.FillBitmapBackground(bm);
                Drawable dd = new BitmapDrawable(MainApplication.getContext().getResources(),b);
                m_bkView.setBackground(dd);
            }

        }

        m_bkView.setVisibility(View.VISIBLE);
        m_frameLayout.addView(m_bkView);

        // Same guards as the assist-control template: ignored in demo mode and on fast repeats,
        // and consumed with an alert while reconnecting. tappedFunc hides this image, so touches
        // reach it only after coverBKView has shown it again.
        m_bkView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                if((ViewerActivity.getInstance()!=null && ViewerActivity.getInstance().bDemoMode))
                {
                    return false;
                }
                if (FastDblClkProhibited.isFastDoubleClick()) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("m_bkView", "touch");
                    if(ViewerActivity.getInstance() != null) {
                        ViewerActivity ctx = ViewerActivity.getInstance();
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

        // The spinner is created here rather than on tap: a 40-unit square scaled by the ratio and
        // centred in the frame.
        progress = new ProgressBar(MainApplication.getContext());
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams((int)(40*dRatio), (int)(40*dRatio));
        Log.e("lp",progressParams.topMargin+" "+progressParams.leftMargin);
        progressParams.gravity = Gravity.CENTER;

        progress.setLayoutParams(progressParams);
        ViewGroup.LayoutParams d = wvContainer.getLayoutParams();
        Log.e("d",d.width+" "+d.height);
        m_frameLayout.addView(progress);

        progress.setMax(100);
        progress.setProgress(0);

        // Bar height in device pixels, e.g. 80 at density 2.0; the web view's bottom margin uses
        // the same value so the bar does not cover page content.
        int navigatorHeight = dpToPx(40);
        m_webView = new VKWebComponent(MainApplication.getContext(), webComponentModel, m_bkView, progress);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );

            fl.bottomMargin = navigatorHeight;
            m_webView.setLayoutParams(fl);
        if(this.webComponentModel.getParent()!=null)
            m_webView.setViewParent(this.webComponentModel.getParent());
        String objStr = this.webComponentModel.getObjId();
        m_webView.setTag(objStr);
        Log.e("obj:", "" + m_webView.getTag());
        m_webView.setWebviewConfig();

        m_frameLayout.addView(m_webView);
        // Child order is now container, image, spinner, web view; bringToFront moves the image
        // last so it covers the others until tappedFunc hides it.
        m_bkView.bringToFront();

        // Create Navigation Bar

        LinearLayout nav = new LinearLayout(MainApplication.getContext());
        nav.setOrientation(LinearLayout.HORIZONTAL);
        // A full-width strip pinned to the frame bottom by gravity, as tall as the web view's
        // bottom margin.
        FrameLayout.LayoutParams navLayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, navigatorHeight);
        navLayParams.gravity = Gravity.BOTTOM;
        nav.setLayoutParams(navLayParams);
        nav.setPadding(dpToPx(1),dpToPx(1),dpToPx(1),dpToPx(1));

        nav.setBackgroundColor(Color.parseColor("#151515"));
        // Array order fixes each button's index (0 back, 1 forward, 2 refresh, 3 home), which the
        // click switch below depends on.
        int[] navigationBtnResources = {R.drawable.navi_back, R.drawable.navi_forward, R.drawable.navi_refresh, R.drawable.navi_home};
        for(int index = 0; index < 4; index++){

            ImageButton cBtn = new ImageButton(MainApplication.getContext());
            LinearLayout.LayoutParams clParams = new LinearLayout.LayoutParams(navigatorHeight, navigatorHeight);

            // A 2 dp gap follows each button except the last.
            if(index != 3) clParams.setMarginEnd(dpToPx(2));
            cBtn.setLayoutParams(clParams);
            cBtn.setBackgroundColor(android.graphics.Color.BLACK);
            cBtn.setImageResource(navigationBtnResources[index]);

            cBtn.setPadding(0,0,0,0);
            cBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // This drawable replaces the black background colour set above.
            cBtn.setBackgroundResource(R.drawable.webview_navigation_button);
            // A copy of the loop index that the listener can capture, since the loop variable
            // keeps changing.
            int finalIndex = index;
            cBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch(finalIndex) {
                        case 3: // HOME
                            // Home loads the URL from the component's properties, read at click
                            // time.
                            m_webView.loadUrl(webComponentModel.getWebComponentProperties().getUrl());
                            break;
                        case 2: // REFRESH
                            m_webView.reload();
                            break;
                        case 1: // FORWARD
                            // Forward and back check the history first, so at either end of it
                            // they do nothing.
                            if(m_webView.canGoForward())
                                m_webView.goForward();
                            break;
                        case 0: // BACK
                            if(m_webView.canGoBack() )
                                m_webView.goBack();
                            break;
                        default:
                            break;
                    }
                }
            });

            nav.addView(cBtn);
        }

        // Added last, the bar is drawn above the web view and the image.
        m_frameLayout.addView(nav);

        // Starts the connection at once instead of waiting for a tap, which also hides the image
        // just brought to front.
        this.tappedFunc();
    }


    /**
     * In demo mode it returns before hiding the image, so the background stays shown and no
     * connection is made.
     */
    public void tappedFunc() {

        if((ViewerActivity.getInstance()!=null && ViewerActivity.getInstance().bDemoMode))
        {
            return;
        }

        m_bkView.setVisibility(View.GONE);
        m_webView.doConnectionFlow();


    }

    /**
     * bringToFront makes the image the last child, drawn above the navigation bar as well; a later
     * touch on it calls tappedFunc again.
     */
    public void coverBKView(){
        m_bkView.setVisibility(View.VISIBLE);
        m_bkView.bringToFront();
    }
    public void updateLayoutParam(String tag){
        // The cast holds because createObject gave the web view FrameLayout params; only the
        // height changes, to wrap its content, so the width and bottom margin are kept.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) m_webView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        m_webView.setLayoutParams(layoutParams);
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel, e.g. 1 dp at density
     * 2.625 gives 3.
     */
    public static int dpToPx(int dp) {
        float density = MainApplication.getContext().getResources()
                .getDisplayMetrics()
                .density;
        return Math.round((float) dp * density);
    }

    public enum NavigationBtnType {
        NAVI_FORWARD,NAVI_BACK,NAVI_REFRESH,NAVI_HOME
    }

}
