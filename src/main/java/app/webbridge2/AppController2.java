package app.webbridge2;

import android.view.ViewParent;
import android.webkit.WebView;

import com.google.gson.Gson;

import app.response.AppConfig;
import app.response.AppHost;
import app.webbridge.FileUtils;
import app.webbridge.NativeCallbackScript;
import app.webbridge.WebFileRequestRunnable;

import biz.source_code.base64Coder.Base64Coder;

import hk.com.torvoria.android.lib.view.AbacusCoreView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's command singleton (formerly JsBridge / AppState). Holds the page storage, the
 * launch parameters of the native views and the commands of the generic ABACOM namespace.
 * Members answer through the returned Runnable, posted to the UI thread by the caller.
 */
public class AppController2 {

    public static class Command {
        public volatile boolean cancelled = false;
    }

    private static AppController2 instance = null;

    public static synchronized AppController2 getInstance() {
        if (instance == null) {
            instance = new AppController2();
        }
        return instance;
    }

    private AppController2() {
    }

    /** Page storage (SAS/GAS/GAAS and dispatch); saved in lbk.dat. */
    public final Map<String, Object> storage = new ConcurrentHashMap<>();
    /** Answers awaiting a later event, by callerID. */
    public final Map<String, NativeCallbackScript> callbacks = new ConcurrentHashMap<>();
    /** Running PN/EPN jobs by callerID; a reset cancels them. */
    public final Map<String, Command> commands = new ConcurrentHashMap<>();
    /** Launch parameters per native view: 0 main, 1 e-book, 2 exercise, 3 module, 4 MDM, 5 YP. */
    public final Map<Integer, String> nativeViewSettings = new ConcurrentHashMap<>();
    /** Keys written by dispatch (page data). */
    private final Set<String> pageDataKeys = ConcurrentHashMap.newKeySet();

    public volatile boolean canChangeModule = true;
    public volatile boolean returningToMainView = false;
    /** Last host seen. */
    public volatile AppHost host = null;

    public void setBusy(boolean busy) {
        this.canChangeModule = !busy;
    }

    public void setReturningToMainView(boolean returning) {
        this.returningToMainView = returning;
    }

    public void dispatch(AppHost host, WebView webView, String key, String value) {
        this.host = host;
        this.storage.put(key, value);
        this.pageDataKeys.add(key);
    }

