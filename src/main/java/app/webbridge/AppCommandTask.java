package app.webbridge;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge2.AppController;
import app.webbridge2.AppController2;
import app.webbridge2.AudioRecordHandler;

public class AppCommandTask implements Runnable {

    public final String command;
    public final NativeCallbackScript script;
    public final AppHost callback;
    public final WebView webView;

    public AppCommandTask(final AppHost callback, final WebView webView, final String requestCommand, final NativeCallbackScript script) {
        this.command = requestCommand;
        this.script = script;
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void run() {
        Runnable processor;
        try {
            switch ( command ) {
                case "openFileForceWithDefaultApplication":
                case "OFFWDA":
                    processor = AppController2.getInstance().openFileWithDefaultApplication(callback, this.webView, this.script);
                    break;
                case "openFileWithDefaultApplication":
                case "OFWDA":
                    processor = AppController2.getInstance().openFileWithDefaultApplication(callback, this.webView, this.script);
                    break;
                case "openFileWithinApp":
                case "OFWIA":
                    processor = AppController2.getInstance().openFileWithinApp(callback, this.webView, this.script);
                    break;
                case "GSSID":
                    processor = AppController2.getInstance().getSessionId(callback, this.webView, this.script);
                    break;
                case "loadApplicationSetting":
                case "LAS":
                    processor = AppController2.getInstance().loadApplicationSetting(callback, this.webView, this.script);
                    break;
                case "loadLocalResource":
                case "LLR":
                    processor = AppController2.getInstance().loadLocalResource(callback, this.webView, this.script);
                    break;
                case "showLoading":
                    processor = AppController2.getInstance().showLoading(callback, this.webView, this.script);
                    break;
                case "SL":
                    processor = AppController2.getInstance().showLoading(callback, this.webView, this.script);
                    break;
                case "showConfirm":
                case "SC":
                    processor = AppController2.getInstance().showConfirm(callback, this.webView, this.script);
                    break;
                case "showAlertWithCallBack":
                case "SAWC":
                    processor = AppController2.getInstance().showAlertWithCallBack(callback, this.webView, this.script);
                    break;
                case "showPrompt":
                case "SP":
                    processor = AppController2.getInstance().showPrompt(callback, this.webView, this.script);
                    break;
                case "showOptionDialog":
                case "SOD":
                    processor = AppController2.getInstance().showOptionDialog(callback, this.webView, this.script);
                    break;
                case "hideLoading":
                case "HL":
                    processor = AppController2.getInstance().hideLoading(callback, this.webView, this.script);
                    break;
                case "requestServer":
                    processor = AppController2.getInstance().requestServer(callback, this.webView, this.script);
                    break;
                case "RS":
                    processor = AppController2.getInstance().requestServer(callback, this.webView, this.script);
                    break;
                case "exitApp":
                case "EA":
                    processor = AppController2.getInstance().exitApp();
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
                    processor = AppController2.getInstance().listFiles(callback, this.webView, this.script);
                    break;
                case "readFile":
                case "RF":
                    processor = AppController2.getInstance().readFile(callback, this.webView, this.script);
                    break;
                case "readRawFile":
                case "RRF":
                    processor = AppController2.getInstance().readRawFile(callback, this.webView, this.script);
                    break;
                case "writeFile":
                case "WF":
                    processor = AppController2.getInstance().writeFile(callback, this.webView, this.script);
                    break;
                case "deleteFile":
                case "DF":
                    processor = AppController2.getInstance().deleteFile(callback, this.webView, this.script);
                    break;
                case "getFileCanonicalPath":
                case "GFCP":
                    processor = AppController2.getInstance().getFileCanonicalPath(callback, this.webView, this.script);
                    break;
                case "getFileSize":
                case "GFS":
                    processor = AppController2.getInstance().getFileSize(callback, this.webView, this.script);
                    break;
                case "setFileProperties":
                case "SFP":
                    processor = AppController2.getInstance().setFileProperties(callback, this.webView, this.script);
                    break;
                case "setIsDragMainWindowMove":
                case "SIDMWM":
                    processor = null;
                    break;
                case "setIsPublicMachine":
                case "SIPM":
                    processor = AppController2.getInstance().setIsPublicMachine(callback, this.webView, this.script);
                    break;
                case "openFileChooser":
                case "OFC":
                    processor = AppController2.getInstance().openFileChooser(callback, this.webView, this.script);
                    break;
                case "setDefaultLanguageUID":
                case "SDL":
                    processor = AppController2.getInstance().setDefaultLanguageUID(callback, this.webView, this.script);
                    break;
                case "setApplicationStorage":
                case "SAS":
                    processor = AppController2.getInstance().setApplicationStorage(callback, this.webView, this.script);
                    break;
                case "getApplicationStorage":
                case "GAS":
                    processor = AppController2.getInstance().getApplicationStorage(callback, this.webView, this.script);
                    break;
                case "getAllApplicationStorage":
                case "GAAS":
                    processor = AppController2.getInstance().getAllApplicationStorage(callback, this.webView, this.script);
                    break;
                case "copyFile":
                case "CF":
                    processor = AppController2.getInstance().copyFile(callback, this.webView, this.script);
                    break;
                case "existFile":
                case "EF":
                    processor = AppController2.getInstance().existFile(callback, this.webView, this.script);
                    break;
                case "sameFile":
                case "SF":
                    processor = AppController2.getInstance().sameFile(callback, this.webView, this.script);
                    break;
                case "renameFile":
                case "REF":
                    processor = AppController2.getInstance().renameFile(callback, this.webView, this.script);
                    break;
                case "PH":
                    processor = null;
                    break;
                case "updateApplication":
                case "UA":
                    processor = AppController2.getInstance().updateApplication(callback, this.webView);
                    break;
                case "compressImage":
                case "CI":
                    processor = AppController2.getInstance().compressImage(callback, this.webView, this.script);
                    break;
                case "closeMediaView":
                case "CMV":
                    processor = AppController2.getInstance().closeMediaView(callback, this.webView, this.script);
                    break;
                case "CP":
                    processor = null;
                    break;
                case "WFP":
                    processor = null;
                    break;
                case "SPBR":
                    processor = AudioRecordHandler.getInstance().setAmount(callback, this.webView, this.script);
                    break;
                case "GPBR":
                    processor = AudioRecordHandler.getInstance().getAmount(callback, this.webView, this.script);
                    break;
                case "SV":
                    processor = AudioRecordHandler.getInstance().setLimit(callback, this.webView, this.script);
                    break;
                case "RPD":
                    processor = AppController2.getInstance().removePageData(this.callback, this.webView, this.script);
                    break;
                case "CPD":
                    processor = AppController2.getInstance().clearPageData(this.callback, this.webView, this.script);
                    break;
                case "ESM":
                    processor = AppController2.getInstance().enableSessionMessage(this.callback, this.webView, this.script);
                    break;
                case "DSM":
                    processor = AppController2.getInstance().disableSessionMessage(this.callback, this.webView, this.script);
                    break;
                case "CZF":
                    processor = AppController2.getInstance().createZipFile(this.callback, this.webView, this.script);
                    break;
                case "OAR":
                    processor = AppController2.getInstance().openAudioRecord(this.callback, this.webView, this.script);
                    break;
                case "SMP3M":
                    processor = AudioRecordHandler.getInstance().setAudioMode(this.callback, this.webView, this.script);
                    break;
                case "CJPG":
                    processor = AppController2.getInstance().compressJpeg(this.callback, this.webView, this.script);
                    break;

                // Sqr Extensions
                case "SQREXINIT": // initSqrExtension
                    processor = AppController2.getInstance().initSqrExtension(this.callback, this.webView, this.script);
                    break;
                case "SQREXIM":
                    processor = AppController2.getInstance().importSqrExtension(this.callback, this.webView, this.script);
                    break;
                case "SQREXRM":
                    processor = AppController2.getInstance().resetSqrExtension(this.callback, this.webView, this.script);
                    break;
                case "SQREXSC":
                    processor = AppController2.getInstance().scanSqrExtension(this.callback, this.webView, this.script);
                    break;
                case "SQC":
                    processor = AppController2.getInstance().getSqcValue(this.callback, this.webView, this.script);
                    break;

                default:
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable e) {
            processor = new NativeErrorReporter(e, this.callback, this.webView, this.script);
        }
        ((AppController) this.callback).postRunnable(processor);
    }
}
