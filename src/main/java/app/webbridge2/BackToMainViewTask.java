package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;

/**
 * Returns to the main native view; the menus may change module again. No answer is sent.
 */
public class BackToMainViewTask implements Runnable {

    public final AppState controller;
    public final WebView webView;
    public final AppHost host;

    public BackToMainViewTask(AppState controller, WebView webView, AppHost host) {
        this.controller = controller;
        this.webView = webView;
        this.host = host;
    }

    @Override
    public void run() {
        ((AppController) host).setViewMode(0);
        controller.setBusy(false);
        controller.setReturningToMainView(false);
    }
}
