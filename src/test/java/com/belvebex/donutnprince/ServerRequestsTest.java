/*
 * Sends server requests, downloads and uploads through the app against a local HTTP server that is
 * created for each test on a free port. Judging by the answers checked below, the server echoes
 * requests as JSON and answers status codes, redirects and slow piecewise bodies according to the
 * URL. Before each test the driver starts ProjectZeroActivity and records the app's language id,
 * which the echoed headers and the expected messages depend on. call sends a command and polls the
 * recorded output until the main page gets that callerID's answer or the dialog shows an alert,
 * because these commands answer from other threads. After an alert, the tests send the dialog's
 * ABC reply.
 */
package com.belvebex.donutnprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.response.AppConfig;
import app.webbridge.DialogMessages;
import biz.source_code.base64Coder.Base64Coder;
import stubs.http.ServerStandIn;

/** Server requests, downloads and uploads, against the HTTP stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ServerRequestsTest {
  /** b64(EABM(UTF-8(EAMS2("a_42_b_7")))): user 42. */
  static final String TOKEN = "Awxiahc2YzMCIDln";

  ServerStandIn server;
  String url;
  AppDriver d;
  int language;

  @Before
  public void start() throws Exception {
    // Port 0 lets the server take any free port; its root is a fresh temp folder, so files served
    // in one test don't reach another.
    server = new ServerStandIn(Files.createTempDirectory("www").toFile(), 0);
    url = "http://127.0.0.1:" + server.port();
    d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    // Read once, after start, so that the expected echo fields and message texts use the same
    // language as the app.
    language = d.app().languageId;
  }

  @After
  public void stop() {
    server.stop();
  }

  /** Sends a command from the main page, then waits for its answer: the text, or "alert: " + an alert's text. */
  String call(String command, String id, String request) throws Exception {
    // Searching only output recorded after this point keeps an earlier answer for the same id from
    // being taken.
    int from = d.out.size();
    d.run("main {\"command\":\"ABACOM:" + command + "\",\"callerID\":\"" + id + "\",\"nativeRequest\":\"" + request + "\"}");
    return answer(from, id);
  }

  String answer(int from, String id) {
    // Polls up to 400 times, 50 ms apart, about 20 s in all, before failing.
    for (int i = 0; i < 400; i++) {
      List<String> lines;
      // Output is appended from other threads, so a copy is taken under the list's lock and then
      // scanned.
      synchronized (d.out) {
        lines = new ArrayList<>(d.out.subList(from, d.out.size()));
      }
      for (String line : lines) {
        if (line.startsWith("script main:") && line.contains("nativeCallBack(\"" + id + "\")")) {
          return between(line, "innerHTML = \"", "\"");
        }
        // Any dialog alert counts as the answer whatever the id, and its first Base64 field before
        // '|' is the alert text.
        if (line.startsWith("script dialog:") && line.contains("showAlert()")) {
          return "alert: " + Base64Coder.decodeString(between(line, "innerHTML = \"", "|"));
        }
      }
      d.waitFor(50);
    }
    fail("no answer to " + id);
    return null;
  }

  static String between(String s, String start, String end) {
    int i = s.indexOf(start) + start.length();
    return s.substring(i, s.indexOf(end, i));
  }

  File www(String path) throws Exception {
    File f = new File(server.root, path);
    f.getParentFile().mkdirs();
    return f;
  }

  File book() throws Exception {
    // Seed 4 gives the same 300,000 bytes every run, and the fixed modification time lets a
    // download be checked for carrying it over.
    byte[] data = new byte[300000];
    new Random(4).nextBytes(data);
    File book = www("books/a.bin");
    Files.write(book.toPath(), data);
    book.setLastModified(1700000000000L);
    return book;
  }

  @Test
  public void requestServerAnswersTheBase64BodyOfItsPost() throws Exception {
    // Setting the token makes the echo report user "42"; "tries":1 shows the request succeeded on
    // its first attempt.
    call("DN:SUT", "1", TOKEN + "|");
    String json = Base64Coder.decodeString(call("RS", "2", url + "/api/echo|hello|world"));
    assertEquals("{\"method\":\"POST\",\"path\":\"/api/echo\",\"query\":null,\"user\":\"42\",\"language\":\"" + language
        + "\",\"body\":\"hello|world\",\"tries\":1}", json);
  }

  @Test
  public void downloadIsSavedWithProgressAndTheDialogCancelStopsIt() throws Exception {
    File book = book();
    String path = call("PN:RSDF", "1", "Loading|true|false|" + url + "/books/a.bin||%APPDATA%/dl/a.bin");
    File saved = new File(AppConfig.storageDir, "dl/a.bin");
    // The answer is the Base64 canonical path of the saved file, whose bytes and modification time
    // match the served file.
    assertEquals(saved.getCanonicalPath(), Base64Coder.decodeString(path));
    assertEquals(-1, Files.mismatch(book.toPath(), saved.toPath()));
    assertEquals(1700000000000L, saved.lastModified());
    assertTrue(d.out.contains("script dialog: AbacusWindowDialogController.updateProgress(100);"));
    assertFalse(d.webViews().get("dialog").isShown());
    // a 307 to an encoded name is followed as sent
    Files.copy(book.toPath(), www("books/a b.bin").toPath());
    call("PN:RSDF", "3", "Loading|true|false|" + url + "/moved/307/books/a b.bin||%APPDATA%/dl/c.bin");
    assertEquals(-1, Files.mismatch(book.toPath(), new File(AppConfig.storageDir, "dl/c.bin").toPath()));

    // sent in 4 pieces 1 s apart; PCBC comes from the dialog while the second is awaited
    int from = d.out.size();
    d.run("main {\"command\":\"ABACOM:PN:RSDF\",\"callerID\":\"2\",\"nativeRequest\":\"Loading|true|false|" + url
        + "/books/a.bin?pieces=4&delay=1000||%APPDATA%/dl/b.bin\"}");
    // The cancel is sent straight after the slow request starts, so it reaches the app while
    // pieces are still pending; the page then gets an interrupted alert and the partial file stays
    // shorter.
    d.run("dialog {\"command\":\"ABACOM:x:PCBC\",\"nativeRequest\":\"\"}");
    assertEquals("alert: " + DialogMessages.actionInterruptedMessage(language), answer(from, "2"));
    assertTrue(new File(AppConfig.storageDir, "dl/b.bin").length() < book.length());
  }

  @Test
  public void uploadReachesTheServerInPartsAboveTheLimit() throws Exception {
    Files.write(new File(AppConfig.storageDir, "small.txt").toPath(), "small file".getBytes("UTF-8"));
    // The upload path joins the URL's folder with the file's name; user is empty because no token
    // was set in this test.
    String json = Base64Coder.decodeString(call("PN:SFTS", "1", "Sending|true|false|%APPDATA%/small.txt|" + url
        + "/upload/up/small|" + Base64Coder.encodeString("{\"Book\":\"b1\"}") + "|true"));
    assertEquals("{\"path\":\"up/small.txt\",\"size\":10,\"user\":\"\"}", json);

    // over ServerClient's 50,000,000 bytes: two parts joined by the server, each answered "success"
    File big = new File(AppConfig.storageDir, "big.dat");
    try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
      // 50,100,000 bytes is over the limit, so two parts are sent; the marker at 50,050,000 sits
      // past the split, so a part joined in the wrong place would fail the byte comparison.
      f.setLength(50100000);
      f.write("first".getBytes("UTF-8"));
      f.seek(50050000);
      f.write("last".getBytes("UTF-8"));
    }
    int from = d.out.size();
    assertEquals("", call("PN:SFTS", "2", "Sending|true|false|%APPDATA%/big.dat|" + url + "/upload/up/big||true"));
    assertEquals(-1, Files.mismatch(big.toPath(), www("up/big.dat").toPath()));
    assertTrue(d.out.subList(from, d.out.size()).contains("script dialog: AbacusWindowDialogController.updateProgress(100);"));
    // The parts are cut into .TEMP and removed once the upload ends.
    assertEquals(0, new File(AppConfig.storageDir, ".TEMP").list().length);
  }

  @Test
  public void serverAnswers503And556And405() throws Exception {
    // A 503 is not retried: the alert shows try 1 with the server's text.
    assertEquals("alert: [503] Status 503 as asked, try 1", call("RS", "1", url + "/status/503|x"));
    d.run("dialog {\"command\":\"ABACOM:x:ABC\",\"nativeRequest\":\"\"}");
    // 556 is tried three times, 1 s apart
    assertTrue(Base64Coder.decodeString(call("RS", "2", url + "/status/556/2|x")).endsWith("\"tries\":3}"));
    assertEquals("alert: " + DialogMessages.connectionFailureMessage(language), call("RS", "3", url + "/status/556/3|x"));
    d.run("dialog {\"command\":\"ABACOM:x:ABC\",\"nativeRequest\":\"\"}");

    // a file refuses the POST with 405: fetched again with GET, and that host then gets GET at once
    File book = book();
    // With POST data "data" the file answers 405 and the app fetches it again with GET, so the
    // bytes still match.
    call("PN:RSDF", "4", "Loading|true|false|" + url + "/books/a.bin|data|%APPDATA%/dl/a.bin");
    assertEquals(-1, Files.mismatch(book.toPath(), new File(AppConfig.storageDir, "dl/a.bin").toPath()));
    call("PN:RSDF", "5", "Loading|true|false|" + url + "/api/echo|data|%APPDATA%/dl/echo.json");
    String echo = new String(Files.readAllBytes(new File(AppConfig.storageDir, "dl/echo.json").toPath()), "UTF-8");
    assertTrue(echo, echo.startsWith("{\"method\":\"GET\""));
    assertFalse(d.webViews().get("dialog").isShown());
  }

  @Test
  public void refusedTokenAlertsThenTheAppRestartsAndStopsRunningJobs() throws Exception {
    File book = book();
    call("DN:SUT", "1", TOKEN + "|");
    int from = d.out.size();
    // NO_LOADING starts a slow two-piece download, 4 s apart, that is still running when the
    // session ends.
    d.run("main {\"command\":\"ABACOM:PN:RSDF\",\"callerID\":\"2\",\"nativeRequest\":\"NO_LOADING|true|false|" + url
        + "/books/a.bin?pieces=2&delay=4000||%APPDATA%/dl/a.bin\"}");
    call("RS", "3", url + "/api/logout|");
    // After logout the token is refused and the alert names user 42.
    assertEquals("alert: The session of user 42 has ended, please log in again", call("RS", "4", url + "/api/echo|x"));
    d.run("dialog {\"command\":\"ABACOM:x:ABC\",\"nativeRequest\":\"\"}");
    // Dismissing that alert reloads the main view with about:blank, and GUT then answers empty
    // because the token was cleared.
    assertTrue(d.out.contains("load main: about:blank"));
    assertEquals("", call("DN:GUT", "5", ""));
    // the reset cancelled the download
    int after = d.out.size();
    assertEquals("alert: " + DialogMessages.actionInterruptedMessage(language), answer(after, "2"));
    // The download got an interrupted alert and never a normal callback, and its file stays short.
    assertFalse(d.out.subList(from, d.out.size()).toString().contains("nativeCallBack(\"2\")"));
    assertTrue(new File(AppConfig.storageDir, "dl/a.bin").length() < book.length());
  }
}
