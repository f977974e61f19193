package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge.NativeCallbackScript;

/**
 * Shows or hides the MDM view and then answers "true". Failures go to NativeErrorReporter instead
 * of that answer.
 */
public class SetVisibilityTask implements Runnable
{
    public final AppHost target;
    public final boolean visible;
    public final WebView webView;
    public final NativeCallbackScript callback;

    public SetVisibilityTask(MdmManager owner, AppHost target, boolean visible, NativeCallbackScript callback, WebView webView)
    {
        super();
        this.target = target;
        this.visible = visible;
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void run()
    {
        try {
            ((AppController) target).coreView.setMDMViewVisible(visible);

            String scriptText = callback.buildCallbackScript("", "true");
            webView.evaluateJavascript(scriptText, null);
        } catch (Exception e) {
            new NativeErrorReporter(e, target, webView, callback).run();
        }
    }
}
