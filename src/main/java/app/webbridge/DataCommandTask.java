/*
 * Dispatches one short command string from the web page to native work and hands the resulting
 * runnable to the AppController host. GUD and GSK serialize the current user or selected kid with
 * Gson, Base64-encode it and wrap it in a callback task. GCLUID replies with the settings user id
 * as text. SUID and LE only forward nativeRequest to analytics. Unknown commands and any thrown
 * error become a NativeErrorReporter, and postRunnable is called once per run whatever the branch.
 */
package app.webbridge;

import android.webkit.WebView;

import com.google.gson.Gson;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge2.AppController;
import app.webbridge2.JsBridgeHelper;

import biz.source_code.base64Coder.Base64Coder;
import hk.com.torvoria.android.lib.data.pz.Kid;
import hk.com.torvoria.android.lib.data.pz.UserInfo;
import hk.com.torvoria.android.lib.logic.ProjectZeroLogicController;

public class DataCommandTask implements Runnable {

    public final String command;
    public final NativeCallbackScript request;
    public final AppHost callback;
    public final WebView webView;

    public DataCommandTask(AppHost callback, WebView webView, String command, NativeCallbackScript request) {
        this.command = command;
        this.request = request;
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void run() {
        Runnable task;
        try {
            // Matching is exact and case-sensitive. The branches that cast callback need it to be
            // an AppController; otherwise the cast failure is caught below.
            switch (command) {
                case "SUD":
                    task = JsBridgeHelper.getInstance().createLoginTask(callback, webView, request);
                    break;
                case "SHS":
                    task = JsBridgeHelper.getInstance().createHeadlinesTask(callback, webView, request);
                    break;
                case "GUD": {
                    JsBridgeHelper.getInstance();
                    UserInfo userInfo = ProjectZeroLogicController.getInstance().getUserInfo();
                    // A missing user yields the Base64 of "{}" rather than no payload, so the page
                    // still decodes valid JSON.
                    String encoded = Base64Coder.encodeString(userInfo != null ? new Gson().toJson(userInfo) : "{}");
                    task = ((AppController)callback).buildCallbackTask(webView, request, encoded);
                    break;
                }
                case "GSK": {
                    JsBridgeHelper.getInstance();
                    Kid selectedKid = ProjectZeroLogicController.getInstance().getSelectedKid();
                    String encoded = Base64Coder.encodeString(selectedKid != null ? new Gson().toJson(selectedKid) : "{}");
                    task = ((AppController)callback).buildCallbackTask(webView, request, encoded);
                    break;
                }
                case "GCLUID": {
                    JsBridgeHelper.getInstance();
                    // Concatenating with the empty string turns the id into its string form before
                    // it is sent as the reply payload.
                    String userId = "" + ((AppController)callback).settings.getCurrentUserId();
                    task = ((AppController)callback).buildCallbackTask(webView, request, userId);
                    break;
                }
                case "SUID":
                    JsBridgeHelper.getInstance();
                    // request.nativeRequest is forwarded unchanged and no reply is built, so task stays
                    // null.
                    ProjectZeroLogicController.getInstance().getAnalyticsInterface().setUserId(request.nativeRequest);
                    task = null;
                    break;
                case "LE":
                    JsBridgeHelper.getInstance();
                    // The event name is taken straight from nativeRequest and logged with no
                    // parameters.
                    ProjectZeroLogicController.getInstance().getAnalyticsInterface().logEvent(request.nativeRequest, null);
                    task = null;
                    break;
                case "CPZLV":
                    task = JsBridgeHelper.getInstance().hideAndBlankTask(callback);
                    break;
                default:
                    // Thrown only to reach the catch below, which turns it into an error reply for
                    // this request.
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable th) {
            // Catching Throwable also covers cast failures and errors from the singletons, so
            // every failure is reported against the same request and WebView.
            task = new NativeErrorReporter(th, callback, webView, request);
        }
        ((AppController)callback).postRunnable(task);
    }
}
