/*
 * Blanks the YP page view reached through the controller and clears the app-wide busy flag. It
 * then reports success to the page in webView through a callback script whose first argument is
 * empty and whose second is true.
 */
package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;
import app.webbridge.NativeCallbackScript;

/**
 * 清除并执行脚本的任务类。
 * 该类负责在应用的WebView中清除当前页面内容，并执行指定的JavaScript脚本，
 * 用于原生代码与Web页面之间的回调交互。
 */
public class ClearAndEvaluateTask implements Runnable {
    /**
     * This WebView receives the callback and is separate from the YP page view that gets blanked.
     */
    public final WebView webView;
    public final AppHost controller;
    public final NativeCallbackScript scriptBuilder;

    @Override
    public void run() {
        // controller must be an AppController, or this cast throws.
        WebView pageView = ((AppController) this.controller).coreView.getYPWebView().getPageView();
        pageView.loadUrl("about:blank");
        // The page is gone, so the menus may change module again.
        AppState.getInstance().setBusy(false);

        String script = scriptBuilder.buildCallbackScript("", "true");
        webView.evaluateJavascript(script, null);
    }


    /**
     * The bridge argument is not stored.
     */
    public ClearAndEvaluateTask(YpPageLoader bridge, AppHost controller, NativeCallbackScript scriptBuilder, WebView webView) {
        this.controller = controller;
        this.scriptBuilder = scriptBuilder;
        this.webView = webView;
    }
}
