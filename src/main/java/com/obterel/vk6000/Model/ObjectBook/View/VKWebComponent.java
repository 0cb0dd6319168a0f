package com.obterel.vk6000.Model.ObjectBook.View;

import android.content.Context;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obterel.vk6000.Model.ObjectBook.UIWebComponent;

/**
 * Web view of a web component object: it opens the component's URL and follows links inside
 * itself.
 */
public class VKWebComponent extends VKWebView {
    private UIWebComponent webComponentModel;

    public VKWebComponent(Context context, UIWebComponent model, ImageView bkView, ProgressBar progress) {
        super(context, bkView, progress);
        this.webComponentModel = model;
        // A plain WebViewClient keeps followed links inside this view. It gives none of the
        // certificate or login allowance of VKWebClient.
        setWebViewClient(new WebViewClient());
    }

    @Override
    public void doConnectionFlow() {
        loadUrl(webComponentModel.getWebComponentProperties().getUrl());
    }

    /**
     * Stops the page and shows a blank one; the view stays usable, so this may run more than once.
     */
    public void close() {
        // Loading stops before the blank page replaces it.
        stopLoading();
        loadUrl("about:blank");
    }
}
