/*
 * Drives a WebView-based app shell: it unpacks bundled web assets, shows the user agreement, loads
 * each module's index page and switches between module core views and their web view modes. Pages
 * call native code through CommandBridge.execute, which parses a JSON command, builds a
 * NativeCallbackScript and hands a task to the shared cached thread pool. Work that touches views
 * is posted to the single handler, so results from the bridge thread, pool tasks and AsyncTask
 * callbacks reach the UI on that handler's looper. The start-up path is setInitializer, then
 * initializeAssets and AssetUnzipTask, then initModules; setAgreementInitializer starts the
 * agreement check, and resetApp clears shared state before reloadApp.
 */
package app.webbridge2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.response.AppConfig;
import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.response.TextCipher;
import app.ui.ConfirmationDialog;
import app.ui.DialogListener;
import app.ui.LoadingDialog;
import app.ui.ReadyCallback;
import app.ui.ShowLoadingTask;
import app.ui.ShowProgressTask;
import app.ui.SingleButtonAlertDialog;
import app.ui.SwapNotifier;
import app.ui.ToggleCallback;
import app.ui.UpdateProgressTask;
import app.webbridge.AppCommandTask;
import app.webbridge.CallbackHandler;
import app.webbridge.ChatCommandTask;
import app.webbridge.CommandRunnable;
import app.webbridge.CommandTask;
import app.webbridge.CoreViewListener;
import app.webbridge.DataCommandTask;
import app.webbridge.DialogMessages;
import app.webbridge.DownloadTask;
import app.webbridge.EvaluateScriptRunnable;
import app.webbridge.FileUtils;
import app.webbridge.NativeCallbackScript;
import app.webbridge.PageCommandTask;
import app.webbridge.ServerCommandTask;
import app.webbridge.SoundCommandTask;
import app.webbridge.WebCommandTask;
import app.webbridge.WebFileRequestRunnable;

import biz.source_code.base64Coder.Base64Coder;

import hk.com.torvoria.android.lib.ACEng;
import hk.com.torvoria.android.lib.R;
import hk.com.torvoria.android.lib.data.AgreementInitializer;
import hk.com.torvoria.android.lib.data.Initializer;
import hk.com.torvoria.android.lib.data.ModuleConfig;
import hk.com.torvoria.android.lib.data.ModuleData;
import hk.com.torvoria.android.lib.data.ViewArea;
import hk.com.torvoria.android.lib.data.ViewDelegate;
import hk.com.torvoria.android.lib.data.pz.Headline;
import hk.com.torvoria.android.lib.data.pz.Kid;
import hk.com.torvoria.android.lib.data.pz.UserInfo;
import hk.com.torvoria.android.lib.logic.ProjectZeroLogicController;
import hk.com.torvoria.android.lib.view.AbacusActivityView;
import hk.com.torvoria.android.lib.view.AbacusCoreView;
import hk.com.torvoria.android.lib.view.AbacusMediaView;
import hk.com.torvoria.android.lib.view.AbacusQRControlView;
import hk.com.torvoria.android.lib.view.AbacusWebView;
import hk.com.torvoria.android.lib.view.CancelClickListener;
import hk.com.torvoria.android.lib.view.ConfirmClickListener;
import hk.com.torvoria.android.lib.view.EBookPageView;
import hk.com.torvoria.android.lib.view.HtmlWindowView;
import hk.com.torvoria.android.lib.view.OpenDialogClickListener;
import hk.com.torvoria.android.lib.view.YesClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Central host for every core view, the media viewer, the QR scanner and the HTML window view. As
 * AppHost it is handed to command tasks, and as CoreViewListener it receives layout changes from
 * core views. Most public methods only post work to the handler, so callers on any thread can use
 * them.
 */
public class AppController implements AppHost, CoreViewListener {

    /**
     * JavaScript interface object installed by addJsBridge under the name "abacusCommand". Each
     * instance keeps the web view it was installed on, so the tasks it starts answer to the page
     * that sent the command.
     */
    public class CommandBridge {
        public final WebView webView;
        public CommandBridge(WebView webView) {
            this.webView = webView;
        }

        /**
         * Runs on the WebView's JavaBridge thread, not the UI thread, so every UI step is either
         * posted or left to the task it creates. The JSON must hold "command" in the form
         * "family:kind:name", for example "ABACOM:SN:play" gives family "ABACOM", kind "SN" and
         * task name "play". Commands of any other family are dropped without a reply.
         */
        @JavascriptInterface
        public void execute(String jsonStr) {
            NativeCallbackScript callback = null;

            try {
                // A missing "command" key makes the following split throw; the catch then reports
                // the error with a null callback, because no callback has been built yet.
                HashMap<String, String> sourceMap = (new Gson()).fromJson(jsonStr, NativeCallbackScript.mapType);
                final String[] arrayCmd = sourceMap.get("command").split(":");
                // The language sent by the page is stored on the controller and drives the labels
                // of later dialogs, alerts and pickers; a non-numeric value throws and is reported
                // like any other failure.
                if (sourceMap.containsKey("nativeSystemLanguageUID")) {
                    languageId = Integer.valueOf(sourceMap.get("nativeSystemLanguageUID"));
                }

                // Optional keys fall back to defaults: callerID "0", an empty nativeRequest and
                // returnError false. These defaults go into the callback that the task later uses
                // to answer the page.
                String callerId = "0";
                if (sourceMap.containsKey("callerID")) {
                    callerId = sourceMap.get("callerID");
                }

                String nativeRequest = "";
                if (sourceMap.containsKey("nativeRequest")) {
                    nativeRequest = sourceMap.get("nativeRequest");
                }

                boolean returnError = false;
                if (sourceMap.containsKey("returnError")) {
                    returnError = Boolean.valueOf(sourceMap.get("returnError"));
                }

                // The callback is built before dispatch so the catch block below can still hand it
                // to NativeErrorReporter when a later step, such as a missing third command field,
                // throws.
                callback = new NativeCallbackScript(callerId, nativeRequest, returnError);
                // Records this controller as the host in the shared AppState before any task is
                // submitted.
                AppState.getInstance().host = owner;

                ExecutorService pool = owner.settings.cachedPool;
                Runnable runnable;
                // Kinds are matched by prefix in a fixed order, so the first matching branch wins.
                // "EPN2" has to be tested before "EPN", since any kind starting with "EPN2" also
                // starts with "EPN" and would otherwise open the dialog without its show and
                // animation flags.
                if (arrayCmd[0].equals("ABACOM") || arrayCmd[0].equals("abacusCommand")) {
                    if (arrayCmd[1].startsWith("PN") || arrayCmd[1].startsWith("ProgressNative")) {
                        // For progress commands nativeRequest is "dialog|isShowing|isAnimationIn",
                        // for example "page.html|true|false". Fewer than three fields throws an
                        // index error, which the catch reports to the page.
                        String[] arrayWebFileRequest = nativeRequest.split("\\|");
                        boolean isShowing = Boolean.parseBoolean(arrayWebFileRequest[1]);
                        boolean isAnimationIn = Boolean.parseBoolean(arrayWebFileRequest[2]);
                        // The first field picks the UI: "NO_LOADING" shows nothing, "NO_PROGRESS"
                        // shows a progress window with an empty title, and anything else is opened
                        // as an HTML dialog with the two flags.
                        if (arrayWebFileRequest[0].equals("NO_LOADING")) {
                            // no loading dialog
                        } else if (arrayWebFileRequest[0].equals("NO_PROGRESS")) {
                            owner.showEmptyProgress();
                        } else {
                            owner.showHtmlDialog(arrayWebFileRequest[0], isShowing, isAnimationIn, dialogListener);
                        }
                        // Every branch except LI passes the third command field as the task name;
                        // the final fallback passes the kind itself instead.
                        runnable = new WebFileRequestRunnable(owner, webView, arrayCmd[2], callback);
                    } else if (arrayCmd[1].startsWith("DN") || arrayCmd[1].startsWith("DynamicNative")) {
                        runnable = new CommandTask(owner, webView, arrayCmd[2], callback);
                    } else if (arrayCmd[1].startsWith("EN") || arrayCmd[1].startsWith("EBookNative")) {
                        runnable = new WebCommandTask(owner, webView, arrayCmd[2], callback);
                    } else if (arrayCmd[1].startsWith("EPN2")) {
                        String[] arrayWebFileRequest = nativeRequest.split("\\|");
                        boolean isShowing = Boolean.parseBoolean(arrayWebFileRequest[1]);
                        boolean isAnimationIn = Boolean.parseBoolean(arrayWebFileRequest[2]);
                        owner.showHtmlDialog(arrayWebFileRequest[0], isShowing, isAnimationIn, dialogListener);
                        runnable = new DownloadTask(owner, webView, arrayCmd[2], callback);
                        pool.submit(runnable);
                        return;
                    } else if (arrayCmd[1].startsWith("EPN") || arrayCmd[1].startsWith("EBookProgressNative")) {
                        String[] arrayWebFileRequest = nativeRequest.split("\\|");
                        owner.showHtmlDialog(arrayWebFileRequest[0], false, false, null);
                        runnable = new DownloadTask(owner, webView, arrayCmd[2], callback);
                        pool.submit(runnable);
                        return;
                    } else if (arrayCmd[1].startsWith("SN") || arrayCmd[1].startsWith("SoundNative")) {
                        runnable = new SoundCommandTask(owner, webView, arrayCmd[2], callback);
                    } else if (arrayCmd[1].startsWith("ASN") || arrayCmd[1].startsWith("AbacusServerNative")) {
                        runnable = new ServerCommandTask(owner, webView, arrayCmd[2], callback);
                    } else if (arrayCmd[1].startsWith("LI")) {
                        if (arrayCmd[2].equals("AA")) {
                            String[] arrayWebFileRequest = nativeRequest.split("\\|");
                            if (arrayWebFileRequest[0].equals("true")) {
                                FileUtils.writeText(new File(AppConfig.storageDir, "accepted.m"), String.valueOf(agreementVersion), false);
                                acceptAgreement();
                            }
                        }
                        return;
                    } else if (arrayCmd[1].startsWith("MN") || arrayCmd[1].startsWith("MDMNative")) {
                        runnable = new CommandRunnable(owner, webView, arrayCmd[2], callback);
                    } else if (arrayCmd[1].startsWith("CN") || arrayCmd[1].startsWith("ChatNative")) {
                        runnable = new ChatCommandTask(owner, webView, arrayCmd[2], callback);
                    } else if (arrayCmd[1].startsWith("YN") || arrayCmd[1].startsWith("YPNativeTask") ) {
                        runnable = new PageCommandTask(owner, webView, arrayCmd[2], callback);
                    } else if (arrayCmd[1].startsWith("PZ")) {
                        runnable = new DataCommandTask(owner, webView, arrayCmd[2], callback);
                    } else {
                        // Any ABACOM kind that matches no prefix is treated as an app command
                        // whose name is the kind itself, for example "ABACOM:reload" runs
                        // AppCommandTask with "reload".
                        runnable = new AppCommandTask(owner, webView, arrayCmd[1], callback);
                    }
                    // All tasks share owner.settings.cachedPool, so several commands can run at
                    // the same time; ordering between them is not guaranteed.
                    pool.submit(runnable);
                }
            } catch (Throwable e1) {
                // The lambda needs an effectively final copy of callback. The report is posted so
                // NativeErrorReporter runs on the handler's looper rather than on the bridge
                // thread.
                final NativeCallbackScript errorCallback = callback;
                handler.post(() -> (new NativeErrorReporter(e1, owner, webView, errorCallback)).run());
            }
        }
    }

