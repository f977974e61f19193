package com.belvebex.donutnprince;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Robolectric's WebView runs no page. This shadow reports each loaded URL and evaluated script to
 * the {@link AppDriver}, and answers scripts as the app's own pages would: the menu pages' readiness
 * probe gets "1" once a page is loaded, every other script "null".
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  static final String MENU_PROBE = "if (window.MenuController && window.MenuController.loadMenu)";

  @RealObject WebView real;

  // ShadowWebView.loadUrl(String) hands on to loadUrl(String, Map), which reports it.

  @Implementation
  protected void loadUrl(String url, Map<String, String> headers) {
    super.loadUrl(url, headers);
    AppDriver.loaded(real, url);
  }

  @Implementation
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    AppDriver.loaded(real, baseUrl == null ? "data:" + data : baseUrl);
  }

  /** As on Android, an attached WebView's handler runs on the UI thread (Robolectric's gives null). */
  @Implementation
  protected Handler getHandler() {
    return real.isAttachedToWindow() ? new Handler(Looper.getMainLooper()) : null;
  }

  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    AppDriver.evaluated(real, script);
    if (callback != null) {
      String answer = script.startsWith(MENU_PROBE) ? (getLastLoadedUrl() != null ? "1" : "0") : "null";
      new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
    }
  }
}
