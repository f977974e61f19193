/*
 * Translates one command name sent from the web page into a call on the EBookBridge singleton, and
 * hands the Runnable it returns to the host's AppController via postRunnable. Most commands accept
 * both a short code and a long name as adjacent case labels, so either spelling reaches the same
 * branch. Any Throwable raised by the dispatch or the bridge call, including the exception for an
 * unrecognised name, is replaced by a NativeErrorReporter built from the same callback, view and
 * request. Unlike DownloadTask, it does not register itself with LoadManager and reports no
 * progress.
 */
package app.webbridge;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge2.AppController;
import app.webbridge2.EBookBridge;

/**
 * Fields are final and set only in the constructor, so each instance carries exactly one command
 * with its request and target view.
 */
public class WebCommandTask implements Runnable {
    public final String commandName;
    public final NativeCallbackScript request;
    public final AppHost callback;
    public final WebView webView;

    public WebCommandTask(AppHost callback, WebView webView, String name, NativeCallbackScript request) {
        this.commandName = name;
        this.request = request;
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void run() {
        // Stays null for commands that produce no result task; that null is still passed to
        // postRunnable at the end.
        Runnable task = null;
        try {
            // A String switch compares with equals, so names are case-sensitive, and a null
            // commandName throws NullPointerException here, which the catch below turns into an
            // error report.
            switch (commandName) {
                case "LSPIH":
                case "loadSpreadPageIFrameHTML":
                    // The spread-page iframe is loaded by loadSpreadPage, whose returned Runnable
                    // becomes the posted result.
                    task = EBookBridge.getInstance().loadSpreadPage(callback, webView, request);
                    break;

                case "CRUBC":
                case "checkRequireUpdateBookContent":
                    task = EBookBridge.getInstance().checkRequireUpdateBookContent(callback, webView, request);
                    break;

                case "COPF":
                case "copyOnPageFile":
                    // The copy-on-page command is served by importFile.
                    task = EBookBridge.getInstance().importFile(callback, webView, request);
                    break;

                case "CSPE":
                case "checkSectionPathExists":
                    // The section-path existence check is answered by checkHtmlExists.
                    task = EBookBridge.getInstance().checkHtmlExists(callback, webView, request);
                    break;

                case "DSB":
                case "deleteStudentBook":
                    task = EBookBridge.getInstance().deleteStudentBook(callback, webView, request);
                    break;

                case "GOBBU":
                case "getOfflineBookByBookUID":
                    task = EBookBridge.getInstance().getOfflineBook(callback, webView, request);
                    break;

                case "SNBV":
                case "setNativeButtonsVisible":
                    task = EBookBridge.getInstance().setNativeButtonsVisible(callback, webView, request);
                    break;

                case "LHP":
                case "loadHtmlPane":
                    task = EBookBridge.getInstance().loadHtmlPane(callback, webView, request);
                    break;

                case "LTUI":
                case "loadToolsUI":
                    task = EBookBridge.getInstance().loadToolsHtml(callback, webView, request);
                    break;

                case "SNTP":
                case "setNativeToolsPosition":
                    task = EBookBridge.getInstance().setNativeToolsPosition(callback, webView, request);
                    break;

                case "SNTV":
                case "setNativeToolsVisible":
                    task = EBookBridge.getInstance().setNativeToolsVisible(callback, webView, request);
                    break;

                case "NDEH":
                case "noticeDataExchangeHandler":
                    // The data-exchange notice is forwarded to dispatchDataExchange with the full
                    // request.
                    task = EBookBridge.getInstance().dispatchDataExchange(callback, webView, request);
                    break;

                case "LTL":
                case "loadToolsLibrary":
                    task = EBookBridge.getInstance().loadToolsLibrary(callback, webView, request);
                    break;

                case "BTC":
                case "backToContent":
                    // backToContent is handled by goBackFromSection.
                    task = EBookBridge.getInstance().goBackFromSection(callback, webView, request);
                    break;

                case "OEC":
                case "openECube":
                    task = EBookBridge.getInstance().openEcube(callback, webView, request);
                    break;

                case "SEV":
                case "showExerciseView":
                    // Only the callback is passed; the view and request are not given to this
                    // bridge call.
                    task = EBookBridge.getInstance().showExerciseView(callback);
                    break;

                case "CBSS":
                case "clearBookShelfSetting":
                    // clearBookShelfSetting runs clearTextSearch rather than a bookshelf-specific
                    // call.
                    task = EBookBridge.getInstance().clearTextSearch(callback, webView, request);
                    break;

                case "SD":
                case "saveDrawing":
                    task = EBookBridge.getInstance().saveDrawing(callback, webView, request);
                    break;

                case "SLSP":
                case "setupLocalStoragePath":
                    // Setting up local storage paths calls setBookPaths; the matching restore
                    // command below calls getBookPaths.
                    task = EBookBridge.getInstance().setBookPaths(callback, webView, request);
                    break;

                case "RLSP":
                case "restoreLocalStoragePath":
                    task = EBookBridge.getInstance().getBookPaths(callback, webView, request);
                    break;

                case "SEPV3":
                case "showEBookPageV3":
                    // The V3 page display is performed by openPage.
                    task = EBookBridge.getInstance().openPage(callback, webView, request);
                    break;

                case "LSIHV3":
                case "loadSectionIFrameHTMLV3":
                    task = EBookBridge.getInstance().loadSectionPage(callback, webView, request);
                    break;

                case "SESPDV3":
                case "showEBookSplitPaneDirectlyV3":
                    // The direct split-pane variant receives no WebView, unlike showSplitPane in
                    // the next branch.
                    task = EBookBridge.getInstance().openSplitPane(callback, request);
                    break;

                case "SESPV3":
                case "showEBookSplitPaneV3":
                    task = EBookBridge.getInstance().showSplitPane(callback, webView, request);
                    break;

                case "VSPVV3":
                case "validateSplitPaneViewV3":
                    // Validation of the split-pane view is done by queryActiveSplitPane.
                    task = EBookBridge.getInstance().queryActiveSplitPane(callback, webView, request);
                    break;

                case "ISPS":
                case "isSplitPaneShown":
                    // isSplitPaneShown is answered through getSplitRatio, so the reply comes from
                    // the ratio query.
                    task = EBookBridge.getInstance().getSplitRatio(callback, webView, request);
                    break;

                case "SSPR":
                case "setSplitPaneRatio":
                    task = EBookBridge.getInstance().setSplitRatio(callback, webView, request);
                    break;

                case "STSVV3":
                case "showTextSearchViewV3":
                    // Opening text search passes the callback and view but not the request.
                    task = EBookBridge.getInstance().openTextSearch(callback, webView);
                    break;

                case "HTSVV3":
                case "hideTextSearchViewV3":
                    task = EBookBridge.getInstance().closeTextSearch(callback, webView, request);
                    break;

                case "STSSV3":
                case "setupTextSearchSettingV3":
                    task = EBookBridge.getInstance().setupTextSearchSetting(callback, webView, request);
                    break;

                case "LNTUIV3":
                case "loadNativeToolsUIV3":
                    task = EBookBridge.getInstance().loadNativeToolsUI(callback, webView, request);
                    break;

                case "SEVSV3":
                case "setupExerciseViewSettingV3":
                    // The exercise-view setup command runs prepareAppInfo.
                    task = EBookBridge.getInstance().prepareAppInfo(callback, webView, request);
                    break;

                case "SSD":
                case "setupStrokeData":
                    task = EBookBridge.getInstance().setupStrokeData(callback, webView, request);
                    break;

                case "STD":
                case "setToolbarDimension":
                    task = EBookBridge.getInstance().setToolbarDimension(callback, webView, request);
                    break;

                case "EBA":
                case "executeButtonAction":
                    // executeButtonAction is routed to closeNativeTools for every button action in
                    // the request.
                    task = EBookBridge.getInstance().closeNativeTools(callback, webView, request);
                    break;

                case "SAPM":
                case "setActivePageMode":
                    // setActivePageMode is handled by setActivePane.
                    task = EBookBridge.getInstance().setActivePane(callback, webView, request);
                    break;

                case "CESPV3":
                case "closeEBookSplitPaneV3":
                    task = EBookBridge.getInstance().closeSplitPane(callback, webView, request);
                    break;

                case "VDC":
                    // VDC has no long-name alias and runs checkMissingUnits.
                    task = EBookBridge.getInstance().checkMissingUnits(callback, webView, request);
                    break;

                case "SMMTE":
                case "setMobileMultipleTouchEnable":
                    // no result task is kept for this command
                    EBookBridge.getInstance().setMultipleTouchEnabled(callback, webView, request);
                    break;

                case "SDPV3":
                case "showDynamicPageV3":
                    task = EBookBridge.getInstance().openDynamicPage(callback, webView, request);
                    break;

                // known commands without a native action
                case "SEVV":
                // Listing these keeps them out of the default branch, so they are accepted without
                // an error report and task is left null.
                case "NEVDE":
                case "SPVE":
                case "SB":
                case "IBR":
                case "EBR":
                case "ISR":
                case "ESR":
                case "IOPR":
                case "IAR":
                case "ISS":
                case "SNPM":
                case "setPageViewEditable":
                case "setupNativePageMode":
                case "saveBook":
                case "importBookResources":
                case "exportBookResources":
                case "importSectionResources":
                case "exportSectionResources":
                case "importOnPageResources":
                case "importActivityResources":
                case "importSingleStep":
                case "setEditorViewVisible":
                case "noticeEditorVIewDataExchangeHandler":
                    break;
                default:
                    // Reached by any name not listed above; the thrown message ends up in the
                    // NativeErrorReporter created in the catch.
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable ex) {
            // Catching Throwable also wraps Errors thrown by the bridge, so a result is still
            // posted instead of the failure propagating out of run.
            task = new NativeErrorReporter(ex, callback, webView, request);
        }
        ((AppController) callback).postRunnable(task);
    }

}
