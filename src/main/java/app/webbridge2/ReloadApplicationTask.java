/*
 * Resets the app when the page asks for a reload: run casts the host to AppController and calls
 * requestReset. Any exception, including a failed cast, goes back to the requesting page through
 * NativeErrorReporter with the stored view and request.
 */
package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge.NativeCallbackScript;

public class ReloadApplicationTask
        implements Runnable {

    public final AppHost host;
    public final WebView view;
    public final NativeCallbackScript request;

    public ReloadApplicationTask(AppState jsBridge, AppHost host, WebView view, NativeCallbackScript request) {

        this.host = host;
        this.view = view;
        this.request = request;

    }

    @Override
    public void run() {

        try {

            // The cast throws ClassCastException when the host is not an AppController; the catch
            // below reports it like any other failure.
            AppController main = (AppController) host;
            main.requestReset();

        } catch (Exception ex) {

            new NativeErrorReporter(ex, host, view, request).run();

        }

    }

}
