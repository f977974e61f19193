/*
 * Bridges scanner events to the page: each callback wraps its arguments in a task and hands it to
 * the owning AppController's postRunnable, so the page update runs wherever that controller runs
 * posted work.
 */
package app.webbridge2;

import android.webkit.WebView;

import app.webbridge.CallbackHandler;

/**
 * Continuous-scan listener: each scanned text and the closing are pushed to the scanning page.
 */
public class ScanCallback implements CallbackHandler {

    public final AppController owner;
    public final WebView webView;

    public ScanCallback(AppController owner, WebView webView) {
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public void onScanned(String scanningId, String text) {
        // Passing this lets the task reach the owner and the scanning web view.
        owner.postRunnable(new ScanResultTask(this, scanningId, text));
    }

    @Override
    public void onFailure(String scanningId, String message) {
        // A failure is reported through the done task, with the message and an empty final
        // argument.
        owner.postRunnable(new ScanningDoneTask(this, scanningId, message, ""));
    }
}