    public String buildParams(AppConfig settings, HashMap<String, String> custom) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appname", settings.appName);
        params.put("domain", settings.domain);
        params.put("localresource", settings.localResource);
        params.put("mode", settings.modeName);
        params.put("extradata", settings.extraData);
        params.put("language", String.valueOf(settings.controller.languageId));
        params.put("storageDir", AppConfig.storageDir);
        params.put("version", settings.applicationVersion);
        params.put("userId", settings.getCurrentUserId());
        params.put("offline", String.valueOf(settings.offline));
        params.putAll(custom);
        return new Gson().toJson(params);
    }

    /** Native-view number of the sub-view of coreView holding webView; 0 for any other view. */
    private static int nativeViewOf(AbacusCoreView coreView, WebView webView) {
        ViewParent view = webView;
        while (view != null && view.getParent() != coreView) {
            view = view.getParent();
        }
        if (view == null || view == coreView.mainView) {
            return 0;
        } else if (view == coreView.eBookPageView) {
            return 1;
        } else if (view == coreView.exerciseView) {
            return 2;
        } else if (view == coreView.moduleWebView) {
            return 3;
        } else if (view == coreView.mdmWebView) {
            return 4;
        } else if (view == coreView.ypWebView) {
            return 5;
        }
        return 0;
    }

    public Runnable loadApplicationSetting(AppHost host, WebView webView, NativeCallbackScript rq) {
        this.host = host;
        AppController app = (AppController) host;
        String value = this.nativeViewSettings.get(nativeViewOf(app.coreView, webView));
        if (value == null) {
            HashMap<String, String> custom = new HashMap<>();
            custom.put("appname", app.settings.appName);
            value = Base64Coder.encodeString(buildParams(app.settings, custom));
        }
        return app.buildCallbackTask(webView, rq, value);
    }

    /** Answers the page through the command's error path: the member is written in a later issue. */
    private static Runnable notAvailable(String command) {
        throw new UnsupportedOperationException("Command " + command + " is not available yet");
    }

    // Dialogs

    public Runnable showLoading(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("showLoading");
    }

    public Runnable showConfirm(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("showConfirm");
    }

    public Runnable showAlertWithCallBack(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("showAlertWithCallBack");
    }

    public Runnable showPrompt(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("showPrompt");
    }

    public Runnable showOptionDialog(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("showOptionDialog");
    }

    public Runnable hideLoading(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("hideLoading");
    }

    // Files and zip

    public Runnable listFiles(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("listFiles");
    }

    public Runnable readFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("readFile");
    }

    public Runnable readRawFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("readRawFile");
    }

    public Runnable writeFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("writeFile");
    }

    public Runnable deleteFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("deleteFile");
    }

    public Runnable getFileCanonicalPath(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("getFileCanonicalPath");
    }

    public Runnable getFileSize(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("getFileSize");
    }

    public Runnable setFileProperties(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setFileProperties");
    }

    public Runnable copyFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("copyFile");
    }

    public Runnable existFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("existFile");
    }

    public Runnable sameFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("sameFile");
    }

    public Runnable renameFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("renameFile");
    }

    public Runnable createZipFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("createZipFile");
    }

    public Runnable extractZipFile(WebFileRequestRunnable task, AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("extractZipFile");
    }

    // Storage, page data

    public Runnable setApplicationStorage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setApplicationStorage");
    }

    public Runnable getApplicationStorage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("getApplicationStorage");
    }

    public Runnable getAllApplicationStorage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("getAllApplicationStorage");
    }

    public Runnable removePageData(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("removePageData");
    }

    public Runnable clearPageData(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("clearPageData");
    }

    // Settings, language, public machine, session

    public Runnable setIsPublicMachine(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setIsPublicMachine");
    }

    public Runnable setDefaultLanguageUID(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setDefaultLanguageUID");
    }

    public Runnable getSessionId(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("getSessionId");
    }

    public Runnable enableSessionMessage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("enableSessionMessage");
    }

    public Runnable disableSessionMessage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("disableSessionMessage");
    }

    // Server requests, transfers

    /** Fields: url|data (data is the rest, so it may hold "|"). Answers the Base64 body. */
    public Runnable requestServer(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        this.host = host;
        AppController app = (AppController) host;
        String[] fields = rq.sourceName.split("\\|", 2);
        String body = app.settings.appHandler.postData(fields.length > 1 ? fields[1] : "", fields[0], app.languageId);
        return app.buildCallbackTask(webView, rq, body);
    }

    /** Fields: title|isShowing|isAnimationIn|url|data|pathDest. Answers b64(saved path), "" = failed. */
    public Runnable requestServerDownloadFile(WebFileRequestRunnable task, AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        this.host = host;
        AppController app = (AppController) host;
        String[] fields = rq.sourceName.split("\\|", -1);
        Command command = new Command();
        this.commands.put(rq.callbackId, command);
        try {
            String path = app.settings.appHandler.sendRequest(jobListener(task, command), fields[4], fields[3], fields[5], app.languageId);
            return hideThen(app, app.buildCallbackTask(webView, rq, Base64Coder.encodeString(path)));
        } finally {
            this.commands.remove(rq.callbackId, command);
        }
    }

    /** Fields: title|isShowing|isAnimationIn|filePath|url|b64(JSON headers)|allowSplit. Answers b64(response text). */
    public Runnable sendFileToServer(WebFileRequestRunnable task, AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        this.host = host;
        AppController app = (AppController) host;
        String[] fields = rq.sourceName.split("\\|", -1);
        HashMap<String, String> headers = new Gson().fromJson(Base64Coder.decodeString(fields[5]), NativeCallbackScript.mapType);
        Command command = new Command();
        this.commands.put(rq.callbackId, command);
        try {
            String result = app.settings.appHandler.uploadFile(jobListener(task, command), FileUtils.resolvePath(app.settings, fields[3]), fields[4],
                    headers == null ? new HashMap<String, String>() : headers, Boolean.parseBoolean(fields[6]), app.languageId);
            return hideThen(app, app.buildCallbackTask(webView, rq, Base64Coder.encodeString(result)));
        } finally {
            this.commands.remove(rq.callbackId, command);
        }
    }

    /**
     * Hides the dialog from the UI thread, so after the showHtmlWindow that the job's ShowLoadingTask posts
     * (a quick job could otherwise end before it), then answers.
     */
    private static Runnable hideThen(AppController app, Runnable answer) {
        return () -> {
            app.hideHtmlWindow();
            answer.run();
        };
    }

    /** A PN job's listener: the task's progress, cancelled by the dialog (the task) or by a reset (its Command). */
    private static FileUtils.ProgressListener jobListener(WebFileRequestRunnable task, Command command) {
        return new FileUtils.ProgressListener() {
            public void onProgress(int percent) {
                task.onProgress(percent);
            }

            public void onProgressDetail(int percent, Map<String, String> details) {
                task.onProgressDetail(percent, details);
            }

            public boolean isCancelled() {
                return task.isCancelled() || command.cancelled;
            }
        };
    }

    // Media, open file, compress, chooser

    public Runnable openFileWithDefaultApplication(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("openFileWithDefaultApplication");
    }

    public Runnable openFileWithinApp(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("openFileWithinApp");
    }

    public Runnable closeMediaView(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("closeMediaView");
    }

    public Runnable compressImage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("compressImage");
    }

    public Runnable compressJpeg(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("compressJpeg");
    }

    public Runnable openFileChooser(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("openFileChooser");
    }

    public Runnable openAudioRecord(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("openAudioRecord");
    }

    // QR

    public Runnable getSqcValue(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("getSqcValue");
    }

    public Runnable scanSqrExtension(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("scanSqrExtension");
    }

    public Runnable importSqrExtension(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("importSqrExtension");
    }

    public Runnable resetSqrExtension(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("resetSqrExtension");
    }

    public Runnable initSqrExtension(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("initSqrExtension");
    }

    // Native views

    public Runnable swapToNativeView(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("swapToNativeView");
    }

    public Runnable setupModuleViewSetting(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setupModuleViewSetting");
    }

    public Runnable showModuleView(AppHost host) {
        return notAvailable("showModuleView");
    }

    public Runnable handleCm(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("CM");
    }

    public Runnable setupYPViewSetting(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setupYPViewSetting");
    }

    public Runnable showYPView(AppHost host) {
        return notAvailable("showYPView");
    }

    public Runnable handleSlk(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("SLK");
    }

    public Runnable updateModule(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("updateModule");
    }

    // App update, exit, local resources

    public Runnable exitApp() {
        return notAvailable("exitApp");
    }

    public Runnable updateApplication(AppHost host, WebView webView) {
        return notAvailable("updateApplication");
    }

    public Runnable loadLocalResource(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("loadLocalResource");
    }
}
