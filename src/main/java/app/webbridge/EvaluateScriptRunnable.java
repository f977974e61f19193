package app.webbridge;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;

public class EvaluateScriptRunnable implements Runnable {

    public final AppHost callback;
    public final WebView webView;
    public final NativeCallbackScript call;
    public final String script;
    public final String functionName;

    public EvaluateScriptRunnable(AppHost callback, WebView webView, NativeCallbackScript call, String script, String functionName) {
        this.callback = callback;
        this.webView = webView;
        this.call = call;
        
        if (!script.startsWith("<")) {
            this.script = script;
        } else {
            this.script = "";
        }

        this.functionName = functionName;
    }

    @Override
    public void run() {
        try {          
            webView.evaluateJavascript(call.buildCallbackScript(functionName, script), null);            
        } catch (Exception e) {
            new NativeErrorReporter(e, callback, webView, call).run();
        }
    }
}
