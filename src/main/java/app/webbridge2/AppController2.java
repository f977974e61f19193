package app.webbridge2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.ViewParent;
import android.webkit.WebView;

import com.google.gson.Gson;

import app.response.AppConfig;
import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.ui.ShowOptionDialogTask;
import app.ui.ShowPromptTask;
import app.webbridge.FileUtils;
import app.webbridge.NativeCallbackScript;
import app.webbridge.WebFileRequestRunnable;

import biz.source_code.base64Coder.Base64Coder;

import hk.com.torvoria.android.lib.data.ModuleConfig;
import hk.com.torvoria.android.lib.view.AbacusActivityView;
import hk.com.torvoria.android.lib.view.AbacusCoreView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;
import java.util.zip.ZipOutputStream;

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

    /** Remembers the host (exitApp has none) and gives it as the controller it is. */
    private AppController pageHost(AppHost host) {
        this.host = host;
        return (AppController) host;
    }

    // Dialogs

    /** Fields: title|isShowing|isAnimationIn, as the PN header. */
    public Runnable showLoading(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String[] fields = rq.sourceName.split("\\|");
        app.showHtmlDialog(fields[0], Boolean.parseBoolean(fields[1]), Boolean.parseBoolean(fields[2]), null);
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Fields: b64(message)|yes|no; without labels the window's own Yes/No in the app language. */
    public Runnable showConfirm(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String[] fields = rq.sourceName.split("\\|");
        String yes = fields.length > 1 ? fields[1] : "";
        String no = fields.length > 2 ? fields[2] : "";
        app.htmlWindowView.showConfirm(Base64Coder.decodeString(fields[0]), new BooleanJsCallback(app, rq, webView), app.languageId, yes, no);
        return null;
    }

    public Runnable showAlertWithCallBack(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        app.showAlert(rq.sourceName, new VoidScriptCallback(app, rq, webView));
        return null;
    }

    public Runnable showPrompt(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        app.htmlWindowView.inputCallback = new VoidJsCallback(app, rq, webView);
        return new ShowPromptTask(app.htmlWindowView, rq.sourceName);
    }

    public Runnable showOptionDialog(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        app.htmlWindowView.selectCallback = new ScriptCallback(app, rq, webView);
        return new ShowOptionDialogTask(app.htmlWindowView, rq.sourceName);
    }

    public Runnable hideLoading(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        app.hideHtmlWindow();
        return app.buildCallbackTask(webView, rq, "true");
    }

    // Files and zip

    public Runnable listFiles(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        File dir = FileUtils.resolvePath(app.settings, rq.sourceName);
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(new Gson().toJson(FileUtils.listFilesRecursive(dir, ""))));
    }

    public Runnable readFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String text = FileUtils.readText(FileUtils.resolvePath(app.settings, rq.sourceName));
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(text));
    }

    public Runnable readRawFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        byte[] bytes = FileUtils.readBytes(FileUtils.resolvePath(app.settings, rq.sourceName));
        return app.buildCallbackTask(webView, rq, bytes == null ? "" : new String(Base64Coder.encode(bytes)));
    }

    /** Fields: path|b64(text)|append ("true" appends). */
    public Runnable writeFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String[] fields = rq.sourceName.split("\\|", -1);
        FileUtils.writeText(FileUtils.resolvePath(app.settings, fields[0]), Base64Coder.decodeString(fields[1]), fields.length > 2 && Boolean.parseBoolean(fields[2]));
        return app.buildCallbackTask(webView, rq, "true");
    }

    public Runnable deleteFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        FileUtils.deleteRecursively(FileUtils.resolvePath(app.settings, rq.sourceName));
        return app.buildCallbackTask(webView, rq, "true");
    }

    public Runnable getFileCanonicalPath(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String path = FileUtils.getCanonicalPathOrAbsolute(FileUtils.resolvePath(app.settings, rq.sourceName));
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(path));
    }

    public Runnable getFileSize(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        long size = FileUtils.computeSize(FileUtils.resolvePath(app.settings, rq.sourceName));
        return app.buildCallbackTask(webView, rq, String.valueOf(size));
    }

    /** Fields: path|readable|writable|lastModifiedMs. */
    public Runnable setFileProperties(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String[] fields = rq.sourceName.split("\\|");
        File file = FileUtils.resolvePath(app.settings, fields[0]);
        file.setReadable(Boolean.parseBoolean(fields[1]));
        file.setWritable(Boolean.parseBoolean(fields[2]));
        file.setLastModified(Long.parseLong(fields[3]));
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Fields: src|dest. */
    public Runnable copyFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String[] fields = rq.sourceName.split("\\|");
        FileUtils.copyRecursively(FileUtils.resolvePath(app.settings, fields[0]), FileUtils.resolvePath(app.settings, fields[1]));
        return app.buildCallbackTask(webView, rq, "true");
    }

    public Runnable existFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        boolean exists = FileUtils.resolvePath(app.settings, rq.sourceName).exists();
        return app.buildCallbackTask(webView, rq, String.valueOf(exists));
    }

    /** Fields: a|b. */
    public Runnable sameFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String[] fields = rq.sourceName.split("\\|");
        String a = FileUtils.getCanonicalPathOrAbsolute(FileUtils.resolvePath(app.settings, fields[0]));
        String b = FileUtils.getCanonicalPathOrAbsolute(FileUtils.resolvePath(app.settings, fields[1]));
        return app.buildCallbackTask(webView, rq, String.valueOf(a.equals(b)));
    }

    /** Fields: src|dest|overwrite ("true" replaces an existing file). */
    public Runnable renameFile(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        AppController app = pageHost(host);
        String[] fields = rq.sourceName.split("\\|");
        FileUtils.moveFile(FileUtils.resolvePath(app.settings, fields[0]), FileUtils.resolvePath(app.settings, fields[1]), fields.length > 2 && Boolean.parseBoolean(fields[2]));
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Fields: zipPath|srcPath (a file, or a folder zipped with its name as the top entry). */
    public Runnable createZipFile(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        AppController app = pageHost(host);
        String[] fields = rq.sourceName.split("\\|");
        File zip = FileUtils.resolvePath(app.settings, fields[0]);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            FileUtils.addToZip(FileUtils.resolvePath(app.settings, fields[1]), zos, "");
        }
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(FileUtils.getCanonicalPathOrAbsolute(zip)));
    }

    /** Fields: title|isShowing|isAnimationIn|zipPath|destDir; progress goes to the dialog view. */
    public Runnable extractZipFile(final WebFileRequestRunnable task, AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        AppController app = pageHost(host);
        String[] fields = rq.sourceName.split("\\|");
        final Command job = new Command();
        this.commands.put(rq.callbackId, job);
        try {
            String dest = FileUtils.extractZip(jobListener(task, job), FileUtils.resolvePath(app.settings, fields[3]),
                    FileUtils.resolvePath(app.settings, fields[4]));
            return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(dest));
        } finally {
            this.commands.remove(rq.callbackId);
            app.hideHtmlWindow();
        }
    }

    // Storage, page data

    /** Fields: key|value; the value is all after the first "|". */
    public Runnable setApplicationStorage(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String[] fields = rq.sourceName.split("\\|", 2);
        this.storage.put(fields[0], fields[1]);
        return app.buildCallbackTask(webView, rq, "true");
    }

    public Runnable getApplicationStorage(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        Object value = this.storage.get(rq.sourceName);
        return app.buildCallbackTask(webView, rq, value == null ? "" : value.toString());
    }

    public Runnable getAllApplicationStorage(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(new Gson().toJson(this.storage)));
    }

    /** Removes one key written by dispatch. */
    public Runnable removePageData(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        if (this.pageDataKeys.remove(rq.sourceName)) {
            this.storage.remove(rq.sourceName);
        }
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Removes every key written by dispatch. */
    public Runnable clearPageData(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        for (String key : this.pageDataKeys) {
            this.storage.remove(key);
            this.pageDataKeys.remove(key);
        }
        return app.buildCallbackTask(webView, rq, "true");
    }

    // Settings, language, public machine, session

    public Runnable setIsPublicMachine(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        Preferences.userRoot().node("abacus/publicmachine client").put("isPublicMachine", rq.sourceName);
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Field: uid (1 English, 3 Simplified, other Traditional); the menus reload in it. */
    public Runnable setDefaultLanguageUID(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        int uid = Integer.parseInt(rq.sourceName);
        Preferences.userRoot().node("abacus/language client").put("languageUID", String.valueOf(uid));
        app.languageId = uid;
        if (app.viewDelegate != null) {
            app.viewDelegate.languageChanged();
        }
        return app.buildCallbackTask(webView, rq, "true");
    }

    public Runnable getSessionId(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        return app.buildCallbackTask(webView, rq, app.settings.sessionId);
    }

    /** Whether the page asked for session messages (ESM/DSM); nothing reads it yet. */
    private volatile boolean sessionMessageEnabled = false;

    public Runnable enableSessionMessage(AppHost host, WebView webView, NativeCallbackScript rq) {
        this.sessionMessageEnabled = true;
        return pageHost(host).buildCallbackTask(webView, rq, "true");
    }

    public Runnable disableSessionMessage(AppHost host, WebView webView, NativeCallbackScript rq) {
        this.sessionMessageEnabled = false;
        return pageHost(host).buildCallbackTask(webView, rq, "true");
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
            return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(path));
        } finally {
            this.commands.remove(rq.callbackId, command);
            app.hideHtmlWindow();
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
            return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(result));
        } finally {
            this.commands.remove(rq.callbackId, command);
            app.hideHtmlWindow();
        }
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
        this.host = host;
        AppController app = (AppController) host;
        int viewNo = Integer.parseInt(rq.sourceName.split("\\|")[0]);
        Runnable answer = app.buildCallbackTask(webView, rq, "true");
        return () -> {
            app.setViewMode(viewNo);
            answer.run();
        };
    }

    /** The page's url, or the app's index.html (which learns its role with LAS) when it is empty. */
    private static String viewUrl(AppController app, String url) {
        return url.isEmpty() ? "file://" + FileUtils.toFileUrlPath(new File(app.settings.localPath, "index.html")) : url;
    }

    /** Fields: appname|url; url may be left out (the app's index.html). */
    public Runnable setupModuleViewSetting(AppHost host, WebView webView, NativeCallbackScript rq) {
        this.host = host;
        AppController app = (AppController) host;
        String[] fields = rq.sourceName.split("\\|");
        HashMap<String, String> custom = new HashMap<>();
        custom.put("appname", fields[0]);
        this.nativeViewSettings.put(3, Base64Coder.encodeString(buildParams(app.settings, custom)));
        String url = viewUrl(app, fields.length > 1 ? fields[1] : "");
        Runnable answer = app.buildCallbackTask(webView, rq, "true");
        return () -> {
            app.coreView.getModuleWebView().getWebView().loadUrl(url);
            answer.run();
        };
    }

    public Runnable showModuleView(AppHost host) {
        this.host = host;
        return () -> ((AppController) host).setViewMode(3);
    }

    public Runnable handleCm(AppHost host, WebView webView, NativeCallbackScript rq) {
        this.host = host;
        AppController app = (AppController) host;
        app.switchModuleDeferred(rq.sourceName.split("\\|")[0]);
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Fields: searchPageUrl; may be left out (the app's index.html). */
    public Runnable setupYPViewSetting(AppHost host, WebView webView, NativeCallbackScript rq) {
        this.host = host;
        AppController app = (AppController) host;
        HashMap<String, String> custom = new HashMap<>();
        custom.put("appname", "YPPage");
        this.nativeViewSettings.put(5, Base64Coder.encodeString(buildParams(app.settings, custom)));
        String url = viewUrl(app, rq.sourceName.split("\\|")[0]);
        Runnable answer = app.buildCallbackTask(webView, rq, "true");
        return () -> {
            app.coreView.getYPWebView().getSearchView().loadUrl(url);
            answer.run();
        };
    }

    public Runnable showYPView(AppHost host) {
        this.host = host;
        return () -> ((AppController) host).setViewMode(5);
    }

    /** Nothing in the app reads a state SLK could set: it only answers. */
    public Runnable handleSlk(AppHost host, WebView webView, NativeCallbackScript rq) {
        this.host = host;
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** Fields: b64(ModuleConfig JSON); kept in <storageDir>/ModuleConfig.json, read at start. */
    public Runnable updateModule(AppHost host, WebView webView, NativeCallbackScript rq) {
        this.host = host;
        AppController app = (AppController) host;
        String json = Base64Coder.decodeString(rq.sourceName.split("\\|")[0]);
        app.moduleConfig = ModuleConfig.convertToConfig(json);
        FileUtils.writeText(new File(AppConfig.storageDir, "ModuleConfig.json"), json, false);
        app.refreshLoginStatus();
        return app.buildCallbackTask(webView, rq, "true");
    }

    // App update, exit, local resources

    /** Saves lbk.dat (the process ends before onStop would), finishes the activity, ends the process. */
    public Runnable exitApp() {
        final AbacusActivityView activityView = ((AppController) this.host).activityView;
        final Activity activity = ((AppController) this.host).activity;
        return () -> {
            activityView.saveAppParameters();
            activity.finish();
            Process.killProcess(Process.myPid());
        };
    }

    /** Opens the app's store listing; no answer. */
    public Runnable updateApplication(final AppHost host, final WebView webView) {
        final AppController app = pageHost(host);
        return () -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                app.activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                new NativeErrorReporter(e, host, webView, null).run();
            }
        };
    }

    /** Field: id; answers b64(file URL)|index, or "" for an unknown id. */
    public Runnable loadLocalResource(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        LocalResourceLoader loader = app.settings.webHandler;
        if (loader.resourceIndex == null) {
            loader.load();
        }
        LocalResourceLoader.ResourceFile resource = loader.resourceIndex.get(rq.sourceName);
        String value = resource == null ? "" : Base64Coder.encodeString("file://" + FileUtils.toFileUrlPath(resource.file)) + "|" + resource.index;
        return app.buildCallbackTask(webView, rq, value);
    }
}
