/*
 * Drives the e-book reader through an AppDriver. Each test sends command lines that name a web
 * view and carry a JSON request, then checks three things: the lines the driver records in d.out
 * (page loads and evaluated scripts), the views' visibility and layout, and files under
 * AppConfig.storageDir. send and line clear d.out first, so saw, answer and toolbarStatus only see
 * output from the latest command. Download tests start a loopback HttpServer through serve. Its
 * GET handler can hold back the second half of the zip until the gate latch opens, which lets a
 * cancel arrive mid-download.
 */
package com.belvebex.donutnprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.response.AppConfig;
import app.webbridge.DialogMessages;
import app.webbridge.FileUtils;
import app.webbridge.ToolbarRegistry;
import app.webbridge2.AppState;
import biz.source_code.base64Coder.Base64Coder;

/** The e-book reader: EN commands, EPN/EPN2 book downloads, Back and swipes on the e-book page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class EBookTest {
  AppDriver d;
  HttpServer server;
  /**
   * One-shot latch that a slow GET waits on; stop counts it down after every test.
   */
  final CountDownLatch gate = new CountDownLatch(1);
  /**
   * Set only by the cancel test, before serve, so the handler stalls halfway through the zip.
   */
  boolean slow;

  @Before
  public void start() throws Exception {
    d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    d.waitFor(300);
  }

  @After
  public void stop() {
    // Counting down first releases a GET handler still blocked in gate.await, so it does not sit
    // out its 10 s timeout when the server stops.
    gate.countDown();
    // Null in tests that never call serve.
    if (server != null) server.stop(0);
  }

  /** Runs one command line with only its own output left in d.out. */
  void send(String view, String command, String id, String request) throws Exception {
    // Clearing first matters when a command answers a later one. After SESPV3 (id 2), answer for
    // id 2 is null; it shows up as "" only in the output of the next command.
    d.out.clear();
    // The request is pasted into the JSON without escaping, so it must hold no quotes or
    // backslashes; tests pass plain text or Base64.
    d.run(view + " {\"command\":\"ABACOM:" + command + "\",\"callerID\":\"" + id + "\",\"nativeRequest\":\"" + request + "\"}");
  }

  void line(String line) throws Exception {
    d.out.clear();
    d.run(line);
  }

  boolean saw(String line) {
    // Whole-line equality, not a substring search.
    return d.out.contains(line);
  }

  /** The answer of callerID id as evaluated in that view, or null. */
  String answer(String view, String id) {
    // Scans a snapshot of d.out so lines appended during the scan cannot break the iteration; the
    // first matching script line of that view wins.
    for (String l : new ArrayList<>(d.out)) {
      if (l.startsWith("script " + view + ": ") && l.endsWith("nativeCallBack(\"" + id + "\"); }")) {
        // 13 is the length of innerHTML = " so a points at the answer, which runs to the next
        // quote; for innerHTML = "true"; } the result is true.
        int a = l.indexOf("innerHTML = \"") + 13;
        return l.substring(a, l.indexOf('"', a));
      }
    }
    // Null means that view ran no callback for this id since the last clear.
    return null;
  }

  WebView view(String name) {
    return d.webViews().get(name);
  }

  static String b64(String s) {
    return Base64Coder.encodeString(s);
  }

  File storage(String path) {
    // %APPDATA% in requests resolves to this directory, as the GOBBU and COPF checks below show.
    return new File(AppConfig.storageDir, path);
  }

  @Test
  public void pagesOpenInTheEBookViewAndExerciseView() throws Exception {
    send("main", "EN:SEPV3", "1", "file:///b/p1.html|true");
    assertEquals("true", answer("main", "1"));
    assertTrue(saw("load ebook: file:///b/p1.html"));
    assertTrue(view("ebook").isShown());
    send("ebook", "EN:LSIHV3", "2", "file:///b/s2.html");
    assertTrue(saw("load ebook: file:///b/s2.html"));
    assertEquals("true", answer("ebook", "2"));

    FileUtils.writeText(storage("books/b1/p1.html"), "x", false);
    send("ebook", "EN:CSPE", "3", "%APPDATA%/books/b1/p1.html");
    assertEquals("true", answer("ebook", "3"));
    // VDC answers with a Base64 JSON list of the given paths that do not exist: p1.html was
    // written above, so only p2.html comes back.
    send("ebook", "EN:VDC", "4", b64("[\"%APPDATA%/books/b1/p1.html\",\"%APPDATA%/books/b1/p2.html\"]"));
    assertEquals("[\"%APPDATA%/books/b1/p2.html\"]", Base64Coder.decodeString(answer("ebook", "4")));

    send("ebook", "EN:SEVSV3", "5", "Abacus|file:///b/ex.html");
    // SEVSV3 stores the exercise view's settings as Base64 JSON at index 2 of nativeViewSettings;
    // SEV then loads the stored URL.
    assertTrue(Base64Coder.decodeString(AppState.getInstance().nativeViewSettings.get(2)).contains("\"appname\":\"Abacus\""));
    send("ebook", "EN:SEV", "6", "");
    assertTrue(saw("load exercise: file:///b/ex.html"));
    assertTrue(view("exercise").isShown());
    assertFalse(view("ebook").isShown());
  }

  @Test
  public void splitPanesFollowRatioAndActivePane() throws Exception {
    send("main", "EN:SEPV3", "1", "file:///b/p1.html|false");
    send("ebook", "EN:SESPV3", "2", "");
    // SESPV3 gives no answer until the split page is loaded by SESPDV3.
    assertNull(answer("ebook", "2"));
    assertTrue(saw("script ebookToolbar: " + "if ( document.getElementById(\"nativeRespond\") ) { document.getElementById(\"nativeRespond\").innerHTML = \""
        + b64("grp-v-split") + "\"; }  if (window.ToolbarController && window.ToolbarController.setSelectedGrpButton) { ToolbarController.setSelectedGrpButton(); } "));
    send("ebook", "EN:SESPDV3", "3", "file:///b/split.html");
    assertTrue(saw("load ebookSplit: file:///b/split.html"));
    assertEquals("", answer("ebook", "2"));
    assertNull(answer("ebook", "3"));

    send("ebook", "EN:SSPR", "4", "0.5");
    assertTrue(view("ebookSplit").isShown());
    // Pane 1 is the split pane; the toolbar status then reports isMainActive false.
    send("ebook", "EN:SAPM", "5", "1");
    assertTrue(toolbarStatus().contains("\"isMainActive\":\"false\""));
    send("ebook", "EN:VSPVV3", "6", "");
    assertEquals("true", answer("ebook", "6"));
    send("ebook", "EN:ISPS", "7", "");
    // ISPS answers "shown|ratio"; after CESPV3 below the ratio stays 0.5 while shown turns false.
    assertEquals("true|0.5", answer("ebook", "7"));
    // With the split pane active, LSIHV3 loads into ebookSplit instead of ebook.
    send("ebook", "EN:LSIHV3", "8", "file:///b/s.html");
    assertTrue(saw("load ebookSplit: file:///b/s.html"));

    send("ebook", "EN:CESPV3", "9", "");
    assertFalse(view("ebookSplit").isShown());
    send("ebook", "EN:VSPVV3", "10", "");
    assertEquals("false", answer("ebook", "10"));
    send("ebook", "EN:ISPS", "11", "");
    assertEquals("false|0.5", answer("ebook", "11"));
  }

  /** The newest button status sent to the toolbar (ToolbarController.setNativeButtonStatus data). */
  String toolbarStatus() {
    String status = null;
    // Unlike answer, keeps the last match, so the newest status wins; null if none was sent.
    for (String l : new ArrayList<>(d.out)) {
      if (l.startsWith("script ebookToolbar: ") && l.contains("setNativeButtonStatus(); }")) {
        int a = l.indexOf("innerHTML = \"") + 13;
        status = Base64Coder.decodeString(l.substring(a, l.indexOf('"', a)));
      }
    }
    return status;
  }

  @Test
  public void toolsAndToolbar() throws Exception {
    send("main", "EN:SEPV3", "1", "file:///b/p1.html|true");
    send("ebook", "EN:LTUI", "2", "file:///b/toolbar.html");
    assertTrue(saw("load ebookToolbar: file:///b/toolbar.html"));
    assertEquals("true", answer("ebook", "2"));
    // "url|3,4" loads one tools page into both tools views and marks buttons 3 and 4 as native
    // tool buttons.
    send("ebook", "EN:LNTUIV3", "3", "file:///b/tools.html|3,4");
    assertTrue(saw("load ebookTools: file:///b/tools.html") && saw("load ebookSplitTools: file:///b/tools.html"));
    assertTrue(ToolbarRegistry.isNativeToolButton(4) && !ToolbarRegistry.isNativeToolButton(0));
    send("ebook", "EN:LTL", "4", "file:///b/lib.html");
    assertTrue(saw("load ebookTools: file:///b/lib.html") && saw("load ebookSplitTools: file:///b/lib.html"));

    // Sizes in SNTP and STD are in dp; the view gets them times density, so with density 1.5 a
    // height of 100 becomes 150 px and a top margin of 10 becomes 15.
    float density = d.activity.getResources().getDisplayMetrics().density;
    send("ebook", "EN:SNTP", "5", "50%|100|10|-1|0|-1");
    send("ebook", "EN:SNTV", "6", "true|false");
    assertTrue(view("ebookTools").isShown());
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view("ebookTools").getLayoutParams();
    assertEquals((int) (100 * density), lp.height);
    assertEquals((int) (10 * density), lp.topMargin);
    assertTrue(saw("script ebookToolbar: if ( document.getElementById(\"nativeRespond\") ) { document.getElementById(\"nativeRespond\").innerHTML = \""
        + b64("grp-drawing") + "\"; }  if (window.ToolbarController && window.ToolbarController.setSelectedGrpButton) { ToolbarController.setSelectedGrpButton(); } "));
    send("ebook", "EN:STD", "7", "100%|40");
    assertEquals((int) (40 * density), view("ebookToolbar").getLayoutParams().height);
    send("ebook", "EN:EBA", "8", "");
    assertTrue(saw("script ebook: BY_ToolsController.closeAllNativeTools();"));

    // The Base64 button map goes on to the toolbar as its button status.
    send("ebook", "EN:SNBV", "9", b64("{\"0\":\"true\",\"1\":\"false\",\"selectedButtonIndex\":\"2\"}"));
    assertTrue(toolbarStatus().contains("\"selectedButtonIndex\":\"2\""));
    // SMMTE false sends no answer and turns off built-in zoom on both the ebook view and the split
    // view.
    send("ebook", "EN:SMMTE", "10", "false");
    assertNull(answer("ebook", "10"));
    assertFalse(view("ebook").getSettings().getBuiltInZoomControls());
    assertFalse(view("ebookSplit").getSettings().getBuiltInZoomControls());
  }

  @Test
  public void textSearchReloadsOnlyWhenDirty() throws Exception {
    send("main", "EN:SEPV3", "1", "file:///b/p1.html|true");
    send("ebook", "EN:STSSV3", "2", "file:///b/search.html");
    send("ebook", "EN:STSVV3", "3", "");
    assertTrue(saw("load ebookTextSearch: file:///b/search.html"));
    assertTrue(view("ebookTextSearch").isShown());
    send("ebook", "EN:HTSVV3", "4", "");
    assertEquals("true", answer("ebook", "4"));
    assertFalse(view("ebookTextSearch").isShown());
    // A second show does not reload the page; it only reruns the start animation.
    send("ebook", "EN:STSVV3", "5", "");
    assertFalse(saw("load ebookTextSearch: file:///b/search.html"));
    assertTrue(saw("script ebookTextSearch: EBookTextSearch.initializeStartAnimation();"));
    assertTrue(view("ebookTextSearch").isShown());
    // CBSS blanks both search views, so the next show has to load the search page again.
    send("ebook", "EN:CBSS", "6", "");
    assertTrue(saw("load ebookTextSearch: about:blank") && saw("load ebookSplitTextSearch: about:blank"));
    send("ebook", "EN:STSVV3", "7", "");
    assertTrue(saw("load ebookTextSearch: file:///b/search.html"));
  }

  @Test
  public void bookDataAndFiles() throws Exception {
    serve(zip());
    FileUtils.writeText(storage("books/b1/p1.html"), "x", false);
    String paths = b64("[\"%APPDATA%/shelf\",\"%APPDATA%/books\"]");
    // RLSP returns the Base64 list stored by SLSP unchanged.
    send("ebook", "EN:SLSP", "1", paths);
    send("ebook", "EN:RLSP", "2", "");
    assertEquals(paths, answer("ebook", "2"));
    // GOBBU answers the Base64 canonical folder path of an existing book, and "" for a missing one
    // such as b9.
    send("ebook", "EN:GOBBU", "3", "b1");
    assertEquals(storage("books/b1").getCanonicalPath(), Base64Coder.decodeString(answer("ebook", "3")));
    send("ebook", "EN:GOBBU", "4", "b9");
    assertEquals("", answer("ebook", "4"));

    String url = "http://127.0.0.1:" + server.getAddress().getPort();
    // CRUBC compares the server's Last-Modified from a HEAD request with the local file. The 2100
    // date is newer, giving true; the 2000 date is older, giving false.
    send("ebook", "EN:CRUBC", "5", url + "/new.zip|%APPDATA%/books/b1/p1.html");
    assertEquals("true", answer("ebook", "5"));
    send("ebook", "EN:CRUBC", "6", url + "/old.zip|%APPDATA%/books/b1/p1.html");
    assertEquals("false", answer("ebook", "6"));

    send("ebook", "EN:COPF", "7", "%APPDATA%/books/b1|%APPDATA%/books/b2");
    assertEquals(storage("books/b2").getCanonicalPath(), Base64Coder.decodeString(answer("ebook", "7")));
    assertEquals("x", FileUtils.readText(storage("books/b2/p1.html")));
    send("ebook", "EN:SD", "8", "%APPDATA%/books/b2/d.json|" + b64("{\"s\":[1]}"));
    assertEquals("{\"s\":[1]}", FileUtils.readText(storage("books/b2/d.json")));
    send("ebook", "EN:DSB", "9", "%APPDATA%/books/b1");
    assertFalse(storage("books/b1").exists());

    // NDEH from ebookTools puts its text into the ebook view's nativeRespond and calls
    // onexchangedata; the sender gets true.
    send("ebookTools", "EN:NDEH", "10", "ink");
    assertTrue(saw("script ebook: if ( document.getElementById(\"nativeRespond\") ) { document.getElementById(\"nativeRespond\").innerHTML = \"ink\"; } if (window.onexchangedata) { window.onexchangedata(); }"));
    assertEquals("true", answer("ebookTools", "10"));
  }

  @Test
  public void downloadFetchesAndUnpacksTheBook() throws Exception {
    serve(zip());
    String url = "http://127.0.0.1:" + server.getAddress().getPort();
    // The zip is fetched, unpacked into books/b1 keeping its folders, and answered with the
    // folder's Base64 canonical path.
    send("ebook", "EPN:DABC", "1", "Loading|false|false|" + url + "/b1.zip||%APPDATA%/books/b1");
    d.waitFor(500);
    assertEquals(storage("books/b1").getCanonicalPath(), Base64Coder.decodeString(answer("ebook", "1")));
    assertEquals("<p>1</p>", FileUtils.readText(storage("books/b1/img/p1.html")));
    assertTrue(saw("script dialog: AbacusWindowDialogController.updateProgress(50);"));
    assertTrue(saw("script dialog: AbacusWindowDialogController.updateProgress(100);"));
    assertTrue(saw("script dialog: AbacusWindowDialogController.hideAll();"));
    // The temporary zip under .TEMP is gone once the book is unpacked.
    assertFalse(storage(".TEMP/b1.zip").exists());
  }

  @Test
  public void downloadStopsOnCancelAndOnServerError() throws Exception {
    slow = true;
    serve(zip());
    String url = "http://127.0.0.1:" + server.getAddress().getPort();
    // Run without clearing; returnError makes a failure reach AbacusNative.nativeCallBack with a
    // Base64 message.
    d.run("ebook {\"command\":\"ABACOM:EPN2:DBPV3\",\"callerID\":\"1\",\"returnError\":\"true\",\"nativeRequest\":\"Loading|true|false|" + url + "/b1.zip||%APPDATA%/books/b1\"}");
    // PCBC from the dialog view arrives while the server is stalled halfway through the zip.
    line("dialog {\"command\":\"ABACOM:x:PCBC\",\"nativeRequest\":\"\"}");
    // Letting the server finish shows the download still ends as interrupted, leaving no book
    // folder and no temporary zip.
    gate.countDown();
    d.waitFor(500);
    int lang = d.app().languageId;
    assertTrue(saw("script ebook: if (window && window.AbacusNative && window.AbacusNative.nativeCallBack) { AbacusNative.nativeCallBack(\"1\", \""
        + b64(DialogMessages.actionInterruptedMessage(lang)) + "\", \"\"); }"));
    assertFalse(storage("books/b1").exists());
    assertFalse(storage(".TEMP/b1.zip").exists());

    line("ebook {\"command\":\"ABACOM:EPN:DBCDM\",\"callerID\":\"2\",\"returnError\":\"true\",\"nativeRequest\":\"Loading|true|false|" + url + "/missing.zip||%APPDATA%/books/b2\"}");
    d.waitFor(300);
    assertTrue(saw("script dialog: AbacusWindowDialogController.hideAll();"));
    String error = d.out.stream().filter(l -> l.startsWith("script ebook: ") && l.contains("nativeCallBack(\"2\", \"")).findFirst().get();
    // Splitting nativeCallBack("2", "<b64>", ""); } on quotes puts "2" at index 1 and the Base64
    // message at index 3.
    assertTrue(Base64Coder.decodeString(error.split("\"")[3]).startsWith("Error on request server: [404]"));
    assertFalse(storage("books/b2").exists());
  }

  @Test
  public void backAndSwipesReachTheActivePage() throws Exception {
    send("main", "EN:SEPV3", "1", "file:///b/p1.html|true");
    // Buttons 0 and 1 are enabled and none is selected. A left swipe fires button 0, a right swipe
    // button 1, and Back fires button 2.
    send("ebook", "EN:SNBV", "2", b64("{\"0\":\"true\",\"1\":\"true\",\"selectedButtonIndex\":\"\"}"));
    line("swipe ebook left");
    assertTrue(saw("script ebook: BY_NativeButtonsController.button0ActionPerformed();"));
    line("swipe ebook right");
    assertTrue(saw("script ebook: BY_NativeButtonsController.button1ActionPerformed();"));
    line("lifecycle back");
    assertTrue(saw("script ebook: BY_NativeButtonsController.button2ActionPerformed();"));

    send("ebook", "EN:LHP", "3", "file:///b/res.html");
    send("ebook", "EN:SSPR", "4", "0.5");
    // Once the split pane is active, Back goes to ebookSplit alone.
    send("ebookSplit", "EN:SAPM", "5", "1");
    line("lifecycle back");
    assertTrue(saw("script ebookSplit: BY_NativeButtonsController.button2ActionPerformed();"));
    assertFalse(saw("script ebook: BY_NativeButtonsController.button2ActionPerformed();"));

    // a native tool selected on the page turns swipe paging off
    send("ebook", "EN:LNTUIV3", "6", "file:///b/tools.html|3");
    // Button 3 was just registered as a native tool; while it is selected, a left swipe fires
    // nothing.
    send("ebook", "EN:SNBV", "7", b64("{\"0\":\"true\",\"selectedButtonIndex\":\"3\"}"));
    line("swipe ebook left");
    assertFalse(saw("script ebook: BY_NativeButtonsController.button0ActionPerformed();"));
  }

  static byte[] zip() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // The entry sits in a subfolder so the download test can check that folders survive
      // unpacking.
      zip.putNextEntry(new ZipEntry("img/p1.html"));
      zip.write("<p>1</p>".getBytes("UTF-8"));
      zip.putNextEntry(new ZipEntry("p2.html"));
      zip.write("<p>2</p>".getBytes("UTF-8"));
    }
    return bytes.toByteArray();
  }

  /** A loopback HTTP server: the zip by GET (halfway it waits for the gate when slow), dates by HEAD, 404 for /missing*. */
  void serve(byte[] zip) throws Exception {
    // Port 0 lets the system pick a free port; tests read it back through server.getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      if (path.startsWith("/missing")) {
        // A length of -1 sends headers with no body.
        ex.sendResponseHeaders(404, -1);
      } else if (ex.getRequestMethod().equals("HEAD")) {
        // /old* reports a date far in the past, and any other path one far in the future.
        ex.getResponseHeaders().set("Last-Modified", path.startsWith("/old") ? "Sat, 01 Jan 2000 00:00:00 GMT" : "Fri, 01 Jan 2100 00:00:00 GMT");
        ex.sendResponseHeaders(200, -1);
      } else {
        ex.sendResponseHeaders(200, zip.length);
        OutputStream out = ex.getResponseBody();
        // The first half is flushed before the wait, so the client is mid-download when a cancel
        // comes.
        out.write(zip, 0, zip.length / 2);
        out.flush();
        try {
          // The wait gives up after 10 s; the rest of the zip is written either way.
          if (slow) gate.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        out.write(zip, zip.length / 2, zip.length - zip.length / 2);
      }
      ex.close();
    });
    server.start();
  }
}
