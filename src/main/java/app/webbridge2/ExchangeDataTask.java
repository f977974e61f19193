package app.webbridge2;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.view.AbacusWebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge.NativeCallbackScript;

/**
 * Dispatches "mdmRequestData" and always sends the response into the MDM view, whichever web view
 * asked.
 */
public class ExchangeDataTask implements Runnable
{
    public final AppHost target;
    public final WebView webView;
    public final NativeCallbackScript callback;

    public ExchangeDataTask(MdmManager owner, AppHost target, WebView webView, NativeCallbackScript callback)
    {
        super();
        this.target = target;
        this.webView = webView;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        try {
            AppState.getInstance().putPageData(this.target, this.webView, "mdmRequestData", this.callback.nativeRequest);

            AbacusWebView mdmWebView = ((AppController) this.target).coreView.getMDMWebView();
            String scriptText = NativeCallbackScript.respondScript(this.callback.nativeRequest);
            scriptText += "if (window.MDMEngine && window.MDMEngine.EXCHANGE_DATA_HANDLER) { MDMEngine.EXCHANGE_DATA_HANDLER(); }";
            mdmWebView.evaluateScript(scriptText);
        } catch (Exception e) {
            new NativeErrorReporter(e, this.target, this.webView, this.callback).run();
        }
    }
}
