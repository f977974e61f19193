package app.webbridge2;

import android.webkit.WebView;

import app.ui.ResultCallback;
import app.webbridge.NativeCallbackScript;

/**
 * Keeps the callback script and its web view. The controller argument is not stored.
 */
public class ScriptCallback implements ResultCallback
{
    public final WebView webView;
    public final NativeCallbackScript callback;

    public ScriptCallback(AppController app, NativeCallbackScript callback, WebView webView)
    {
        super();
        this.callback = callback;
        this.webView = webView;
    }
}
