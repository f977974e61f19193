/*
 * Dispatches chat commands to the ChatManager singleton, either running the work at once, queuing
 * a task on the manager's executor, or posting the Runnable a manager method returns. Every branch
 * leaves a processor value, null when the work was done or queued, and that value is posted
 * through the AppController host. Unknown commands and any Throwable become a NativeErrorReporter
 * aimed at the same callback id.
 */
package app.webbridge;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge2.AppController;
import app.webbridge2.ChatManager;
import app.webbridge2.ConnectCheckTask;
import app.webbridge2.LoadMessagesTask;

public class ChatCommandTask implements Runnable {

    public final String command;
    public final NativeCallbackScript script;
    public final AppHost callback;
    public final WebView webView;

    public ChatCommandTask(final AppHost callback, final WebView webView, final String requestCommand, final NativeCallbackScript script) {
        this.command = requestCommand;
        this.script = script;
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void run() {
        Runnable processor;
        try {
            switch (this.command) {
                case "IC": // initializeChatroom
                case "initializeChatroom":
                    // initSession runs on this thread before the branch ends, and null is posted
                    // because no reply Runnable is produced here.
                    ChatManager.getInstance().initSession(callback, webView, script);
                    processor = null;
                    break;
                case "SP":
                case "setPeriodic": {
                    ChatManager manager = ChatManager.getInstance();
                    // appHost is set before submit, so the ConnectCheckTask sees this host when
                    // the executor runs it.
                    manager.appHost = callback;
                    manager.executor.submit(new ConnectCheckTask(manager, callback, webView, script));
                    processor = null;
                    break;
                }
                case "SM":
                case "sendMessage":
                    processor = ChatManager.getInstance().sendMessage(callback, webView, script);
                    break;
                case "RH":
                case "readHistory": {
                    ChatManager manager = ChatManager.getInstance();
                    // History loading runs on the manager's executor, and this task returns
                    // without waiting for it.
                    manager.executor.submit(new LoadMessagesTask(manager, script, callback, webView));
                    processor = null;
                    break;
                }
                case "UL":
                case "unattachListener":
                    processor = ChatManager.getInstance().unbindView(callback, webView, script);
                    break;
                case "AL":
                case "attachListener":
                    processor = ChatManager.getInstance().bindView(callback, webView, script);
                    break;
                case "USL":
                case "unattachStatusListener":
                    processor = ChatManager.getInstance().removeActiveView(callback, webView, script);
                    break;
                case "ASL":
                case "attachStatusListener":
                    processor = ChatManager.getInstance().addActiveView(callback, webView, script);
                    break;
                default:
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable e) {
            // Throwable is caught, so a failure inside initSession or submit is also reported back
            // to the page.
            processor = new NativeErrorReporter(e, this.callback, this.webView, this.script);
        }
        ((AppController) this.callback).postRunnable(processor);
    }
}
