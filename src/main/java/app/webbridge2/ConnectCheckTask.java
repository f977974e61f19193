/*
 * Answers a web view's connection check. It leaves a live socket alone; otherwise it disconnects
 * and reconnects through ChatManager, then posts "true" or "false" as the callback, or an error
 * report if building the reply fails.
 */
package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge.NativeCallbackScript;

public class ConnectCheckTask implements Runnable {

    public final ChatManager chat;
    public final AppHost host;
    public final WebView view;
    public final NativeCallbackScript request;

    public ConnectCheckTask(ChatManager chatManager, AppHost host, WebView view, NativeCallbackScript request) {

        this.chat = chatManager;
        this.host = host;
        this.view = view;
        this.request = request;

    }

    @Override
    public void run() {

        Runnable nextTask;

        try {

            // Already connected counts as success without touching the socket.
            boolean result = true;

            if (!chat.isConnected()) {

                // Needed because connect returns early while a connection object still exists.
                chat.disconnect();

                try {

                    // Any throwable from connect, such as a bad port in the session, is reported
                    // as false.
                    result = chat.connect();

                } catch (Throwable t) {

                    result = false;

                }

            }

            nextTask = ((AppController) host).buildCallbackTask(view, request, String.valueOf(result));

        } catch (Exception ex) {

            nextTask = new NativeErrorReporter(ex, host, view, request);

        }

        ((AppController) host).postRunnable(nextTask);

    }



}
