package app.webbridge2;

import android.view.View;
import android.webkit.WebView;

import app.response.AppHost;
import app.webbridge.NativeCallbackScript;

/**
 * Sound commands (SN, SPBR, GPBR, SV, SMP3M) and the player state of AppController.playAudio.
 * Singleton. The commands themselves are not written yet: each throws, and the calling task
 * reports that to the page through NativeErrorReporter. notifyStopped runs for real.
 */
public class AudioRecordHandler {

    public static AudioRecordHandler instance = null;

    /** The bound sound page (SN:PS) and its host; playAudio binds the host alone. */
    public volatile AppHost pendingCallback = null;
    public volatile WebView webView = null;

    /** audio.html's data. */
    public Double playbackRate = 1.0;
    public Double volume = 1.0;

    public static synchronized AudioRecordHandler getInstance() {
        if (instance == null) {
            instance = new AudioRecordHandler();
        }
        return instance;
    }

    /** Answers a command that is not available yet: the caller's catch reports the exception. */
    private static Runnable notAvailable(String command) {
        throw new UnsupportedOperationException(command + " is not available yet");
    }

    /**
     * Stops playback: closes the audio bar (media view in mode 2) on the UI thread. With notify,
     * the bound page then gets window.onsoundstop(). Nothing bound, nothing to stop.
     */
    public void notifyStopped(boolean notify) {
        if (!(this.pendingCallback instanceof AppController)) {
            return;
        }
        final AppController app = (AppController) this.pendingCallback;
        final WebView page = notify ? this.webView : null;
        app.handler.post(() -> {
            if (app.mediaView != null && app.mediaView.mode == 2 && app.mediaView.getVisibility() == View.VISIBLE) {
                app.setMediaVisibility(false, false, false);
            }
            if (page != null) {
                page.evaluateJavascript("if(window.onsoundstop){window.onsoundstop();}", null);
            }
        });
    }

    public Runnable setAmount(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("SPBR");
    }

    public Runnable getAmount(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("GPBR");
    }

    public Runnable setLimit(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("SV");
    }

    public Runnable setAudioMode(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("SMP3M");
    }

    public Runnable startRecording(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("startRecording");
    }

    public Runnable stopRecording(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("stopRecording");
    }

    public Runnable readRecordingAsBase64(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("CPF");
    }
}
