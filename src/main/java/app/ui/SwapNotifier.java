/*
 * Calls window.onswap, when a page defines it, in each non-null WebView of the given list. The
 * core view argument is not kept.
 */
package app.ui;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.view.AbacusCoreView;

import java.util.List;

public class SwapNotifier implements Runnable {

    public final List<WebView> webViews;

    public SwapNotifier(AbacusCoreView coreView, List<WebView> siblingWebViews) {
        this.webViews = siblingWebViews;
    }

    @Override
    public void run() {
        // The guard keeps pages that lack onswap from raising a JavaScript error.
        String script = "if (window.onswap) { window.onswap(); }";

        for (WebView someWebView : this.webViews) {
            if (someWebView != null) {
                someWebView.evaluateJavascript(script,null);
            }
        }

    }
}
