/*
 * Serves as the shared target for page commands. Most command methods cast the host to
 * AppController, split the request's nativeRequest on "|" into fields and perform a file, storage,
 * dialog, server, media, QR or view action. They then return a Runnable that delivers the answer
 * through buildCallbackTask. Some act at once and return only the answer, others defer UI work
 * into the returned lambda, and some dialog commands return null and answer later through a
 * callback object. Shared state sits in concurrent maps and volatile fields, and server and zip
 * jobs register a Command under their callbackId while running.
 */
package app.webbridge2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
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
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;
import java.util.zip.ZipOutputStream;

/**
 * The app's command singleton. Holds the page storage, the
 * launch parameters of the native views and the commands of the generic ABACOM namespace.
 * Members answer through the returned Runnable, posted to the UI thread by the caller.
 */
public class AppState {

    /**
     * One job's cancel flag, read through jobListener's isCancelled. It is volatile so that a
     * cancel set on another thread is seen by the running job without locking.
     */
    public static class Command {
        public volatile boolean cancelled = false;
    }

    /**
     * Created lazily by getInstance and never replaced or cleared here, so every caller shares one
     * set of maps and flags.
     */
    private static AppState instance = null;

    /**
     * Synchronized so that two threads calling it first cannot each build an instance and split
     * the shared state between them.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private AppState() {
    }

    /** Page storage (SAS/GAS/GAAS and putPageData); saved in lbk.dat. */
    public final Map<String, Object> storage = new ConcurrentHashMap<>();
    /** Answers awaiting a later event, by callerID. */
    public final Map<String, NativeCallbackScript> callbacks = new ConcurrentHashMap<>();
    /** Running PN/EPN jobs by callerID; a reset cancels them. */
    public final Map<String, Command> commands = new ConcurrentHashMap<>();
    /** Launch parameters per native view: 0 main, 1 e-book, 2 exercise, 3 module, 4 MDM, 5 YP. */
    public final Map<Integer, String> nativeViewSettings = new ConcurrentHashMap<>();
    /** Keys written by putPageData (page data). */
    private final Set<String> pageDataKeys = ConcurrentHashMap.newKeySet();

    /**
     * Starts true and holds the inverse of the busy flag: setBusy(true) makes it false and
     * setBusy(false) makes it true again. It is volatile so a reader on another thread sees the
     * latest call.
     */
    public volatile boolean canChangeModule = true;
    public volatile boolean returningToMainView = false;
    /** Host of the last page command (exitApp has no parameter). */
    public volatile AppHost host = null;

    public void setBusy(boolean busy) {
        this.canChangeModule = !busy;
    }

    public void setReturningToMainView(boolean returning) {
        this.returningToMainView = returning;
    }

    /**
     * Writes into the same storage map that setApplicationStorage uses, but also records the key
     * so that removePageData and clearPageData can drop page data without touching other keys. A
     * key written here and later overwritten through setApplicationStorage stays recorded, so
     * clearing page data also removes that later value.
     */
    public void putPageData(AppHost host, WebView webView, String key, String value) {
        this.storage.put(key, value);
        this.pageDataKeys.add(key);
    }

