/*
 * Delivers a native result to a WebView script: the constructor sanitises the response, and run
 * evaluates the callback script built from the error message and response, running a
 * NativeErrorReporter inline if evaluation throws.
 */
package app.webbridge;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;

public class EvaluateScriptRunnable implements Runnable {

    public final AppHost callback;
    public final WebView webView;
    public final NativeCallbackScript call;
    public final String response;
    public final String errorMessage;

    public EvaluateScriptRunnable(AppHost callback, WebView webView, NativeCallbackScript call, String response, String errorMessage) {
        this.callback = callback;
        this.webView = webView;
        this.call = call;
        
        // A response starting with "<", such as an HTML page, is replaced by an empty string; a
        // null response throws here.
        if (!response.startsWith("<")) {
            this.response = response;
        } else {
            this.response = "";
        }

        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        try {          
            webView.evaluateJavascript(call.buildCallbackScript(errorMessage, response), null);            
        } catch (Exception e) {
            // The reporter runs directly on the current thread instead of being posted.
            new NativeErrorReporter(e, callback, webView, call).run();
        }
    }
}
