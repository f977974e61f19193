/*
 * Turns the page's e-book requests into Runnables that run view work and then answer the page.
 * Most methods split the request with fields, reach the e-book page view through ebook, and wrap
 * the view work in answerAfter so the answer follows the change. The cache map links setters to
 * readers: setBookPaths feeds getOfflineBook and getBookPaths, setupTextSearchSetting feeds
 * openTextSearch, and prepareAppInfo feeds showExerciseView. showSplitPane must come before
 * openSplitPane, because it stores the page that LoadUrlTask answers. The three download commands
 * all go through downloadBookZip.
 */
package app.webbridge2;

import android.webkit.WebView;

import com.google.gson.Gson;

import app.response.AppHost;
import app.ui.ZoomSettingTask;
import app.webbridge.DiskWriteFailException;
import app.webbridge.DialogMessages;
import app.webbridge.DownloadTask;
import app.webbridge.FileUtils;
import app.webbridge.NativeCallbackScript;
import app.webbridge.ToolbarRegistry;

import biz.source_code.base64Coder.Base64Coder;

import hk.com.torvoria.android.lib.view.EBookPageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * E-book commands (EN, EPN, EPN2). Singleton. Fields come in the page's nativeRequest split on
 * "|"; view work runs in the returned Runnable (UI thread), which then answers the page.
 */
public class EBookBridge {

    /**
     * Created on first use by getInstance, and kept for the life of the process.
     */
    public static EBookBridge instance = null;

    /** Book paths, text-search URL, exercise URL and stroke data; cleared on reset. */
    public final Map<String, String> cache = new ConcurrentHashMap<String, String>();

    /** The SESPV3 page waiting for SESPDV3 (LoadUrlTask answers and clears both). */
    public volatile WebView pendingWebView = null;
    /**
     * showSplitPane sets this together with pendingWebView. A second SESPV3 that arrives before
     * SESPDV3 replaces both, so only the latest waiting page is answered.
     */
    public volatile NativeCallbackScript pendingRequest = null;

    /**
     * Synchronized, so that callers racing on the first use all get the same instance.
     */
    public static synchronized EBookBridge getInstance() {
        if (instance == null) {
            instance = new EBookBridge();
        }
        return instance;
    }

    /** The nativeRequest's fields; empty fields are kept. */
    private static String[] fields(NativeCallbackScript rq) {
        // The -1 limit keeps trailing empty strings: "a||" gives ["a", "", ""]. Without it the
        // result would be just ["a"], and reading f[2] would throw.
        return rq.nativeRequest.split("\\|", -1);
    }

    private static EBookPageView ebook(AppHost host) {
        // Every caller must pass an AppController host, or the cast throws ClassCastException.
        return ((AppController) host).coreView.getEBookPageView();
    }

    /** Runs the view work on the UI thread, then answers the page with the given text. */
    private static Runnable answerAfter(AppHost host, WebView webView, NativeCallbackScript rq, String answer, Runnable work) {
        // The returned Runnable does the work first and builds the answer only afterwards, so the
        // page hears back once the view has changed. If the work throws, no answer is sent.
        return () -> {
            work.run();
            ((AppController) host).buildCallbackTask(webView, rq, answer).run();
        };
    }

