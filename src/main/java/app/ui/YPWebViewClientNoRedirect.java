/*
 * WebView client for a YP web view whose shouldOverrideUrlLoading always returns false, so URLs
 * load in place. The constructor keeps nothing.
 */
package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.com.torvoria.android.lib.view.AbacusYPWebView;

public class YPWebViewClientNoRedirect extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // 在WebView内部加载URL，不跳转外部浏览器
        return false; // 不拦截URL加载
    }

    public YPWebViewClientNoRedirect(AbacusYPWebView ypWebView) {
    }
}
