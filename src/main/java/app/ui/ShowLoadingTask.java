package app.ui;

import android.view.View;

import app.webbridge.NativeCallbackScript;
import hk.com.torvoria.android.lib.view.HtmlWindowView;

// 显示加载中任务类
public class ShowLoadingTask implements Runnable {
    public final HtmlWindowView windowView;
    public final String pageId;
    
    @Override
    public void run() {
        // 显示加载提示
        final String script = NativeCallbackScript.respondScript(pageId) + "AbacusWindowDialogController.showLoading();";
        // The respondScript output runs before showLoading in one evaluation. The window is shown
        // after the script is queued.
        windowView.webView.evaluateJavascript(script,null);   // 执行JS代码
        // 显示HTML窗口
        // Already on the UI thread: shown now, so a job's later hideHtmlWindow cannot be overtaken
        windowView.setVisibility(View.VISIBLE);
    }

    public ShowLoadingTask(HtmlWindowView windowView, String pageId) {
        this.windowView = windowView;
        this.pageId = pageId;
    }
}
