/*
 * WebView client for an HTML window that never intercepts navigation, so every URL loads in the
 * same WebView. The constructor argument is not stored.
 */
package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.com.torvoria.android.lib.view.HtmlWindowView;

// HTML窗口WebView客户端 - 在内部加载所有URL
public class HtmlWebViewClient extends WebViewClient {

    // 重写URL加载方法，在内部加载所有URL
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return false; // 不拦截URL加载，在WebView内部处理
    }

    public HtmlWebViewClient(HtmlWindowView htmlWindowView) {
    }
}
