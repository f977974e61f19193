package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;
import app.webbridge.DownloadTask;
import app.webbridge.NativeCallbackScript;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * E-book commands (EN, EPN, EPN2). Singleton. The commands themselves are not written yet: each
 * throws, and the calling task reports that to the page through NativeErrorReporter.
 */
public class EBookBridge {

    public static EBookBridge instance = null;

    /** Book paths, text-search URL, exercise URL and stroke data; cleared on reset. */
    public final Map<String, String> cache = new ConcurrentHashMap<String, String>();

    /** The SESPV3 page waiting for SESPDV3 (LoadUrlTask answers and clears both). */
    public volatile WebView pendingWebView = null;
    public volatile NativeCallbackScript pendingRequest = null;

    public static synchronized EBookBridge getInstance() {
        if (instance == null) {
            instance = new EBookBridge();
        }
        return instance;
    }

    /** Answers a command that is not available yet: the caller's catch reports the exception. */
    private static Runnable notAvailable(String command) {
        throw new UnsupportedOperationException(command + " is not available yet");
    }

    public Runnable loadSpreadPage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("loadSpreadPageIFrameHTML");
    }

    public Runnable checkContentAvailability(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("checkRequireUpdateBookContent");
    }

    public Runnable importFile(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("copyOnPageFile");
    }

    public Runnable checkHtmlExists(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("checkSectionPathExists");
    }

    public Runnable deleteStudentBook(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("deleteStudentBook");
    }

    public Runnable getOfflineBook(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("getOfflineBookByBookUID");
    }

    public Runnable setNativeButtonsVisible(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setNativeButtonsVisible");
    }

    public Runnable loadHtmlPane(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("loadHtmlPane");
    }

    public Runnable loadToolsHtml(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("loadToolsUI");
    }

    public Runnable setNativeToolsPosition(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setNativeToolsPosition");
    }

    public Runnable setToolbarVisible(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setNativeToolsVisible");
    }

    public Runnable dispatchDataExchange(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("noticeDataExchangeHandler");
    }

    public Runnable loadToolsLibrary(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("loadToolsLibrary");
    }

    public Runnable goBackFromSection(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("backToContent");
    }

    public Runnable openEcube(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("openECube");
    }

    public Runnable openHomePage(AppHost host) {
        return notAvailable("showExerciseView");
    }

    public Runnable clearTextSearch(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("clearBookShelfSetting");
    }

    public Runnable saveDrawing(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("saveDrawing");
    }

    public Runnable setBookPaths(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setupLocalStoragePath");
    }

    public Runnable getBookPaths(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("restoreLocalStoragePath");
    }

    public Runnable openPage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("showEBookPageV3");
    }

    public Runnable openSplitPane(AppHost host, NativeCallbackScript rq) {
        return notAvailable("showEBookSplitPaneDirectlyV3");
    }

    public Runnable loadSectionPage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("loadSectionIFrameHTMLV3");
    }

    public Runnable showSplitPane(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("showEBookSplitPaneV3");
    }

    public Runnable queryActiveSplitPane(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("validateSplitPaneViewV3");
    }

    public Runnable getSplitRatio(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("isSplitPaneShown");
    }

    public Runnable setSplitRatio(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setSplitPaneRatio");
    }

    public Runnable openTextSearch(AppHost host, WebView webView) {
        return notAvailable("showTextSearchViewV3");
    }

    public Runnable closeTextSearch(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("hideTextSearchViewV3");
    }

    public Runnable setupTextSearchSetting(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setupTextSearchSettingV3");
    }

    public Runnable loadNativeToolsUI(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("loadNativeToolsUIV3");
    }

    public Runnable prepareAppInfo(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setupExerciseViewSettingV3");
    }

    public Runnable prepareStrokeEditor(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setupStrokeData");
    }

    public Runnable setToolbarDimension(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setToolbarDimension");
    }

    public Runnable closeNativeTools(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("executeButtonAction");
    }

    public Runnable setActivePane(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("setActivePageMode");
    }

    public Runnable triggerSplitPaneButton(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("closeEBookSplitPaneV3");
    }

    public Runnable checkMissingUnits(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("VDC");
    }

    public Runnable openDynamicPage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("showDynamicPageV3");
    }

    public void setMultipleTouchEnabled(AppHost host, WebView webView, NativeCallbackScript rq) {
        notAvailable("setMobileMultipleTouchEnable");
    }

    public Runnable downloadBookVersion(DownloadTask task, AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("downloadBookContentByDashboardMode");
    }

    public Runnable downloadBookByLogin(DownloadTask task, AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("downloadBookPatchV3");
    }

    public Runnable downloadBook(DownloadTask task, AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("DABC");
    }
}
