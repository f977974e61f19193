/*
 * Runnable that turns one received broadcast message into a reply script for its WebView, then
 * calls the page's broadcast callback with the target port.
 */
package app.webbridge;

public class BroadcastJsNotifier implements Runnable {

    public final WebViewTarget target;
    public final String message;

    public BroadcastJsNotifier(WebViewTarget target, String message) {
        this.target = target;
        this.message = message;
    }

    @Override
    public void run() {
        // Nothing runs once the target's WebView is null.
        if (this.target.webView != null) {
            String script = NativeCallbackScript.respondScript(this.message);
            script += "if (window.AbacusServerEngine.nativeListeningBroadcastCallBack) { AbacusServerEngine.nativeListeningBroadcastCallBack(" + this.target.port + "); }";
            this.target.webView.evaluateJavascript(script, null);
        }
    }
}
