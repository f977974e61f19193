/*
 * Dispatches local-server and broadcast commands to the NetworkApiHandler singleton and posts the
 * Runnable it returns through the AppController host. Every short code except a few has a
 * long-name twin further down that makes the identical call. Two kinds of branch differ:
 * completing a server response happens at once and posts null, and the IP query builds its reply
 * from the host's Wi-Fi address. Unknown commands and any Throwable become a NativeErrorReporter
 * for the same callback id.
 */
package app.webbridge;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge2.AppController;
import app.webbridge2.NetworkApiHandler;

public class ServerCommandTask implements Runnable {

    /**
     * Compared case-sensitively; the short codes and long names are listed in two groups, but each
     * pair makes the same call.
     */
    public final String command;
    public final NativeCallbackScript script;
    /**
     * Must be an AppController, because the IP branches and the final post both cast it.
     */
    public final AppHost callback;
    public final WebView webView;

    public ServerCommandTask(final AppHost callback, final WebView webView, final String requestCommand, final NativeCallbackScript script) {
        this.command = requestCommand;
        this.script = script;
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void run() {
        Runnable processor;
        try {
            // A null command throws here and ends up in the catch as an error report.
            switch (this.command) {
                case "RSA": // registerServerAPI
                    processor = NetworkApiHandler.getInstance().registerServerApi(this.callback, this.webView, this.script);
                    break;
                case "ROSA": // removeServerAPI
                    processor = NetworkApiHandler.getInstance().removeServerApi(this.callback, this.webView, this.script);
                    break;
                case "ROASA": // removeAllServerAPI
                    processor = NetworkApiHandler.getInstance().removeAllServerApis(this.callback, this.webView, this.script);
                    break;
                case "ISS": // isServerStarted
                    processor = NetworkApiHandler.getInstance().isServerStarted(this.callback, this.webView, this.script);
                    break;
                case "SS": // startServer
                    processor = NetworkApiHandler.getInstance().startServer(this.callback, this.webView, this.script);
                    break;
                case "STS": // stopServer
                    processor = NetworkApiHandler.getInstance().stopServer(this.callback, this.webView, this.script);
                    break;
                case "SBSS": // startBroadcastServerSignal
                    processor = NetworkApiHandler.getInstance().startBroadcast(this.callback, this.webView, this.script);
                    break;
                // STBSS, SLBS, STLBS and GFRP stand alone; STBSS and SLBS do share handlers with
                // the long broadcast names, but GFRP is the only way to reach getFreePort.
                case "STBSS":
                    processor = NetworkApiHandler.getInstance().stopBroadcast(this.callback, this.webView, this.script);
                    break;
                case "SLBS":
                    processor = NetworkApiHandler.getInstance().startUdpListener(this.callback, this.webView, this.script);
                    break;
                case "STLBS":
                    processor = NetworkApiHandler.getInstance().stopUdpListener(this.callback, this.webView, this.script);
                    break;
                case "GFRP":
                    processor = NetworkApiHandler.getInstance().getFreePort(this.callback, this.webView, this.script);
                    break;
                case "CASRB": // completeAbacusServerRespondBlock
                    // The handler gets only the script and returns nothing, so nothing is posted
                    // for this command, only null.
                    NetworkApiHandler.getInstance().completeServerResponse(this.script);
                    processor = null;
                    break;
                case "GIPA": { // get Ip address
                    // The reply is built on this thread from getWifiIp and goes back through
                    // buildCallbackTask under this script's callback id.
                    AppController act = (AppController) this.callback;
                    processor = act.buildCallbackTask(this.webView, this.script, act.getWifiIp());
                    break;
                }
                case "GSAL": // getServerAccessLog
                    processor = NetworkApiHandler.getInstance().getServerAccessLog(this.callback, this.webView, this.script);
                    break;

                // Long-name forms start here; each repeats the call of its short code above.
                case "removeAllServerAPI":
                    processor = NetworkApiHandler.getInstance().removeAllServerApis(this.callback, this.webView, this.script);
                    break;
                case "isServerStarted":
                    processor = NetworkApiHandler.getInstance().isServerStarted(this.callback, this.webView, this.script);
                    break;
                case "startServer":
                    processor = NetworkApiHandler.getInstance().startServer(this.callback, this.webView, this.script);
                    break;
                case "stopServer":
                    processor = NetworkApiHandler.getInstance().stopServer(this.callback, this.webView, this.script);
                    break;
                case "startBroadcastServerSignal":
                    processor = NetworkApiHandler.getInstance().startBroadcast(this.callback, this.webView, this.script);
                    break;
                case "stopBroadcastServerSignal":
                    processor = NetworkApiHandler.getInstance().stopBroadcast(this.callback, this.webView, this.script);
                    break;
                case "startListeningBroadcastSignal":
                    processor = NetworkApiHandler.getInstance().startUdpListener(this.callback, this.webView, this.script);
                    break;
                case "stopListeningBroadcastSignal":
                    processor = NetworkApiHandler.getInstance().stopUdpListener(this.callback, this.webView, this.script);
                    break;
                case "getServerAccessLog":
                    processor = NetworkApiHandler.getInstance().getServerAccessLog(this.callback, this.webView, this.script);
                    break;
                case "getIPAddress": {
                    AppController act = (AppController) this.callback;
                    processor = act.buildCallbackTask(this.webView, this.script, act.getWifiIp());
                    break;
                }

                case "registerServerAPI":
                    processor = NetworkApiHandler.getInstance().registerServerApi(this.callback, this.webView, this.script);
                    break;
                case "removeServerAPI":
                    processor = NetworkApiHandler.getInstance().removeServerApi(this.callback, this.webView, this.script);
                    break;
                case "completeAbacusServerRespondBlock":
                    NetworkApiHandler.getInstance().completeServerResponse(this.script);
                    processor = null;
                    break;
                default:
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable e) {
            // Throwable also covers a failed cast in the IP branches, since that happens inside
            // the try; the cast in the final post is outside it.
            processor = new NativeErrorReporter(e, this.callback, this.webView, this.script);
        }

        ((AppController) this.callback).postRunnable(processor);
    }
}
