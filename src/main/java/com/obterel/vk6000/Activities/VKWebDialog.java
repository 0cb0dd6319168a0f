/*
 * Shows a web page in a borderless, non-cancelable dialog with a close button and a progress bar
 * driven by page-load progress. The constructor inflates the layout, configures and loads the
 * WebView, and installs a chrome client that forwards progress to setValue. It also installs a
 * WebView client for certificate errors, then sizes the window to the device resolution. Back
 * moves through the WebView history before it dismisses the dialog.
 */
package com.obterel.vk6000.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.R;

public class VKWebDialog extends Dialog {

    String url;
    WebView webView;
    ProgressBar progress;
    public VKWebDialog(final Context context, String _url) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_web);
        url = _url;
        // Not cancelable, so touching outside does not close it. Closing goes through the close
        // button or the override in onBackPressed.
        setCancelable(false);
        ImageButton closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        progress = findViewById(R.id.webProgressBar);

        // The bar runs from 0 to 100, the same range WebChromeClient reports, and starts empty.
        progress.setMax(100);

        progress.setProgress(0);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // A wide viewport with overview mode lays pages out at their declared width and zooms out
        // to fit. Pinch zoom stays on, while the on-screen zoom buttons are hidden.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new MyWebViewClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("SSL certification is invalid.");
                builder.setPositiveButton("continue", (dialog, which) -> {
                    //Ignore SSL certificate errors
                    handler.proceed();
                });

                builder.setNegativeButton("cancel", (dialog, which) -> {
                    handler.cancel();
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Width and height go into the window's attributes object, set to the device resolution
        // from MainApplication and centered. The transparent background removes the default dialog
        // frame.
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        Point size = MainApplication.getDeviceResolution();
        lp.width = size.x;
        lp.height = size.y;
        lp.gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first. Only when nothing is left to go back to does
        // it close the dialog.
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            dismiss();
        }
    }

    /**
     * A WebChromeClient that only forwards load progress to setValue before the default handling
     * runs.
     */
    private class MyWebViewClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Any value below 100 keeps the bar shown, and 100 hides it with GONE so it frees its space.
     * For example, 40 shows the bar at 40, and 100 removes it until a new load reports a lower
     * value.
     */
    public void setValue(int progressValue) {
        progress.setProgress(progressValue);
        if(progressValue < 100){
            progress.setVisibility(View.VISIBLE);
        }else{
            progress.setVisibility(View.GONE);
        }
    }
}
