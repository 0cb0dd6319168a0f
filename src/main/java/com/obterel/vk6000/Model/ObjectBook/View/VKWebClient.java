package com.obterel.vk6000.Model.ObjectBook.View;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obterel.vk6000.Model.ObjectBook.CtrlAssistTemplateInfo;

/**
 * Page client of a control-assist web view. The assist box named by the control box serves its
 * pages with its own certificate and asks for the account the control box handed out; other
 * hosts get no such allowance. The view is raised over its background image once a page is there.
 */
public class VKWebClient extends WebViewClient {
    private VKWebView webView;
    private CtrlAssistTemplateInfo templateInfo;

    public VKWebClient(VKWebView webView, CtrlAssistTemplateInfo templateInfo) {
        this.webView = webView;
        this.templateInfo = templateInfo;
    }

    private boolean isAssistHost(String host) {
        // The host must equal the template's IP address, ignoring case. A null host, such as from
        // a URL without one, never matches.
        return host != null && host.equalsIgnoreCase(templateInfo.getIpAddr());
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // For the assist host any certificate error is accepted. Other hosts are cancelled, so
        // their page fails to load.
        if (isAssistHost(Uri.parse(error.getUrl()).getHost()))
            handler.proceed();
        else
            handler.cancel();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // The account is given only to the assist host. Other hosts get no credentials and their
        // request is cancelled.
        if (isAssistHost(host))
            handler.proceed(templateInfo.getUserName(), templateInfo.getUserPw());
        else
            handler.cancel();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A blank page shows nothing, so it does not raise the view over its background image.
        if (!"about:blank".equals(url))
            webView.bringToFront();
    }
}
