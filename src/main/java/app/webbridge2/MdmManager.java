package app.webbridge2;

import android.webkit.WebView;

import com.google.gson.Gson;

import biz.source_code.base64Coder.Base64Coder;
import hk.com.torvoria.android.lib.view.AbacusWebView;

import app.response.AppConfig;
import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge.FileUtils;
import app.webbridge.NativeCallbackScript;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Shared state for the MDM exchange between web views: login flag, last exchange data, and one
 * pending callback.
 */
public class MdmManager
{
    public static MdmManager instance = null;
    public final HashSet<WebView> webViews;

    public boolean loggedIn = false;
    public String exchangeData = "{}";

    public WebView pendingWebView = null;
    public NativeCallbackScript pendingCallback = null;
    public boolean initialized = false;

    /**
     * Creates the shared instance on first call and returns that same instance afterwards.
     */
    public static MdmManager getInstance()
    {
        if (MdmManager.instance == null)
            MdmManager.instance = new MdmManager();
        return MdmManager.instance;
    }

    public MdmManager()
    {
        super();
        new HashMap<String, String>();
        this.loggedIn = false;
        this.webViews = new HashSet<WebView>();

        this.pendingWebView = null;
        this.pendingCallback = null;
    }

    /**
     * Returns null unless both a web view and a callback are pending. Both are cleared either way,
     * so a pending callback runs at most once.
     */
    public Runnable runPendingExchange(final AppHost app)
    {
        Runnable task = null;

        if ( this.pendingWebView != null && this.pendingCallback != null )
            task = ((AppController) app).buildCallbackTask(this.pendingWebView, this.pendingCallback, "true");

        this.pendingWebView = null;
        this.pendingCallback = null;

        return task;
    }

    public Runnable setLoggedIn(final AppHost app, final WebView webView, final NativeCallbackScript callback)
    {
        String data = callback.nativeRequest;
        // Only the text before the first "|" counts. For example, "true|x" sets loggedIn, while
        // "false" or "" clears it.
        String authStr = data.split("\\|")[0];
        this.loggedIn = authStr.equals("true");

        return new Runnable() {
            @Override
            public void run()
            {
                try {
                    ((AppController) app).coreView.getEBookPageView().refresh();

                    String scriptText = callback.buildCallbackScript("", "true");
                    webView.evaluateJavascript(scriptText, null);
                } catch (Exception e) {
                    new NativeErrorReporter(e, app, webView, callback).run();
                }
            }
        };
    }

    public Runnable parseExchangeData(final AppHost app, final WebView webView, final NativeCallbackScript callback)
    {
        // nativeRequest holds Base64-encoded JSON. The decoded text is stored before parsing, so it
        // stays even if Gson then throws.
        this.exchangeData = Base64Coder.decodeString(callback.nativeRequest);
        HashMap<String, String> dataMap = new Gson().fromJson(this.exchangeData, NativeCallbackScript.mapType);

        return ((AppController) app).buildCallbackTask(webView, callback, "true");
    }

    public Runnable createExchangeTask(final AppHost app, final WebView webView, final NativeCallbackScript callback)
    {
        // initialized is set only when a returned task runs, so tasks built before that all
        // rewrite launch parameter 4.
        if ( !this.initialized )
        {
			HashMap<String, String> customConfig = new HashMap<String, String>();
			customConfig.put("appname", "MDM");
			String params = AppState.getInstance().buildParams(((AppController) app).settings, customConfig);
			params = Base64Coder.encodeString(params);

			AppState.getInstance().nativeViewSettings.put(4, params);
        }

        AppConfig settings = ((AppController) app).settings;
        File appDir = new File(settings.localPath);
        File mdmHome = new File(appDir, "index.html");
        // The MDM page is index.html in the app's local directory.
        final String url = "file://" + FileUtils.toFileUrlPath(mdmHome);

        return new Runnable() {
            @Override
            public void run()
            {
                try {
                    AppState.getInstance().putPageData(app, webView, "mdmRequestData", callback.nativeRequest);
                    AbacusWebView mdmWebView = ((AppController) app).coreView.getMDMWebView();
                    // A request from the web view held by getMDMWebView is answered in every
                    // registered web view.
                    if ( mdmWebView.getWebView() == webView ) // MAIN APP
                    {
                        for (WebView mdmwv : MdmManager.this.webViews)
                        {
                            String scriptText = NativeCallbackScript.respondScript(callback.nativeRequest);
                            scriptText += "if (window.MDMEngine && window.MDMEngine.EXCHANGE_DATA_HANDLER) { MDMEngine.EXCHANGE_DATA_HANDLER(); }";
                            mdmwv.evaluateJavascript(scriptText, null);
                        }
                    }
                    else
                    {
                        // MDM APP
                        if ( !MdmManager.this.initialized )
                        {
                            MdmManager.this.initialized = true;
                            ((AppController) app).coreView.getMDMWebView().getWebView().loadUrl(url);
                        }
                        else
                        {
                            String scriptText = NativeCallbackScript.respondScript(callback.nativeRequest);
                            scriptText += "if (window.MDMEngine && window.MDMEngine.EXCHANGE_DATA_HANDLER) { MDMEngine.EXCHANGE_DATA_HANDLER(); }";
                            mdmWebView.evaluateScript(scriptText);
                        }
                    }
                } catch (Exception e) {
                    new NativeErrorReporter(e, app, webView, callback).run();
                }
            }
        };
    }
}
