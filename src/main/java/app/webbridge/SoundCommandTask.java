/*
 * Maps a sound or recording command from the web page onto the shared AudioRecordHandler singleton
 * and posts any resulting task through the AppController host. Short codes and their long aliases
 * share a branch. SS, PYS and PAS are accepted but produce no task. Unknown commands and thrown
 * errors become a NativeErrorReporter.
 */
package app.webbridge;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge2.AppController;
import app.webbridge2.AudioRecordHandler;

public class SoundCommandTask implements Runnable {

    public final String command;
    public final NativeCallbackScript request;
    public final AppHost callback;
    public final WebView webView;

    public SoundCommandTask(AppHost callback, WebView webView, String command, NativeCallbackScript request) {
        this.command = command;
        this.request = request;
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void run() {
        Runnable task;
        try {
            switch (command) {
                case "SS": // SS
                    task = null;
                    break;
                case "PS": // PS
                case "prepareSound": {
                    AudioRecordHandler handler = AudioRecordHandler.getInstance();
                    // The handler is told to stop first, then its appHost and webView fields are
                    // overwritten with this request's pair.
                    handler.notifyStopped(true);
                    handler.appHost = callback;
                    handler.webView = webView;
                    // Replies "true" as soon as the calls above return without throwing.
                    task = ((AppController)callback).buildCallbackTask(webView, request, "true");
                    break;
                }
                case "CPF": { // CPF
                    AudioRecordHandler handler = AudioRecordHandler.getInstance();
                    // The handler builds the reply task itself, so its result is posted as
                    // returned.
                    task = handler.readRecordingAsBase64(callback, webView, request);
                    break;
                }
                case "SR": // SR
                case "startRecording": {
                AudioRecordHandler handler = AudioRecordHandler.getInstance();
                task = handler.startRecording(callback, webView, request);
                break;
            }
                case "STR": // STR
                case "stopRecording": {
                    AudioRecordHandler handler = AudioRecordHandler.getInstance();
                    task = handler.stopRecording(callback, webView, request);
                    break;
                }
                case "PYS": // PYS
                case "PAS": // PAS
                    task = null;
                    break;
                default:
                    // Caught below and reported, like any error from the handler calls.
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable th) {
            task = new NativeErrorReporter(th, callback, webView, request);
        }
        // A null task from SS, PYS or PAS is skipped rather than posted.
        if (task != null) {
            ((AppController)callback).postRunnable(task);
        }
    }
}
