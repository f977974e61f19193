/*
 * Chrome client for a YP web view whose onJsAlert returns false, so WebView shows alerts its
 * default way. The constructor argument is not stored.
 */
package app.ui;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.view.AbacusYPWebView;

// YP WebView Chrome客户端
public class YPWebChromeClient extends WebChromeClient {
    
    // 重写JavaScript alert对话框，返回false表示交由默认处理
    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        return false;
    }

    public YPWebChromeClient(AbacusYPWebView ypWebView) {
    }
}
