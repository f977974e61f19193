package app.webbridge2;

import android.webkit.WebView;

import app.ui.ToggleCallback;
import app.webbridge.NativeCallbackScript;

/**
 * Sends a toggle's new value back to the page as the second callback argument, either "true" or
 * "false".
 */
public class BooleanJsCallback implements ToggleCallback
{
    public final WebView webView;
    public final NativeCallbackScript callback;

    public BooleanJsCallback(AppController app, NativeCallbackScript callback, WebView webView)
    {
        super();
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void onToggle(boolean newValue)
    {
        String script = this.callback.buildCallbackScript("", String.valueOf(newValue));
        this.webView.evaluateJavascript(script, null);
    }
}
