/*
 * Applies a requested device orientation to the core view, has the controller update its layout,
 * and then answers the request by running the callback script on the web view directly. Because it
 * calls WebView.evaluateJavascript, it must run on the UI thread.
 */
package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge.NativeCallbackScript;

public class OrientationTask
        implements Runnable {

    public final AppHost host;
    public final int orientation;
    public final NativeCallbackScript request;
    public final WebView webView;

    public OrientationTask(AppState jsBridge, AppHost host, int orientation, NativeCallbackScript request, WebView webView) {

        this.host = host;
        this.orientation = orientation;
        this.request = request;
        this.webView = webView;

    }

    @Override
    public void run() {

        try {

            AppController main = (AppController) host;
            main.coreView.setDeviceOrientation(orientation);
            main.updateOrientation();

            String script = request.buildCallbackScript("", "true");
            webView.evaluateJavascript(script, null);

        } catch (Exception ex) {

            // The error report runs inline instead of being posted.
            new NativeErrorReporter(ex, host, webView, request).run();

        }

    }

}
