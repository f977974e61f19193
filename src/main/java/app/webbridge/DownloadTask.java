/*
 * Runs one named long-running book transfer and reports its progress to the HTML window. run picks
 * an EBookBridge operation by taskName, passes itself in as the progress listener, and posts the
 * resulting Runnable (or an error reporter) through the host's AppController. While the operation
 * runs, LoadManager's currentTask points at this object. Progress callbacks are throttled, then
 * rescaled by stage, offset and totalSteps before being posted to the window's handler.
 */
package app.webbridge;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.ui.UpdateProgressTask;
import app.webbridge2.AppController;
import app.webbridge2.EBookBridge;
import app.webbridge2.LoadManager;

import hk.com.torvoria.android.lib.view.HtmlWindowView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DownloadTask implements Runnable, FileUtils.ProgressListener {

    public final String taskName;
    public final NativeCallbackScript request;
    public final AppHost host;
    public final WebView webView;
    public boolean cancelled = false;

    // frequency-limit progress updates
    public long lastUpdateTime = -1;

    /**
     * stage selects the sub-range used in onProgressDetail: 0 maps into the first half of a step,
     * 1 into its third quarter, 2 into its last quarter; any other value passes progress unscaled.
     */
    public int stage = 0;
    public int offset = 0;
    public int totalSteps = 1;

    public DownloadTask(AppHost host, WebView webView, String name, NativeCallbackScript request) {
        this.taskName = name;
        this.request = request;
        this.host = host;
        this.webView = webView;
        // Starting the clock at construction means updates below 100 in the first 100 ms are
        // dropped.
        lastUpdateTime = new Date().getTime();
    }

    @Override
    public void onProgress(int progress) {
        onProgressDetail(progress, new HashMap<String, String>());
    }

    public void setProgressRange(int totalStages, int stageIndex) {
        // Clamping to 1 keeps the divisions in onProgressDetail from dividing by zero.
        this.totalSteps = totalStages <= 0 ? 1 : totalStages;
        if (stageIndex < 0)
            this.offset = 0;
        else
            this.offset = stageIndex;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        Runnable task = null;
        LoadManager.getInstance().currentTask = this;
        try {
            switch (taskName) {

                case "DBCDM":
                case "downloadBookContentByDashboardMode":
                    task = EBookBridge.getInstance().downloadBookContentByDashboardMode(this, host, webView, request);
                    break;
                case "DBCFE":
                case "UBZTSFE":
                case "downloadBookContentForEditor":
                case "uploadBookZipToServerForEditor":
                    task = null;
                    break;
                case "DBPV3":
                case "downloadBookPatchV3":
                    task = EBookBridge.getInstance().downloadBookPatch(this, host, webView, request);
                    break;
                case "DABC":
                    task = EBookBridge.getInstance().downloadBook(this, host, webView, request);
                    break;

                default:
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable ex) {
            task = new NativeErrorReporter(ex, host, webView, request);
        } finally {
            // Cleared in finally so a failing operation does not leave this task registered; this
            // happens before the result is posted.
            LoadManager.getInstance().currentTask = null;
        }
        ((AppController) host).postRunnable(task);
    }


    @Override
    public void onProgressDetail(int progress, Map<String, String> map) {

        long currentTime = new Date().getTime();
        // A value of 100 always gets through; anything lower within 100 ms of the last shown
        // update is dropped.
        if (progress < 100 && currentTime - lastUpdateTime < 100)
            return;
        lastUpdateTime = currentTime;

        // scale the stage progress into this step's share of the overall range
        int p = progress;
        // Integer maths: with totalSteps 2, offset 1, stage 0 and progress 60, p = 60/4 + 100/2 =
        // 15 + 50 = 65.
        if (stage == 0)
            p = (progress / (totalSteps * 2)) + ((offset * 100) / totalSteps);
        else if (stage == 1)
            p = (progress / (totalSteps * 4)) + (50 / totalSteps) + ((offset * 100) / totalSteps);
        else if (stage == 2)
            p = (progress / (totalSteps * 4)) + (75 / totalSteps) + ((offset * 100) / totalSteps);

        HtmlWindowView htmlWindowView = ((AppController) host).htmlWindowView;
        ((AppController) htmlWindowView.controller).handler.post(new UpdateProgressTask(htmlWindowView, p));

    }
}
