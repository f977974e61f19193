/*
 * Answers HTTP requests through a fixed path. start opens the listening socket and a daemon thread
 * running ConnectionAcceptor; a ConnectionHandler parses each request and passes it to the
 * subclass's handleRequest; Request.respond writes the head and body, then closes and unregisters
 * the socket. The sockets set is guarded by its own monitor and shared by respond and stop. stop
 * closes the listener, every open socket and the cached thread pool, so a server cannot be started
 * again after it.
 */
package hk.com.torvoria.android.lib.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP/1.1 server: one request per connection. handleRequest may return before answering;
 * the Request is answered once, from any thread, by respond(), which also closes the connection.
 */
public abstract class BaseServer {

    /**
     * Request implements this, so a subclass can keep the handler and answer later from another
     * thread.
     */
    public interface ResponseHandler {
        void respond(Response r);
    }

    public enum HttpMethod { GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH }

    public static class Factory {
        public interface Creator {
        }
    }

    public static class ThreadPoolRunner {
        public final ExecutorService executor = Executors.newCachedThreadPool();
    }

    /**
     * The body is a stream with a known length; respond writes that length as Content-Length and
     * closes the stream afterwards.
     */
    public static class Response {
        public enum Status {
            OK(200, "OK"), BAD_REQUEST(400, "Bad Request"), INTERNAL_ERROR(500, "Internal Server Error");

            public final int code;
            public final String reason;

            Status(int code, String reason) {
                this.code = code;
                this.reason = reason;
            }
        }

        public final Status status;
        public final String mimeType;
        public final InputStream data;
        public final long length;

