/*
 * Switches the controller to view mode 2, hides the HTML window, then loads url into the exercise
 * view's WebView. The controller must be an AppController.
 */
package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;

// 加载URL到练习视图的任务类
public class LoadExerciseUrlTask implements Runnable {
    public final AppHost controller;
    public final String url;
    

    @Override
    public void run() {
        // 设置视图模式为练习视图
        ((AppController)controller).setViewMode(2);
        // 清理HTML窗口
        ((AppController)controller).hideHtmlWindow();
        // 加载URL到练习WebView
        WebView exerciseWebView = ((AppController) this.controller).coreView.getExerciseView().getWebView();
        exerciseWebView.loadUrl(url);
    }

    /**
     * The bridge argument is not stored, and urlPath is kept as given.
     */
    public LoadExerciseUrlTask(EBookBridge bridge, AppHost controller, String urlPath) {
        this.controller = controller;
        this.url = urlPath;
    }
}
