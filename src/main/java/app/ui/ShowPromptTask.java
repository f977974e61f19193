/*
 * Evaluates the respond script for pageId together with a call to showPrompt in the HTML window's
 * WebView. It then asks the window's controller, as an AppController, to show the window.
 */
package app.ui;

import app.webbridge.NativeCallbackScript;
import app.webbridge2.AppController;
import hk.com.torvoria.android.lib.view.HtmlWindowView;

// 显示提示任务类
public class ShowPromptTask implements Runnable {
    public final HtmlWindowView windowView;
    public final String pageId;
    
    @Override
    public void run() {
        // 显示提示
        final String script = NativeCallbackScript.respondScript(pageId) + "AbacusWindowDialogController.showPrompt();";
        // WebView must be driven from its UI thread, so this task has to be run there.
        windowView.webView.evaluateJavascript(script,null);   // 执行JS代码
        // 显示HTML窗口
        ((AppController)windowView.controller).showHtmlWindow();
    }

    public ShowPromptTask(HtmlWindowView windowView, String pageId) {
        this.windowView = windowView;
        this.pageId = pageId;
    }
}
