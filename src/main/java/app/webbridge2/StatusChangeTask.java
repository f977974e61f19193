package app.webbridge2;

import android.webkit.WebView;

import app.response.NativeErrorReporter;
import app.webbridge.NativeCallbackScript;

// 聊天引擎状态变化通知任务
public class StatusChangeTask implements Runnable {
    public final ChatManager chat;
    public final String message;
    public final WebView view;
    
    public StatusChangeTask(ChatManager chatManager, String message, WebView webView) {
        chat = chatManager;
        this.message = message;
        view = webView;
    }
    
    @Override
    public void run() {
        try {
            // 构造状态通知脚本
            // The guard lets the script run without a JavaScript error when the page has not
            // defined ChatEngine or its onstatuschange handler.
            String script = NativeCallbackScript.respondScript(this.message) + "if (window.ChatEngine && window.ChatEngine.onstatuschange) { ChatEngine.onstatuschange(); }";
            // 在WebView中执行脚本
            view.evaluateJavascript(script,null);
        } catch (Exception e) {
            // Any exception is sent to the error reporter on the chat manager's host, so run
            // never throws.
            new NativeErrorReporter(e, chat.appHost, null, null).run();
        }
    }
}
