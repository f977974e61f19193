package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge.NativeCallbackScript;

public class OrientationTask
        implements Runnable {

    public final AppHost handler;
    public final int orientation;
    public final NativeCallbackScript request;
    public final WebView webView;

    public OrientationTask(AppState jsBridge, AppHost handler, int orientation, NativeCallbackScript request, WebView webView) {

        this.handler = handler;
        this.orientation = orientation;
        this.request = request;
        this.webView = webView;

    }

    @Override
    public void run() {

        try {

            AppController main = (AppController) handler;
            main.coreView.setDeviceOrientation(orientation);
            main.updateOrientation();

            String script = request.buildCallbackScript("", "true");
            webView.evaluateJavascript(script, null);

        } catch (Exception ex) {

            new NativeErrorReporter(ex, handler, webView, request).run();

        }

    }

}