        /**
         * A null text becomes an empty body with length 0.
         */
        public Response(Status status, String mimeType, String text) {
            this(status, mimeType, (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        }

        private Response(Status status, String mimeType, byte[] bytes) {
            this(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
        }

        private Response(Status status, String mimeType, InputStream data, long length) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.length = length;
        }
    }

    private final int port;
    public volatile ServerSocket serverSocket;
    public final Collection<Socket> sockets = new HashSet<Socket>();
    /**
     * The field is typed Object, so stop and other callers cast it to ThreadPoolRunner to reach
     * its executor.
     */
    public final Object threadPool = new ThreadPoolRunner();

    public BaseServer(int port) {
        this.port = port;
    }

    public abstract void handleRequest(ResponseHandler responder);

    /**
     * Used when handleRequest throws: the Throwable's text is sent with status 500.
     */
    public Response errorResponse(String message) {
        return new Response(Response.Status.INTERNAL_ERROR, "text/plain", message);
    }

    /** Streams f; an empty contentType is guessed from the file name. */
    public Response serveFile(ResponseHandler responder, String contentType, File f, Factory.Creator c) throws IOException {
        // A given contentType is used as is. Otherwise the type is guessed from the name:
        // "notes.txt" gives text/plain, and an unknown extension gives application/octet-stream.
        String mime = contentType;
        if (mime == null || mime.isEmpty()) {
            mime = URLConnection.guessContentTypeFromName(f.getName());
            if (mime == null) {
                mime = "application/octet-stream";
            }
        }
        // The open file stream is closed by respond's finally block after the body is sent.
        return new Response(Response.Status.OK, mime, new FileInputStream(f), f.length());
    }

    public void start() throws IOException {
        // This throws when the port is already bound, and no acceptor thread is started then.
        this.serverSocket = new ServerSocket(this.port);
        Thread acceptor = new Thread(new ConnectionAcceptor(this));
        // Daemon, so the acceptor alone does not keep the process alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            if (this.serverSocket != null) {
                // The listener is closed first, so no new connection arrives while the open
                // sockets are being closed.
                this.serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        ArrayList<Socket> open;
        synchronized (this.sockets) {
            // The set is copied and cleared under the lock and closed outside it, because
            // Request.close locks the same set.
            open = new ArrayList<Socket>(this.sockets);
            this.sockets.clear();
        }
        for (Socket s : open) {
            closeQuietly(s);
        }
        ((ThreadPoolRunner) this.threadPool).executor.shutdownNow();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** Reads one request from its socket and hands it to handleRequest. */
    public class ConnectionHandler implements Runnable {
        public final Socket socket;

        public ConnectionHandler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            Request request = new Request(this.socket);
            try {
                // False means the client closed the connection without sending any line, so it is
                // closed without an answer.
                if (!request.read()) {
                    request.close();
                    return;
                }
            } catch (Exception e) {
                // Parse failures, such as an unknown method or headers cut short, are answered
                // with 400 and the exception text.
                request.respond(new Response(Response.Status.BAD_REQUEST, "text/plain", e.toString()));
                return;
            }
            try {
                handleRequest(request);
            } catch (Throwable t) {
                // respond answers only once, so if the handler had already answered before
                // throwing, this 500 is dropped.
                request.respond(errorResponse(t.toString()));
            }
        }
    }

    public class Request implements ResponseHandler {
        public final Map<String, String> headers = new HashMap<String, String>();
        public final Map<String, String> parameters = new HashMap<String, String>();
        public String uri;
        public HttpMethod method;
        public InputStream input;

        private final Socket socket;
        /**
         * Guarded by the Request's own monitor, so concurrent respond calls write at most one
         * answer.
         */
        private boolean responded = false;

        public Request(Socket socket) {
            this.socket = socket;
        }

        /** Parses the request line and headers; false when the client sent nothing. */
        private boolean read() throws IOException {
            BufferedInputStream in = new BufferedInputStream(this.socket.getInputStream());
            String line = readLine(in);
            if (line == null) {
                return false;
            }
            // "GET /a?x=1 HTTP/1.1" gives method GET and target "/a?x=1". A line with fewer than
            // two parts is rejected.
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                throw new IOException("Bad request line: " + line);
            }
            // valueOf throws IllegalArgumentException for a method not in HttpMethod, such as
            // CONNECT, and the handler answers that with 400.
            this.method = HttpMethod.valueOf(parts[0]);
            String target = parts[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            // A "+" in the path is escaped first so that the decoder keeps it as a plus rather
            // than a space: "/a+b%20c" decodes to "/a+b c". Query values, decoded below, do turn
            // "+" into a space.
            this.uri = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            if (q >= 0) {
                // "x=1&&y" gives x="1" and y=""; empty pairs are skipped, and a repeated key keeps
                // its last value.
                for (String pair : target.substring(q + 1).split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    this.parameters.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // Names are lower-cased, so lookups must use lower case. Lines with no colon,
                    // or a colon at the start, are skipped.
                    this.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            // A null line means the stream ended before the blank line that closes the headers.
            if (line == null) {
                throw new EOFException("Request headers cut short");
            }
            // The body is not read here; handleRequest reads it from input, which throws
            // EOFException if the stream ends early.
            this.input = new BodyInputStream(in);
            return true;
        }

        @Override
        public void respond(Response r) {
            synchronized (this) {
                if (this.responded) {
                    return;
                }
                // The flag is set before writing, so a failed write still counts as the single
                // answer.
                this.responded = true;
            }
            try {
                OutputStream out = new BufferedOutputStream(this.socket.getOutputStream());
                String head = "HTTP/1.1 " + r.status.code + " " + r.status.reason + "\r\n"
                        + "Content-Type: " + r.mimeType + "\r\n"
                        + "Content-Length: " + r.length + "\r\n"
                        + "Connection: close\r\n\r\n";
                // The head is pure ASCII, so ISO-8859-1 writes it byte for byte.
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                byte[] buffer = new byte[32 * 1024];
                int n;
                // The body is copied in 32 KB chunks until read returns 0 or -1.
                while ((n = r.data.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                out.flush();
            } catch (IOException ignored) {
            } finally {
                // This runs even when the client has gone and the write failed, so file streams
                // and sockets are not left open.
                closeQuietly(r.data);
                close();
            }
        }

        private void close() {
            closeQuietly(this.socket);
            synchronized (sockets) {
                sockets.remove(this.socket);
            }
        }
    }

    /** One header line without its line end; null at the end of the stream before any byte. */
    private static String readLine(InputStream in) throws IOException {
        // Reads byte by byte, so nothing past the line end is consumed from the stream that the
        // body is read from next.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            line.write(b);
        }
        // A partial line at the end of the stream is returned; only an end with no bytes gives
        // null.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        // "Host: x\r\n" gives "Host: x". A bare "\n" ending is accepted too.
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** The request body: a premature end of the stream is an EOFException, never -1. */
    private static class BodyInputStream extends FilterInputStream {
        BodyInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A zero-length read returns 0 without touching the stream, so it never raises a false
            // EOFException.
            if (len == 0) {
                return 0;
            }
            int n = super.read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            return n;
        }
    }
}
