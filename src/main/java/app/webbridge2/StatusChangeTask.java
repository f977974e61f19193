package app.webbridge2;

import android.webkit.WebView;

import app.response.NativeErrorReporter;
import app.webbridge.NativeCallbackScript;

// 聊天引擎状态变化通知任务
public class StatusChangeTask implements Runnable {
    public final ChatManager host;
    public final String script;
    public final WebView view;
    
    public StatusChangeTask(ChatManager chatManager, String message, WebView webView) {
        host = chatManager;
        script = message;
        view = webView;
    }
    
    @Override
    public void run() {
        try {
            // 构造状态通知脚本
            String m = NativeCallbackScript.respondScript(this.script);
            // The guard lets the script run without a JavaScript error when the page has not
            // defined ChatEngine or its onstatuschange handler.
            String script = m+"if (window.ChatEngine && window.ChatEngine.onstatuschange) { ChatEngine.onstatuschange(); }";
            // 在WebView中执行脚本
            view.evaluateJavascript(script,null);
        } catch (Exception e) {
            // Any exception is sent to the error reporter on the chat manager's handler, so run
            // never throws.
            new NativeErrorReporter(e, host.handler, null, null).run();
        }
    }
}
