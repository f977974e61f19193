package app.ui;

import android.view.View;

import app.webbridge.NativeCallbackScript;
import hk.com.torvoria.android.lib.view.HtmlWindowView;

// 显示固定进度任务类
public class ShowProgressTask implements Runnable {
    public final HtmlWindowView windowView;
    public final String pageId;
    
    @Override
    public void run() {
        // 1. 初始化固定进度
        final String initScript = NativeCallbackScript.respondScript(pageId)
                +"AbacusWindowDialogController.updateProgress(0);";
        // 2. 显示进度条
        final String showScript = initScript + "AbacusWindowDialogController.showProgress();";
        // A single evaluation resets progress to 0 before showing the bar. Otherwise a previous
        // percent could flash first.
        windowView.webView.evaluateJavascript(showScript,null);
        // 显示HTML窗口
        // Already on the UI thread: shown now, so a job's later hideHtmlWindow cannot be overtaken
        windowView.setVisibility(View.VISIBLE);
    }

    public ShowProgressTask(HtmlWindowView windowView, String pageId) {
        this.windowView = windowView;
        this.pageId = pageId;
    }
}
