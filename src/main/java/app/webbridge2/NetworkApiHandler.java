package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;
import app.webbridge.FileUtils;
import app.webbridge.NativeCallbackScript;
import app.webbridge.UdpBroadcaster;
import app.webbridge.WebViewTarget;

import biz.source_code.base64Coder.Base64Coder;

import com.google.gson.Gson;

import hk.com.torvoria.android.lib.data.BaseServer;
import hk.com.torvoria.android.lib.data.RequestTask;
import hk.com.torvoria.android.lib.data.WebViewServer;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AbacusServerNative commands (ASN): page-driven HTTP servers and UDP broadcasts. Singleton. Fields
 * come from the page's nativeRequest split on "|"; an exception goes to the page through
 * ServerCommandTask's NativeErrorReporter. stopAllServers and stopAllSockets run on reset.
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

    /** The first field, a port (serverId). */
    private static int port(NativeCallbackScript rq) {
        return Integer.parseInt(rq.nativeRequest.split("\\|")[0].trim());
    }

    /** The running server on that port; an error for the page when there is none. */
    private WebViewServer server(int port) throws Exception {
        WebViewServer server = this.servers.get(port);
        if (server == null) {
            throw new Exception("No server is started on port " + port + " !");
        }
        return server;
    }

    /** RSA: {@code port|type|resId|value}; value is the rest of the request, so it may hold "|". */
    public Runnable registerServerApi(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        String[] fields = rq.nativeRequest.split("\\|", 4);
        WebViewServer server = server(port(rq));
        synchronized (server.mapLock) {
            switch (Integer.parseInt(fields[1])) {
            case 1:
                server.responses.put(fields[2], fields[3]);
                break;
            case 2:
                server.files.put(fields[2], FileUtils.resolvePath(((AppController) host).settings, fields[3]));
                break;
            case 3:
                server.fileSessions.add(fields[2]);
                break;
            default:
                throw new Exception("Unknown API type ! " + fields[1]);
            }
        }
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** ROSA: {@code port|type|resId}; "false" when nothing was registered there. */
    public Runnable removeServerApi(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        String[] fields = rq.nativeRequest.split("\\|");
        boolean removed = server(port(rq)).removeResource(Integer.parseInt(fields[1]), fields[2]);
        return ((AppController) host).buildCallbackTask(webView, rq, String.valueOf(removed));
    }

    /** ROASA: {@code port}. */
    public Runnable removeAllServerApis(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        WebViewServer server = server(port(rq));
        synchronized (server.mapLock) {
            server.responses.clear();
            server.files.clear();
            server.fileSessions.clear();
        }
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** ISS: {@code port}. */
    public Runnable isServerStarted(AppHost host, WebView webView, NativeCallbackScript rq) {
        boolean running = this.servers.containsKey(port(rq));
        return ((AppController) host).buildCallbackTask(webView, rq, String.valueOf(running));
    }

    /** SS: {@code port}; requests that no registered resource answers go to this web view. */
    public Runnable startServer(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        int port = port(rq);
        WebViewServer server = new WebViewServer(host, webView, port);
        server.start();
        this.servers.put(port, server);
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** STS: {@code port}; requests still waiting for the page get an error answer. */
    public Runnable stopServer(AppHost host, WebView webView, NativeCallbackScript rq) {
        WebViewServer server = this.servers.remove(port(rq));
        if (server != null) {
            server.forceClose();
            server.stop();
        }
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** SBSS: {@code port|delayMs|b64(payload)}; sends the payload to broadcastAddress every delayMs. */
    public Runnable startBroadcast(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        String[] fields = rq.nativeRequest.split("\\|", -1);
        int port = port(rq);
        long delay = Long.parseLong(fields[1].trim());
        byte[] payload = Base64Coder.decode(fields[2]);
        UdpBroadcaster udp = new UdpBroadcaster();
        udp.socket = new DatagramSocket();
        udp.socket.setBroadcast(true);
        udp.scheduler = Executors.newSingleThreadScheduledExecutor();
        udp.scheduler.scheduleAtFixedRate(udp.new BroadcastSender(udp.socket, payload, port, delay), 0, delay, TimeUnit.MILLISECONDS);
        UdpBroadcaster old = this.broadcasters.put(port, udp);
        if (old != null) {
            old.shutdown();
        }
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** STBSS: {@code port}. */
    public Runnable stopBroadcast(AppHost host, WebView webView, NativeCallbackScript rq) {
        UdpBroadcaster udp = this.broadcasters.remove(port(rq));
        if (udp != null) {
            udp.shutdown();
        }
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** SLBS: {@code port}; each datagram received there is handed to this web view. */
    public Runnable startUdpListener(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        int port = port(rq);
        UdpBroadcaster udp = new UdpBroadcaster();
        udp.socket = new DatagramSocket(port);
        udp.executor = Executors.newSingleThreadExecutor();
        udp.executor.execute(udp.new BroadcastReceiver(udp.socket, new WebViewTarget(webView, port)));
        this.listeners.put(port, udp);
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** STLBS: {@code port}. */
    public Runnable stopUdpListener(AppHost host, WebView webView, NativeCallbackScript rq) {
        UdpBroadcaster udp = this.listeners.remove(port(rq));
        if (udp != null) {
            udp.shutdown();
        }
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /**
     * GFRP (get free random port): no fields; answers a TCP port that is free now, for the page's
     * SS.
     */
    public Runnable getFreePort(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        return ((AppController) host).buildCallbackTask(webView, rq, String.valueOf(port));
    }

    /** GSAL: {@code port}; b64 of the JSON object user id to {@code resId_time} of its last request. */
    public Runnable getServerAccessLog(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        WebViewServer server = server(port(rq));
        String json;
        synchronized (server.counterLock) {
            json = new Gson().toJson(server.sessionIds);
        }
        return ((AppController) host).buildCallbackTask(webView, rq, Base64Coder.encodeString(json));
    }

    /**
     * CASRB: {@code serverId|reqId|isError|isFile|response|contentType} (RequestTask's fields);
     * answers the request the page got by nativeServerCallBack or nativeAcceptServerFile.
     */
    public void completeServerResponse(NativeCallbackScript rq) throws Exception {
        String[] fields = rq.nativeRequest.split("\\|", -1);
        WebViewServer server = server(port(rq));
        BaseServer.ResponseHandler handler;
        synchronized (server.counterLock) {
            handler = server.pendingRequests.remove(Integer.valueOf(fields[1].trim()));
        }
        if (handler == null) {
            throw new Exception("No request " + fields[1] + " is waiting on server " + fields[0] + " !");
        }
        ((BaseServer.ThreadPoolRunner) server.threadPool).executor.submit(new RequestTask(server, fields, handler));
    }

    /** Stops every server: pending requests get an error answer, then sockets and pool close. */
    public void stopAllServers() {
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
