/*
 * Handles page-level commands by asking the YpPageLoader singleton for a Runnable, or by building
 * a ClearAndEvaluateTask for the clear commands, and posts the result through the AppController
 * host. Long names and short codes, for example "showPage" and "SP", reach the same code. Unknown
 * commands and any Throwable are turned into a NativeErrorReporter.
 */
package app.webbridge;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge2.AppController;
import app.webbridge2.AudioRecordHandler;
import app.webbridge2.ClearAndEvaluateTask;
import app.webbridge2.YpPageLoader;

public class PageCommandTask implements Runnable {

    public final String command;
    public final NativeCallbackScript script;
    public final AppHost callback;
    public final WebView webView;

    public PageCommandTask(final AppHost callback, final WebView webView, final String requestCommand, final NativeCallbackScript script) {
        this.command = requestCommand;
        this.script = script;
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void run() {
        Runnable processor;
        try {
            switch (this.command) {
                case "showPage":
                    processor = YpPageLoader.getInstance().loadPage(callback, webView, script);
                    break;
                case "setupStoragePath":
                    processor = YpPageLoader.getInstance().setPageDir(callback, webView, script);
                    break;
                // In this class "SP" means loadPage, not the meaning the same code has in the app
                // or chat tasks.
                case "SP":
                    processor = YpPageLoader.getInstance().loadPage(callback, webView, script);
                    break;
                case "SSP":
                    processor = YpPageLoader.getInstance().setPageDir(callback, webView, script);
                    break;
                case "CP": {
                    YpPageLoader loader = YpPageLoader.getInstance();
                    // notifyStopped(true) runs on this thread right away, before the
                    // ClearAndEvaluateTask is built and posted for later execution.
                    AudioRecordHandler.getInstance().notifyStopped(true);
                    processor = new ClearAndEvaluateTask(loader, callback, script, webView);
                    break;
                }
                case "clearPage": {
                    YpPageLoader loader = YpPageLoader.getInstance();
                    AudioRecordHandler.getInstance().notifyStopped(true);
                    processor = new ClearAndEvaluateTask(loader, callback, script, webView);
                    break;
                }

                default:
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable e) {
            // A Throwable from notifyStopped or from the loader is caught here, so the clear
            // request is still answered, as an error.
            processor = new NativeErrorReporter(e, this.callback, this.webView, this.script);
        }
        ((AppController) this.callback).postRunnable(processor);
    }

}
