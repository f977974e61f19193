/*
 * Copies the page view's pinchZoomEnabled flag into the WebView's built-in zoom controls setting.
 * The flag is read when run executes, not when the task is constructed.
 */
package app.ui;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.view.EBookPageView;

public class ZoomSettingTask implements Runnable {
  public final EBookPageView pageView;
  public final WebView webView;

  @Override
  public void run() {
    // 设置内置缩放控件，根据pinchZoomEnabled状态决定是否启用原生缩放
    webView.getSettings().setBuiltInZoomControls(this.pageView.pinchZoomEnabled);
  }

  public ZoomSettingTask(EBookPageView pageView, WebView webView) {
    this.pageView = pageView;
    this.webView = webView;
  }
}
