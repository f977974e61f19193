/*
 * Runs one file download, upload or ZIP extraction command from a web page and posts the resulting
 * task to the AppController. While it dispatches, run registers itself as RequestManager's
 * currentRequest and passes itself to AppState as the ProgressListener; the finally block clears
 * currentRequest. Progress updates are throttled and posted to the controller's handler as
 * UpdateProgressTask, and cancellation is read from the public cancelled flag. Any Throwable,
 * including an unknown command, becomes a NativeErrorReporter posted in place of a result.
 */
package app.webbridge;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.ui.UpdateProgressTask;
import app.webbridge2.AppController;
import app.webbridge2.AppState;
import app.webbridge2.RequestManager;

import hk.com.torvoria.android.lib.view.HtmlWindowView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WebFileRequestRunnable implements Runnable, FileUtils.ProgressListener {

    public final AppHost callback;
    public final WebView webView;
    public final String command;
    public final NativeCallbackScript args;
    /**
     * Returned by isCancelled; setting it to true stops an operation that polls this listener,
     * such as extractZip.
     */
    public boolean cancelled = false;
    /**
     * Time in ms of the last posted progress update; it starts at construction time, so updates in
     * the first 100 ms are dropped unless they reach 100 percent.
     */
    public long lastUpdate = -1;

    public WebFileRequestRunnable(AppHost callback, WebView webView, String commandName, NativeCallbackScript args) {
        this.command = commandName;
        this.args = args;
        this.callback = callback;
        this.webView = webView;
        this.lastUpdate = (new Date()).getTime();
    }

    @Override
    public void onProgress(int progressInPercent) {
        onProgressDetail(progressInPercent, new HashMap<String, String>());
    }

    @Override
    public void onProgressDetail(int progressInPercent, Map<String, String> details) {
        long currentTime = (new Date()).getTime();
        // Updates are posted at most once per 100 ms, but 100 percent or more always goes through:
        // with lastUpdate at 1000, a 40 percent call at 1050 is dropped and one at 1100 is posted.
        if (progressInPercent >= 100 || (currentTime - lastUpdate) >= 100) {
            lastUpdate = currentTime;
            // Both callback and htmlWindowView.controller must be AppController instances for
            // these casts to succeed.
            HtmlWindowView htmlWindowView = ((AppController) callback).htmlWindowView;
            ((AppController) htmlWindowView.controller).handler.post(new UpdateProgressTask(htmlWindowView, progressInPercent));
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        Runnable request;
        // currentRequest points at this runnable only while the command runs; the finally block
        // clears it even when dispatch fails, before the result is posted.
        RequestManager.getInstance().currentRequest = this;
        try {
            switch (command) {
                case "RSDF": {
                    //Handle server file request
                    request = AppState.getInstance().requestServerDownloadFile(this, callback, webView, args);
                }
                break;
                case "SFTS": {
                    //Handle file upload
                    request = AppState.getInstance().sendFileToServer(this, callback, webView, args);
                }
                break;
                case "EZF": {
                    //Extract ZIP file
                    request = AppState.getInstance().extractZipFile(this, callback, webView, args);
                }
                break;
                case "requestServerDownloadFile": {
                    //Handle server file request
                    request = AppState.getInstance().requestServerDownloadFile(this, callback, webView, args);
                }
                break;
                case "sendFileToServer": {
                    //Handle file upload
                    request = AppState.getInstance().sendFileToServer(this, callback, webView, args);
                }
                break;
                case "extractZipFile": {
                    //Extract ZIP file
                    request = AppState.getInstance().extractZipFile(this, callback, webView, args);
                }
                break;
                default: {
                    throw new Exception("No Suitable Commands is found !");
                }
            }

        } catch (Throwable e) {
            request = new NativeErrorReporter(e, callback, webView, args);
        } finally {
            RequestManager.getInstance().currentRequest = null;
        }
        ((AppController) callback).postRunnable(request);
    }
}