    /**
     * A LinkedHashMap keeps the fixed keys in insertion order, and putAll(custom) runs last so a
     * custom entry replaces a fixed one with the same key, as "appname" does for each caller in
     * this class. Replacing a key keeps its position, so with custom {appname: "X"} the JSON still
     * starts with "appname":"X".
     */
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
        // Climbs the parent chain until it reaches the node whose direct parent is coreView. A
        // WebView that is not under coreView runs off the top, leaving view null.
        ViewParent view = webView;
        while (view != null && view.getParent() != coreView) {
            view = view.getParent();
        }
        // A WebView outside coreView, one under mainView and an unrecognised child all map to 0,
        // so they share the main view's stored parameters.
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
        AppController app = pageHost(host);
        // Looks up the parameters stored for the view hosting this page. Keys 3 and 5 are filled
        // by setupModuleViewSetting and setupYPViewSetting, so a module or YP page receives what
        // those calls stored.
        String value = this.nativeViewSettings.get(nativeViewOf(app.coreView, webView));
        // If nothing is stored for that view, fresh parameters are built with the app's own
        // appName. They are Base64-encoded the same way as the stored ones, so the page decodes
        // both alike.
        if (value == null) {
            HashMap<String, String> custom = new HashMap<>();
            custom.put("appname", app.settings.appName);
            value = Base64Coder.encodeString(buildParams(app.settings, custom));
        }
        return app.buildCallbackTask(webView, rq, value);
    }

    /** Gives the host as the controller it is. */
    private AppController pageHost(AppHost host) {
        // A host that is not an AppController throws ClassCastException here, so each command that
        // calls this fails before doing any work.
        return (AppController) host;
    }

    // Dialogs

    /** Fields: title|isShowing|isAnimationIn, as the PN header. */
    public Runnable showLoading(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // The split has no limit, so fewer than three fields throws ArrayIndexOutOfBoundsException
        // before anything is shown. Boolean.parseBoolean gives true only for "true", in any case.
        // The answer "true" is sent at once, not when the window closes.
        String[] fields = rq.nativeRequest.split("\\|");
        app.showHtmlDialog(fields[0], Boolean.parseBoolean(fields[1]), Boolean.parseBoolean(fields[2]), null);
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Fields: b64(message)|yes|no; without labels the window's own Yes/No in the app language. */
    public Runnable showConfirm(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String[] fields = rq.nativeRequest.split("\\|");
        String yes = fields.length > 1 ? fields[1] : "";
        String no = fields.length > 2 ? fields[2] : "";
        // Only the message is Base64-decoded; the labels are passed raw, and missing ones arrive
        // as "". The method returns null because BooleanJsCallback sends the answer once the user
        // chooses, so the caller must accept a null task.
        app.htmlWindowView.showConfirm(Base64Coder.decodeString(fields[0]), new BooleanJsCallback(app, rq, webView), app.languageId, yes, no);
        return null;
    }

    public Runnable showAlertWithCallBack(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // The request is passed as is, without the Base64 decoding that showConfirm applies. The
        // method returns null because the answer comes later through VoidScriptCallback.
        app.showAlert(rq.nativeRequest, new VoidScriptCallback(app, rq, webView));
        return null;
    }

    public Runnable showPrompt(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // The callback is stored on the window before the prompt task is returned, so it is in
        // place when the task runs. A second prompt issued before the first is answered overwrites
        // the first one's callback.
        app.htmlWindowView.inputCallback = new VoidJsCallback(app, rq, webView);
        return new ShowPromptTask(app.htmlWindowView, rq.nativeRequest);
    }

    public Runnable showOptionDialog(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // Uses the same order for the option list: the ScriptCallback goes into selectCallback
        // before the returned ShowOptionDialogTask can run, and a newer dialog replaces an older
        // pending callback.
        app.htmlWindowView.selectCallback = new ScriptCallback(app, rq, webView);
        return new ShowOptionDialogTask(app.htmlWindowView, rq.nativeRequest);
    }

    public Runnable hideLoading(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // Hides the window immediately, on the calling thread, and answers "true" whether or not a
        // window was showing.
        app.hideHtmlWindow();
        return app.buildCallbackTask(webView, rq, "true");
    }

    // Files and zip

    public Runnable listFiles(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // Every path in these commands goes through FileUtils.resolvePath with the app settings.
        // The listing starts with an empty prefix and is answered as Base64 of its JSON.
        File dir = FileUtils.resolvePath(app.settings, rq.nativeRequest);
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(new Gson().toJson(FileUtils.listFilesRecursive(dir, ""))));
    }

    public Runnable readFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String text = FileUtils.readText(FileUtils.resolvePath(app.settings, rq.nativeRequest));
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(text));
    }

    public Runnable readRawFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        byte[] bytes = FileUtils.readBytes(FileUtils.resolvePath(app.settings, rq.nativeRequest));
        // A null byte array is answered as "", the same answer an empty file gives, because Base64
        // of zero bytes is empty. The page therefore cannot tell the two apart.
        return app.buildCallbackTask(webView, rq, bytes == null ? "" : new String(Base64Coder.encode(bytes)));
    }

    /** Fields: path|b64(text)|append ("true" appends). */
    public Runnable writeFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // The limit -1 keeps trailing empty fields, so "a.txt||" splits into three fields and
        // writes empty text, where a plain split would leave one field and fail on fields[1]. A
        // missing third field means overwrite.
        String[] fields = rq.nativeRequest.split("\\|", -1);
        FileUtils.writeText(FileUtils.resolvePath(app.settings, fields[0]), Base64Coder.decodeString(fields[1]), fields.length > 2 && Boolean.parseBoolean(fields[2]));
        return app.buildCallbackTask(webView, rq, "true");
    }

    public Runnable deleteFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // The answer is "true" whatever deleteRecursively does, including for a path that did not
        // exist.
        FileUtils.deleteRecursively(FileUtils.resolvePath(app.settings, rq.nativeRequest));
        return app.buildCallbackTask(webView, rq, "true");
    }

    public Runnable getFileCanonicalPath(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String path = FileUtils.getCanonicalPathOrAbsolute(FileUtils.resolvePath(app.settings, rq.nativeRequest));
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(path));
    }

    public Runnable getFileSize(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        long size = FileUtils.computeSize(FileUtils.resolvePath(app.settings, rq.nativeRequest));
        // The size is sent as a decimal string, for example "2048", not Base64 like the path
        // answers.
        return app.buildCallbackTask(webView, rq, String.valueOf(size));
    }

    /** Fields: path|readable|writable|lastModifiedMs. */
    public Runnable setFileProperties(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String[] fields = rq.nativeRequest.split("\\|");
        File file = FileUtils.resolvePath(app.settings, fields[0]);
        // The one-argument setReadable and setWritable change only the owner's permission, and
        // their boolean results are not checked. Long.parseLong runs last, so a non-numeric time
        // throws after the permissions have already changed.
        file.setReadable(Boolean.parseBoolean(fields[1]));
        file.setWritable(Boolean.parseBoolean(fields[2]));
        file.setLastModified(Long.parseLong(fields[3]));
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Fields: src|dest. */
    public Runnable copyFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String[] fields = rq.nativeRequest.split("\\|");
        // Both paths are resolved before copying, and the answer is "true" once copyRecursively
        // returns without throwing.
        FileUtils.copyRecursively(FileUtils.resolvePath(app.settings, fields[0]), FileUtils.resolvePath(app.settings, fields[1]));
        return app.buildCallbackTask(webView, rq, "true");
    }

    public Runnable existFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // The result is sent as "true" or "false" via String.valueOf.
        boolean exists = FileUtils.resolvePath(app.settings, rq.nativeRequest).exists();
        return app.buildCallbackTask(webView, rq, String.valueOf(exists));
    }

    /** Fields: a|b. */
    public Runnable sameFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String[] fields = rq.nativeRequest.split("\\|");
        // Compares the strings returned by getCanonicalPathOrAbsolute, not the File objects, so
        // whether two spellings match depends on that normalisation. The answer is "true" or
        // "false".
        String a = FileUtils.getCanonicalPathOrAbsolute(FileUtils.resolvePath(app.settings, fields[0]));
        String b = FileUtils.getCanonicalPathOrAbsolute(FileUtils.resolvePath(app.settings, fields[1]));
        return app.buildCallbackTask(webView, rq, String.valueOf(a.equals(b)));
    }

    /** Fields: src|dest|overwrite ("true" replaces an existing file). */
    public Runnable renameFile(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        AppController app = pageHost(host);
        String[] fields = rq.nativeRequest.split("\\|");
        // With no third field the overwrite flag is false. Any exception from moveFile propagates
        // to the caller, which then sends no "true".
        FileUtils.moveFile(FileUtils.resolvePath(app.settings, fields[0]), FileUtils.resolvePath(app.settings, fields[1]), fields.length > 2 && Boolean.parseBoolean(fields[2]));
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Fields: zipPath|srcPath (a file, or a folder zipped with its name as the top entry). */
    public Runnable createZipFile(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        AppController app = pageHost(host);
        String[] fields = rq.nativeRequest.split("\\|");
        File zip = FileUtils.resolvePath(app.settings, fields[0]);
        // Creates the zip's folder first, since FileOutputStream cannot create missing
        // directories.
        zip.getParentFile().mkdirs();
        // Closing the stream in try-with-resources finishes the zip by writing its central
        // directory. The answer is built only after closing, so the file is complete when the page
        // receives its path.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            FileUtils.addToZip(FileUtils.resolvePath(app.settings, fields[1]), zos, "");
        }
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(FileUtils.getCanonicalPathOrAbsolute(zip)));
    }

    /** Fields: title|isShowing|isAnimationIn|zipPath|destDir; progress goes to the dialog view. */
    public Runnable extractZipFile(final WebFileRequestRunnable task, AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        AppController app = pageHost(host);
        String[] fields = rq.nativeRequest.split("\\|");
        // The job is registered under callbackId before the long extraction so that a reset can
        // flag it while it runs. Fields 0 to 2 are not read here.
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
        // The limit of 2 keeps every further "|" inside the value, so "k|a|b" stores "a|b" under
        // "k". A request without "|" has one field, and fields[1] throws.
        String[] fields = rq.nativeRequest.split("\\|", 2);
        this.storage.put(fields[0], fields[1]);
        return app.buildCallbackTask(webView, rq, "true");
    }

    public Runnable getApplicationStorage(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        Object value = this.storage.get(rq.nativeRequest);
        // An unknown key and a stored empty string both answer "". The value is sent raw, unlike
        // getAllApplicationStorage, which sends Base64 of JSON.
        return app.buildCallbackTask(webView, rq, value == null ? "" : value.toString());
    }

    public Runnable getAllApplicationStorage(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // Serialises the live map directly. Its iteration is weakly consistent, so an entry
        // changed during serialisation may or may not appear.
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(new Gson().toJson(this.storage)));
    }

    /** Removes one key written by putPageData. */
    public Runnable removePageData(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // Only a key recorded by putPageData is removed, so a key set solely through
        // setApplicationStorage survives. An unknown key still answers "true".
        if (this.pageDataKeys.remove(rq.nativeRequest)) {
            this.storage.remove(rq.nativeRequest);
        }
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Removes every key written by putPageData. */
    public Runnable clearPageData(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // Removing from the key set while iterating over it is allowed here, because
        // ConcurrentHashMap key-set iterators never throw ConcurrentModificationException.
        for (String key : this.pageDataKeys) {
            this.storage.remove(key);
            this.pageDataKeys.remove(key);
        }
        return app.buildCallbackTask(webView, rq, "true");
    }

    // Settings, language, public machine, session

    public Runnable setIsPublicMachine(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // Stores the raw request string under the java.util.prefs user root, without parsing it as
        // a boolean.
        Preferences.userRoot().node("abacus/publicmachine client").put("isPublicMachine", rq.nativeRequest);
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Field: uid (1 English, 3 Simplified, other Traditional); the menus reload in it. */
    public Runnable setDefaultLanguageUID(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // The number is parsed first, so a non-numeric request throws before either the stored
        // preference or the in-memory languageId changes. The delegate is optional and is told
        // only when present.
        int uid = Integer.parseInt(rq.nativeRequest);
        Preferences.userRoot().node("abacus/language client").put("languageUID", String.valueOf(uid));
        app.languageId = uid;
        if (app.viewDelegate != null) {
            app.viewDelegate.languageChanged();
        }
        return app.buildCallbackTask(webView, rq, "true");
    }

    public Runnable getSessionId(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // The session id is answered raw, without Base64.
        return app.buildCallbackTask(webView, rq, app.settings.sessionId);
    }

    /** Whether the page asked for session messages (ESM/DSM); nothing reads it yet. */
    private volatile boolean sessionMessageEnabled = false;

    /**
     * Answers "true" whether or not the flag was already set; disableSessionMessage mirrors this.
     */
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
        AppController app = pageHost(host);
        // With no "|" the whole request is the URL and the data is "". postData takes the data
        // first and the URL second, the reverse of the field order.
        String[] fields = rq.nativeRequest.split("\\|", 2);
        String body = app.settings.serverClient.postData(fields.length > 1 ? fields[1] : "", fields[0], app.languageId);
        return app.buildCallbackTask(webView, rq, body);
    }

    /** Fields: title|isShowing|isAnimationIn|url|data|pathDest. Answers b64(saved path), "" = failed. */
    public Runnable requestServerDownloadFile(WebFileRequestRunnable task, AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        AppController app = pageHost(host);
        // The limit -1 keeps an empty trailing pathDest as a field. sendRequest receives data, URL
        // and pathDest, which are fields 4, 3 and 5, while title fields 0 to 2 are not read here.
        String[] fields = rq.nativeRequest.split("\\|", -1);
        Command command = new Command();
        this.commands.put(rq.callbackId, command);
        try {
            String path = app.settings.serverClient.sendRequest(jobListener(task, command), fields[4], fields[3], fields[5], app.languageId);
            return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(path));
        } finally {
            // The two-argument remove drops the entry only if it still holds this job, so a newer
            // job registered under the same callbackId is not unregistered by this one finishing.
            this.commands.remove(rq.callbackId, command);
            app.hideHtmlWindow();
        }
    }

    /** Fields: title|isShowing|isAnimationIn|filePath|url|b64(JSON headers)|allowSplit. Answers b64(response text). */
    public Runnable sendFileToServer(WebFileRequestRunnable task, AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        AppController app = pageHost(host);
        String[] fields = rq.nativeRequest.split("\\|", -1);
        // Headers are parsed before the job is registered, so malformed JSON throws with nothing
        // to clean up. Gson returns null for empty input, which later becomes an empty map.
        HashMap<String, String> headers = new Gson().fromJson(Base64Coder.decodeString(fields[5]), NativeCallbackScript.mapType);
        Command command = new Command();
        this.commands.put(rq.callbackId, command);
        try {
            String result = app.settings.serverClient.uploadFile(jobListener(task, command), FileUtils.resolvePath(app.settings, fields[3]), fields[4],
                    headers == null ? new HashMap<String, String>() : headers, Boolean.parseBoolean(fields[6]), app.languageId);
            return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(result));
        } finally {
            this.commands.remove(rq.callbackId, command);
            app.hideHtmlWindow();
        }
    }

    /** A PN job's listener: the task's progress, cancelled by the dialog (the task) or by a reset (its Command). */
    private static FileUtils.ProgressListener jobListener(WebFileRequestRunnable task, Command command) {
        // Progress is forwarded straight to the task. Cancellation turns true as soon as either
        // side asks, and the job stops at its next isCancelled check.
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

    /** MIME type of a path's extension; the wildcard type when unknown. */
    private static String mimeTypeOf(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        return type == null ? "*/*" : type;
    }

    /** OFWDA and OFFWDA; field: path. Answers "true", or the error when no app views the file. */
    public Runnable openFileWithDefaultApplication(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        File file = FileUtils.resolvePath(app.settings, rq.nativeRequest);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The intent is built now with a file: Uri and the type of the resolved file's name, but
        // it is started only when the returned task runs.
        intent.setDataAndType(Uri.fromFile(file), mimeTypeOf(file.getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return () -> {
            try {
                // The "true" answer is sent only after startActivity returns. When no activity
                // handles the type, the ActivityNotFoundException goes to NativeErrorReporter with
                // this request instead.
                app.activity.startActivity(intent);
                app.buildCallbackTask(webView, rq, "true").run();
            } catch (ActivityNotFoundException e) {
                new NativeErrorReporter(e, host, webView, rq).run();
            }
        };
    }

    /** OFWIA; fields: path|needClose|needSave. A sound plays in the audio bar, anything else shows in the media view. */
    public Runnable openFileWithinApp(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        String[] fields = rq.nativeRequest.split("\\|");
        String path = fields[0];
        boolean needClose = fields.length > 1 && Boolean.parseBoolean(fields[1]);
        boolean needSave = fields.length > 2 && Boolean.parseBoolean(fields[2]);
        // The answer task is built now and run inside the lambda after the UI work, so the page
        // hears back only once the audio or media view has been asked to open.
        Runnable answer = app.buildCallbackTask(webView, rq, "true");
        return () -> {
            // The type is taken from the raw path here, not the resolved one. Audio plays from the
            // unresolved path with autoplay, and needClose and needSave affect only the media
            // view.
            if (mimeTypeOf(path).startsWith("audio/")) {
                app.playAudio(path, true);
            } else {
                Map<String, Object> context = new HashMap<>();
                context.put("path", path);
                context.put("url", path.startsWith("http") ? path : "file://" + FileUtils.toFileUrlPath(FileUtils.resolvePath(app.settings, path)));
                app.showMedia(context, needClose, needSave);
            }
            answer.run();
        };
    }

    public Runnable closeMediaView(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        Runnable answer = app.buildCallbackTask(webView, rq, "true");
        return () -> {
            // Hides the media view with all three flags false, then answers "true".
            app.setMediaVisibility(false, false, false);
            answer.run();
        };
    }

    /**
     * Writes src as a JPEG of that quality to dest, scaled down to fit maxWidth x maxHeight
     * (a limit of 0 or less is none); decodes with the largest inSampleSize that keeps that size.
     */
    private static void writeJpeg(File src, File dest, int maxWidth, int maxHeight, int quality) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first decode reads only the dimensions into options, without allocating pixels; a
        // file that is not an image leaves them at 0 or -1 and is rejected below.
        BitmapFactory.decodeFile(src.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + src);
        }
        // Scale starts at 1, so images are only shrunk, never enlarged. For a 4000x3000 source
        // with limits 1000x1000, scale = min(1, 0.25, 0.333) = 0.25, giving 1000x750.
        float scale = 1f;
        if (maxWidth > 0) {
            scale = Math.min(scale, (float) maxWidth / options.outWidth);
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (float) maxHeight / options.outHeight);
        }
        // Math.max(1, ...) keeps each side at least one pixel when a tiny limit rounds down to 0.
        int width = Math.max(1, Math.round(options.outWidth * scale));
        int height = Math.max(1, Math.round(options.outHeight * scale));
        options.inSampleSize = 1;
        // Doubles the sample size while the halved decode would still cover the target. For
        // 4000x3000 to 1000x750 the loop goes 1, 2, 4 and stops before 8, because 4000/8 = 500 <
        // 1000. The bitmap is then decoded at 1000x750 and scaled exactly.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(src.getAbsolutePath(), options), width, height, true);
        // dest is made absolute first, so a bare relative name still has a parent directory to
        // create.
        dest.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(dest)) {
            // compress takes a quality from 0 to 100 and is given the page's value unchanged.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /** CI; fields: src|dest|maxWidth|maxHeight|quality. Answers b64(dest's absolute path). */
    public Runnable compressImage(AppHost host, WebView webView, NativeCallbackScript rq) throws IOException {
        AppController app = (AppController) host;
        String[] fields = rq.nativeRequest.split("\\|");
        File dest = FileUtils.resolvePath(app.settings, fields[1]);
        // The three numbers are parsed with Integer.parseInt, so missing or non-numeric fields
        // throw before anything is written. A limit of 0 leaves that side unconstrained.
        writeJpeg(FileUtils.resolvePath(app.settings, fields[0]), dest,
                Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(dest.getAbsolutePath()));
    }

    /** CJPG; fields: src|dest|quality, size kept. Answers b64(dest's absolute path). */
    public Runnable compressJpeg(AppHost host, WebView webView, NativeCallbackScript rq) throws IOException {
        AppController app = (AppController) host;
        String[] fields = rq.nativeRequest.split("\\|");
        File dest = FileUtils.resolvePath(app.settings, fields[1]);
        // Passing limits of 0 keeps the original size, but the image is still decoded and
        // re-encoded as JPEG at the given quality.
        writeJpeg(FileUtils.resolvePath(app.settings, fields[0]), dest, 0, 0, Integer.parseInt(fields[2]));
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(dest.getAbsolutePath()));
    }

    /**
     * OFC; field: the request code, 2 = image, 1 = video (the two codes AbacusActivityView's
     * onActivityResult answers). The picked path comes back later as b64(path), "" when cancelled.
     */
    public Runnable openFileChooser(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        // The request code is parsed before the lambda, so a bad number throws on the calling
        // thread rather than when the task runs.
        int requestCode = Integer.parseInt(rq.nativeRequest);
        return () -> app.openFilePicker(webView, rq, requestCode);
    }

    /** OAR; fields: path|autoPlay. Opens the audio bar. */
    public Runnable openAudioRecord(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        String[] fields = rq.nativeRequest.split("\\|");
        // A missing second field means no autoplay. The path in fields[0] is passed to playAudio
        // unresolved.
        boolean autoPlay = fields.length > 1 && Boolean.parseBoolean(fields[1]);
        Runnable answer = app.buildCallbackTask(webView, rq, "true");
        return () -> {
            app.playAudio(fields[0], autoPlay);
            answer.run();
        };
    }

    // QR

    /** SQC: one scan; answered later with b64(text), "" when the scanner is closed. */
    public Runnable getSqcValue(AppHost host, WebView webView, NativeCallbackScript rq) {
        // No answer task is built here; the returned StartQrTask both starts the scan and answers
        // the request later.
        return new StartQrTask((AppController) host, rq, webView);
    }

    /** SQREXSC; field: the scanning id. Each result goes to CameraController.nativeScanningCallBack. */
    public Runnable scanSqrExtension(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        // ScanCallback receives each result of the continuous scan, while StartScanTask starts it
        // with this request.
        return new StartScanTask(app, new ScanCallback(app, webView), rq, webView);
    }

    /** SQREXIM; SHOW_MESSAGE|title|message|image|button or SHOW_INFORMATION|title|subTitle|message|image|button. */
    public Runnable importSqrExtension(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        // The whole request is handed to showNativeDialog unparsed, and no answer task is built
        // here.
        return () -> app.showNativeDialog(webView, rq);
    }

    /** SQREXRM; field: a warning to confirm first, "" = none. Reading resumes. */
    public Runnable resetSqrExtension(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        // As with import, the request goes unparsed to showQrScanner and no answer is built here.
        return () -> app.showQrScanner(webView, rq);
    }

    /** SQREXINIT: the scanner idle and hidden, in continuous mode with scanning id "0". */
    public Runnable initSqrExtension(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        Runnable answer = app.buildCallbackTask(webView, rq, "true");
        return () -> {
            // Stops reading and closes any dialog before pausing the capture manager and hiding
            // the view. The answer is sent only after all six steps have run on the UI thread.
            app.qrControlView.setReading(false);
            app.qrControlView.setCurrentMode(2);
            app.qrControlView.setScanningID("0");
            app.qrControlView.dismissDialog();
            app.captureManager.onPause();
            app.qrControlView.setVisibility(View.INVISIBLE);
            answer.run();
        };
    }

    // Native views

    public Runnable swapToNativeView(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // Only the first field is read, and it is parsed before the lambda, so a bad number throws
        // now rather than on the UI thread.
        int viewNo = Integer.parseInt(rq.nativeRequest.split("\\|")[0]);
        Runnable answer = app.buildCallbackTask(webView, rq, "true");
        return () -> {
            app.setViewMode(viewNo);
            answer.run();
        };
    }

    /** The page's url, or the app's index.html (which learns its role with LAS) when it is empty. */
    private static String viewUrl(AppController app, String url) {
        // Any non-empty value, relative or absolute, is used unchanged.
        return url.isEmpty() ? "file://" + FileUtils.toFileUrlPath(new File(app.settings.localPath, "index.html")) : url;
    }

    /** Fields: appname|url; url may be left out (the app's index.html). */
    public Runnable setupModuleViewSetting(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        String[] fields = rq.nativeRequest.split("\\|");
        HashMap<String, String> custom = new HashMap<>();
        custom.put("appname", fields[0]);
        // Stores parameters under key 3 before loading the page. When the module page then calls
        // loadApplicationSetting, nativeViewOf maps it to 3, and it receives this appname instead
        // of the app's own.
        this.nativeViewSettings.put(3, Base64Coder.encodeString(buildParams(app.settings, custom)));
        String url = viewUrl(app, fields.length > 1 ? fields[1] : "");
        Runnable answer = app.buildCallbackTask(webView, rq, "true");
        return () -> {
            // The URL is computed before the lambda, and only the load, followed by the answer,
            // runs later.
            app.coreView.getModuleWebView().getWebView().loadUrl(url);
            answer.run();
        };
    }

    public Runnable showModuleView(AppHost host) {
        // Records the host so that exitApp can reach the activity later. The task only switches to
        // view 3 and sends no answer.
        this.host = host;
        return () -> ((AppController) host).setViewMode(3);
    }

    public Runnable changeModule(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // Only the first field is used as the module name; the answer "true" is built right after
        // switchModuleDeferred returns.
        app.switchModuleDeferred(rq.nativeRequest.split("\\|")[0]);
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Fields: searchPageUrl; may be left out (the app's index.html). */
    public Runnable setupYPViewSetting(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        HashMap<String, String> custom = new HashMap<>();
        custom.put("appname", "YPPage");
        // Key 5 always gets the fixed appname "YPPage", whatever the request holds.
        this.nativeViewSettings.put(5, Base64Coder.encodeString(buildParams(app.settings, custom)));
        String url = viewUrl(app, rq.nativeRequest.split("\\|")[0]);
        Runnable answer = app.buildCallbackTask(webView, rq, "true");
        return () -> {
            app.coreView.getYPWebView().getSearchView().loadUrl(url);
            answer.run();
        };
    }

    public Runnable showYPView(AppHost host) {
        // Like showModuleView, it records the host for exitApp and switches to view 5 without
        // answering.
        this.host = host;
        return () -> ((AppController) host).setViewMode(5);
    }

    /** Nothing in the app reads a state SLK could set: it only answers. */
    public Runnable handleSlk(AppHost host, WebView webView, NativeCallbackScript rq) {
        // Its only lasting effect is recording the host for exitApp.
        this.host = host;
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** Fields: b64(ModuleConfig JSON); kept in <storageDir>/ModuleConfig.json, read at start. */
    public Runnable updateModule(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        // Parsing comes first, so if convertToConfig throws, nothing is written. The same JSON
        // text is then saved, and the controller is asked to refresh its login status after the
        // new config is in place.
        String json = Base64Coder.decodeString(rq.nativeRequest.split("\\|")[0]);
        app.moduleConfig = ModuleConfig.convertToConfig(json);
        FileUtils.writeText(new File(AppConfig.storageDir, "ModuleConfig.json"), json, false);
        app.refreshLoginStatus();
        return app.buildCallbackTask(webView, rq, "true");
    }

    // App update, exit, local resources

    /** Saves lbk.dat (the process ends before onStop would), finishes the activity, ends the process. */
    public Runnable exitApp() {
        // Reads this.host, which in this class is set only by showModuleView, showYPView and
        // handleSlk. Before any of them runs, host is null and this line throws
        // NullPointerException before a task is returned.
        final AbacusActivityView activityView = ((AppController) this.host).activityView;
        final Activity activity = ((AppController) this.host).activity;
        return () -> {
            // Saving comes first and killProcess last, because nothing after killProcess runs and
            // finish alone does not end the process.
            activityView.saveAppParameters();
            activity.finish();
            Process.killProcess(Process.myPid());
        };
    }

    /** Opens the app's store listing; no answer. */
    public Runnable updateApplication(final AppHost host, final WebView webView) {
        final AppController app = pageHost(host);
        return () -> {
            // The market: URI is built inside the task, from the package name at run time.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                app.activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app to open the listing, the error goes to NativeErrorReporter with a
                // null request, since there is no request to answer.
                new NativeErrorReporter(e, host, webView, null).run();
            }
        };
    }

    /** Field: id; answers b64(file URL)|index, or "" for an unknown id. */
    public Runnable loadLocalResource(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = pageHost(host);
        LocalResourceLoader loader = app.settings.resourceLoader;
        // The resource index is loaded on first use and reused on every later call.
        if (loader.resourceIndex == null) {
            loader.load();
        }
        LocalResourceLoader.ResourceFile resource = loader.resourceIndex.get(rq.nativeRequest);
        // For an id at index 2 the answer is "<Base64 URL>|2". The index is sent unencoded, and
        // the standard Base64 alphabet has no "|", so the first "|" always separates the two
        // parts.
        String value = resource == null ? "" : Base64Coder.encodeString("file://" + FileUtils.toFileUrlPath(resource.file)) + "|" + resource.index;
        return app.buildCallbackTask(webView, rq, value);
    }
}
