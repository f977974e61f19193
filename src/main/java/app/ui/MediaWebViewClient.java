/*
 * WebView client for a media view that lets every URL load inside the same WebView. Its
 * constructor keeps nothing from its argument.
 */
package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.com.torvoria.android.lib.view.AbacusMediaView;

public class MediaWebViewClient extends WebViewClient {

    // 重写URL加载方法，在内部加载所有URL
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
        return false; // 不拦截URL加载，在WebView内部处理
    }

    public MediaWebViewClient(AbacusMediaView mediaView) {
    }
}