    /** Fields: url. */
    public Runnable loadSpreadPage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return answerAfter(host, webView, rq, "true", () -> {
            ((AppController) host).setViewMode(1);
            // The view mode is switched to 1 first, so that the active view exists in the shown
            // layout before the URL loads.
            ebook(host).getActiveView().loadUrl(rq.nativeRequest);
        });
    }

    /** Fields: url|localFile. "true" when the server's copy is newer than the local file (or there is none). */
    public Runnable checkRequireUpdateBookContent(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        AppController app = (AppController) host;
        String[] f = fields(rq);
        // The two values are compared as they stand. For example, remote 2000 and local 1000
        // answer "true". When the local file is missing, the exists check short-circuits and the
        // answer is "true" whatever the server says.
        long remote = app.settings.serverClient.getLastModified(f[0], app.languageId);
        File local = FileUtils.resolvePath(app.settings, f[1]);
        return app.buildCallbackTask(webView, rq, String.valueOf(!local.exists() || remote > local.lastModified()));
    }

    /** Fields: src|dest. */
    public Runnable importFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        String[] f = fields(rq);
        File dest = FileUtils.resolvePath(app.settings, f[1]);
        // The answer is the destination's canonical path (or its absolute path), Base64-encoded,
        // not the source path.
        FileUtils.copyRecursively(FileUtils.resolvePath(app.settings, f[0]), dest);
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(FileUtils.getCanonicalPathOrAbsolute(dest)));
    }

    /** Fields: path. */
    public Runnable checkHtmlExists(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        return app.buildCallbackTask(webView, rq, String.valueOf(FileUtils.resolvePath(app.settings, rq.nativeRequest).exists()));
    }

    /** Fields: bookDir. */
    public Runnable deleteStudentBook(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        FileUtils.deleteRecursively(FileUtils.resolvePath(app.settings, rq.nativeRequest));
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Fields: bookUID. Answers b64 of the first folder named so under the SLSP paths, else "". */
    public Runnable getOfflineBook(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        String answer = "";
        // This holds setBookPaths' Base64 JSON exactly as given. It is null before any SLSP, and
        // then the answer is "".
        String paths = cache.get("bookPaths");
        if (paths != null) {
            for (String path : new Gson().fromJson(Base64Coder.decodeString(paths), String[].class)) {
                File book = new File(FileUtils.resolvePath(app.settings, path), rq.nativeRequest);
                // Paths are tried in array order and the first match wins. A plain file that has
                // the book's name is skipped, because only directories count.
                if (book.isDirectory()) {
                    answer = Base64Coder.encodeString(FileUtils.getCanonicalPathOrAbsolute(book));
                    break;
                }
            }
        }
        return app.buildCallbackTask(webView, rq, answer);
    }

    /** Fields: b64(JSON button map: "0", "1", ... "true"/"false", "selectedButtonIndex"). */
    public Runnable setNativeButtonsVisible(AppHost host, WebView webView, NativeCallbackScript rq) {
        // The raw Base64 request is passed through, and loadButtonStatus decodes it itself.
        return answerAfter(host, webView, rq, "true", () -> ebook(host).loadButtonStatus(webView, rq.nativeRequest));
    }

    /** Split mode: refresh() turns it vertical when the view is higher than wide. */
    private static void showSplitMode(EBookPageView ebv) {
        // Both loadHtmlPane and showSplitPane use this, so the split layout is set up the same way
        // before either of them touches the split pane.
        ebv.setPageMode(EBookPageView.PageMode.HORIZONTIAL_SPLIT_PANE_MODE);
        ebv.refresh();
    }

    /** Fields: url. */
    public Runnable loadHtmlPane(AppHost host, WebView webView, NativeCallbackScript rq) {
        return answerAfter(host, webView, rq, "true", () -> {
            EBookPageView ebv = ebook(host);
            showSplitMode(ebv);
            ebv.getSplitPaneWebView().loadUrl(rq.nativeRequest);
            ebv.setSelectedGroupButtonType(EBookPageView.GroupButton.ON_PAGE_RESOURCE);
        });
    }

    /** Fields: url. */
    public Runnable loadToolsHtml(AppHost host, WebView webView, NativeCallbackScript rq) {
        return answerAfter(host, webView, rq, "true", () -> {
            EBookPageView ebv = ebook(host);
            ebv.getToolbarWebView().loadUrl(rq.nativeRequest);
            ebv.setToolbarLoaded(true);
            ebv.refresh();
        });
    }

    /** Fields: width|height|top|bottom|left|right; sizes "n" (dp) or "n%", margins dp, -1 = unset. */
    public Runnable setNativeToolsPosition(AppHost host, WebView webView, NativeCallbackScript rq) {
        String[] f = fields(rq);
        // The margins are parsed here, on the calling thread. A malformed number throws
        // NumberFormatException before any Runnable exists, so nothing is laid out and no answer
        // is built. Width and height stay as trimmed strings.
        int top = Integer.parseInt(f[2].trim());
        int bottom = Integer.parseInt(f[3].trim());
        int left = Integer.parseInt(f[4].trim());
        int right = Integer.parseInt(f[5].trim());
        return answerAfter(host, webView, rq, "true", () -> ebook(host).setLayoutSpec(webView, f[0].trim(), f[1].trim(), top, bottom, left, right));
    }

    /** Fields: visible|blockToolbar. */
    public Runnable setNativeToolsVisible(AppHost host, WebView webView, NativeCallbackScript rq) {
        String[] f = fields(rq);
        boolean visible = Boolean.parseBoolean(f[0].trim());
        // blockToolbar is optional: "true" on its own shows the tools without blocking.
        boolean block = f.length > 1 && Boolean.parseBoolean(f[1].trim());
        return answerAfter(host, webView, rq, "true", () -> {
            EBookPageView ebv = ebook(host);
            ebv.setToolsVisible(ebv.getActiveToolsView(), visible, block);
            if (visible) {
                ebv.setSelectedGroupButtonType(EBookPageView.GroupButton.DRAWING);
            }
        });
    }

    /** Free text, handed from the active pane's page to its tools view or back. */
    public Runnable dispatchDataExchange(AppHost host, WebView webView, NativeCallbackScript rq) {
        return answerAfter(host, webView, rq, "true", () -> {
            EBookPageView ebv = ebook(host);
            // A request from the active tools view goes to the active page. A request from any
            // other view, including the page itself, goes to the active tools view.
            WebView target = webView == ebv.getActiveToolsView() ? ebv.getActiveView() : ebv.getActiveToolsView();
            // The text is first delivered through the same respond script as a normal answer, and
            // then window.onexchangedata is called if the target page defines it.
            target.evaluateJavascript(NativeCallbackScript.respondScript(rq.nativeRequest)
                    + "if (window.onexchangedata) { window.onexchangedata(); }", null);
        });
    }

    /** Fields: url. */
    public Runnable loadToolsLibrary(AppHost host, WebView webView, NativeCallbackScript rq) {
        return answerAfter(host, webView, rq, "true", () -> {
            // Both tools views load the same library, so the tools are ready in whichever pane
            // becomes active.
            ebook(host).getToolsWebView().loadUrl(rq.nativeRequest);
            ebook(host).getSplitPaneToolsWebView().loadUrl(rq.nativeRequest);
        });
    }

    public Runnable goBackFromSection(AppHost host, WebView webView, NativeCallbackScript rq) {
        return answerAfter(host, webView, rq, "true", () -> {
            EBookPageView ebv = ebook(host);
            // Text search is hidden before navigating. When the view has no history, hiding the
            // search is the only effect.
            ebv.setTextSearchShown(ebv.getActiveView(), false);
            if (ebv.getActiveView().canGoBack()) {
                ebv.getActiveView().goBack();
            }
        });
    }

    /** Fields: url, opened in the exercise view as SEV does. */
    public Runnable openEcube(AppHost host, WebView webView, NativeCallbackScript rq) {
        // The exercise load is the work step, so the page is answered only after the load has been
        // started.
        return answerAfter(host, webView, rq, "true", new LoadExerciseUrlTask(this, host, rq.nativeRequest));
    }

    /** Opens the exercise URL of SEVSV3 in the exercise view. */
    public Runnable showExerciseView(AppHost host) {
        // The default applies only while the key is absent. After prepareAppInfo has run without a
        // url field, the stored "" is loaded instead of about:blank.
        return new LoadExerciseUrlTask(this, host, cache.getOrDefault("exerciseUrl", "about:blank"));
    }

    public Runnable clearTextSearch(AppHost host, WebView webView, NativeCallbackScript rq) {
        return answerAfter(host, webView, rq, "true", () -> {
            EBookPageView ebv = ebook(host);
            // Marks both page states dirty, as setupTextSearchSetting does, and then blanks both
            // text-search views.
            ebv.mainState.dirty = true;
            ebv.splitState.dirty = true;
            ebv.getTextSearchWebView().loadUrl("about:blank");
            ebv.getSplitPaneTextSearchWebView().loadUrl("about:blank");
        });
    }

    /** Fields: path|b64(data); the decoded bytes are written. */
    public Runnable saveDrawing(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        String[] f = fields(rq);
        // Only the data field is trimmed before decoding; the path is used as given.
        FileUtils.writeBytes(FileUtils.resolvePath(app.settings, f[0]), Base64Coder.decode(f[1].trim()), false);
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Fields: b64(JSON array of folders holding books); kept as given. */
    public Runnable setBookPaths(AppHost host, WebView webView, NativeCallbackScript rq) {
        cache.put("bookPaths", rq.nativeRequest);
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /**
     * Answers the stored Base64 string unchanged, or "" before any setBookPaths.
     */
    public Runnable getBookPaths(AppHost host, WebView webView, NativeCallbackScript rq) {
        return ((AppController) host).buildCallbackTask(webView, rq, cache.getOrDefault("bookPaths", ""));
    }

    /** Fields: url|zoomable. */
    public Runnable openPage(AppHost host, WebView webView, NativeCallbackScript rq) {
        String[] f = fields(rq);
        // A missing second field means the page is not zoomable.
        boolean zoomable = f.length > 1 && Boolean.parseBoolean(f[1].trim());
        return answerAfter(host, webView, rq, "true", () -> {
            EBookPageView ebv = ebook(host);
            ((AppController) host).setViewMode(1);
            // The page always opens in single-page mode, even if the split pane was showing.
            ebv.setPageMode(EBookPageView.PageMode.SINGLE_PAGE_MODE);
            ebv.setPageZoomable(zoomable);
            ebv.getWebView().loadUrl(f[0]);
        });
    }

    /** Fields: url. */
    public Runnable loadSectionPage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return answerAfter(host, webView, rq, "true", () -> ebook(host).getActiveView().loadUrl(rq.nativeRequest));
    }

    /** Fields: url, loaded into the split pane; the page waiting since SESPV3 gets its answer. */
    public Runnable openSplitPane(AppHost host, NativeCallbackScript rq) {
        // No answer is built for this request here. LoadUrlTask answers the pending page instead.
        return new LoadUrlTask(this, host, rq.nativeRequest);
    }

    /** Shows the split pane; the answer comes when SESPDV3 loads it. */
    public Runnable showSplitPane(AppHost host, WebView webView, NativeCallbackScript rq) {
        // The pending pair is stored on the calling thread, before the view work runs, so it is
        // already in place when SESPDV3 arrives.
        pendingWebView = webView;
        pendingRequest = rq;
        return () -> {
            EBookPageView ebv = ebook(host);
            showSplitMode(ebv);
            ebv.setSelectedGroupButtonType(EBookPageView.GroupButton.SPLIT_PANE);
        };
    }

    public Runnable queryActiveSplitPane(AppHost host, WebView webView, NativeCallbackScript rq) {
        // The active mode is read when the Runnable runs, not when it is built, so it reflects the
        // UI-thread state at answer time.
        return () -> ((AppController) host).buildCallbackTask(webView, rq,
                String.valueOf(ebook(host).getActiveMode() == EBookPageView.ActiveMode.SPLIT_PANE_ACTIVE)).run();
    }

    /** Answers shown|ratio. */
    public Runnable getSplitRatio(AppHost host, WebView webView, NativeCallbackScript rq) {
        return () -> {
            // The first part is "true" in any mode other than single page. A split view answers
            // "true|" followed by the ratio.
            EBookPageView ebv = ebook(host);
            ((AppController) host).buildCallbackTask(webView, rq,
                    (ebv.getPageMode() != EBookPageView.PageMode.SINGLE_PAGE_MODE) + "|" + ebv.getSplitRatio()).run();
        };
    }

    /** Fields: ratio of the main pane, 0..1. */
    public Runnable setSplitRatio(AppHost host, WebView webView, NativeCallbackScript rq) {
        // Parsed eagerly: a bad number throws before any Runnable exists, so no answer is built.
        double ratio = Double.parseDouble(rq.nativeRequest.trim());
        return answerAfter(host, webView, rq, "true", () -> {
            ebook(host).setSplitRatio(ratio);
            ebook(host).refresh();
        });
    }

    public Runnable openTextSearch(AppHost host, WebView webView) {
        EBookPageView ebv = ebook(host);
        // The pane is chosen now, on the calling thread, not when the task runs.
        EBookPageView.PageState state = ebv.getActiveMode() == EBookPageView.ActiveMode.SPLIT_PANE_ACTIVE ? ebv.splitState : ebv.mainState;
        // The URL is null if setupTextSearchSetting has not run, and it is passed on as null.
        return new TextSearchToggleTask(this, state, host, webView, cache.get("textSearchUrl"));
    }

    public Runnable closeTextSearch(AppHost host, WebView webView, NativeCallbackScript rq) {
        return answerAfter(host, webView, rq, "true", () -> ebook(host).setTextSearchShown(webView, false));
    }

    /** Fields: url of the text-search page; both panes reload it when next shown. */
    public Runnable setupTextSearchSetting(AppHost host, WebView webView, NativeCallbackScript rq) {
        cache.put("textSearchUrl", rq.nativeRequest);
        // The dirty flags are set right away, not in a posted Runnable.
        ebook(host).mainState.dirty = true;
        ebook(host).splitState.dirty = true;
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** Fields: url|indexList (comma-separated toolbar button indices that are native tools). */
    public Runnable loadNativeToolsUI(AppHost host, WebView webView, NativeCallbackScript rq) {
        String[] f = fields(rq);
        List<Integer> indices = new ArrayList<Integer>();
        // Blank entries are skipped: "1, 3,,5" gives [1, 3, 5], and a missing field gives an empty
        // list. A non-numeric entry throws here, before the registry is cleared, so the old
        // buttons stay.
        for (String index : (f.length > 1 ? f[1] : "").split(",")) {
            if (!index.trim().isEmpty()) {
                indices.add(Integer.valueOf(index.trim()));
            }
        }
        // Clearing and then adding replaces the whole native-tool list rather than merging into
        // it.
        ToolbarRegistry.getInstance().nativeToolButtons.clear();
        ToolbarRegistry.getInstance().nativeToolButtons.addAll(indices);
        return answerAfter(host, webView, rq, "true", () -> {
            ebook(host).getToolsWebView().loadUrl(f[0]);
            ebook(host).getSplitPaneToolsWebView().loadUrl(f[0]);
        });
    }

    /** Fields: appname|url; the url is what SEV opens. */
    public Runnable prepareAppInfo(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        String[] f = fields(rq);
        HashMap<String, String> custom = new HashMap<String, String>();
        custom.put("appname", f[0]);
        // Slot 2 of the native view settings gets the Base64 of buildParams, with appname added to
        // the custom values.
        AppState.getInstance().nativeViewSettings.put(2, Base64Coder.encodeString(AppState.getInstance().buildParams(app.settings, custom)));
        // A missing url field stores "", which showExerciseView then loads as it is.
        cache.put("exerciseUrl", f.length > 1 ? f[1] : "");
        return app.buildCallbackTask(webView, rq, "true");
    }

    /** Fields: b64(stroke data), kept as given. */
    public Runnable setupStrokeData(AppHost host, WebView webView, NativeCallbackScript rq) {
        cache.put("strokeData", rq.nativeRequest);
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** Fields: width|height, "n" (dp) or "n%". */
    public Runnable setToolbarDimension(AppHost host, WebView webView, NativeCallbackScript rq) {
        String[] f = fields(rq);
        return answerAfter(host, webView, rq, "true", () -> {
            EBookPageView ebv = ebook(host);
            // Both fields are required. They are stored as trimmed strings, and refresh then
            // applies them.
            ebv.toolbarSize.width = f[0].trim();
            ebv.toolbarSize.height = f[1].trim();
            ebv.refresh();
        });
    }

    public Runnable closeNativeTools(AppHost host, WebView webView, NativeCallbackScript rq) {
        return answerAfter(host, webView, rq, "true",
                () -> ebook(host).getActiveView().evaluateJavascript("BY_ToolsController.closeAllNativeTools();", null));
    }

    /** Fields: 0 main pane, 1 split pane. */
    public Runnable setActivePane(AppHost host, WebView webView, NativeCallbackScript rq) {
        // Any value other than "1" selects the main pane, for example "0", "" or "2".
        EBookPageView.ActiveMode mode = "1".equals(rq.nativeRequest.trim()) ? EBookPageView.ActiveMode.SPLIT_PANE_ACTIVE
                : EBookPageView.ActiveMode.MAIN_PAGE_ACTIVE;
        return answerAfter(host, webView, rq, "true", () -> {
            ebook(host).setActiveMode(mode, true);
            // setActiveMode alone does not relayout here, so relayout follows it.
            ebook(host).relayout();
        });
    }

    /** Closes the split pane; the main pane becomes the active one again. */
    public Runnable closeSplitPane(AppHost host, WebView webView, NativeCallbackScript rq) {
        return answerAfter(host, webView, rq, "true", () -> {
            EBookPageView ebv = ebook(host);
            // The split state is cleared and the split view is blanked before refresh, so the
            // refreshed single-page layout keeps no split content.
            ebv.setPageMode(EBookPageView.PageMode.SINGLE_PAGE_MODE);
            ebv.setActiveMode(EBookPageView.ActiveMode.MAIN_PAGE_ACTIVE, false);
            ebv.clearSplitState();
            ebv.getSplitPaneWebView().loadUrl("about:blank");
            ebv.refresh();
        });
    }

    /** Fields: b64(JSON array of paths); answers b64(JSON array of those that do not exist). */
    public Runnable checkMissingUnits(AppHost host, WebView webView, NativeCallbackScript rq) {
        AppController app = (AppController) host;
        List<String> missing = new ArrayList<String>();
        // Input order is kept. For ["a","b"] where only b exists, the answer is the Base64 of
        // ["a"]; an empty input array answers the Base64 of [].
        for (String path : new Gson().fromJson(Base64Coder.decodeString(rq.nativeRequest.trim()), String[].class)) {
            if (!FileUtils.resolvePath(app.settings, path).exists()) {
                missing.add(path);
            }
        }
        return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(new Gson().toJson(missing)));
    }

    /** Fields: url. */
    public Runnable openDynamicPage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return answerAfter(host, webView, rq, "true", () -> ebook(host).getActiveView().loadUrl(rq.nativeRequest));
    }

    /** Fields: true|false (pinch zoom of both panes). No answer. */
    public void setMultipleTouchEnabled(AppHost host, WebView webView, NativeCallbackScript rq) {
        EBookPageView ebv = ebook(host);
        // The flag is set at once. Then one ZoomSettingTask per pane's main web view is posted to
        // apply it. No callback follows.
        ebv.pinchZoomEnabled = Boolean.parseBoolean(fields(rq)[0].trim());
        ((AppController) host).postRunnable(new ZoomSettingTask(ebv, ebv.getWebView()));
        ((AppController) host).postRunnable(new ZoomSettingTask(ebv, ebv.getSplitPaneWebView()));
    }

    /**
     * Dashboard-mode downloads share the same zip fetch and unpack as downloadBook.
     */
    public Runnable downloadBookContentByDashboardMode(DownloadTask task, AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        return downloadBookZip(task, host, webView, rq);
    }

    /**
     * A patch comes as a zip too, and it is unpacked into bookDir like a full book.
     */
    public Runnable downloadBookPatch(DownloadTask task, AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        return downloadBookZip(task, host, webView, rq);
    }

    /**
     * This is the plain book download; it shares downloadBookZip with the two commands above.
     */
    public Runnable downloadBook(DownloadTask task, AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        return downloadBookZip(task, host, webView, rq);
    }

    /**
     * Fields (EPN and EPN2 alike): title|isShowing|isAnimationIn|url|data|bookDir. Fetches the
     * book's zip into %TEMP% (first half of the progress), unpacks it into bookDir (third
     * quarter), deletes the zip (last quarter). Runs on the task's worker thread, so the dialog's
     * cancel (task.cancelled) stops it. Answers b64(book folder).
     */
    private Runnable downloadBookZip(DownloadTask task, AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        AppController app = (AppController) host;
        String[] f = fields(rq);
        // The zip is named after the last part of bookDir: a bookDir ending in B12 downloads to
        // %TEMP%/B12.zip. sendRequest gets the same path string, so the download lands in the file
        // that zip points to.
        File bookDir = FileUtils.resolvePath(app.settings, f[5]);
        File zip = FileUtils.resolvePath(app.settings, "%TEMP%/" + bookDir.getName() + ".zip");
        try {
            task.setProgressRange(1, 0);
            task.stage = 0;
            // An empty result from sendRequest counts as a failed transfer and raises
            // DiskWriteFailException with the localized download message.
            if (app.settings.serverClient.sendRequest(task, f[4], f[3], "%TEMP%/" + bookDir.getName() + ".zip", app.languageId).equals("")) {
                throw new DiskWriteFailException(DialogMessages.downloadErrorMessage(app.languageId));
            }
            task.stage = 1;
            // extractZip returns the folder that becomes the answer, and it is given the task so
            // that extraction can report progress.
            String path = FileUtils.extractZip(task, zip, bookDir);
            task.stage = 2;
            // Progress is set to 100 before the answer is built, so the dialog shows completion
            // first.
            task.onProgress(100);
            return app.buildCallbackTask(webView, rq, Base64Coder.encodeString(path));
        } finally {
            // stage 2: the zip goes, also after a failed or cancelled transfer
            FileUtils.deleteRecursively(zip);
            app.hideHtmlWindow();
        }
    }
}
