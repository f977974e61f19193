/*
 * Turns a Throwable into a report the user can see. run maps known exception types to their
 * message and a key, prints the stack trace to standard error, then tries three outlets in order:
 * the request's callback script on the given WebView, window.onnativeerror on the host's splash
 * WebView, and finally the host's alert. For an invalid user token it adds a callback that asks
 * the host to reset.
 */
package app.response;

import android.webkit.WebView;

import app.ui.ReadyCallback;

import app.webbridge.DiskWriteFailException;
import app.webbridge.ConnectionFailException;
import app.webbridge.InvalidUserTokenException;
import app.webbridge.NativeCallbackScript;

import app.webbridge2.AppController;

import biz.source_code.base64Coder.Base64Coder;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Runnable that reports a native error to the user. Displays the error in a
 * WebView if possible, otherwise falls back to the host's alert. Prints the
 * stack trace for debugging.
 */
public class NativeErrorReporter implements Runnable {
    public final Throwable error;
    public final AppHost host;
    public final WebView webView;
    public final NativeCallbackScript request;

    public NativeErrorReporter(final Throwable e,
    						   final AppHost host,
                               final WebView webView,
                               final NativeCallbackScript nativeCallbackScript) {
        this.error = e;
        this.host = host;
        this.webView = webView;
        this.request = nativeCallbackScript;
    }

    /**
     * host must be an AppController, or the casts below throw ClassCastException. WebView
     * calls here must run on the UI thread.
     */
    @Override
    public void run() {
        // Generate string with stack trace
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        error.printStackTrace(pw);
        final String stackTrace = sw.toString();
        
        String errorString = "";
        String errorKey = "UnknownException";
        ReadyCallback readyCallback = null;
        
        // Read once up front; a null splash view skips the second outlet.
        WebView splashWebView = ((AppController) this.host).splashWebView;
        
        if (this.error instanceof ConnectionFailException) {
        	ConnectionFailException commandErr = (ConnectionFailException) this.error;
        	errorString = commandErr.message;
        	errorKey = "ConnectionFailException";
        } else if (this.error instanceof DiskWriteFailException) {
        	DiskWriteFailException bridgeErr = (DiskWriteFailException) this.error;
        	errorString = bridgeErr.message;
        	errorKey = "DiskWriteFailException";
        } else if (this.error instanceof InvalidUserTokenException) {
        	InvalidUserTokenException messageError = (InvalidUserTokenException) this.error;
        	errorString = messageError.message;
        	errorKey = "InvalidUserTokenException";
        	// A non-null callback rules out the request-script outlet, so this callback takes
        	// effect only on the alert path; if the reset itself fails, that failure is shown as
        	// its own alert.
        	readyCallback = new ReadyCallback() {
                @Override
                public void notifyReady() {
                	try {
                		((AppController)NativeErrorReporter.this.host).requestReset();
                	} catch (Exception e) {
                		((AppController)NativeErrorReporter.this.host).showAlert(e.toString(), null);
                	}
                }
            };
        } else if (this.error.getLocalizedMessage() != null) {
        	errorString = this.error.getLocalizedMessage();
        } else {
        	errorString = this.error.toString();
        }

        System.err.println(stackTrace);
        
        boolean handled = false;
        try {
        	if (readyCallback == null && this.webView != null && 
        		this.request != null && this.request.useAbacusNative) {
        		
                this.webView.evaluateJavascript(this.request.buildCallbackScript(errorString, ""), null);// raise error
                handled = true;
            } else if (splashWebView != null) {
            	
            	((AppController)this.host).splashWebView.evaluateJavascript("window.onnativeerror('"+errorKey+"', '"+Base64Coder.encodeString(errorString)+"');", null);// raise error

                // Base64 keeps quotes or newlines in the message from breaking the JavaScript
                // string literal; errorKey is always one of the fixed names set above.
                handled = true;
            }
            
        } catch (final Throwable t) {
            t.printStackTrace();
        }
        
        if (!handled) {
        	((AppController)this.host).showAlert(errorString, readyCallback);
        }
    }
}
