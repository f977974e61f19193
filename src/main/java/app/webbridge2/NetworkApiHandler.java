package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;
import app.webbridge.NativeCallbackScript;
import app.webbridge.UdpBroadcaster;

import hk.com.torvoria.android.lib.data.WebViewServer;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AbacusServerNative commands (ASN): page-driven HTTP servers and UDP broadcasts. Singleton. The
 * commands themselves are not written yet: each throws, and the calling task reports that to the
 * page through NativeErrorReporter. stopAllSessions and stopAllSockets run on reset.
 */
public class NetworkApiHandler {

    public static NetworkApiHandler instance = null;

    /** Running servers by port (= serverId). */
    public final Map<Integer, WebViewServer> servers = new ConcurrentHashMap<Integer, WebViewServer>();
    /** UDP senders (SBSS) and listeners (SLBS) by port. */
    public final Map<Integer, UdpBroadcaster> broadcasters = new ConcurrentHashMap<Integer, UdpBroadcaster>();
    public final Map<Integer, UdpBroadcaster> listeners = new ConcurrentHashMap<Integer, UdpBroadcaster>();

    public static synchronized NetworkApiHandler getInstance() {
        if (instance == null) {
            instance = new NetworkApiHandler();
        }
        return instance;
    }

    /** Answers a command that is not available yet: the caller's catch reports the exception. */
    private static Runnable notAvailable(String command) {
        throw new UnsupportedOperationException(command + " is not available yet");
    }

    public Runnable addSessionData(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("registerServerAPI");
    }

    public Runnable sendSessionMessage(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("removeServerAPI");
    }

    public Runnable removeSession(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("removeAllServerAPI");
    }

    public Runnable isSessionRunning(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("isServerStarted");
    }

    public Runnable startServer(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("startServer");
    }

    public Runnable stopServer(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("stopServer");
    }

    public Runnable startBroadcast(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("startBroadcastServerSignal");
    }

    public Runnable releaseSocket(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("stopBroadcastServerSignal");
    }

    public Runnable startUdpListener(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("startListeningBroadcastSignal");
    }

    public Runnable releaseSession(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("stopListeningBroadcastSignal");
    }

    public Runnable getSessionInfo(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("GFRP");
    }

    public Runnable getSessionParams(AppHost host, WebView webView, NativeCallbackScript rq) {
        return notAvailable("getServerAccessLog");
    }

    public void dispatchToSession(NativeCallbackScript rq) {
        notAvailable("completeAbacusServerRespondBlock");
    }

    /** Stops every server: pending requests get an error answer, then sockets and pool close. */
    public void stopAllSessions() {
        for (Integer port : new ArrayList<Integer>(this.servers.keySet())) {
            WebViewServer server = this.servers.remove(port);
            if (server != null) {
                server.forceClose();
                server.stop();
            }
        }
    }

    /** Stops every UDP sender and listener. */
    public void stopAllSockets() {
        shutdownAll(this.broadcasters);
        shutdownAll(this.listeners);
    }

    private static void shutdownAll(Map<Integer, UdpBroadcaster> byPort) {
        for (Integer port : new ArrayList<Integer>(byPort.keySet())) {
            UdpBroadcaster udp = byPort.remove(port);
            if (udp != null) {
                udp.shutdown();
            }
        }
    }
}
