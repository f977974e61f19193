/*
 * Shows the e-book page view's text search view in one of two ways, chosen by the page state's
 * dirty flag. When the flag is set, it clears it, hides the HTML window, blanks the active text
 * search WebView, then loads url, adding an editor query in mode 54321. Otherwise it keeps the
 * loaded page: it calls initializeStartAnimation, shows the view, hides the HTML window, and has
 * the page start the animation 250 ms later.
 */
package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;

import hk.com.torvoria.android.lib.view.EBookPageView;

// 文本搜索视图切换任务类
public class TextSearchToggleTask implements Runnable {
    public final EBookPageView.PageState state;
    public final AppHost controller;
    public final WebView webView;
    public final String url;
    
    @Override
    public void run() {
        // 检查页面是否需要重新加载
        if (state.dirty) {
            // 显示文本搜索视图
            ((AppController) this.controller).coreView.getEBookPageView().setTextSearchShown(webView, true);
            
            // 重置脏标记并清理HTML窗口
            state.dirty = false;
            ((AppController) this.controller).hideHtmlWindow();
            
            // 获取文本搜索视图
            WebView textSearchView = ((AppController) this.controller).coreView.getEBookPageView().getActiveTextSearchView();
            // 加载空白页面
            textSearchView.loadUrl("about:blank");
            // 构建URL参数（编辑器模式需要添加编辑器参数）
            String editorQuery = "";
            // For example, modeName 54321 with url a.html loads a.html?isEditor=true, while any
            // other mode loads a.html unchanged.
            if (((AppController) this.controller).settings.modeName.equals("54321")) {
                editorQuery = "?isEditor=true";
            }
            // 加载实际的URL
            textSearchView.loadUrl(url + editorQuery);
        }
        else {
            // 获取文本搜索WebView并初始化开始动画
            WebView textSearchView = ((AppController) this.controller).coreView.getEBookPageView().getActiveTextSearchView();
            String script = "EBookTextSearch.initializeStartAnimation();";
            textSearchView.evaluateJavascript(script,null);
            
            // 显示文本搜索视图
            ((AppController) this.controller).coreView.getEBookPageView().setTextSearchShown(webView, true);
            // 隐藏HTML窗口
            ((AppController) this.controller).hideHtmlWindow();
            
            // 延迟开始动画
            script = "window.setTimeout(EBookTextSearch.startAnimation, 250);";
            textSearchView.evaluateJavascript(script,null);

        }
    }

    public TextSearchToggleTask(EBookBridge bridge, EBookPageView.PageState pageState, AppHost controller, WebView webView, String urlPath) {
        this.state = pageState;
        this.controller = controller;
        this.webView = webView;
        this.url = urlPath;
    }
}
