// Stands in for the app's API and file hosts, the far end of app.webbridge2.ServerClient,
// on the loopback address only. Start: see README ("HTTP stand-in").
package stubs.http;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import biz.source_code.base64Coder.Base64Coder;

import hk.com.torvoria.android.lib.ACEng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes (any method unless said):
 * <ul>
 * <li>{@code /api/logout}: ends the session of the token's user; later requests with that user's token get 555.
 * <li>{@code /api/<name>}: answers a JSON account of the request: method, path, query, user (from the {@code id}
 * token), language, body, tries.
 * <li>{@code /status/<code>[/<times>]}: answers that status, with an {@code errorMessage} header, the first
 * {@code times} calls of that path (always without {@code times}); later calls are answered as {@code /api/}.
 * <li>{@code /moved/<code>/<path>}: answers that redirect status with {@code Location: /<path>}, kept as encoded
 * in the request, with its query.
 * <li>{@code /upload/<path>}: stores the body as {@code <folder>/<path>.<File-Extension>}. With {@code HTTP_appendMode}
 * true the parts are joined (the first block starts the file) and each part is answered "success"; otherwise the
 * answer is a JSON {path, size, user}.
 * <li>anything else: GET or HEAD of a file of the folder, with Content-Length and Last-Modified; {@code ?pieces=n&delay=ms}
 * sends it in n pieces, ms apart. Other methods get 405, a missing file 404.
 * </ul>
 * A request whose {@code id} token can't be read (Base64, ACEng.DABM, UTF-8, ACEng.DAMS2, at least four "_" parts,
 * as AppConfig.setToken reads it) or whose user has logged out is refused with 555.
 */
public class ServerStandIn {
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    public final File root;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Set<String> loggedOut = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> tries = new ConcurrentHashMap<>();

    public ServerStandIn(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(pool);
        this.server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Arguments: the folder to serve and store into (default "."), the port (default 8080). */
    public static void main(String[] args) throws IOException {
        ServerStandIn s = new ServerStandIn(new File(args.length > 0 ? args[0] : "."), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("serving " + s.root + " on http://127.0.0.1:" + s.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String id = ex.getRequestHeaders().getFirst("id");
            String user = id == null ? "" : userOf(id);
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (id == null ? "" : " user " + user));
            if (user == null) {
                fail(ex, 555, "The user token cannot be read, please log in again");
            } else if (loggedOut.contains(user)) {
                fail(ex, 555, "The session of user " + user + " has ended, please log in again");
            } else if (path.startsWith("/status/")) {
                String[] p = path.split("/");
                int n = tries.merge(path, 1, Integer::sum);
                if (p.length < 4 || n <= Integer.parseInt(p[3])) {
                    fail(ex, Integer.parseInt(p[2]), "Status " + p[2] + " as asked, try " + n);
                } else {
                    answer(ex, 200, account(ex, user, n).toString());
                }
            } else if (path.equals("/api/logout")) {
                JsonObject json = account(ex, user, 1);
                loggedOut.add(user);
                answer(ex, 200, json.toString());
            } else if (path.startsWith("/api/")) {
                answer(ex, 200, account(ex, user, 1).toString());
            } else if (path.startsWith("/moved/")) {
                String[] p = ex.getRequestURI().getRawPath().split("/", 4);
                String query = ex.getRequestURI().getRawQuery();
                ex.getResponseHeaders().add("Location", "/" + p[3] + (query == null ? "" : "?" + query));
                answer(ex, Integer.parseInt(p[2]), "Moved to /" + p[3]);
            } else if (path.startsWith("/upload/")) {
                upload(ex, path.substring("/upload/".length()), user);
            } else {
                serve(ex, path);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("  " + e);
        } finally {
            ex.close();
        }
    }

    /** The user part of a token, or null when it can't be read. */
    static String userOf(String token) {
        try {
            String text = ACEng.DAMS2(new String(ACEng.DABM(Base64Coder.decode(token)), StandardCharsets.UTF_8));
            String[] parts = text.split("_");
            return parts.length >= 4 ? parts[1] : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JsonObject account(HttpExchange ex, String user, int n) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("method", ex.getRequestMethod());
        json.addProperty("path", ex.getRequestURI().getPath());
        json.addProperty("query", ex.getRequestURI().getQuery());
        json.addProperty("user", user);
        json.addProperty("language", ex.getRequestHeaders().getFirst("language"));
        json.addProperty("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        json.addProperty("tries", n);
        return json;
    }

    private void upload(HttpExchange ex, String name, String user) throws IOException {
        String ext = ex.getRequestHeaders().getFirst("File-Extension");
        File target = inside(name + (ext == null || ext.isEmpty() || name.endsWith("." + ext) ? "" : "." + ext));
        if (target == null) {
            fail(ex, 403, "Outside the served folder: " + name);
            return;
        }
        boolean parts = "true".equals(ex.getRequestHeaders().getFirst("HTTP_appendMode"));
        boolean append = parts && !"true".equals(ex.getRequestHeaders().getFirst("HTTP_isFirstBlock"));
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target, append)) {
            ex.getRequestBody().transferTo(out);
        }
        JsonObject json = new JsonObject();
        json.addProperty("path", root.toPath().relativize(target.toPath()).toString());
        json.addProperty("size", target.length());
        json.addProperty("user", user);
        answer(ex, 200, parts ? "success" : json.toString());
    }

    private void serve(HttpExchange ex, String path) throws IOException {
        File file = inside(path.substring(1));
        if (file == null || !file.isFile()) {
            fail(ex, 404, "No file " + path);
            return;
        }
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (!head && !ex.getRequestMethod().equals("GET")) {
            ex.getResponseHeaders().add("Allow", "GET, HEAD");
            fail(ex, 405, "Files are only read");
            return;
        }
        Map<String, String> query = new HashMap<>();
        if (ex.getRequestURI().getQuery() != null) {
            for (String kv : ex.getRequestURI().getQuery().split("&")) {
                String[] p = kv.split("=", 2);
                query.put(p[0], p.length > 1 ? p[1] : "");
            }
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int pieces = Math.max(1, Integer.parseInt(query.getOrDefault("pieces", "1")));
        long delay = Long.parseLong(query.getOrDefault("delay", "0"));
        ex.getResponseHeaders().add("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(file.lastModified())));
        if (head) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, data.length);
        OutputStream out = ex.getResponseBody();
        for (int i = 0; i < pieces; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
            }
            out.write(data, (int) ((long) data.length * i / pieces), (int) ((long) data.length * (i + 1) / pieces - (long) data.length * i / pieces));
            out.flush();
        }
    }

    /** The file at that path of the folder, or null when the path leads out of it. */
    private File inside(String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        return file.toPath().startsWith(root.toPath()) && !file.equals(root) ? file : null;
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void fail(HttpExchange ex, int code, String message) throws IOException {
        ex.getResponseHeaders().add("errorMessage", new String(Base64Coder.encode(message.getBytes(StandardCharsets.UTF_8))));
        answer(ex, code, message);
    }
}
