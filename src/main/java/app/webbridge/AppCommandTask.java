/*
 * Dispatches one general app command from the web page to a handler on AppState or
 * AudioRecordHandler and posts the Runnable it gets back through the host's AppController. Most
 * commands are accepted under a long name and a short code, and both reach the same handler with
 * the same callback, view and script. A few commands are accepted but do no work, leaving the
 * posted Runnable null. Any unknown command or any Throwable raised while picking a handler is
 * wrapped in a NativeErrorReporter, so the page is always answered through the same posting step.
 */
package app.webbridge;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge2.AppController;
import app.webbridge2.AppState;
import app.webbridge2.AudioRecordHandler;

public class AppCommandTask implements Runnable {

    /**
     * Matched case-sensitively with String.equals against the labels below; a null command makes
     * the switch throw a NullPointerException, which the catch block turns into an error report.
     */
    public final String command;
    /**
     * Carries the callback id and the raw request that handlers read their arguments from and that
     * the error reporter answers to.
     */
    public final NativeCallbackScript script;
    /**
     * Must be an AppController, because run casts it after the try block; a failed cast there is
     * outside the catch and leaves run uncaught.
     */
    public final AppHost callback;
    public final WebView webView;

    /**
     * Only stores references and checks nothing, so an unknown or null command shows up only when
     * run executes.
     */
    public AppCommandTask(final AppHost callback, final WebView webView, final String requestCommand, final NativeCallbackScript script) {
        this.command = requestCommand;
        this.script = script;
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void run() {
        // Assigned on every path before posting: the handler's Runnable, null for the no-op
        // commands, or a NativeErrorReporter from the catch block.
        Runnable processor;
        try {
            // Short codes mean something only inside this class; for example "SP" here selects
            // showPrompt, while the chat and page tasks map "SP" to other handlers, so the class
            // that receives the command decides its meaning.
            switch ( command ) {
                // The forced and the plain spellings call openFileWithDefaultApplication with
                // identical arguments, so they behave the same at this level.
                case "openFileForceWithDefaultApplication":
                case "OFFWDA":
                    processor = AppState.getInstance().openFileWithDefaultApplication(callback, this.webView, this.script);
                    break;
                case "openFileWithDefaultApplication":
                case "OFWDA":
                    processor = AppState.getInstance().openFileWithDefaultApplication(callback, this.webView, this.script);
                    break;
                case "openFileWithinApp":
                case "OFWIA":
                    processor = AppState.getInstance().openFileWithinApp(callback, this.webView, this.script);
                    break;
                case "GSSID":
                    // GSSID has no long-name label here; the short code is the only way to reach
                    // getSessionId.
                    processor = AppState.getInstance().getSessionId(callback, this.webView, this.script);
                    break;
                case "loadApplicationSetting":
                case "LAS":
                    processor = AppState.getInstance().loadApplicationSetting(callback, this.webView, this.script);
                    break;
                case "loadLocalResource":
                case "LLR":
                    processor = AppState.getInstance().loadLocalResource(callback, this.webView, this.script);
                    break;
                // showLoading and SL use two separate branches but make the same call, just like
                // requestServer and RS below.
                case "showLoading":
                    processor = AppState.getInstance().showLoading(callback, this.webView, this.script);
                    break;
                case "SL":
                    processor = AppState.getInstance().showLoading(callback, this.webView, this.script);
                    break;
                case "showConfirm":
                case "SC":
                    processor = AppState.getInstance().showConfirm(callback, this.webView, this.script);
                    break;
                case "showAlertWithCallBack":
                case "SAWC":
                    processor = AppState.getInstance().showAlertWithCallBack(callback, this.webView, this.script);
                    break;
                case "showPrompt":
                case "SP":
                    processor = AppState.getInstance().showPrompt(callback, this.webView, this.script);
                    break;
                case "showOptionDialog":
                case "SOD":
                    processor = AppState.getInstance().showOptionDialog(callback, this.webView, this.script);
                    break;
                case "hideLoading":
                case "HL":
                    processor = AppState.getInstance().hideLoading(callback, this.webView, this.script);
                    break;
                case "requestServer":
                    processor = AppState.getInstance().requestServer(callback, this.webView, this.script);
                    break;
                case "RS":
                    processor = AppState.getInstance().requestServer(callback, this.webView, this.script);
                    break;
                case "exitApp":
                case "EA":
                    // exitApp is called with no callback, view or script, so the Runnable it
                    // returns gets nothing from this request.
                    processor = AppState.getInstance().exitApp();
                    break;
                case "ODC":
                case "resizeApp":
                case "RA":
                case "RL":
                    // accepted, nothing to do
                    processor = null;
                    break;
                case "listFiles":
                case "LF":
                    processor = AppState.getInstance().listFiles(callback, this.webView, this.script);
                    break;
                case "readFile":
                case "RF":
                    processor = AppState.getInstance().readFile(callback, this.webView, this.script);
                    break;
                case "readRawFile":
                case "RRF":
                    processor = AppState.getInstance().readRawFile(callback, this.webView, this.script);
                    break;
                case "writeFile":
                case "WF":
                    processor = AppState.getInstance().writeFile(callback, this.webView, this.script);
                    break;
                case "deleteFile":
                case "DF":
                    processor = AppState.getInstance().deleteFile(callback, this.webView, this.script);
                    break;
                case "getFileCanonicalPath":
                case "GFCP":
                    processor = AppState.getInstance().getFileCanonicalPath(callback, this.webView, this.script);
                    break;
                case "getFileSize":
                case "GFS":
                    processor = AppState.getInstance().getFileSize(callback, this.webView, this.script);
                    break;
                case "setFileProperties":
                case "SFP":
                    processor = AppState.getInstance().setFileProperties(callback, this.webView, this.script);
                    break;
                case "setIsDragMainWindowMove":
                case "SIDMWM":
                    // Like the no-op group above, SIDMWM and the later PH, CP and WFP labels are
                    // accepted without error and post a null processor.
                    processor = null;
                    break;
                case "setIsPublicMachine":
                case "SIPM":
                    processor = AppState.getInstance().setIsPublicMachine(callback, this.webView, this.script);
                    break;
                case "openFileChooser":
                case "OFC":
                    processor = AppState.getInstance().openFileChooser(callback, this.webView, this.script);
                    break;
                case "setDefaultLanguageUID":
                case "SDL":
                    processor = AppState.getInstance().setDefaultLanguageUID(callback, this.webView, this.script);
                    break;
                case "setApplicationStorage":
                case "SAS":
                    processor = AppState.getInstance().setApplicationStorage(callback, this.webView, this.script);
                    break;
                case "getApplicationStorage":
                case "GAS":
                    processor = AppState.getInstance().getApplicationStorage(callback, this.webView, this.script);
                    break;
                case "getAllApplicationStorage":
                case "GAAS":
                    processor = AppState.getInstance().getAllApplicationStorage(callback, this.webView, this.script);
                    break;
                case "copyFile":
                case "CF":
                    processor = AppState.getInstance().copyFile(callback, this.webView, this.script);
                    break;
                case "existFile":
                case "EF":
                    processor = AppState.getInstance().existFile(callback, this.webView, this.script);
                    break;
                case "sameFile":
                case "SF":
                    processor = AppState.getInstance().sameFile(callback, this.webView, this.script);
                    break;
                case "renameFile":
                case "REF":
                    processor = AppState.getInstance().renameFile(callback, this.webView, this.script);
                    break;
                case "PH":
                    processor = null;
                    break;
                case "updateApplication":
                case "UA":
                    // updateApplication is the only handler here called without the script, so any
                    // reply it makes cannot use this request's callback id through that argument.
                    processor = AppState.getInstance().updateApplication(callback, this.webView);
                    break;
                case "compressImage":
                case "CI":
                    processor = AppState.getInstance().compressImage(callback, this.webView, this.script);
                    break;
                case "closeMediaView":
                case "CMV":
                    processor = AppState.getInstance().closeMediaView(callback, this.webView, this.script);
                    break;
                case "CP":
                    processor = null;
                    break;
                case "WFP":
                    processor = null;
                    break;
                case "SPBR":
                    // The playback-rate, volume and audio-mode codes go to the AudioRecordHandler
                    // singleton instead of AppState, but they return a Runnable that is posted the
                    // same way.
                    processor = AudioRecordHandler.getInstance().setPlaybackRate(callback, this.webView, this.script);
                    break;
                case "GPBR":
                    processor = AudioRecordHandler.getInstance().getPlaybackRate(callback, this.webView, this.script);
                    break;
                case "SV":
                    processor = AudioRecordHandler.getInstance().setVolume(callback, this.webView, this.script);
                    break;
                case "RPD":
                    // this.callback and plain callback refer to the same field, so these later
                    // branches pass the same host as the earlier ones.
                    processor = AppState.getInstance().removePageData(this.callback, this.webView, this.script);
                    break;
                case "CPD":
                    processor = AppState.getInstance().clearPageData(this.callback, this.webView, this.script);
                    break;
                case "ESM":
                    processor = AppState.getInstance().enableSessionMessage(this.callback, this.webView, this.script);
                    break;
                case "DSM":
                    processor = AppState.getInstance().disableSessionMessage(this.callback, this.webView, this.script);
                    break;
                case "CZF":
                    processor = AppState.getInstance().createZipFile(this.callback, this.webView, this.script);
                    break;
                case "OAR":
                    processor = AppState.getInstance().openAudioRecord(this.callback, this.webView, this.script);
                    break;
                case "SMP3M":
                    processor = AudioRecordHandler.getInstance().setAudioMode(this.callback, this.webView, this.script);
                    break;
                case "CJPG":
                    processor = AppState.getInstance().compressJpeg(this.callback, this.webView, this.script);
                    break;

                // Sqr Extensions
                case "SQREXINIT": // initSqrExtension
                    processor = AppState.getInstance().initSqrExtension(this.callback, this.webView, this.script);
                    break;
                case "SQREXIM":
                    // The remaining Sqr codes and SQC have only short labels and follow the same
                    // pattern: the AppState handler builds a Runnable from callback, view and
                    // script.
                    processor = AppState.getInstance().importSqrExtension(this.callback, this.webView, this.script);
                    break;
                case "SQREXRM":
                    processor = AppState.getInstance().resetSqrExtension(this.callback, this.webView, this.script);
                    break;
                case "SQREXSC":
                    processor = AppState.getInstance().scanSqrExtension(this.callback, this.webView, this.script);
                    break;
                case "SQC":
                    processor = AppState.getInstance().getSqcValue(this.callback, this.webView, this.script);
                    break;

                default:
                    // Thrown on purpose so that an unrecognized command goes through the same
                    // catch path and produces an error reply instead of posting nothing.
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable e) {
            // Catching Throwable also covers Errors and anything thrown by getInstance or by a
            // handler while it builds its Runnable; the reporter receives the same callback, view
            // and script, so the page gets the failure under the original callback id.
            processor = new NativeErrorReporter(e, this.callback, this.webView, this.script);
        }
        ((AppController) this.callback).postRunnable(processor);
    }
}
