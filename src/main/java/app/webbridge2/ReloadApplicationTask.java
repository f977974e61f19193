package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge.NativeCallbackScript;

public class ReloadApplicationTask
        implements Runnable {

    public final AppHost handler;
    public final WebView view;
    public final NativeCallbackScript request;

    public ReloadApplicationTask(AppState jsBridge, AppHost handler, WebView view, NativeCallbackScript request) {

        this.handler = handler;
        this.view = view;
        this.request = request;

    }

    @Override
    public void run() {

        try {

            AppController main = (AppController) handler;
            main.requestReset();

        } catch (Exception ex) {

            new NativeErrorReporter(ex, handler, view, request).run();

        }

    }

}
