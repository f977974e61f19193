package app.webbridge2;

import android.webkit.WebView;

import app.ui.ReadyCallback;
import app.webbridge.NativeCallbackScript;

/**
 * Answers the page with two empty arguments once notifyReady is called.
 */
public class VoidScriptCallback implements ReadyCallback
{
    public final WebView webView;
    public final NativeCallbackScript callback;

    public VoidScriptCallback(AppController app, NativeCallbackScript callback, WebView webView)
    {
        super();
        this.callback = callback;
        this.webView = webView;
    }

	@Override
	public void notifyReady()
	{
        String script = this.callback.buildCallbackScript("", "");
        this.webView.evaluateJavascript(script, null);
    }
}
