/*
 * Pushes a progress value to the HTML window page by evaluating
 * AbacusWindowDialogController.updateProgress with percent inlined as a number.
 */
package app.ui;

import hk.com.torvoria.android.lib.view.HtmlWindowView;

// 更新进度任务类
public class UpdateProgressTask implements Runnable {
    public final HtmlWindowView windowView;
    public final int percent;
    
    @Override
    public void run() {
        // 更新进度显示
        final String script = "AbacusWindowDialogController.updateProgress("+percent+");" ;
        windowView.webView.evaluateJavascript(script,null);
    }

    public UpdateProgressTask(HtmlWindowView windowView, int percent) {
        this.windowView = windowView;
        this.percent = percent;
    }
}
