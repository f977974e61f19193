package app.webbridge2;

import android.view.View;
import android.webkit.WebView;

import com.google.gson.Gson;

import biz.source_code.base64Coder.Base64Coder;
import hk.com.torvoria.android.lib.data.pz.Headline;
import hk.com.torvoria.android.lib.data.pz.Headlines;
import hk.com.torvoria.android.lib.data.pz.UserInfo;
import hk.com.torvoria.android.lib.logic.ProjectZeroLogicController;

import app.response.AppHost;
import app.webbridge.NativeCallbackScript;

import java.util.List;

/**
 * Builds bridge tasks for headlines, login and hiding the main web view.
 */
public class JsBridgeHelper
{
    public static JsBridgeHelper instance = null;

    public static JsBridgeHelper getInstance()
    {
        if (JsBridgeHelper.instance == null)
            JsBridgeHelper.instance = new JsBridgeHelper();
        return JsBridgeHelper.instance;
    }

    public Runnable createHeadlinesTask(AppHost app, WebView webView, NativeCallbackScript callback)
    {
        // Only the Base64 text before the first "|" is decoded as Headlines JSON.
        String data = callback.nativeRequest;
        String dataStr = data.split("\\|")[0];
        String json = Base64Coder.decodeString(dataStr);
        Headlines headlines = new Gson().fromJson(json, Headlines.class);
        List<Headline> contents = headlines.headlines;

        AppController engine = (AppController) app;
        // Headlines are shown when the task is built, on the calling thread. Only the "true"
        // callback is deferred.
        engine.showHeadlines(contents);
        return engine.buildCallbackTask(webView, callback, "true");
    }

    public Runnable createLoginTask(AppHost app, WebView webView, NativeCallbackScript callback)
    {
        String data = callback.nativeRequest;
        String authStr = data.split("\\|")[0];
        // The first "|" field is Base64 JSON for UserInfo. The user info and login status are
        // updated before the callback task is returned.
        authStr = Base64Coder.decodeString(authStr);
        UserInfo ui = new Gson().fromJson(authStr, UserInfo.class);

        ProjectZeroLogicController logic = ProjectZeroLogicController.getInstance();
        logic.setUserInfo(ui);

        AppController controller = (AppController) app;
        controller.refreshLoginStatus();

        return controller.buildCallbackTask(webView, callback, "true");
    }

    public Runnable hideAndBlankTask(final AppHost app)
    {
        return new Runnable() {
            @Override
            public void run()
            {
                AppController engine = (AppController) app;
                // Hides the view before blanking it, so the blank load is not seen. The static
                // hideAndBlank does the same steps right away.
                engine.mainWebView.setVisibility(View.INVISIBLE);
                engine.mainWebView.webView.loadUrl("about:blank");
            }
        };
    }

    public static void hideAndBlank(AppHost app)
    {
        AppController engine = (AppController) app;
        engine.mainWebView.setVisibility(View.INVISIBLE);
        engine.mainWebView.webView.loadUrl("about:blank");
    }
}
