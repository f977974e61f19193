/*
 * WebView client for a YP web view that never intercepts navigation, so each URL loads in that
 * same WebView.
 */
package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.com.torvoria.android.lib.view.AbacusYPWebView;

// YP WebView客户端 - 在内部加载所有URL
public class YPWebViewClient extends WebViewClient {

    // 不拦截URL加载，在WebView内部处理
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public YPWebViewClient(AbacusYPWebView ypWebView) {
    }
}
