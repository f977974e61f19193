/*
 * Chrome client for a YP web view whose onJsAlert returns false, which leaves alerts to WebView's
 * default handling. Its constructor keeps nothing.
 */
package app.ui;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.view.AbacusYPWebView;

public class YPWebChromeClientNoAlert extends WebChromeClient {

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        return false;
    }

    public YPWebChromeClientNoAlert(AbacusYPWebView ypWebView) {
    }
}
