package com.obterel.vk6000.Model.ObjectBook.View;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obterel.vk6000.Activities.ViewerActivity;

/**
 * Web view placed on a viewer page over a background image, with a progress bar that shows while
 * a page loads. Inside a scrolling container it keeps the touches for its own page.
 */
public abstract class VKWebView extends WebView {
    protected ViewerActivity viewerActivity;
    /** Seconds a request to the control box may take. */
    protected int retrieveTimeout = 5;
    protected int retrieveCount = 0;

    private ImageView bkView;
    private ProgressBar progress;
    private ViewParent viewParent = null;

    public VKWebView(Context context, ImageView bkView, ProgressBar progress) {
        super(context);
        this.bkView = bkView;
        this.progress = progress;
        this.viewerActivity = ViewerActivity.getInstance();
    }

    /**
     * Opens the page this view shows.
     */
    public abstract void doConnectionFlow();

    public ImageView getBkView() {
        return bkView;
    }

    public void setViewParent(ViewParent viewParent) {
        this.viewParent = viewParent;
    }

    /**
     * Call this before loading a page. Pinch zoom works without on-screen buttons, and wide
     * viewport with overview mode fits the page to the view width. The chrome client drives the
     * progress bar.
     */
    public void setWebviewConfig() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        setWebChromeClient(new MyWebViewClient());
    }

    /**
     * Clears the cookies of every web view of the app.
     */
    public static void clearCookies(Context context) {
        // Removal runs asynchronously with no callback. flush writes the cookie store to storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch-down asks the container not to intercept the rest of the gesture, so drags
        // pan or zoom the page instead of scrolling the container. The request is made again on
        // each new gesture.
        if (viewParent != null && event.getActionMasked() == MotionEvent.ACTION_DOWN)
            viewParent.requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }

    /**
     * Forwards load progress, 0 to 100, to the progress bar.
     */
    public class MyWebViewClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    public void setValue(int progressValue) {
        // Without a progress bar, progress is ignored.
        if (progress == null)
            return;
        progress.setProgress(progressValue);
        // The bar shows while the page loads and hides at 100.
        if (progressValue < 100) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }
}
