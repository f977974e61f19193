package com.belvebex.donutnprince;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.response.AppConfig;
import app.webbridge2.NetworkApiHandler;
import biz.source_code.base64Coder.Base64Coder;
import hk.com.torvoria.android.lib.ACEng;

/** The page's local HTTP server (ASN) and its UDP broadcasts, all on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LocalServerTest {
  private AppDriver d;
  /**
   * Source of each callerID. It starts at zero for each test instance, so the first command gets
   * id 1. asn finds its callback by this id, so ids must not repeat within a test.
   */
  private int calls;
  /**
   * Free port given by GFRP in setUp. The HTTP server and its sessions use it, and so does the UDP
   * listener in broadcastsSignalAndListens.
   */
  private int port;

  @Before
  public void setUp() throws Exception {
    d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    // GFRP takes an empty request and answers the port number as plain text. The activity must
    // already be started for asn to get any answer.
    port = Integer.parseInt(asn("GFRP", ""));
  }

  @After
  public void tearDown() {
    // Stops servers and sockets on the shared NetworkApiHandler singleton; without this, a server
    // left running by a failed test would keep its port into the next test.
    NetworkApiHandler.getInstance().stopAllServers();
    NetworkApiHandler.getInstance().stopAllSockets();
  }

  @Test
  public void startsReportsAndStopsServer() throws Exception {
    // A fresh port reports not started. SS starts it and STS stops it, and ISS follows each
    // change.
    assertEquals("false", asn("ISS", "" + port));
    assertEquals("true", asn("SS", "" + port));
    assertEquals("true", asn("ISS", "" + port));
    assertEquals("true", asn("STS", "" + port));
    assertEquals("false", asn("ISS", "" + port));
    // After STS the client must fail to connect, which shows the listening socket is closed and
    // not merely marked as stopped.
    try {
      http("GET", "/x", null);
      fail("server still answers");
    } catch (ConnectException expected) {
    }
  }

  @Test
  public void servesRegisteredTextFileAndReceivesUpload() throws Exception {
    asn("SS", "" + port);
    // The request is port|type|uri|text. The text after the uri keeps its own '|', so the served
    // body is a|b, and type 1 sessions answer as text/plain.
    assertEquals("true", asn("RSA", port + "|1|hello|a|b"));
    assertArrayEquals(new String[] {"200", "text/plain", "a|b"}, http("GET", "/hello", null));

    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
    // AppConfig.storageDir is where %APPDATA% in the RSA path points, as the read-back of the same
    // bytes below shows.
    Files.write(new File(AppConfig.storageDir, "pic.png").toPath(), png);
    assertEquals("true", asn("RSA", port + "|2|pic|%APPDATA%/pic.png"));
    // Opened directly rather than through http, because the body is binary and http would turn it
    // into a String.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/pic").openConnection();
    assertEquals("image/png", c.getContentType());
    assertArrayEquals(png, c.getInputStream().readAllBytes());

    assertEquals("true", asn("RSA", port + "|3|up"));
    // The upload waits for the page's answer, so it runs on its own thread. Its File-Extension
    // header sets the saved file's suffix, which the .txt filter below relies on.
    FutureTask<String[]> upload = httpLater("POST", "/up", "data", "File-Extension", "txt");
    // The page learns of the upload through nativeAcceptServerFile with port, uri and request id
    // 1. respond decodes the XML, which names the uri and the stored file path.
    String xml = respond(await("nativeAcceptServerFile(" + port + ", \"up\", \"1\")"));
    File[] saved = new File(AppConfig.storageDir, ".TEMP").listFiles((dir, name) -> name.endsWith(".txt"));
    assertEquals(1, saved.length);
    assertEquals("data", new String(Files.readAllBytes(saved[0].toPath()), UTF_8));
    assertTrue(xml, xml.contains("<uri>up</uri><filepath>") && xml.contains(saved[0].getName() + "</filepath>"));
    // CASRB reads port|id|isError|isFile|body|type. Here there is no error and no file, the body
    // is 'stored' and the type is empty, and that body reaches the waiting uploader.
    send("CASRB", port + "|1|false|false|stored|");
    assertEquals("stored", upload.get()[2]);

    // ROSA removes one session by port|type|uri: it answers true the first time and false once the
    // session is gone. ROASA removes every session on the port, which is why pic and up are gone
    // afterwards.
    assertEquals("true", asn("ROSA", port + "|1|hello"));
    assertEquals("false", asn("ROSA", port + "|1|hello"));
    assertEquals("true", asn("ROASA", "" + port));
    assertEquals("false", asn("ROSA", port + "|2|pic"));
    assertEquals("false", asn("ROSA", port + "|3|up"));
  }

  @Test
  public void otherRequestsGoToPageAndGetItsAnswer() throws Exception {
    asn("SS", "" + port);
    // Paths without a session go to the page through nativeServerCallBack, with request ids 1, 2
    // and 3 here. The header value holds a quote and a '<' to exercise XML escaping, and the query
    // holds %20 to exercise decoding.
    FutureTask<String[]> post = httpLater("POST", "/calc?x=1&y=two%20words", "1+1", "X-Test", "a'b<c");
    String xml = respond(await("nativeServerCallBack(" + port + ", \"1\")"));
    // Header keys arrive lower-cased, and values escape ' as &#39; and < as &lt;.
    assertTrue(xml, xml.startsWith("<headers>") && xml.contains("<header key='x-test' value='a&#39;b&lt;c'>"));
    assertTrue(xml, xml.contains("<parameters>") && xml.contains("<param key='y' value='two words'>"));
    // The uri drops the leading slash and the query string. The body follows unchanged as
    // requestdata.
    assertTrue(xml, xml.endsWith("<uri>calc</uri><requestdata>1+1</requestdata>"));
    // This answer has no trailing type field, and the client still sees text/plain.
    send("CASRB", port + "|1|false|false|2");
    assertArrayEquals(new String[] {"200", "text/plain", "2"}, post.get());

    Files.write(new File(AppConfig.storageDir, "t.csv").toPath(), "a,b".getBytes(UTF_8));
    FutureTask<String[]> file = httpLater("GET", "/table", null);
    await("nativeServerCallBack(" + port + ", \"2\")");
    // With isFile true, the body field is a path under %APPDATA% and the last field is the content
    // type, so the client gets the file's bytes as text/csv.
    send("CASRB", port + "|2|false|true|%APPDATA%/t.csv|text/csv");
    assertArrayEquals(new String[] {"200", "text/csv", "a,b"}, file.get());

    FutureTask<String[]> bad = httpLater("GET", "/bad", null);
    await("nativeServerCallBack(" + port + ", \"3\")");
    // With isError true, the answer becomes status 500 with the body as plain text.
    send("CASRB", port + "|3|true|false|boom|");
    assertArrayEquals(new String[] {"500", "text/plain", "boom"}, bad.get());
  }

  @Test
  public void answersAccessLogFreePortAndAddress() throws Exception {
    asn("SS", "" + port);
    // GSAL answers the access log as Base64 JSON, which is empty for a new server.
    assertEquals("{}", Base64Coder.decodeString(asn("GSAL", "" + port)));
    asn("RSA", port + "|1|hello|hi");
    String token = new String(Base64Coder.encode(ACEng.EABM(ACEng.EAMS2("a_42_b_7").getBytes(UTF_8))));
    http("GET", "/hello", null, "id", token);
    // After one request carrying the ACEng-built token in its id header, the log maps 42, from the
    // text a_42_b_7, to hello_ followed by digits.
    assertTrue(Base64Coder.decodeString(asn("GSAL", "" + port)).matches("\\{\"42\":\"hello_\\d+\"\\}"));

    int free = Integer.parseInt(asn("GFRP", ""));
    // The GFRP port must really be free: binding a ServerSocket to it on loopback would throw if
    // anything held it.
    new ServerSocket(free, 1, InetAddress.getLoopbackAddress()).close();

    assertEquals("", asn("GIPA", ""));
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
    WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    shadowOf(wifi).setConnectionInfo(info);
    assertEquals("127.0.0.1", asn("GIPA", ""));
  }

  @Test
  public void broadcastsSignalAndListens() throws Exception {
    try (DatagramSocket in = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
      in.setSoTimeout(10000);
      // SBSS takes port|100|Base64 text. The socket must receive the decoded text at least twice,
      // which shows the sending repeats.
      assertEquals("true", asn("SBSS", in.getLocalPort() + "|100|" + Base64Coder.encodeString("signal")));
      for (int i = 0; i < 2; i++) {
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        in.receive(p);
        assertEquals("signal", new String(p.getData(), 0, p.getLength(), UTF_8));
      }
      assertEquals("true", asn("STBSS", "" + in.getLocalPort()));
      // After STBSS, ten reads with 500 ms timeouts must end in a timeout. A packet or two still
      // in flight are tolerated, but ten would mean sending went on.
      in.setSoTimeout(500);
      try {
        for (int i = 0; i < 10; i++) in.receive(new DatagramPacket(new byte[64], 64));
        fail("still sending");
      } catch (SocketTimeoutException expected) {
      }
    }

    // SLBS listens for UDP on the server port. Each datagram reaches the page through
    // nativeListeningBroadcastCallBack, with its text in the innerHTML assignment.
    assertEquals("true", asn("SLBS", "" + port));
    try (DatagramSocket out = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
      byte[] text = "hello udp".getBytes(UTF_8);
      out.send(new DatagramPacket(text, text.length, InetAddress.getByName("127.0.0.1"), port));
    }
    String line = await("nativeListeningBroadcastCallBack(" + port + ")");
    assertTrue(line, line.contains("innerHTML = \"hello udp\""));
    assertEquals("true", asn("STLBS", "" + port));
    // Binding the same port again works only if STLBS closed the listener.
    new DatagramSocket(new InetSocketAddress("127.0.0.1", port)).close();
  }

  @Test
  public void reportsErrorsToPageAndClient() throws Exception {
    // Errors come back Base64-encoded as the callback's first argument, which asn prefixes with
    // 'error: '. The cases here are RSA before SS, a second SS, the unknown type 9 and CASRB for
    // an id never issued.
    assertTrue(asn("RSA", port + "|1|a|b").startsWith("error: No server is started on port " + port));
    asn("SS", "" + port);
    assertTrue(asn("SS", "" + port).startsWith("error: "));
    assertEquals("error: Unknown API type ! 9", asn("ROSA", port + "|9|a"));
    assertTrue(asn("CASRB", port + "|7|false|false|x").startsWith("error: No request 7"));

    // a receive-file session takes only a POST with its length and extension; a cut body leaves no file
    asn("RSA", port + "|3|up");
    // A GET to a receive-file session gets status 500.
    assertEquals("500", http("GET", "/up", null)[0]);
    // A raw socket lets the declared Content-Length of 100 exceed the three bytes actually sent.
    // shutdownOutput ends the body early, and the server answers 500.
    try (Socket s = new Socket("127.0.0.1", port)) {
      OutputStream out = s.getOutputStream();
      out.write("POST /up HTTP/1.1\r\nContent-Length: 100\r\nFile-Extension: txt\r\n\r\nabc".getBytes(UTF_8));
      s.shutdownOutput();
      InputStream in = s.getInputStream();
      assertTrue(new String(in.readAllBytes(), UTF_8).startsWith("HTTP/1.1 500"));
    }
    File temp = new File(AppConfig.storageDir, ".TEMP");
    // The .TEMP folder is either missing or empty, so nothing of the cut upload was kept.
    assertFalse(temp.exists() && temp.list().length > 0);

    // stopping the server answers requests still waiting for the page
    FutureTask<String[]> waiting = httpLater("GET", "/slow", null);
    // Request 1 waits for the page. STS must answer it with 500 and the force-close text instead
    // of leaving the client to its 20 s read timeout.
    await("nativeServerCallBack(" + port + ", \"1\")");
    asn("STS", "" + port);
    assertArrayEquals(new String[] {"500", "text/plain", "Force close server !"}, waiting.get());
  }

  /** Runs an ASN command from the main view; returns its callerID. */
  private String send(String command, String request) throws Exception {
    // Pre-increment makes ids start at 1. returnError true makes failures come back through the
    // callback, where asn reads them.
    String id = String.valueOf(++calls);
    d.run("main {\"command\":\"ABACOM:ASN:" + command + "\",\"callerID\":\"" + id
        + "\",\"returnError\":\"true\",\"nativeRequest\":\"" + request + "\"}");
    return id;
  }

  /** Runs an ASN command; its answer, or "error: " and the error's message. */
  private String asn(String command, String request) throws Exception {
    // The callback carries the id and two quoted arguments: a Base64 error, empty on success, and
    // the answer. For example, for id 3 the line nativeCallBack("3", "", "true"); } gives true.
    // Keying the pattern on this id keeps older lines from matching.
    String call = "AbacusNative.nativeCallBack(\"" + send(command, request) + "\", \"";
    Matcher m = Pattern.compile(Pattern.quote(call) + "([^\"]*)\", \"(.*)\"\\); }").matcher(await(call));
    assertTrue(m.find());
    return m.group(1).isEmpty() ? m.group(2) : "error: " + Base64Coder.decodeString(m.group(1));
  }

  /** One request to the app's server on loopback: status, content type and body. */
  private String[] http(String method, String path, String body, String... headers) throws Exception {
    // Loopback URL on the test's port. The 20 s read timeout bounds a request that the page never
    // answers, and headers come in name, value pairs.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    c.setRequestMethod(method);
    c.setReadTimeout(20000);
    for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
    if (body != null) {
      c.setDoOutput(true);
      c.getOutputStream().write(body.getBytes(UTF_8));
    }
    int status = c.getResponseCode();
    // HttpURLConnection throws from getInputStream on 4xx and 5xx statuses, so error statuses read
    // from getErrorStream instead.
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    return new String[] {String.valueOf(status), c.getContentType(), new String(in.readAllBytes(), UTF_8)};
  }

  /** A request whose answer comes from the page: sent on its own thread. */
  private FutureTask<String[]> httpLater(String method, String path, String body, String... headers) {
    // FutureTask.get later rethrows whatever http threw, wrapped in an ExecutionException.
    FutureTask<String[]> task = new FutureTask<>(() -> http(method, path, body, headers));
    new Thread(task).start();
    return task;
  }

  /** Lets the app run until a printed line holds the text; that line. */
  private String await(String text) {
    // Polls up to 500 times with 20 ms waits, about 10 s in all, rescanning every line each time.
    // A line printed before the command also matches, which is why the texts searched for carry
    // unique ids.
    for (int i = 0; i < 500; i++) {
      for (String line : lines()) {
        if (line.contains(text)) return line;
      }
      d.waitFor(20);
    }
    throw new AssertionError("never printed: " + text);
  }

  /** The b64 text a script put into #nativeRespond, decoded. */
  private static String respond(String script) {
    // Takes the first quoted innerHTML value. Base64 contains no quote, so the match stops at its
    // end.
    Matcher m = Pattern.compile("innerHTML = \"([^\"]*)\"").matcher(script);
    assertTrue(script, m.find());
    return Base64Coder.decodeString(m.group(1));
  }

  private List<String> lines() {
    // Copies the list under its lock so that await can iterate the copy while the app goes on
    // printing.
    synchronized (d.out) {
      return new ArrayList<>(d.out);
    }
  }
}
