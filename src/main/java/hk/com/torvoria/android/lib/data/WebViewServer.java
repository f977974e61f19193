/*
 * Bridges HTTP requests to JavaScript running in a WebView, keyed by the request URI without its
 * leading slash. Stored text responses and stored files are answered at once. Other requests have
 * their headers, parameters, URI and either their body or an uploaded temp file's path wrapped in
 * XML and Base64-encoded. That payload is posted to the host handler, which evaluates a script in
 * the WebView, while the responder waits in pendingRequests under a fresh id until a later reply
 * answers it. counterLock guards ids, parked responders and session maps, and mapLock guards
 * getResponse and removeResource.
 */
package hk.com.torvoria.android.lib.data;

import android.text.TextUtils;
import android.webkit.WebView;

import app.response.AppHost;
import app.response.TextCipher;
import app.webbridge.FileUtils;
import app.webbridge.NativeCallbackScript;
import app.webbridge2.AppController;

import hk.com.torvoria.android.lib.ACEng;

import biz.source_code.base64Coder.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class WebViewServer extends BaseServer {
    
    public class WebViewFactory implements Factory.Creator {

        public WebViewFactory(WebView view, int serverId) {
        }
    }
    
    /**
     * Responders waiting for an answer from the script, keyed by the id passed to it; they are
     * added under counterLock.
     */
    public final HashMap<Integer,ResponseHandler> pendingRequests = new HashMap<Integer,ResponseHandler>();
    /**
     * Incremented before use, so the first request after construction or forceClose gets id 1.
     */
    public int nextId = 0;
    /**
     * Text bodies served directly for a matching session id; removeResource mode 1 removes them.
     */
    public final HashMap<String,String> responses = new HashMap<String,String>();
    /**
     * Files served directly for a matching session id; removeResource mode 2 removes them.
     */
    public final HashMap<String,File> files = new HashMap<String,File>();
    /**
     * Session ids whose POST body is saved to a temp file rather than sent inline; removeResource
     * mode 3 removes them.
     */
    public final HashSet<String> fileSessions = new HashSet<String>();
    /**
     * Maps the token taken from the "id" header to "sessionId_millis", for example "abc_1000".
     */
    public final HashMap<String,String> sessionIds = new HashMap<String,String>();
    public final HashMap<String,String> sessionTokens = new HashMap<String,String>();
    public final Object counterLock = new Object();
    public final Object mapLock = new Object();
    public final WebView webView;
    public final int serverId;
    public final AppHost host;
    
    public WebViewServer(final AppHost appHost, final WebView webView, final int serverId) {
        super(serverId);
        this.host = appHost;
        this.webView = webView;
        this.serverId = serverId;
    }
    
    /**
     * Acts only when an "id" header exists: it Base64-decodes it, passes the bytes and then the
     * UTF-8 string through ACEng, and keeps the second underscore-separated part, so "a_b_c"
     * yields "b". Any failure, such as a string with no underscore, is swallowed so the request is
     * still handled.
     */
    public void storeSessionId(String sessionId, final Map<String, String> headers) {
        try {
            if (headers.containsKey("id")) {
                byte[] id = Base64Coder.decode(headers.get("id"));
                String cipherKey = TextCipher.cachedKey;
                id = ACEng.DABM(id);
                String token = new String(id, "UTF-8");
                token = ACEng.DAMS2(token);
                token = token.split("_")[1];
                
                synchronized (this.counterLock) {
                    sessionIds.put(token, sessionId + "_" + (new java.util.Date()).getTime());
                }
            }
        } catch (Throwable t) {
        }
    }
    
    /**
     * Every successful path either responds at once or parks the responder and returns, so the
     * method itself sends a reply only for a stored resource or after an exception.
     */
    @Override
    public void handleRequest(final ResponseHandler responder) {
        int i;
        ByteArrayOutputStream out = null;
        final Request req = (Request)responder;
        Response r;
        try {
            final Map<String, String> headers = req.headers;
            final Map<String, String> parameters = req.parameters;
            // A URI of "/abc" gives session id "abc"; an empty URI throws here and ends in an
            // error response.
            final String sessionId = req.uri.substring(1);
            
            storeSessionId(sessionId, headers);
            
            // Stored responses are checked before files and file sessions, and both answer without
            // reaching JavaScript.
            if (responses.containsKey(sessionId)) {
                r = new Response(Response.Status.OK, "text/plain", this.getResponse(sessionId));
                req.respond(r);
                return;
            }
            if (files.containsKey(sessionId)) {
                req.respond(this.serveFile(responder, "", files.get(sessionId), null));
                return;
            }
            
            // Header and parameter keys and values are HTML-encoded so quotes cannot break the
            // attributes; the URI and the body are inserted as they are.
            String headersXml = "<headers>";
            for (String key:headers.keySet())
                headersXml += "<header key='" + TextUtils.htmlEncode(key) + "' value='" + TextUtils.htmlEncode(headers.get(key)) + "'>" + "</header>";
            headersXml += "</headers>";
            
            String paramsXml = "<parameters>";
            for (String key:parameters.keySet())
                paramsXml += "<param key='" + TextUtils.htmlEncode(key) + "' value='" + TextUtils.htmlEncode(parameters.get(key)) + "'>" + "</param>";
            paramsXml += "</parameters>";
            
            String uriXml = "<uri>" + sessionId + "</uri>";
            
            if (fileSessions.contains(sessionId)) {
                // A file session accepts only a POST carrying both content-length and
                // file-extension headers; otherwise the exception becomes an error response below.
                if (req.method != HttpMethod.POST || !headers.containsKey("content-length") || !headers.containsKey("file-extension")) {
                    throw new Exception("Invalid receive file session!");
                }
                int contentLength = 0;
                String extension = headers.get("file-extension");
                // An empty file-extension header gives a file with no suffix, and "png" gives
                // ".png".
                if (extension.equals("")) {
                    extension = "";
                }
                else
                    extension = "." + headers.get("file-extension");
                // Stream the uploaded body into a temporary file
                File tempFile = File.createTempFile(String.valueOf((new Date()).getTime()), extension, FileUtils.resolvePath(((AppController) this.host).settings, "%TEMP%"));
                FileOutputStream os = new FileOutputStream(tempFile);
                try {
                    final byte[] buffer = new byte[4096 * 8];
                    // Reads exactly content-length bytes in chunks of at most 32768, so 40000
                    // bytes arrive as 32768 and then 7232.
                    contentLength = Integer.valueOf(headers.get("content-length"));
                    while (contentLength > 0) {
                        int maxReadBytesSize = buffer.length < contentLength ? buffer.length : contentLength;
                        i = req.input.read(buffer, 0, maxReadBytesSize);
                        os.write(buffer, 0, i);
                        contentLength -= i;
                    }
                } catch (EOFException ex) {
                    os.close();
                    FileUtils.deleteRecursively(tempFile);
                    throw ex;
                } catch (Throwable t) {
                    os.close();
                    FileUtils.deleteRecursively(tempFile);
                    throw t;
                }
                os.close();
                // The script gets the saved file's URL path, not its bytes.
                final String fileXml = "<filepath>" + FileUtils.toFileUrlPath(tempFile) + "</filepath>";
                // The id is taken and the responder parked before the script is posted, so a reply
                // to that id always finds its responder.
                synchronized (this.counterLock) {
                    i = ++this.nextId;
                    pendingRequests.put(i, responder);
                }
                final int id = i;
                final String encoded = Base64Coder.encodeString(headersXml + paramsXml + uriXml + fileXml);
                ((AppController) this.host).handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            String js = NativeCallbackScript.respondScript(encoded);
                            js += "if (window.AbacusServerEngine.nativeAcceptServerFile) { AbacusServerEngine.nativeAcceptServerFile("+serverId+", \""+sessionId+"\", \""+id+"\"); }";
                            webView.evaluateJavascript(js, null);
                        } catch(final Exception ex) {
                            ((ThreadPoolRunner) threadPool).executor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    // If building or evaluating the script fails, the error reply
                                    // is sent from the thread pool instead of the handler thread.
                                    responder.respond(errorResponse(ex.toString()));
                                }
                            });
                        }
                    }
                });
                // Returns without replying; the answer comes later through pendingRequests by id.
                return;
            } else {
                String body = "";
                if (req.method == HttpMethod.POST || req.method == HttpMethod.PUT) {
                    out = new ByteArrayOutputStream();
                    try {
                        final byte[] buffer = new byte[4096 * 8];
                        int contentLength = 0;
                        // Without content-length only the bytes available right now are read, so a
                        // body still arriving can be cut short.
                        if (headers.containsKey("content-length")) {
                            contentLength = Integer.valueOf(headers.get("content-length"));
                        }
                        else {
                            contentLength = req.input.available();
                        }
                        while (contentLength > 0) {
                            final int maxReadBytesSize = buffer.length < contentLength ? buffer.length : contentLength;
                            i = req.input.read(buffer, 0, maxReadBytesSize);
                            // A negative read means the stream has ended; the loop stops and keeps
                            // what was read so far.
                            if (i < 0) {
                                break;
                            }
                            out.write(buffer, 0, i);
                            contentLength -= i;
                        }
                    } catch (EOFException ex2) {
                    }
                    // Whatever was read before an early end of stream is still forwarded
                    body = new String(out.toByteArray(), "UTF-8");
                    out.close();
                }
                // The body text goes into the XML unescaped before the whole payload is
                // Base64-encoded.
                final String newBodyXml = "<requestdata>" + body + "</requestdata>";
                synchronized (this.counterLock) {
                    i = ++this.nextId;
                    pendingRequests.put(i, responder);
                }
                final int id = i;
                final String encoded = Base64Coder.encodeString(headersXml + paramsXml + uriXml + newBodyXml);
                ((AppController) this.host).handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            String js = NativeCallbackScript.respondScript(encoded);
                            js += "if (window.AbacusServerEngine.nativeServerCallBack) { AbacusServerEngine.nativeServerCallBack("+serverId+", \""+id+"\"); }";
                            webView.evaluateJavascript(js, null);
                        } catch(final Exception ex) {
                            ((ThreadPoolRunner) threadPool).executor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    responder.respond(errorResponse(ex.toString()));
                                }
                            });
                        }
                    }
                });
                return;
            }
        } catch (Exception e) {
            // Any exception before a path returns is turned into an error response that the final
            // respond call sends.
            r = this.errorResponse(e.toString());
        } finally {
            // Closes the body buffer if an exception left it open; closing a ByteArrayOutputStream
            // has no effect, so a second close does no harm.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex3) {
                }
            }
        }
        // Reached only for a caught exception, because every other path has already responded or
        // parked its responder and returned.
        req.respond(r);
    }
    
    /**
     * Mode 1 removes from responses, mode 2 from files and mode 3 from fileSessions, all under
     * mapLock; it returns true only if the id was present, and any other mode throws.
     */
    public boolean removeResource(final int mode, final String resId) throws Exception {
        synchronized (this.mapLock) {
            boolean success = false;
            switch (mode) {
            case 1:
                if (responses.remove(resId) != null) {
                    success = true;
                }
                break;
            case 2:
                if (files.remove(resId) != null) {
                    success = true;
                }
                break;
            case 3:
                success = fileSessions.remove(resId);
                break;
            default:
                throw new Exception("Unknown API type ! " + mode);
            }
            return success;
        }
    }
    
    /**
     * Returns null for an id with no stored response.
     */
    public String getResponse(final String id) {
        synchronized (this.mapLock) {
            return responses.get(id);
        }
    }
        
    /**
     * Under counterLock it resets the id counter, clears both session maps, and answers every
     * parked responder with one shared error response before clearing them, so no new request can
     * be parked partway through.
     */
    public void forceClose() {
        synchronized(this.counterLock){
            this.nextId = 0;
            this.sessionIds.clear();
            this.sessionTokens.clear();
            if(pendingRequests.size()>0){
                final Response res = this.errorResponse("Force close server !");
                for(ResponseHandler handler:pendingRequests.values()){
                     handler.respond(res);
                }
            }
            pendingRequests.clear();
        }
    }
}
