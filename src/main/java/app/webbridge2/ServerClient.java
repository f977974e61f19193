/*
 * Sends HTTP and HTTPS requests to a server and moves files both ways: streamed uploads
 * (optionally split into parts), downloads saved to disk, Base64-wrapped posts, HEAD lookups of
 * modification times, and raw byte fetches. Every request URL first goes through adjustScheme and
 * then, in most paths, encodeUrl, and then openConnection and addHeaders. Server failures pass
 * through throwServerError, which maps status codes to the app's exception types. sendRequest and
 * isGetOnlyHost share the getOnlyHosts set, so a host that once refused a POST gets GET from then
 * on. The static useHttps and osDetails are shared by every instance.
 */
package app.webbridge2;

import app.response.AppConfig;
import app.webbridge.DiskWriteFailException;
import app.webbridge.ServiceUnavailableException;
import app.webbridge.CancelException;
import app.webbridge.ConnectionFailException;
import app.webbridge.DialogMessages;
import app.webbridge.FileUtils;
import app.webbridge.InvalidUserTokenException;
import app.webbridge.ValidationException;

import biz.source_code.base64Coder.Base64Coder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ServerClient {

    public static boolean useHttps = true;
    /**
     * Sent unchanged as the "os-details" header on every request that goes through addHeaders.
     */
    public static String osDetails = "";
    /**
     * One-element array handed to each SSLContext that openConnection builds.
     */
    public final TrustManager[] trustManagers;
    public final AppConfig session;
    /**
     * Set as both the JVM default and the per-connection verifier for every HTTPS connection that
     * openConnection opens.
     */
    public final HostnameVerifier hostnameVerifier;
    /**
     * Hosts, in "host" or "host:port" form, that sendRequest learned refuse POST; isGetOnlyHost
     * reads it.
     */
    public final HashSet<String> getOnlyHosts;

    // Platform default host name verifier, captured before this class installs its own
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public ServerClient(AppConfig session) {
        this.session = session;
        this.getOnlyHosts = new HashSet<String>();
        // Client certificates are not checked at all; server chains are checked against the
        // platform's default trust store.
        this.trustManagers = new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // A new default trust manager is looked up for each check, so changes to the
                // platform trust store take effect on the next handshake.
                systemTrustManager().checkServerTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers() { return null; }

        } };
        this.hostnameVerifier = new HostnameVerifier() {

            // A host must end with one of the dot-prefixed suffixes, so "files.x.example" can
            // match ".x.example", but the bare "x.example" matches nothing and is rejected.
            public boolean verify(String host, SSLSession session) {
                HashSet<String> acceptHosts = new HashSet<String>();
                acceptHosts.add(".firm-alpha.example");
                acceptHosts.add(".site-beta.example");
                acceptHosts.add(".site-gamma.example");
                acceptHosts.add(".site-delta.example");
                acceptHosts.add(".site-epsilon.example");
                acceptHosts.add(".site-zeta.example");
                acceptHosts.add(".s3.amazonaws.com");
                for (String acceptHost : acceptHosts) {
                    if (host.endsWith(acceptHost)) {
                        // Passing the suffix test is not enough: the platform verifier must still
                        // accept the host against the certificate.
                        return platformHostnameVerifier.verify(host, session);
                    }
                }
                return false;
            }
        };
    }

    // Platform default trust manager, used to validate server certificate chains
    private static X509TrustManager systemTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            factory.init((KeyStore) null);
            // The first X509TrustManager the factory offers is used; any setup failure is rethrown
            // as a CertificateException so the handshake fails.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException exc) {
            throw new CertificateException(exc);
        }
        throw new CertificateException("No default X509TrustManager available");
    }

    /**
     * Tries the request with the method chosen by isGetOnlyHost; a CancelException from
     * sendMessage (403 or 405) causes one retry forced to GET. Any other exception, or a failing
     * retry, reaches the caller.
     */
    public String sendRequest(FileUtils.ProgressListener progress, String data, String url, String pathDest, int language) throws Exception {
        try {
            return this.sendMessage(progress, data, url, pathDest, this.isGetOnlyHost(url), language);
        } catch (CancelException cex) {
            String val = this.sendMessage(progress, data, url, pathDest, true, language);
            try {
                url = url.replaceAll("http://", "").replaceAll("https://", "");
                String host = url.split("/")[0];
                this.getOnlyHosts.add(host);
            } catch (Throwable t) {
            }
            return val;
        }
    }

    /**
     * Issues HEAD requests, following redirects by hand, and returns the Last-Modified time in
     * epoch milliseconds, which HttpURLConnection reports as 0 when the header is missing.
     */
    public long getLastModified(String url, int language) throws Exception {
        int n = 0;
        url = this.encodeUrl(this.adjustScheme(url));
        HashMap<String, Integer> visitCounts = new HashMap<String, Integer>();
        while (true) {
            // Each URL may be requested at most three times: in a loop A→B→A→B…, the fourth visit
            // to A throws, on the seventh request.
            if (!visitCounts.containsKey(url))
                visitCounts.put(url, 0);
            visitCounts.put(url, visitCounts.get(url) + 1);
            if (visitCounts.get(url) > 3) {
                throw new IOException("Stuck in redirect loop");
            }
            URL URLObj = new URL(url);
            HttpURLConnection conn = this.openConnection(url, URLObj);
            this.addHeaders(conn, language);
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Overrides the true set by openConnection so redirects reach the check below.
            conn.setInstanceFollowRedirects(false);
            if (isRedirect(conn.getResponseCode())) {
                // Location is kept as sent (already encoded), then resolved against the current
                // URL so relative targets work. The new URL does not go through adjustScheme or
                // encodeUrl again.
                String redirectUrl = conn.getHeaderField("Location");
                URL base = new URL(url);
                URL next = new URL(base, redirectUrl);  // Deal with relative URLs
                url = next.toExternalForm();
                continue;
            }
            // Only a non-redirect status reaches here; 400 and above go to throwServerError, which
            // always throws.
            n = conn.getResponseCode();
            if (n >= 400) {
                this.throwServerError(n, conn);
            }
            return conn.getLastModified();
        }
    }

    /**
     * progress may be null. In split mode each part must answer
     * "success" and the method returns "". Otherwise it returns the single response body.
     */
    public String uploadFile(FileUtils.ProgressListener progress, File file, String url, HashMap<String, String> headers, boolean allowSplit, int language) throws Exception {
        // Progress, when given, is reported against the whole file size, even across split parts.
        if (!file.exists()) {
            throw new Exception("The file does not exists, cannot send to server !");
        }
        long seekpoint = 0;
        DataInputStream fis = null;
        DataOutputStream out = null;
        BufferedInputStream in = null;
        ByteArrayOutputStream bout = null;
        try {
            if (progress != null) {
                progress.onProgress(0);
            }
            boolean collectResult = false;
            BigDecimal fileSize = new BigDecimal(file.length());
            String result = "";
            ArrayList<File> listFiles = null;

            // Only files larger than 50,000,000 bytes are split, and only when allowSplit is true.
            // Otherwise the file itself is sent in one POST.
            if (allowSplit && fileSize.longValue() > 50000000) {
                listFiles = this.splitFile(file);
                collectResult = true;
            } else {
                listFiles = new ArrayList<File>();
                listFiles.add(file);
            }

            // The URL is adjusted and encoded once; every part is POSTed to that same URL.
            url = this.encodeUrl(this.adjustScheme(url));

            int block = 0;
            for (File f : listFiles) {
                URL URLObj = new URL(url);
                HttpURLConnection conn = this.openConnection(url, URLObj);

                conn.setRequestMethod("POST");
                this.addHeaders(conn, language);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                // setRequestProperty replaces any value of the same key, so a caller header can
                // override one that addHeaders set.
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                }

                // For three parts the headers run: part 1 first=true last=false, part 2 both
                // false, part 3 first=false last=true; block is advanced inside the isLastBlock
                // test. A single unsplit file gets first=true, last=true, appendMode=false.
                conn.setRequestProperty("HTTP_appendMode", String.valueOf(collectResult));
                conn.setRequestProperty("HTTP_isFirstBlock", String.valueOf(block == 0));
                conn.setRequestProperty("HTTP_isLastBlock", String.valueOf(++block == listFiles.size()));
                conn.setRequestProperty("Content-Length", String.valueOf(f.length()));

                // The extension comes from the original file, not the temporary part:
                // "report.tar.gz" sends "gz", and a name with no dot sends "".
                String filename = file.getName();
                int idx = filename.lastIndexOf(".");
                String fileExt = "";
                if (idx >= 0)
                    fileExt = filename.substring(idx + 1);
                conn.setRequestProperty("File-Extension", fileExt);

                byte[] buffer = new byte[32 * 1024];
                fis = new DataInputStream(new FileInputStream(f));
                int length = 0;
                out = new DataOutputStream(conn.getOutputStream());
                while ((length = fis.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    seekpoint += length;
                    if (progress != null) {
                        // seekpoint runs across all parts. With 25,000,000 of 50,000,000 bytes
                        // sent, 0.5000 × 100 gives 50; four-digit division rounded half-up makes
                        // the value a whole percent.
                        int percent = new BigDecimal(seekpoint).divide(fileSize, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
                        progress.onProgress(percent);
                        // Cancelling throws between buffers, so the server has already received
                        // part of the body.
                        if (progress.isCancelled()) {
                            throw new Exception(DialogMessages.actionInterruptedMessage(language));
                        }
                    }
                }
                out.flush();

                // Reading the status code here completes the request; the response body is read
                // only for statuses below 400.
                if (conn.getResponseCode() >= 400) {
                    this.throwServerError(conn.getResponseCode(), conn);
                }

                in = new BufferedInputStream(conn.getInputStream());
                bout = new ByteArrayOutputStream();
                try {
                    buffer = new byte[32 * 1024];
                    while ((length = in.read(buffer)) != -1) {
                        bout.write(buffer, 0, length);
                    }
                } catch (EOFException eof) {
                }
                result = new String(bout.toByteArray(), "UTF-8");
                // In split mode each part must answer exactly "success" after trimming, or the
                // upload fails at that part.
                if (collectResult) {
                    result = result.trim();
                    if (!result.equals("success")) {
                        throw new Exception("Fail to Upload the files to server !");
                    }
                    result = "";

                    // Closed and nulled per part so the next loop pass opens fresh streams and the
                    // finally block does not close them twice.
                    fis.close();
                    bout.close();
                    out.close();
                    in.close();
                    fis = null;
                    bout = null;
                    out = null;
                    in = null;
                }
            }

            // Temporary parts are deleted only after every part has succeeded.
            if (collectResult) {
                for (File f : listFiles) {
                    FileUtils.deleteRecursively(f);
                }
            }
            return result;
        } catch (ServiceUnavailableException | InvalidUserTokenException | ValidationException | DiskWriteFailException | ConnectionFailException exc) {
            throw exc;
        } catch (ConnectException | NoRouteToHostException | PortUnreachableException | SocketTimeoutException | UnknownHostException | UnknownServiceException | FileNotFoundException exc) {
            throw new ConnectionFailException(DialogMessages.connectionFailureMessage(language));
        } catch (Throwable t) {
            throw new Exception(t);
        } finally {
            try {
                if (fis != null)
                    fis.close();
                if (bout != null)
                    bout.close();
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Sends data, follows redirects by hand, and streams the response body into the file that
     * pathDest resolves to. It returns that file's canonical path, or "" when the saved file is
     * empty or its size differs from Content-Length.
     */
    public String sendMessage(FileUtils.ProgressListener progress, String data, String url, String pathDest, boolean useGet, int language) throws Exception {
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        FileOutputStream fos = null;
        try {
            boolean base64Body = url.startsWith("https://");
            int n = 0;
            url = this.encodeUrl(this.adjustScheme(url));
            // Each URL may be requested at most three times; the fourth visit throws.
            HashMap<String, Integer> visitCounts = new HashMap<String, Integer>();
            while (true) {
                if (!visitCounts.containsKey(url))
                    visitCounts.put(url, 0);
                visitCounts.put(url, visitCounts.get(url) + 1);
                if (visitCounts.get(url) > 3) {
                    throw new IOException("Stuck in redirect loop");
                }
                URL URLObj = new URL(url);
                HttpURLConnection conn = this.openConnection(url, URLObj);
                this.addHeaders(conn, language);

                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Redirects are followed by the loop below, which repeats the same method and body
                // on every hop, 303 included.
                conn.setInstanceFollowRedirects(false);

                byte[] rawData = null;
                if (!base64Body)
                    rawData = data.getBytes("UTF-8");
                else
                    rawData = Base64Coder.decode(data);

                // A GET-only host or an empty body always gets a GET, and the data is then not
                // sent.
                if (useGet || rawData.length == 0) {
                    conn.setRequestMethod("GET");
                } else {
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    conn.setRequestProperty("Content-Length", String.valueOf(rawData.length));

                    out = new BufferedOutputStream(conn.getOutputStream());
                    out.write(rawData);
                    out.flush();
                }

                if (isRedirect(conn.getResponseCode())) {
                    String redirectUrl = conn.getHeaderField("Location");
                    URL base = new URL(url);
                    URL next = new URL(base, redirectUrl);  // Deal with relative URLs
                    url = next.toExternalForm();
                    continue;
                }

                // Lets the caller retry the request as a GET
                if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN || conn.getResponseCode() == HttpURLConnection.HTTP_BAD_METHOD) {
                    throw new CancelException();
                }

                if ((n = conn.getResponseCode()) >= 400) {
                    this.throwServerError(n, conn);
                }

                in = new BufferedInputStream(conn.getInputStream());

                // pathDest is resolved against the session; missing parent folders are created
                // first.
                File outFile = FileUtils.resolvePath(this.session, pathDest);
                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }

                try {
                    // Failing to open the target file is reported as a disk-write failure rather
                    // than a network one.
                    fos = new FileOutputStream(outFile);
                } catch (IOException exc) {
                    throw new DiskWriteFailException(DialogMessages.downloadErrorMessage(language));
                }

                BigDecimal fileSize = null;
                try {
                    // A missing Content-Length leaves fileSize null, which turns off both progress
                    // reporting and the size check at the end.
                    String lenField = conn.getHeaderField("Content-Length");
                    if (lenField != null) {
                        fileSize = new BigDecimal(lenField);
                    }

                    // Each header's values are joined with ";", in the order the connection lists
                    // them, and passed to the progress listener with every update.
                    LinkedHashMap<String, String> receivedHeaders = new LinkedHashMap<String, String>();
                    for (String hkey : conn.getHeaderFields().keySet()) {
                        List<String> lstValues = conn.getHeaderFields().get(hkey);
                        String vals = "";
                        for (String value : lstValues) {
                            if (!vals.equals("")) {
                                vals += ";";
                            }
                            vals += value;
                        }
                        receivedHeaders.put(hkey, vals);
                    }

                    int length = 0;
                    byte[] buffer = new byte[32 * 1024];
                    long seekpoint = 0;
                    try {
                        while ((length = in.read(buffer)) != -1) {
                            fos.write(buffer, 0, length);
                            seekpoint += length;
                            if (fileSize != null) {
                                // Example: 8,192 of 32,768 bytes gives 0.2500 × 100 = 25.
                                int percent = new BigDecimal(seekpoint).divide(fileSize, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
                                if (progress != null) {
                                    progress.onProgressDetail(percent, receivedHeaders);
                                    if (progress.isCancelled()) {
                                        throw new Exception(DialogMessages.actionInterruptedMessage(language));
                                    }
                                }
                            }
                        }
                    } catch (EOFException eof) {
                    }
                } catch (IOException exc) {
                    throw new DiskWriteFailException(DialogMessages.downloadErrorMessage(language));
                }

                // The file takes the server's Last-Modified time when one was sent.
                long timeStamp = conn.getLastModified();
                if (timeStamp > 0)
                    outFile.setLastModified(timeStamp);

                String savedPath = FileUtils.getCanonicalPathOrAbsolute(outFile);
                long fsize = FileUtils.computeSize(outFile);
                // A truncated or empty download is signalled by returning "", not by an exception;
                // the partial file stays on disk.
                if (fsize == 0 || (fileSize != null && fileSize.longValue() != fsize)) {
                    savedPath = "";
                }

                return savedPath;
            }
        } catch (ConnectException | NoRouteToHostException | PortUnreachableException | SocketTimeoutException | UnknownHostException | UnknownServiceException | FileNotFoundException exc) {
            throw new ConnectionFailException(DialogMessages.connectionFailureMessage(language));
        } finally {
            try {
                if (fos != null)
                    fos.close();
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Forces every occurrence of the scheme to match useHttps, then drops a redundant :443.
     */
    public final String adjustScheme(String url) {
        if (useHttps) {
            url = url.replace("http://", "https://");
        } else {
            url = url.replace("https://", "http://");
        }
        // Only an explicit :443 port of the host is dropped; :4431 or a path holding ":443" stay.
        return url.replaceFirst("^([A-Za-z][A-Za-z0-9+.-]*://[^/?#]*):443(?=[/?#]|$)", "$1");
    }

    /** The statuses whose Location the two request loops follow by hand. */
    private static boolean isRedirect(int code) {
        return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
    }

    public final String encodeUrl(String url) {
        try {
            String params = "";
            String schema = "";
            // The scheme is stored with one slash because the join below adds the second.
            if (url.startsWith("http://")) {
                schema = "http:/";
            } else if (url.startsWith("https://")) {
                schema = "https:/";
            }
            if (!schema.equals("")) {
                // Only the text between the first and second "?" is kept as the query, and it is
                // not encoded.
                String[] tokens = url.split("\\?");
                if (tokens.length > 1) {
                    params = "?" + tokens[1];
                }

                url = tokens[0].replace("http://", "").replace("https://", "");
                // Each path segment is encoded on its own, so "/" stays a separator.
                // -1 keeps a trailing empty segment, so "/dir/" keeps its last slash.
                String[] segments = url.split("/", -1);
                // segments[0] is the host with any port, which is never encoded.
                url = schema + "/" + segments[0];
                for (int i = 1; i < segments.length; i++) {
                    url += "/" + URLEncoder.encode(segments[i], "UTF-8");
                }
                // URLEncoder produces form encoding; these replacements restore "(", ")", "'", "!"
                // and "~", and turn "+" into "%20".
                url = url.replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\+", "%20").replaceAll("\\%27", "'").replaceAll("\\%21", "!").replaceAll("\\%7E", "~");
            }
            url += params;
        } catch (UnsupportedEncodingException uee) {
        }
        return url;
    }

    public String postData(String data, String serviceUrl, int language) throws Exception {

        boolean base64Body = serviceUrl.startsWith("https://");
        int failCount = 0;
        String url = this.encodeUrl(this.adjustScheme(serviceUrl));
        // Built once; every attempt reconnects to the same URL.
        URL URLObj = new URL(url);
        while (true) {
            BufferedOutputStream out = null;
            BufferedInputStream in = null;
            ByteArrayOutputStream bout = null;
            try {

                HttpURLConnection conn = this.openConnection(url, URLObj);

                conn.setRequestMethod("POST");
                this.addHeaders(conn, language);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                byte[] rawData = null;
                if (base64Body) {
                    rawData = Base64Coder.decode(data);
                } else {
                    rawData = data.getBytes("UTF-8");
                }
                conn.setRequestProperty("Content-Length", String.valueOf(rawData.length));

                out = new BufferedOutputStream(conn.getOutputStream());
                out.write(rawData, 0, rawData.length);
                out.flush();

                int n = 0;
                if ((n = conn.getResponseCode()) >= 400) {
                    this.throwServerError(n, conn);
                }

                in = new BufferedInputStream(conn.getInputStream());
                bout = new ByteArrayOutputStream();
                try {
                    int length = 0;
                    byte[] buffer = new byte[32 * 1024];
                    while ((length = in.read(buffer)) != -1) {
                        bout.write(buffer, 0, length);
                    }
                } catch (EOFException eof) {
                }
                // The response is returned Base64-encoded whatever the scheme, so callers always
                // decode it.
                return java.lang.String.valueOf(Base64Coder.encode(bout.toByteArray()));
            } catch (ValidationException | ConnectException | NoRouteToHostException | PortUnreachableException | SocketTimeoutException | UnknownHostException | UnknownServiceException | FileNotFoundException exc) {
                failCount++;
                if (failCount >= 3) {
                    throw new ConnectionFailException(DialogMessages.connectionFailureMessage(language));
                }
                Thread.sleep(1000);
            } catch (SocketException exc) {
                failCount++;
                if (failCount >= 3) {
                    throw new ConnectionFailException(DialogMessages.connectionFailureMessage(language));
                }
                Thread.sleep(1000);
            } finally {
                try {
                    if (bout != null)
                        bout.close();
                    if (out != null)
                        out.close();
                    if (in != null)
                        in.close();
                } catch (Exception exc) {
                }
            }
        }
    }

    /**
     * For HTTPS, each call builds a new SSLContext from trustManagers and installs it and
     * hostnameVerifier as JVM-wide defaults. That changes every HttpsURLConnection the process
     * opens afterwards, not only this one. The per-connection verifier is set as well.
     */
    public final HttpURLConnection openConnection(String url, URL URLObj) throws Exception {

        HttpURLConnection conn = null;
        if (url.startsWith("https://")) {
            SSLContext generalContext = SSLContext.getInstance("SSL");
            generalContext.init(null, this.trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(generalContext.getSocketFactory());

            HttpsURLConnection.setDefaultHostnameVerifier(this.hostnameVerifier);

            conn = (HttpsURLConnection) URLObj.openConnection();
            ((HttpsURLConnection) conn).setHostnameVerifier(this.hostnameVerifier);

        } else {
            conn = (HttpURLConnection) URLObj.openConnection();
        }
        // Automatic redirects are on by default; getLastModified, sendMessage and postData
        // override or rely on this.
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    /**
     * Copies sourceFile into temporary files in the session's %TEMP% folder, starting a new file
     * each time a part passes 50,000,000 bytes. A part therefore ends at the first read that
     * crosses the limit, so it can exceed 50,000,000 by less than one 32 KiB buffer.
     */
    public final ArrayList<File> splitFile(File sourceFile) throws Exception {
        ArrayList<File> retVal = new ArrayList<File>();

        File dir = FileUtils.resolvePath(this.session, "%TEMP%");
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(sourceFile);
            // Parts are named by the current time in milliseconds and returned in the order
            // written.
            File partFile = new File(dir, new Date().getTime() + "_fx.tmp");
            fos = new FileOutputStream(partFile);
            retVal.add(partFile);

            int length = 0;
            byte[] buffer = new byte[32 * 1024];
            long seekpoint = 0;
            while ((length = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
                seekpoint += length;
                // If the source ends right after a rollover, the last part is left empty and is
                // still sent.
                if (seekpoint > 50000000) {
                    seekpoint = 0;
                    fos.close();

                    partFile = new File(dir, new Date().getTime() + "_fx.tmp");
                    fos = new FileOutputStream(partFile);
                    retVal.add(partFile);
                }
            }
        } catch (Throwable t) {
            // Any failure while reading or writing is wrapped, and the parts already written are
            // left in place.
            throw new Exception(t);
        } finally {
            try {
                if (fos != null)
                    fos.close();
                if (fis != null)
                    fis.close();
            } catch (Exception exc) {
            }
        }
        return retVal;
    }

    /**
     * Fetches a URL with GET and returns the whole body, or null on any failure, including error
     * statuses; nothing is thrown. Only adjustScheme is applied, so the URL must already be
     * encoded.
     */
    public byte[] downloadBytes(String serviceUrl) {
        try {
            int n = 0;
            serviceUrl = this.adjustScheme(serviceUrl);
            URL URLObj = new URL(serviceUrl);
            HttpURLConnection conn = this.openConnection(serviceUrl, URLObj);
            conn.setRequestMethod("GET");
            if ((n = conn.getResponseCode()) >= 400) {
                // These exceptions are caught below and only turn into the null result.
                if (n == HttpURLConnection.HTTP_UNAVAILABLE) {
                    throw new ServiceUnavailableException("[" + n + "] " + conn.getResponseMessage());
                } else {
                    throw new Exception("Error on request server: [" + n + "] " + conn.getResponseMessage());
                }
            }
            try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                 ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
                try {
                    int length = 0;
                    byte[] buffer = new byte[32 * 1024];
                    while ((length = in.read(buffer)) != -1) {
                        bout.write(buffer, 0, length);
                    }
                } catch (EOFException eof) {
                }

                return bout.toByteArray();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Always throws. A Base64 "errorMessage" header takes priority over the HTTP reason phrase,
     * and a null message becomes "".
     */
    public final void throwServerError(int n, HttpURLConnection conn) throws Exception {
        String responseMessage;
        String msgErr = conn.getHeaderField("errorMessage");
        if (msgErr != null) {
            responseMessage = Base64Coder.decodeString(msgErr);
        } else {
            responseMessage = conn.getResponseMessage();
        }
        if (responseMessage == null) {
            responseMessage = "";
        }
        // 503 becomes ServiceUnavailableException, 555 becomes InvalidUserTokenException, and 556
        // becomes a ValidationException without a message. Any other status becomes a generic
        // Exception that carries the code.
        if (n == HttpURLConnection.HTTP_UNAVAILABLE) {
            throw new ServiceUnavailableException("[" + n + "] " + responseMessage);
        } else if (n == 555) {
            throw new InvalidUserTokenException(responseMessage);
        } else if (n == 556) {
            throw new ValidationException();
        } else {
            throw new Exception("Error on request server: [" + n + "] " + responseMessage);
        }
    }

    /**
     * Adds the headers every request carries; the "id" header is sent only when the session's
     * token is not empty.
     */
    public final void addHeaders(HttpURLConnection conn, int language) {
        conn.addRequestProperty("os-details", osDetails);
        conn.addRequestProperty("language", String.valueOf(language));
        String loginKey = this.session.buildToken();
        if (!loginKey.equals("")) {
            conn.addRequestProperty("id", loginKey);
        }
    }

    /**
     * Matches the host with any port, exactly as sendRequest stored it. A failure while parsing
     * counts as not GET-only.
     */
    public final boolean isGetOnlyHost(String url) {
        boolean result = false;
        try {
            url = url.replaceAll("http://", "").replaceAll("https://", "");
            String host = url.split("/")[0];
            result = this.getOnlyHosts.contains(host);
        } catch (Throwable t) {
        }
        return result;
    }
}