    /**
     * Extracts the bundled "asset.zip" into AppConfig.storageDir when the bundled version is
     * newer, then loads the configuration and continues start-up through initModules. Progress
     * goes to the listener on the UI thread.
     */
    public class AssetUnzipTask extends AsyncTask<String, Integer, Boolean> {
        public final FileUtils.ProgressListener callback;
        /**
         * Set by doInBackground on failure and read by onPostExecute; it, not the Boolean result,
         * decides which start-up path follows.
         */
        public Exception taskError = null;
        public AssetUnzipTask(FileUtils.ProgressListener callback) {
            this.callback = callback;
        }

        /**
         * Runs on the AsyncTask worker thread; the only UI step, the loading dialog, is posted to
         * the handler.
         */
        @Override
        protected Boolean doInBackground(String... str) {
            boolean success = true;
            ZipInputStream zin = null;
            try {
                File destDir = new File(AppConfig.storageDir);
                int unzipNeeded = 0;

                // unzip only when the bundled version is newer than the extracted one
                File versionFile = new File(destDir, "f.m");
                // With no extracted "f.m" the assets are treated as never unpacked and are
                // extracted unconditionally.
                if (versionFile.exists()) {
                    String strVersion = FileUtils.readText(versionFile);
                    byte[] buffer = new byte[32*1024];
                    InputStream in = activity.getAssets().open("f.m");
                    in.read(buffer);
                    in.close();
                    // Both version strings go through VersionFormatter.padVersion and are ordered
                    // by String.compareTo, so the result follows character order of the padded
                    // strings; only a strictly greater bundled version triggers extraction and an
                    // equal one skips it.
                    String ver = VersionFormatter.padVersion(new String(buffer));
                    if (ver.compareTo(VersionFormatter.padVersion(strVersion)) > 0) {
                        unzipNeeded = 1;
                    } else {
                        unzipNeeded = 0;
                    }
                } else {
                    unzipNeeded = 1;
                }

                if (unzipNeeded > 0) {
                    // The dialog is only shown when extraction will happen, so launches without a
                    // newer bundle skip straight to loading the configuration.
                    handler.post(() -> owner.showHtmlDialog(loadingMessage, false, false, null));

                    AssetManager assetsManager = activity.getAssets();
                    // if destination directory doesn't exists create it
                    if(!destDir.exists()){
                        destDir.mkdirs();
                    }

                    // buffer for writing file
                    byte[] buffer = new byte[32*1024];

                    // used to get total number of file entries
                    zin = new ZipInputStream(assetsManager.open("asset.zip"));
                    // A first pass only counts entries so that the second pass can report a
                    // percentage; the stream cannot be rewound, so the zip is opened again.
                    int nFileCount = 0;
                    while (zin.getNextEntry() != null) {
                        nFileCount++;
                    }
                    zin.close();

                    // Second pass writes each entry. Progress is the share of entries done, not of
                    // bytes, for example entry 3 of 8 reports (int) 37.5 = 37.
                    zin = new ZipInputStream(assetsManager.open("asset.zip"));
                    ZipEntry ze = null;
                    int nCount = 0;
                    while((ze = zin.getNextEntry()) != null) {
                        File newFile = new File(destDir, ze.getName());

                        // Both paths are canonicalised before the prefix check, so an entry name
                        // such as "../x" resolves outside destDir and aborts the whole extraction
                        // with an exception instead of writing there.
                        String destDirPath = destDir.getCanonicalPath();
                        String destFilePath = newFile.getCanonicalPath();
                        // The thrown exception ends the loop; files already written stay on disk
                        // and the error is shown by onPostExecute.
                        if (!destFilePath.startsWith(destDirPath)) {
                            throw new Exception("Unzip security issue !");
                        }

                        if (ze.isDirectory()) {
                            newFile.mkdirs();
                        } else {
                            if (!newFile.getParentFile().exists()) {
                                newFile.getParentFile().mkdirs();
                            }
                            newFile.createNewFile();

                            FileOutputStream fout = new FileOutputStream(newFile, false);

                            try {
                                int n = 0;
                                while ((n = zin.read(buffer))!= -1) {
                                    fout.write(buffer, 0, n);
                                }
                            } finally {
                                fout.close();
                            }
                        }

                        nCount++;
                        // nFileCount is at least nCount here, since this line only runs for
                        // entries that the first pass also counted, so the division never divides
                        // by zero.
                        publishProgress((int) (nCount*100.0/nFileCount));
                    }
                    zin.close();
                    zin = null;
                }

                // copy first pass file
                File initResourcesFile = new File(destDir, "init-ModuleResources.xml");
                // The initial resource file is copied only when no ModuleResources.xml exists, so
                // a file already present is never overwritten by a later extraction.
                File resourcesFile = new File(destDir, "ModuleResources.xml");
                if (!resourcesFile.exists() && initResourcesFile.exists()) {
                    String initResources = FileUtils.readText(initResourcesFile);
                    FileUtils.writeText(resourcesFile, initResources, false);
                }
                // Configuration is loaded last, after extraction and the resource copy, so it sees
                // the files just written.
                settings.loadConfig();
            } catch (Exception e) {
                // Any failure, including the path check above, lands here; the finally block still
                // closes a stream left open mid-extraction.
                taskError = e;
                success = false;
            } finally {
                try {
                    if(zin != null) {
                        zin.close();
                    }
                } catch (IOException e) {

                }
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            this.callback.onProgress(progress[0]);
        }

        /**
         * Runs on the UI thread. On failure the exception text is shown and initModules(false)
         * runs once the alert is dismissed; on success initModules(true) registers the main core
         * view and reads the module configuration.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (this.taskError != null) {
                owner.showAlert(this.taskError.toString(), () -> {
                    initModules(false);
                });
            } else {
                initModules(true);
            }
        }
    }

    public DecoratedBarcodeView barcodeView;
    public BeepManager beepManager;
    public CaptureManager captureManager;
    public AbacusQRControlView qrControlView;
    public AppConfig settings = new AppConfig();
    public Activity activity;
    public RelativeLayout rootLayout;
    public AbacusWebView mainWebView;
    public AbacusCoreView coreView;
    /**
     * A Handler built with no Looper binds to the looper of the thread that constructs the
     * controller; every post in this class runs there.
     */
    public final Handler handler = new Handler();
    public AbacusMediaView mediaView;
    public final AbacusActivityView activityView;
    public HtmlWindowView htmlWindowView;
    /**
     * Message shown in the HTML window while AssetUnzipTask extracts files.
     */
    public String loadingMessage = "檔案解壓縮進行中。。。";
    /**
     * When true, configureDisplay locks small-screen devices to sensor landscape.
     */
    public boolean lockOrientation = false;

    public boolean firstLaunch = true;
    public boolean restarted = false;
    public ViewArea viewArea = null;
    /**
     * Core views keyed by module name; initModules adds the main module under settings.appName and
     * ensureModuleLoaded adds the others on first use.
     */
    public final Map<String, AbacusCoreView> coreViews = new HashMap<>();
    public ViewDelegate viewDelegate = null;
    public Initializer initializer = null;

    public ModuleConfig moduleConfig = null;
    /**
     * Alias of this controller for the inner and anonymous classes, whose own "this" would refer
     * to themselves.
     */
    public final AppController owner = this;

    public AppController(AbacusActivityView activityView) {
        this.activityView = activityView;
        settings.setController(this);
    }

    /**
     * Startup entry point. The bridge callback is set before the dialog page starts loading, so it
     * is already in place when the window view invokes it and asset extraction begins.
     */
    public void setInitializer(Initializer initializer) {
        this.initializer = initializer;

        HtmlWindowView windowView = this.htmlWindowView;
        windowView.bridgeCallback = () -> {
            this.initializeAssets(initializer);
        };
        windowView.webView.loadUrl("file:///android_asset/windowdialog/dialog.html");
    }

    public WebView splashWebView = null;
    public WebView fileWebView = null;
    public NativeCallbackScript fileCallback = null;

    /**
     * Each call installs a new CommandBridge bound to that web view under the JavaScript name
     * "abacusCommand".
     */
    public void addJsBridge(WebView view) {
        view.addJavascriptInterface(new CommandBridge(view), "abacusCommand");
    }

    /**
     * Close button of the media viewer: stops playback state, blanks the page, waits 100 ms on the
     * handler thread and then hides the view; any error is ignored.
     */
    public final AbacusMediaView.MediaButtonHandler mediaCloseListener = new AbacusMediaView.MediaButtonHandler() {
        @Override
        public void onAction() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaView.playing = false;
                        mediaView.webView.loadUrl("about:blank");
                        Thread.sleep(100);
                        mediaView.setVisibility(View.INVISIBLE);
                    } catch (Throwable ignored) {

                    }
                }
            });
        }
    };

    /**
     * Save button of the media viewer: offers to copy the image being viewed into the device photo
     * album after a confirmation dialog.
     */
    public final AbacusMediaView.MediaButtonHandler mediaSaveListener = new AbacusMediaView.MediaButtonHandler() {
        @Override
        public void onAction() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String path = mediaView.getViewingFilePath();
                        // Nothing is saved when no file is being viewed or when the path is
                        // remote; only paths that resolve to a local file continue.
                        if (path.equals("")) {
                            return;
                        }

                        if (path.startsWith("http")) {
                            return;
                        }

                        File file = FileUtils.resolvePath(settings, path);
                        String fileName = file.getName();
                        // The extension check is case-insensitive, for example "Photo.JPG" becomes
                        // "photo.jpg" and is accepted, while "notes.txt" stops here.
                        fileName = fileName.toLowerCase();
                        boolean accept = false;
                        if (fileName.endsWith("bmp")) {
                            accept = true;
                        } else if (fileName.endsWith("gif")) {
                            accept = true;
                        } else if (fileName.endsWith("jpg")) {
                            accept = true;
                        } else if (fileName.endsWith("jpeg")) {
                            accept = true;
                        } else if (fileName.endsWith("png")) {
                            accept = true;
                        } else if (fileName.endsWith("svg")) {
                            accept = true;
                        }
                        if (!accept) {
                            return;
                        }

                        // languageId 1 selects the English labels; every other value selects the
                        // Chinese ones.
                        final String yesMessage;
                        final String noMessage;
                        if (languageId == 1) {
                            yesMessage = "Yes";
                            noMessage = "No";
                        } else {
                            yesMessage = "是";
                            noMessage = "否";
                        }

                        final String message;
                        if (languageId == 1) {
                            message = "Save to album ?";
                        } else {
                            message = "保存相片？";
                        }

                        // The save runs only when the user confirms; a refusal does nothing.
                        ToggleCallback toggle = new ToggleCallback() {
                            @Override
                            public void onToggle(boolean value) {
                                if (value) {
                                    try {
                                        // The file name is used as the title and its part before
                                        // the first dot as the description, for example
                                        // "trip.v2.png" gives "trip". Any failure of the insert is
                                        // ignored.
                                        MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                                                file.getAbsolutePath(),
                                                file.getName(),
                                                file.getName().split("\\.")[0]
                                        );
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        };
                        htmlWindowView.showConfirm(message, toggle, languageId, yesMessage, noMessage);
                    } catch (Exception e) {

                    }
                }
            });
        }
    };

    /**
     * Close-button handler of the QR scanner view, delegated to QrControlListener with this
     * controller.
     */
    public final AbacusQRControlView.CloseButtonHandler qrListener = new QrControlListener(this);

    /**
     * Listener with no overrides, passed to HTML dialogs opened by progress commands.
     */
    public final DialogListener dialogListener = new DialogListener() {

    };

    /**
     * Receives decoded barcodes from barcodeView. Mode 2 keeps the scanner on screen, shows a
     * loading dialog and forwards the text with its scanning ID; mode 1 delivers one result and
     * closes the scanner. Other modes ignore results.
     */
    public BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // The camera can decode further frames after a hit; the reading flag, cleared below,
            // makes those later callbacks return here so one scan is delivered once.
            if (result.getText() == null || !qrControlView.getIsReading()) {
                return;
            }
            if (qrControlView.getCurrentMode() == 2) {
                qrControlView.setReading(false);
                beepManager.playBeepSoundAndVibrate();
                AbacusQRControlView controlView = qrControlView;
                // The loading dialog is created on the first mode 2 scan and reused afterwards.
                if (controlView.loadingDialog == null) {
                    controlView.loadingDialog = new LoadingDialog(activity);
                }
                controlView.loadingDialog.show();
                if (qrControlView.getCallBackHandler() != null) {
                    CallbackHandler callBackHandler = qrControlView.getCallBackHandler();
                    String scanningId = qrControlView.getScanningID();
                    callBackHandler.onScanned(scanningId, result.getText());
                }
            } else if (qrControlView.getCurrentMode() == 1) {
                // Single-scan mode hands the text over first, then stops reading, pauses the
                // camera and hides the control view.
                AbacusQRControlView.QrScanCallback singleHandler = qrControlView.getScanQRCallBackSingleHandler();
                singleHandler.onResult(result.getText());
                qrControlView.setReading(false);
                beepManager.playBeepSoundAndVibrate();
                captureManager.onPause();
                qrControlView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> list) {
        }
    };

    /**
     * Converts the Wi-Fi address int into dotted form; with no address (0) it returns an empty
     * string.
     */
    public String getWifiIp() {
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        int ipAddress = wi.getIpAddress();
        return ipAddress != 0 ? String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff)) : "";
    }

    /**
     * Re-lays out all views when the delegate reports a different view area, or always when
     * forced. It requires viewDelegate and coreView to be set.
     */
    public void onViewAreaChanged(boolean forced) {
        final ViewArea viewArea = this.viewDelegate.getViewArea();
        // The first call always counts as a change because no previous area is stored yet.
        boolean isChanged = this.viewArea == null || !this.viewArea.isIdentical(viewArea);
        if (isChanged || forced) {
            this.viewArea = viewArea;
            for (AbacusCoreView presentingCoreView : coreViews.values()) {
                presentingCoreView.updateLayouts();
            }
            if (mediaView != null) {
                mediaView.updateLayout();
            }
            if (htmlWindowView != null) {
                // The window view uses its own area when it has one, otherwise the area of its
                // controller's delegate, otherwise an empty ViewArea.
                ViewArea tArea= htmlWindowView.viewArea;
                if (tArea == null) {
                    if (this.htmlWindowView.controller != null) {
                        tArea = ((AppController)this.htmlWindowView.controller).viewDelegate.getViewArea();
                    } else {
                        tArea = new ViewArea();
                    }
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)htmlWindowView.webView.getLayoutParams();
                lp.width = tArea.availableWidth;
                // The web view is made one pixel shorter than the available height.
                lp.height = tArea.availableHeight - 1;
                htmlWindowView.webView.setLayoutParams(lp);
            }

            // When a scroll view is active, it scrolls so the last touch point sits in the middle
            // of the space above the keyboard.
            final ScrollView currentScrollView = coreView.getCurrentScrollView();
            if (currentScrollView != null) {
                // For example an available height of 800 with a 300 keyboard leaves 500; a touch
                // at y 600 gives scrollTop 600 - 250 = 350 and scrolls, while a touch at y 200
                // gives -50 and leaves the view alone.
                int availableHeight = viewArea.availableHeight - viewArea.keyboardHeight;
                int centerTouchY = coreView.getCurrentTouchY();
                final int scrollTop = centerTouchY - availableHeight/2;
                if (scrollTop > 0) {
                    handler.post(() -> {
                        currentScrollView.scrollTo(0, scrollTop);
                    });
                }
            }
        }
    }

    /**
     * Agreement version found by checkAgreement; the LI:AA command writes it to accepted.m when
     * the user accepts.
     */
    public int agreementVersion = 0;
    public AgreementInitializer agreementInitializer = null;
    /**
     * Language code for native labels, updated from each bridge command that carries
     * nativeSystemLanguageUID; 1 selects English labels.
     */
    public int languageId = 2;

    /**
     * Compares the accepted agreement version with the latest one and either accepts at once or
     * shows agreement.html in the main view. The latest version comes from the app assets in mode
     * 1 and from the storage directory otherwise.
     */
    private void checkAgreement() {
        try {
            final String acceptedText = FileUtils.readText(new File(AppConfig.storageDir, "accepted.m")).trim();

            // An empty accepted.m counts as version 0, so any positive latest version shows the
            // agreement; a non-numeric value throws and is reported.
            int acceptedVersion = acceptedText.equals("") ? 0 : Integer.valueOf(acceptedText);
            int lastVersion = 0;
            String fURLPrefix = "file://" + AppConfig.storageDir;
            // Mode 1 serves pages from the APK assets; every other mode serves them from the
            // extracted storage directory, and the agreement URL uses the same prefix.
            if (AppConfig.mode == 1) {
                fURLPrefix = "file:///android_asset";
                byte[] buffer = new byte[32*1024];
                InputStream in = activity.getAssets().open("agreement/version.txt");
                in.read(buffer);
                in.close();
                String ver = new String(buffer).trim();
                if (!ver.equals("")) {
                    lastVersion = Integer.valueOf(ver);
                }
            } else {
                String ver = FileUtils.readText(new File(FileUtils.resolvePath(settings, AppConfig.storageDir), "agreement/version.txt")).trim();
                if (!ver.equals("")) {
                    lastVersion = Integer.valueOf(ver);
                }
            }
            agreementVersion = lastVersion;

            // Example: accepted 2 and latest 3 shows the agreement; accepted 3 and latest 3
            // accepts without asking. doubleBlind skips the agreement whatever the versions are.
            if (settings.doubleBlind || lastVersion <= acceptedVersion ) {
                acceptAgreement();
            } else {
                coreView.setVisibility(View.VISIBLE);
                AbacusWebView abacusWebView = this.coreView.getMainView();
                abacusWebView.webView.loadUrl(fURLPrefix + "/agreement/agreement.html");
            }
            // The HTML window is hidden in both outcomes, after the agreement page load has been
            // started or the acceptance posted.
            this.hideHtmlWindow();
        } catch (Exception e) {
            // Errors are posted to NativeErrorReporter with no web view or callback, since no page
            // asked for this check.
            handler.post(() -> (new NativeErrorReporter(e, this.owner, null, null)).run());
        }
    }

    /**
     * Posted so the initializer always runs on the handler thread, including when called from the
     * bridge thread; agreementInitializer must already be set.
     */
    public void acceptAgreement() {
        handler.post(() -> {
            this.agreementInitializer.acceptAgreement(true);
        });
    }

    /**
     * Stores the initializer before posting the check, so checkAgreement and any later
     * acceptAgreement find it set.
     */
    public void setAgreementInitializer(AgreementInitializer initializer) {
        this.agreementInitializer = initializer;
        handler.post(this::checkAgreement);
    }

    /**
     * Shows the main web view, installs the bridge on it and loads index.html from the same
     * location rule as checkAgreement.
     */
    private void openIndexPage() {
        this.mainWebView.setVisibility(View.VISIBLE);
        // The inner web view copies the outer view's width and height, when it has layout params,
        // so the page fills its container.
        final RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams)this.mainWebView.getLayoutParams();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.mainWebView.getWebView().getLayoutParams();
        if (lp != null) {
            lp.width = lp0.width;
            lp.height = lp0.height;
            this.mainWebView.getWebView().setLayoutParams(lp);
        }
        // The bridge is added before the load is posted, so the page can call abacusCommand as
        // soon as it runs.
        addJsBridge(mainWebView.getWebView());
        String fURLPrefix = "file://" + AppConfig.storageDir;
        if (AppConfig.mode == 1) {
            fURLPrefix = "file:///android_asset";
        }
        final String strUrl = fURLPrefix + "/index.html";
        // The load itself is posted again, so it runs after the visibility and layout changes
        // above have been applied.
        handler.post(() -> {
            loadMainWebViewUrl(strUrl);
        });
    }

    private void loadMainWebViewUrl(String url) {
        mainWebView.webView.loadUrl(url);
    }


    /**
     * Returns the app to a just-started state: stops network servers and sockets, clears MDM,
     * bridge, e-book and logic state, drops the token, blanks every web view of every module and
     * then reloads the app.
     */
    private void resetApp() {
        try {
            this.splashWebView = null;
            NetworkApiHandler.getInstance().stopAllServers();
            NetworkApiHandler.getInstance().stopAllSockets();
            MdmManager mdm = MdmManager.getInstance();
            mdm.initialized = false;
            mdm.loggedIn = false;
            mdm.exchangeData = "{}";
            new HashMap<String, Object>();
            mdm.webViews.clear();
            AppState jsBridge = AppState.getInstance();
            jsBridge.storage.clear();
            jsBridge.callbacks.clear();
            // Each pending command is flagged as cancelled before the map is cleared, so any task
            // still holding its Command object sees the flag.
            for (AppState.Command bridgeCmd : jsBridge.commands.values()) {
                bridgeCmd.cancelled = true;
            }
            jsBridge.commands.clear();
            EBookBridge.getInstance().cache.clear();
            ProjectZeroLogicController.getInstance().clearAllSettings();
            this.settings.setToken("");
            // Every web view of each core view is blanked, and the e-book view returns to
            // single-page main mode.
            for (final AbacusCoreView presentingCoreView : this.coreViews.values()) {
                presentingCoreView.getMainView().webView.loadUrl("about:blank");
                presentingCoreView.getModuleWebView().webView.loadUrl("about:blank");
                presentingCoreView.getExerciseView().webView.loadUrl("about:blank");
                presentingCoreView.getMDMWebView().webView.loadUrl("about:blank");
                presentingCoreView.getYPWebView().getPageView().loadUrl("about:blank");
                presentingCoreView.getYPWebView().getSearchView().loadUrl("about:blank");

                presentingCoreView.getEBookPageView().getWebView().loadUrl("about:blank");
                presentingCoreView.getEBookPageView().getSplitPaneWebView().loadUrl("about:blank");
                presentingCoreView.getEBookPageView().getTextSearchWebView().loadUrl("about:blank");
                presentingCoreView.getEBookPageView().getSplitPaneTextSearchWebView().loadUrl("about:blank");
                presentingCoreView.getEBookPageView().getToolsWebView().loadUrl("about:blank");
                presentingCoreView.getEBookPageView().getSplitPaneToolsWebView().loadUrl("about:blank");
                presentingCoreView.getEBookPageView().setActiveMode(EBookPageView.ActiveMode.MAIN_PAGE_ACTIVE, false);
                presentingCoreView.getEBookPageView().setPageMode(EBookPageView.PageMode.SINGLE_PAGE_MODE);
                presentingCoreView.getEBookPageView().reset();
                presentingCoreView.getEBookPageView().refresh();

                // Marked unloaded, so the next switch to this module reloads its main page instead
                // of only reactivating it.
                presentingCoreView.setLoaded(false);
            }

            // reloadApp is posted instead of called, so it runs after the blank-page loads queued
            // above.
            handler.post(this::reloadApp);
        } catch (Exception e) {
            (new NativeErrorReporter(e, owner, null, null)).run();
        }
    }

    /**
     * Shows exactly one web view of the current core view: mode 1 the e-book page, 2 the exercise
     * view, 3 the module view, 5 the YP view, and any other value the main view. The delegate is
     * told of a view change even when the mode did not change.
     */
    public void setViewMode(int viewMode) {
        AbacusCoreView currentCoreView = coreView;
        // Layout and the swap notice only happen on a real change; repeating the current mode
        // leaves all views as they are.
        boolean modeChanged = currentCoreView.currentWebViewMode != viewMode;
        if (modeChanged) {
            currentCoreView.currentWebViewMode = viewMode;
            if (currentCoreView.appHost != null) {
                ((AppController)currentCoreView.appHost).refreshMediaView(true);
            }
            WebView mainWebView = null;
            WebView splitMainWebView = null;

            // Collects the web views that SwapNotifier is told about: in e-book mode the main page
            // and the split pane, in every other mode the same web view twice.
            final List<WebView> cached = new ArrayList<>();
            // Branches test the field just written, so they see the new mode.
            if (currentCoreView.currentWebViewMode == 1) {
                currentCoreView.moduleWebView.setVisibility(View.INVISIBLE);
                currentCoreView.ypWebView.setVisibility(View.INVISIBLE);
                currentCoreView.exerciseView.setVisibility(View.INVISIBLE);
                currentCoreView.mainView.setVisibility(View.INVISIBLE);
                currentCoreView.eBookPageView.setVisibility(View.VISIBLE);
                currentCoreView.eBookPageView.refresh();
                mainWebView = currentCoreView.eBookPageView.getWebView();
                cached.add(mainWebView);
                splitMainWebView = currentCoreView.eBookPageView.getSplitPaneWebView();
            } else if (currentCoreView.currentWebViewMode == 2) {
                currentCoreView.moduleWebView.setVisibility(View.INVISIBLE);
                currentCoreView.ypWebView.setVisibility(View.INVISIBLE);
                currentCoreView.eBookPageView.setVisibility(View.INVISIBLE);
                currentCoreView.mainView.setVisibility(View.INVISIBLE);
                currentCoreView.exerciseView.setVisibility(View.VISIBLE);
                mainWebView = currentCoreView.exerciseView.getWebView();
                splitMainWebView = mainWebView;
            } else if (currentCoreView.currentWebViewMode == 3) {
                currentCoreView.eBookPageView.setVisibility(View.INVISIBLE);
                currentCoreView.exerciseView.setVisibility(View.INVISIBLE);
                currentCoreView.mainView.setVisibility(View.INVISIBLE);
                currentCoreView.ypWebView.setVisibility(View.INVISIBLE);
                currentCoreView.moduleWebView.setVisibility(View.VISIBLE);
                mainWebView = currentCoreView.moduleWebView.getWebView();
                splitMainWebView = mainWebView;
            } else if (currentCoreView.currentWebViewMode == 5) {
                currentCoreView.moduleWebView.setVisibility(View.INVISIBLE);
                currentCoreView.exerciseView.setVisibility(View.INVISIBLE);
                currentCoreView.eBookPageView.setVisibility(View.INVISIBLE);
                currentCoreView.mainView.setVisibility(View.INVISIBLE);
                currentCoreView.ypWebView.setVisibility(View.VISIBLE);
                mainWebView = currentCoreView.ypWebView.getSearchView();
                splitMainWebView = mainWebView;
            } else {
                currentCoreView.moduleWebView.setVisibility(View.INVISIBLE);
                currentCoreView.ypWebView.setVisibility(View.INVISIBLE);
                currentCoreView.eBookPageView.setVisibility(View.INVISIBLE);
                currentCoreView.exerciseView.setVisibility(View.INVISIBLE);
                currentCoreView.mainView.setVisibility(View.VISIBLE);
                mainWebView = currentCoreView.mainView.getWebView();
                splitMainWebView = mainWebView;
            }

            // The split pane or repeated main view is added last, so the list always has two
            // entries.
            cached.add(splitMainWebView);
            if (currentCoreView.appHost != null) {
                ((AppController) currentCoreView.appHost).handler.post(new SwapNotifier(currentCoreView, cached));
            }
        }

        // viewChanged runs whether or not the mode changed.
        if (this.viewDelegate != null) {
            this.viewDelegate.viewChanged();
        }
    }

    /**
     * Second start-up step, run after asset extraction. With first set it registers the main core
     * view under the app name and parses ModuleConfig.json; in every case it reads the version,
     * restores the login backup and reports to the initializer.
     */
    public final void initModules(boolean first) {
        try {
            // The failure path of AssetUnzipTask passes false, so the main view registration and
            // module configuration are skipped.
            if (first) {
                coreView.setModuleName(settings.appName);
                coreViews.put(settings.appName, coreView);

                String strModuleConfig = FileUtils.readText(new File(AppConfig.storageDir + "/ModuleConfig.json")).trim();
                if (!strModuleConfig.equals("")) {
                    moduleConfig = ModuleConfig.convertToConfig(strModuleConfig);
                }
            }
            // The extracted "f.m" provides the version string reported as applicationVersion.
            String strVersion = FileUtils.readText(new File(AppConfig.storageDir, "f.m"));
            settings.applicationVersion = strVersion;
            restoreLoginBackup();
            // The initializer is told whether this was a full first initialisation.
            this.initializer.initializeCallBack(first);
        } catch (Throwable e) {
            // On any error the text is shown and the initializer hears false once the alert is
            // dismissed.
            owner.showAlert(e.toString(), () -> {
                initializer.initializeCallBack(false);
            });
        }
        // Runs after both success and failure, so the Centre module and the delegate always
        // reflect the current token.
        refreshLoginStatus();
    }

    /**
     * Starts asset extraction for modes 1 and 4; other modes show an error and report failure to
     * the initializer.
     */
    private void initializeAssets(Initializer initializer) {
        try {
            FileUtils.ProgressListener callBack = new FileUtils.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    Map<String, String> context = new HashMap<>();
                    HtmlWindowView windowView = htmlWindowView;
                    ((AppController) windowView.controller).handler.post(new UpdateProgressTask(windowView, progress));
                }
                @Override
                public void onProgressDetail(int progress, Map<String, String> context) {
                    HtmlWindowView windowView = htmlWindowView;
                    ((AppController) windowView.controller).handler.post(new UpdateProgressTask(windowView, progress));
                }

                // Always false, so an extraction started here cannot be cancelled through this
                // listener.
                @Override
                public boolean isCancelled() {
                    return false;
                }

            };
            // AssetUnzipTask.execute must be called on the UI thread; initializeAssets is reached
            // through the window view's bridgeCallback.
            if (AppConfig.mode == 1 || AppConfig.mode == 4) {
                AssetUnzipTask task = new AssetUnzipTask(callBack);
                task.execute();
            } else {
                throw new Exception("Not support methods.");
            }
        } catch (Exception e) {
            this.showAlert(e.toString(), () -> {
                initializer.initializeCallBack(false);
            });
        }
    }

    /**
     * Loads index.html into the current core view's main view and marks the view loaded, so
     * switchModule only reactivates it next time.
     */
    public void loadMainPage() {
        this.coreView.setVisibility(View.VISIBLE);
        String fURLPrefix = "file://" + AppConfig.storageDir;
        if (AppConfig.mode == 1) {
            fURLPrefix = "file:///android_asset";
        }
        AbacusWebView abacusWebView = this.coreView.getMainView();
        final String strUrl = fURLPrefix + "/index.html";
        abacusWebView.webView.loadUrl(strUrl);
        coreView.setLoaded(true);
    }

    /**
     * Lifecycle hook: marks the app inactive, disconnects chat on its own executor, and tells the
     * MDM page and the core view that the view is inactive.
     */
    public void onPause() {
        handler.post(new SetMainAppActiveTask(this, false));

        ChatManager cm = ChatManager.getInstance();
        cm.executor.submit(new DisconnectTask(cm));

        // The page hook is posted, so it runs after the inactive flag task queued above.
        handler.post(this::notifyViewInactive);
        if (coreView != null) {
            coreView.notifyInactive();
        }
    }

    /**
     * Mirror of onPause: marks the app active, reconnects chat, notifies the MDM page and re-reads
     * the display.
     */
    public void onResume() {
        handler.post(new SetMainAppActiveTask(this, true));

        ChatManager cm = ChatManager.getInstance();
        cm.executor.submit(new ConnectTask(cm));

        handler.post(this::notifyViewActive);
        // Display errors are ignored here, so a failure while reading package info cannot break
        // resuming.
        try {
            configureDisplay();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls window.onscale on the page only when the page defines it.
     */
    public void notifyScale(WebView webView) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("if (window.onscale) { window.onscale();}", null);
            }
        });
    }

    /**
     * Both notify hooks target the MDM web view of the current core view and only call handlers
     * the page has defined.
     */
    private void notifyViewInactive() {
        coreView.getMDMWebView().webView.evaluateJavascript("if (window.onviewinactive) { window.onviewinactive(); }", null);
    }

    private void notifyViewActive() {
        coreView.getMDMWebView().webView.evaluateJavascript("if (window.onviewactive) { window.onviewactive(); }", null);
    }

    /**
     * Restores saved login state from lbk.dat in the app data folder. Missing, empty or unreadable
     * data leaves the state as it is, and loginBackupRestored is set in every case so the activity
     * view can continue.
     */
    public void restoreLoginBackup() {
        try {
            // The "%APPDATA%" prefix is resolved to a real folder by FileUtils.resolvePath.
            final String lbkPath = "%APPDATA%/lbk.dat";
            File file = FileUtils.resolvePath(settings, lbkPath);
            byte[] storedBytes = FileUtils.readBytes(file);
            // A null or empty read is treated as no backup and nothing is restored.
            if (storedBytes != null && storedBytes.length > 0) {
                String key = TextCipher.cachedKey;
                // The bytes go through ACEng.DABM, then ACEng.DAMS2, then Base64 decoding, and the
                // result is parsed as a JSON object.
                byte[] bytes = ACEng.DABM(storedBytes);
                String source = Base64Coder.decodeString(ACEng.DAMS2(new String(bytes, StandardCharsets.UTF_8)));
                Map<String, Object> root = (new Gson()).fromJson(source, Map.class);
                // Each key is optional; each value present is turned into a string and parsed
                // again into its own type before it is stored.
                if (root.containsKey("storage")) {
                    String storageJson = root.get("storage").toString();
                    Map<String, Object> storage = (new Gson()).fromJson(storageJson, Map.class);
                    AppState.getInstance().storage.putAll(storage);
                }
                if (root.containsKey("userToken")) {
                    String userToken = root.get("userToken").toString();
                    settings.setToken(userToken);
                }
                if (root.containsKey("kid")) {
                    String kidJson = root.get("kid").toString();
                    Kid kid = (new Gson()).fromJson(kidJson, Kid.class);
                    ProjectZeroLogicController.getInstance().setSelectedKid(kid);
                }
                if (root.containsKey("userInfo")) {
                    String userInfoJson = root.get("userInfo").toString();
                    UserInfo userInfo = (new Gson()).fromJson(userInfoJson, UserInfo.class);
                    ProjectZeroLogicController.getInstance().setUserInfo(userInfo);
                }
            }
        } catch (Throwable e) {
            // Failures only print the stack trace, so a broken backup does not stop start-up.
            e.printStackTrace();
        }
        // Set after the try block, so it is reached both after success and after failure.
        activityView.loginBackupRestored = true;
    }


    /**
     * Second half of a reset: returns to the main view mode and shows the main module, switching
     * modules when another one is current.
     */
    private void reloadApp() {
        try {
            this.setViewMode(0);
            // When a different module is in front, the switch is deferred to the handler;
            // otherwise the main page is loaded in place.
            if (!this.coreView.getModuleName().equals(this.settings.appName)) {
                this.switchModuleDeferred(this.settings.appName);
            } else {
                loadMainPage();
            }

            this.refreshLoginStatus();
            if (this.viewDelegate != null) {
                this.viewDelegate.applicationReloaded();
            }
        } catch (Exception e) {
            (new NativeErrorReporter(e, this.owner, null, null)).run();
        }
    }
    
    /**
     * Classifies the device as phone or tablet from its physical screen size and builds
     * ServerClient.osDetails. Errors are rethrown to the caller; onResume ignores them.
     */
    public final void configureDisplay() throws PackageManager.NameNotFoundException {
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Physical size in inches is pixels divided by dots per inch on each axis.
            float height = metrics.heightPixels / metrics.ydpi;
            float width = metrics.widthPixels / metrics.xdpi;
            // screen diagonal in inches
            if (Math.sqrt((width * width + height * height)) < 6.5) {
                // Example: 2.7 by 5.4 inches gives sqrt(7.29 + 29.16) ≈ 6.04 below 6.5, so code 6
                // (phone); anything at or above 6.5 gets code 4 (tablet).
                this.settings.deviceTypeCode = 6;
                if (lockOrientation) {
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else {
                this.settings.deviceTypeCode = 4;
            }

            // Only code 4 is labelled "Tablet"; every other code is labelled "Phone".
            String deviceType = settings.deviceTypeCode == 4 ? "Tablet" : "Phone";
            String appName = this.settings.getAppName();
            // The app name from resources is preferred; if it cannot be read, the configured name
            // stays.
            try {
                appName = activity.getString(R.string.app_name);
            } catch (Exception e) {

            }
            // The result has the form "Phone;<app name> <version name>;Android <release>", with
            // the version name read from the package manager.
            ServerClient.osDetails = deviceType + ";" +
                    appName + " " +
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA).versionName +
                    ";Android " +
                    Build.VERSION.RELEASE;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Shows the progress window with an empty, Base64-encoded title, posted on the window view
     * controller's handler.
     */
    public void showEmptyProgress() {
        HtmlWindowView windowView = htmlWindowView;
        String title = Base64Coder.encodeString("");
        ((AppController) windowView.controller).handler.post(new ShowProgressTask(windowView, title));
    }

    /**
     * Returns the runnable that evaluates the callback script with the response in the sender web
     * view; it is not run here.
     */
    public Runnable buildCallbackTask(WebView sender, NativeCallbackScript newCallback, String response) {
        return new EvaluateScriptRunnable(this, sender, newCallback, response, "");
    }

    /**
     * Opens a picker for the page. The requesting web view and callback are kept in fields, and
     * requestCode is passed on to startActivityForResult.
     */
    public void openFilePicker(WebView webView, NativeCallbackScript callback, int requestCode) {
        this.fileWebView = webView;
        this.fileCallback = callback;

        // requestCode 2 picks images; any other code picks videos through the images content URI
        // with a video type.
        if (requestCode == 2) {
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType("image/*");

            String chooserTitle = "";
            if (this.languageId == 1) {
                chooserTitle = "Choose a file";
            } else if (this.languageId == 3) {
                chooserTitle = "选择档案";
            } else {
                chooserTitle = "選擇檔案";
            }
            Intent chooserIntent = Intent.createChooser(pickIntent, chooserTitle);
            this.activity.startActivityForResult(chooserIntent, requestCode);
        } else {
            // languageId 1 gives an English title, 3 the simplified-Chinese one and any other
            // value the traditional-Chinese one.
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("video/*");

            String chooserTitle = "";
            if (this.languageId == 1) {
                chooserTitle = "Choose a file";
            } else if (this.languageId == 3) {
                chooserTitle = "选择档案";
            } else {
                chooserTitle = "選擇檔案";
            }
            Intent chooserIntent = Intent.createChooser(pickIntent, chooserTitle);
            this.activity.startActivityForResult(chooserIntent, requestCode);
        }
    }

    /**
     * Plays audio through windowdialog/audio.html in the media view, in transparent mode 2 so it
     * plays without covering the page.
     */
    public void playAudio(String path, boolean autoPlay) {
        // Remote URLs and "file:/" URLs are kept as given; any other path is resolved against the
        // app folders and turned into a file URI.
        String audioPath = !path.startsWith("http") && !path.startsWith("file:/")
                ? FileUtils.resolvePath(this.settings, path).toURI().toString() : path;
        AudioRecordHandler player = AudioRecordHandler.getInstance();
        player.appHost = this;
        // Any current playback is stopped before the new page is built.
        player.notifyStopped(true);
        File rootDir = new File(this.settings.assetPath);
        File audioPage = new File(rootDir, "windowdialog/audio.html");
        HashMap<String, String> context = new HashMap<>();
        context.put("audioPath", audioPath);
        context.put("playBackRate", player.playbackRate.toString());
        context.put("volume", player.volume.toString());
        context.put("autoPlay", String.valueOf(autoPlay));
        mediaView.setTransparentView(true);
        mediaView.setMode(2);
        // Path, playback rate, volume and the autoPlay flag travel as Base64-encoded JSON in the
        // "data" query parameter.
        final String url = "file://" + FileUtils.toFileUrlPath(audioPage) + "?data="
                + Base64Coder.encodeString((new Gson()).toJson(context));
        // The page is shown through DelayedMediaShow, which waits on the pool and then posts to
        // the handler, so the view changes above take effect first.
        this.settings.cachedPool.submit(new DelayedMediaShow(this, url, autoPlay));
    }

    /**
     * Null runnables are ignored instead of being posted.
     */
    public void postRunnable(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        this.handler.post(runnable);
    }

    /**
     * Brings the named module's core view to the front, creating it from the module configuration
     * when needed. Unknown names and the current module only reactivate the current view; errors
     * are shown as an alert.
     */
    private void switchModule(String moduleName) {
        try {
            this.ensureModuleLoaded(moduleName);
            // Checked after ensureModuleLoaded, so a module that could be created is switched to,
            // and a name missing from the configuration falls back to the current view.
            if (moduleName.equals(coreView.getModuleName()) || !this.coreViews.containsKey(moduleName)) {
                this.coreView.activate();
                return;
            }

            // The new view is inserted at index 1 before the old one is removed, so the layout
            // never lacks a core view.
            final AbacusCoreView preCoreView = this.coreView;
            this.coreView = this.coreViews.get(moduleName);
            // Views created by ensureModuleLoaded are already attached; only detached ones are
            // added again.
            if (this.coreView.getParent() == null) {
                rootLayout.addView(coreView, 1);
            }
            rootLayout.removeView(preCoreView);

            if (moduleConfig != null) {
                moduleConfig.changeModule(moduleName);
            }

            // update setRequestedOrientation
            this.updateOrientation();

            // The main page is loaded only the first time, or after resetApp marked the view
            // unloaded; otherwise the view is reactivated.
            if (!coreView.loaded) {
                loadMainPage();
            } else {
                coreView.activate();
            }
        } catch (Exception e) {
            owner.showAlert(e.toString(), null);
        }
    }

    /**
     * Creates and registers a hidden core view for a configured module the first time it is
     * needed. Nothing happens when the module already has a view, when no configuration is loaded,
     * or when no configured module has that name.
     */
    public final void ensureModuleLoaded(String moduleName){
        if (this.coreViews.containsKey(moduleName)){
            return;
        }

        if (moduleConfig == null){
            return;
        }

        if (moduleConfig.modules == null){
            return;
        }

        // create a core view for the configured module if none exists yet
        for (String key : moduleConfig.modules.keySet()){
            ModuleData moduleData = this.moduleConfig.modules.get(key);
            String moduleNameTemp = moduleData.name;
            if (moduleNameTemp.equals(moduleName)){
                LayoutInflater inflater = this.activity.getLayoutInflater();
                // The new view starts invisible at index 1 of the root layout, so it is laid out
                // before switchModule shows it.
                AbacusCoreView newCoreView = (AbacusCoreView) inflater.inflate(R.layout.abacus_core_view, null, false);
                newCoreView.setModuleName(moduleNameTemp);
                newCoreView.setVisibility(View.INVISIBLE);
                rootLayout.addView(newCoreView, 1);
                // This controller is passed as both host and listener, the same roles it has for
                // the main core view.
                newCoreView.setup(inflater, this.activity, this, this);
                this.coreViews.put(moduleNameTemp, newCoreView);
                newCoreView.updateLayouts();
                break;
            }
        }
    }

    /**
     * Posts the switch, so it runs on the handler thread after work already queued.
     */
    public void switchModuleDeferred(String moduleName) {
        this.handler.post(() -> switchModule(moduleName));
    }

    /**
     * Headlines are dropped when no delegate is set; otherwise the delegate gets them on the
     * handler thread.
     */
    public void showHeadlines(List<Headline> head) {
        if (this.viewDelegate == null) {
            return;
        }
        this.handler.post(() -> {
            this.viewDelegate.showHeadlines(head);
        });
    }

    /**
     * Shows a file in the media view through windowdialog/media.html, with the context passed as
     * Base64 JSON in the "data" parameter.
     */
    public void showMedia(Map<String, Object> context, boolean needClose, boolean needSave) {
        refreshMediaView(true);
        String fileName = (String)context.get("path");

        // The viewed path is stored first, since the save button reads it to decide whether the
        // file can go to the album.
        mediaView.setViewingFilePath(fileName);
        mediaView.setTransparentView(false);
        mediaView.setMode(1);
        final String url = "file:///android_asset/windowdialog/media.html?data=" + Base64Coder.encodeString((new Gson()).toJson(context));

        handler.post(new Runnable() {
            @Override
            public void run() {
                mediaView.loadMedia(url, false);
                setMediaVisibility(true, needClose, needSave);
            }
        });
    }

    /**
     * Must run on the UI thread. Hiding also stops playback and blanks the page, so sound does not
     * continue behind a hidden view.
     */
    public final void setMediaVisibility(boolean isVisible, boolean showCloseButton, boolean showSaveButton) {
        mediaView.setCloseButtonVisible(showCloseButton);
        mediaView.setSaveButtonVisible(showSaveButton);

        int v = isVisible ? View.VISIBLE : View.INVISIBLE;
        // Showing keeps the current page; only hiding clears it.
        if (!isVisible) {
            mediaView.playing = false;
            mediaView.webView.loadUrl("about:blank");
        }

        mediaView.setVisibility(v);
        mediaView.updateLayout();
    }

    /**
     * With reset false, a playing media view is left alone; otherwise ClearViewingFileTask is
     * posted.
     */
    public void refreshMediaView(boolean reset) {
        if (!reset && mediaView.playing) {
            return;
        }

        handler.post(new ClearViewingFileTask(this));
    }

    /**
     * Opens the QR scanner. A non-empty nativeRequest is first shown as a warning with an OK
     * button; an empty one confirms at once.
     */
    public void showQrScanner(WebView view, NativeCallbackScript callback) {
        AbacusQRControlView.QRResultListener listener = new AbacusQRControlView.QRResultListener(){
            @Override
            public void onConfirmed(String result) {
                // Confirming starts reading and sends the Base64 result to the page through the
                // callback script.
                qrControlView.setReading(true);
                final String message = Base64Coder.encodeString(result);
                final String script = callback.buildCallbackScript("", message);
                view.evaluateJavascript(script, null);
            }

            @Override
            public void onDialogResult(String result) {
            }

        };
        AbacusQRControlView controlView = qrControlView;
        String warning = callback.nativeRequest;
        Activity context = activity;
        controlView.dismissDialog();
        // The OK button hands the listener to YesClickListener, which leads to onConfirmed.
        if (!warning.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(warning).setCancelable(false)
                    .setPositiveButton("OK", new YesClickListener(controlView, listener));
            builder.create().show();
        } else {
            // Without a warning the page receives "true" at once and scanning starts.
            listener.onConfirmed("true");
        }
    }

    /**
     * Shows a native dialog described by nativeRequest and sends the user's choice back to the
     * page through onDialogResult. Unknown dialog types do nothing.
     */
    public void showNativeDialog(WebView view, NativeCallbackScript callback) {
        AbacusQRControlView.QRResultListener listener = new AbacusQRControlView.QRResultListener(){
            @Override
            public void onConfirmed(String result) {
            }

            @Override
            public void onDialogResult(String result) {
                qrControlView.setReading(true);
                final String message = Base64Coder.encodeString(result);
                final String script = callback.buildCallbackScript("", message);
                view.evaluateJavascript(script, null);
            }

        };
        AbacusQRControlView controlView = qrControlView;
        String request = callback.nativeRequest;
        Context context = activity;
        // SHOW_MESSAGE needs "SHOW_MESSAGE|title|message|image|button" and SHOW_INFORMATION needs
        // "SHOW_INFORMATION|title|subtitle|message|image|button"; fewer fields throw an index
        // error to the caller.
        String[] parts = request.split("\\|");
        String dialogType = parts[0];
        Bitmap bitmap = null;
        // The type is matched ignoring case, and any dialog already open on the control view is
        // dismissed first.
        if (dialogType.equalsIgnoreCase("SHOW_MESSAGE")) {
            controlView.dismissDialog();
            String title = parts[1];
            String message = parts[2];
            String imageSource = parts[3];
            String buttonTitle = parts[4];
            SingleButtonAlertDialog dialog = new SingleButtonAlertDialog(context, title);
            dialog.titleBar.setText("");
            dialog.messageView.setText(message);
            dialog.nameView.setText(buttonTitle);
            if (message.equalsIgnoreCase("")) {
                dialog.messageView.setVisibility(View.GONE);
            } else {
                dialog.messageView.setVisibility(View.VISIBLE);
            }
            // Remote images load in the background and become visible when decoded; a content URI
            // is read at once, and a failed read leaves no image.
            if (imageSource.startsWith("http")) {
                loadDialogImage(dialog.avatarView, imageSource);
            } else if (!imageSource.equalsIgnoreCase("")) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(imageSource));
                } catch (Exception e) {

                }
            }
            // For remote images bitmap stays null here, so the view is hidden until
            // loadDialogImage shows it.
            if (bitmap != null) {
                dialog.avatarView.setVisibility(View.VISIBLE);
                dialog.avatarView.setImageBitmap(bitmap);
            } else {
                dialog.avatarView.setVisibility(View.GONE);
            }
            dialog.yesButton.setOnClickListener(new ConfirmClickListener(controlView, dialog, listener));
            dialog.show();
        } else if (dialogType.equalsIgnoreCase("SHOW_INFORMATION")) {
            controlView.dismissDialog();
            String title = parts[1];
            String subTitle = parts[2];
            String message = parts[3];
            String imageSource = parts[4];
            String buttonTitle = parts[5];
            ConfirmationDialog dialog = new ConfirmationDialog(context, title, subTitle);
            dialog.titleView.setText("");
            dialog.messageView.setText(message);
            dialog.nameView.setText(buttonTitle);
            if (message.equalsIgnoreCase("")) {
                dialog.messageView.setVisibility(View.GONE);
            } else {
                dialog.messageView.setVisibility(View.VISIBLE);
            }
            if (imageSource.startsWith("http")) {
                loadDialogImage(dialog.avatarView, imageSource);
            } else if (!imageSource.equalsIgnoreCase("")) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(imageSource));
                } catch (Exception e) {

                }
            }
            if (bitmap != null) {
                dialog.avatarView.setImageBitmap(bitmap);
                dialog.avatarView.setVisibility(View.VISIBLE);
            } else {
                dialog.avatarView.setVisibility(View.GONE);
            }
            dialog.yesButton.setOnClickListener(new OpenDialogClickListener(controlView, dialog, context, listener));
            dialog.cancelButton.setOnClickListener(new CancelClickListener(controlView, dialog, listener));
            dialog.show();
        }
    }

    /**
     * Downloads and decodes on the pool and sets the image on the handler thread; a null download
     * or undecodable bytes leave the view hidden.
     */
    private void loadDialogImage(ImageView imageView, String url) {
        settings.cachedPool.submit(() -> {
            byte[] bytes = settings.serverClient.downloadBytes(url);
            Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                handler.post(() -> {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Opens an HTML loading dialog in the window view, posted on the window view controller's
     * handler. The listener given replaces the window view's current one.
     */
    public void showHtmlDialog(String path, final boolean isShowing,
                               boolean isAnimationIn,
                               final DialogListener dialogListener) {
        HtmlWindowView windowView = this.htmlWindowView;
        int language = languageId;
        windowView.dialogListener = dialogListener;
        String cancelTitle = language != 1 ? "取消" : "Cancel";
        // Path and cancel label are Base64-encoded, so "|" in them cannot break the four fields;
        // for example path "a|b" with showing true and no animation gives
        // "<base64>|true|<base64>|false".
        String data = Base64Coder.encodeString(path) + "|" + isShowing + "|" + Base64Coder.encodeString(cancelTitle) + "|" + isAnimationIn;
        ((AppController) windowView.controller).handler.post(new ShowLoadingTask(windowView, data));
    }

    /**
     * Posts resetApp, so callers on any thread trigger a reset on the handler thread.
     */
    public void requestReset() {
        this.handler.post(this::resetApp);
    }

    /**
     * The message may carry its own button label after "|", for example "Failed|Retry"; without
     * one the language's OK label from DialogMessages is used.
     */
    public void showAlert(String message, ReadyCallback callback) {
        String[] arrayTitle = message.split("\\|");
        String title = arrayTitle[0];
        String buttonTitle = "";
        if (arrayTitle.length >= 2) {
            buttonTitle = arrayTitle[1];
        } else {
            buttonTitle = DialogMessages.okLabel(languageId);
        }
        this.htmlWindowView.showAlert(title, this.languageId, callback, buttonTitle);
    }

    /**
     * Posts openIndexPage so the layout and the bridge are set up on the handler thread.
     */
    public void showIndexPage() {
        this.handler.post(this::openIndexPage);
    }

    /**
     * Shows the Centre module only when a token can be built and informs the delegate; errors are
     * printed only.
     */
    public void refreshLoginStatus() {
        try {
            // An empty token hides Centre, a non-empty one shows it.
            if (this.moduleConfig != null && this.moduleConfig.modules.containsKey("Centre")) {
                String token = this.settings.buildToken();
                this.moduleConfig.modules.get("Centre").show = !token.equals("");
            }
            if (this.viewDelegate != null) {
                this.handler.post(() -> {
                    this.viewDelegate.loginStatusChanged();
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted, so it can be called from any thread; all windows are closed before the view is
     * hidden.
     */
    public void hideHtmlWindow() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                htmlWindowView.hideAll();
                htmlWindowView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Only makes the window view visible; its content is left unchanged.
     */
    public void showHtmlWindow() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                htmlWindowView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Maps the core view's orientation code: 2 sensor landscape, 3 sensor portrait, and any other
     * value unspecified.
     */
    public final void updateOrientation() {
        switch (coreView.getDeviceOrientation()) {
            case 2:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 3:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
