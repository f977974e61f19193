package app.webbridge2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.google.gson.Gson;

import app.response.AppConfig;
import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge.FileUtils;
import app.webbridge.NativeCallbackScript;
import app.webbridge.WebFileRequestRunnable;

import biz.source_code.base64Coder.Base64Coder;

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

    public Runnable requestServer(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("requestServer");
    }

    public Runnable requestServerDownloadFile(WebFileRequestRunnable task, AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("requestServerDownloadFile");
    }

    public Runnable sendFileToServer(WebFileRequestRunnable task, AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("sendFileToServer");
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
        File file = FileUtils.resolvePath(app.settings, rq.sourceName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeTypeOf(file.getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return () -> {
            try {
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
        String[] fields = rq.sourceName.split("\\|");
        String path = fields[0];
        boolean needClose = fields.length > 1 && Boolean.parseBoolean(fields[1]);
        boolean needSave = fields.length > 2 && Boolean.parseBoolean(fields[2]);
        Runnable answer = app.buildCallbackTask(webView, rq, "true");
        return () -> {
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
        BitmapFactory.decodeFile(src.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + src);
        }
        float scale = 1f;
        if (maxWidth > 0) {
            scale = Math.min(scale, (float) maxWidth / options.outWidth);
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (float) maxHeight / options.outHeight);
        }
        int width = Math.max(1, Math.round(options.outWidth * scale));
        int height = Math.max(1, Math.round(options.outHeight * scale));
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(src.getAbsolutePath(), options), width, height, true);
        dest.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(dest)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /** CI; fields: src|dest|maxWidth|maxHeight|quality. Answers b64(dest's absolute path). */
    public Runnable compressImage(AppHost host, WebView webView, NativeCallbackScript rq) throws IOException {
        AppController app = (AppController) host;
        String[] fields = rq.sourceName.split("\\|");
        File dest = FileUtils.resolvePath(app.settings, fields[1]);
        writeJpeg(FileUtils.resolvePath(app.settings, fields[0]), dest,
                Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(dest.getAbsolutePath()));
    }

    /** CJPG; fields: src|dest|quality, size kept. Answers b64(dest's absolute path). */
    public Runnable compressJpeg(AppHost host, WebView webView, NativeCallbackScript rq) throws IOException {
        AppController app = (AppController) host;
        String[] fields = rq.sourceName.split("\\|");
        File dest = FileUtils.resolvePath(app.settings, fields[1]);
        writeJpeg(FileUtils.resolvePath(app.settings, fields[0]), dest, 0, 0, Integer.parseInt(fields[2]));
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(dest.getAbsolutePath()));
    }

    /**
     * OFC; field: the request code, 2 = image, 1 = video (the two codes AbacusActivityView's
     * onActivityResult answers). The picked path comes back later as b64(path), "" when cancelled.
     */
    public Runnable openFileChooser(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        int requestCode = Integer.parseInt(rq.sourceName);
        return () -> app.openFilePicker(webView, rq, requestCode);
    }

    /** OAR; fields: path|autoPlay. Opens the audio bar. */
    public Runnable openAudioRecord(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        String[] fields = rq.sourceName.split("\\|");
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
        return new StartQrTask((AppController) host, rq, webView);
    }

    /** SQREXSC; field: the scanning id. Each result goes to CameraController.nativeScanningCallBack. */
    public Runnable scanSqrExtension(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        return new StartScanTask(app, new ScanCallback(app, webView), rq, webView);
    }

    /** SQREXIM; SHOW_MESSAGE|title|message|image|button or SHOW_INFORMATION|title|subTitle|message|image|button. */
    public Runnable importSqrExtension(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        return () -> app.showNativeDialog(webView, rq);
    }

    /** SQREXRM; field: a warning to confirm first, "" = none. Reading resumes. */
    public Runnable resetSqrExtension(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        return () -> app.showQrScanner(webView, rq);
    }

    /** SQREXINIT: the scanner idle and hidden, in continuous mode with scanning id "0". */
    public Runnable initSqrExtension(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        Runnable answer = app.buildCallbackTask(webView, rq, "true");
        return () -> {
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
