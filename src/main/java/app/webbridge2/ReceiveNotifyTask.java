/*
 * Delivers a received-message payload to one web view. It puts the payload in place through
 * NativeCallbackScript.respondScript and then calls ChatEngine.onreceive, if the page defines it.
 * It must run on the UI thread.
 */
package app.webbridge2;

import android.webkit.WebView;

import app.response.NativeErrorReporter;
import app.webbridge.NativeCallbackScript;

public class ReceiveNotifyTask implements Runnable {

    public final ChatManager chat;

    public final String payload;
    public final WebView view;

    public ReceiveNotifyTask(ChatManager chatManager, String payload, WebView view) {

        this.chat = chatManager;
        this.payload = payload;
        this.view = view;

    }

    @Override
    public void run() {

        try {

            String script = NativeCallbackScript.respondScript(this.payload)
                    + "if (window.ChatEngine && window.ChatEngine.onreceive) { ChatEngine.onreceive(); }";

            view.evaluateJavascript(script, null);

        } catch (Exception ex) {

            // No view or request is available here, so the report gets null for both.
            new NativeErrorReporter(ex, chat.appHost, null, null).run();

        }

    }

}
