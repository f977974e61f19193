/*
 * Drives the view-switching, module, YP page and MDM commands as the web views send them. Each
 * command goes through call, which names the sending view, and d.answer looks up the reply for
 * that same view. since checks only the lines printed after a saved count, so a test can tell what
 * a single command caused. The state the commands leave behind is read from the AppState and
 * MdmManager singletons, coreView, moduleConfig and the files under AppConfig.storageDir.
 */
package com.belvebex.donutnprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.response.AppConfig;
import app.webbridge2.AppState;
import app.webbridge2.MdmManager;
import hk.com.torvoria.android.lib.data.ViewArea;
import hk.com.torvoria.android.lib.view.AbacusYPWebView;
import biz.source_code.base64Coder.Base64Coder;

/** Native views, YP pages and MDM, driven as the pages drive them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class NativeViewsTest {

  /** Sends one command from a view: {"command":"ABACOM:<command>","callerID":id,"nativeRequest":request}. */
  private static void call(AppDriver d, String view, String command, String id, String request) throws Exception {
    // A JSON request placed inside the string must have its inner quotes escaped twice, as
    // ypDimensionInDpOnADenseScreen does.
    d.run(view + " {\"command\":\"ABACOM:" + command + "\",\"callerID\":\"" + id + "\",\"nativeRequest\":\"" + request + "\"}");
  }

  private static List<String> since(AppDriver d, int from) {
    // Returns a copy, so later printing cannot change the list a test holds.
    return new ArrayList<>(d.out.subList(from, d.out.size()));
  }

  private static String indexUrl() throws Exception {
    // The canonical path makes the URL match what the app loads.
    return "file://" + new File(AppConfig.storageDir, "index.html").getCanonicalPath();
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void ypDimensionInDpOnADenseScreen() throws Exception {
    AppDriver d = AppDriver.started();
    ViewArea area = d.app().viewDelegate.getViewArea();
    // xxhdpi is 3 px per dp, so the height of 100 becomes 300 px and the bottom of 10 becomes 30
    // px. The page view is availableHeight - 300 tall, and the search view's top margin is
    // availableHeight - 330.
    call(d, "main", "DN:SYPD", "1", "{\\\"width\\\":\\\"100%\\\",\\\"height\\\":100,\\\"top\\\":0,\\\"bottom\\\":10,\\\"left\\\":0,\\\"right\\\":-1}");
    assertEquals("true", d.answer("main", "1"));
    AbacusYPWebView yp = d.app().coreView.getYPWebView();
    RelativeLayout.LayoutParams search = (RelativeLayout.LayoutParams) yp.getSearchView().getLayoutParams();
    assertEquals(area.availableHeight - 300 - 30, search.topMargin);
    assertEquals(area.availableHeight - 300, yp.getPageView().getLayoutParams().height);
  }

  @Test
  public void swapsSetsUpAndShowsTheNativeViews() throws Exception {
    AppDriver d = AppDriver.started();
    int from = d.out.size();
    // STNV with 3 shows module and calls its onswap.
    call(d, "main", "DN:STNV", "1", "3");
    assertEquals("true", d.answer("main", "1"));
    assertTrue(since(d, from).contains("shown module"));
    assertTrue(since(d, from).contains("script module: if (window.onswap) { window.onswap(); }"));

    // SMVS loads index.html into module under the name Parents, which module's LAS then reports as
    // its appname.
    call(d, "main", "DN:SMVS", "2", "Parents");
    assertEquals("true", d.answer("main", "2"));
    assertTrue(d.out.contains("load module: " + indexUrl()));
    call(d, "module", "LAS", "3", "");
    assertTrue(Base64Coder.decodeString(d.answer("module", "3")).contains("\"appname\":\"Parents\""));

    // SYPVS sets the YP search page. SYPV then shows it and hides module, and main gets no answer.
    call(d, "main", "DN:SYPVS", "4", "file:///search.html");
    assertEquals("true", d.answer("main", "4"));
    assertTrue(d.out.contains("load ypSearch: file:///search.html"));
    from = d.out.size();
    call(d, "main", "DN:SYPV", "5", "");
    assertTrue(since(d, from).contains("shown ypSearch"));
    assertTrue(since(d, from).contains("hidden module"));
    call(d, "ypSearch", "LAS", "6", "");
    assertTrue(Base64Coder.decodeString(d.answer("ypSearch", "6")).contains("\"appname\":\"YPPage\""));
    assertNull(d.answer("main", "5"));

    from = d.out.size();
    // SMV shows module again. SLK answers true.
    call(d, "main", "DN:SMV", "7", "");
    assertTrue(since(d, from).contains("shown module"));

    call(d, "main", "DN:SLK", "8", "");
    assertEquals("true", d.answer("main", "8"));

    from = d.out.size();
    // BTMV from module shows main without an answer and leaves returningToMainView false and the
    // web view mode 0.
    call(d, "module", "DN:BTMV", "9", "");
    assertTrue(since(d, from).contains("shown main"));
    assertTrue(since(d, from).contains("hidden module"));
    assertNull(d.answer("module", "9"));
    assertFalse(AppState.getInstance().returningToMainView);
    assertEquals(0, d.app().coreView.currentWebViewMode);

    // a view number that is no number is an error, and nothing moves
    from = d.out.size();
    // A non-numeric view raises an alert in the dialog view and gives the caller no answer.
    call(d, "main", "DN:STNV", "10", "module");
    assertNull(d.answer("main", "10"));
    assertTrue(since(d, from).stream().anyMatch(l -> l.startsWith("script dialog:") && l.contains("showAlert")));
    assertEquals(0, d.app().coreView.currentWebViewMode);
  }

  @Test
  public void changesAndUpdatesModules() throws Exception {
    AppDriver d = AppDriver.started();
    // CM from the login view sets the current module name.
    call(d, "login", "DN:CM", "1", "Parents");
    assertEquals("true", d.answer("login", "1"));
    assertEquals("Parents", d.app().coreView.getModuleName());

    File file = new File(AppConfig.storageDir, "ModuleConfig.json");
    String json = "{\"version\":\"2\",\"modules\":{\"Kids\":{\"id\":\"kids\",\"name\":\"Kids\",\"order\":0,\"show\":true,"
        + "\"desc\":[\"Kids\",\"K\",\"K\"]},\"Games\":{\"id\":\"games\",\"name\":\"Games\",\"order\":1,\"show\":false,"
        + "\"desc\":[\"Games\",\"G\",\"G\"]}}}";
    int from = d.out.size();
    // UM takes a Base64 config, writes it unchanged to ModuleConfig.json, updates moduleConfig and
    // reloads the bottom menu. The menu's data must name Games even though Games has show false.
    call(d, "main", "DN:UM", "2", Base64Coder.encodeString(json));
    d.waitFor(800); // the menus reload after the app's 500 ms debounce
    assertEquals("true", d.answer("main", "2"));
    assertEquals(json, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    assertTrue(d.app().moduleConfig.modules.containsKey("Games"));
    // Takes the last loadMenu line after the command. Its Base64 data sits between the first pair
    // of single quotes.
    String menu = since(d, from).stream().filter(l -> l.startsWith("script bottom: MenuController.loadMenu('"))
        .reduce((a, b) -> b).orElse("");
    assertTrue(Base64Coder.decodeString(menu.split("'")[1]).contains("\"Games\""));

    // a config that does not parse is an error: file and modules stay
    call(d, "main", "DN:UM", "3", Base64Coder.encodeString("[1]"));
    // The [1] config gives no answer.
    assertNull(d.answer("main", "3"));
    assertEquals(json, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    assertTrue(d.app().moduleConfig.modules.containsKey("Games"));
  }

  @Test
  public void buildsShowsAndClearsYpPages() throws Exception {
    AppDriver d = AppDriver.started();
    File group = new File(AppConfig.storageDir, "yp/book/unit1");
    group.mkdirs();
    Files.write(new File(group, "p1.xml").toPath(), ("<page><css>a.css</css><css>b.css</css>"
        + "<contenthtml>p1.html</contenthtml></page>").getBytes(StandardCharsets.UTF_8));
    Files.write(new File(group, "p1.html").toPath(), "<p>Tom | Ann</p>".getBytes(StandardCharsets.UTF_8));

    // SSP sets the YP root under %APPDATA%. SP book|unit1|p1 then writes book/index.html, which
    // links the storage JavaScript folder, and loads it in ypPage.
    call(d, "main", "YN:SSP", "1", "%APPDATA%/yp");
    assertEquals("true", d.answer("main", "1"));
    call(d, "main", "YN:SP", "2", "book|unit1|p1");
    assertEquals("true", d.answer("main", "2"));
    File index = new File(AppConfig.storageDir, "yp/book/index.html");
    assertTrue(d.out.contains("load ypPage: file://" + index.getCanonicalPath()));
    String html = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
    assertTrue(html.contains("src=\"file://" + new File(AppConfig.storageDir).getCanonicalPath() + "/JavaScript/AbacusStartup.js\""));
    // ypPageData reads book|unit1|page|Base64 css list|Base64 content. Splitting on '|' keeps the
    // content whole, because its own '|' (Tom | Ann) is inside Base64.
    String[] data = AppState.getInstance().storage.get("ypPageData").toString().split("\\|");
    assertEquals("book|unit1|p1", data[0] + "|" + data[1] + "|" + data[2]);
    // Each css name gets the group folder as a prefix: a.css becomes unit1/a.css.
    assertEquals("unit1/a.css,unit1/b.css", Base64Coder.decodeString(data[3]));
    assertEquals("<p>Tom | Ann</p>", Base64Coder.decodeString(data[4]));
    call(d, "ypPage", "LAS", "3", "");
    assertTrue(Base64Coder.decodeString(d.answer("ypPage", "3")).contains("\"appname\":\"YPPage\""));
    // While a YP page is open, module changes are blocked. CP loads about:blank and lifts the
    // block.
    assertFalse(AppState.getInstance().canChangeModule);

    int from = d.out.size();
    call(d, "main", "YN:CP", "4", "");
    assertEquals("true", d.answer("main", "4"));
    assertTrue(since(d, from).contains("load ypPage: about:blank"));
    assertTrue(AppState.getInstance().canChangeModule);

    // a page without its xml still gets an index, with the names alone as page data
    call(d, "main", "YN:SP", "5", "book|unit1|missing");
    assertEquals("true", d.answer("main", "5"));
    assertEquals("book|unit1|missing", AppState.getInstance().storage.get("ypPageData"));
    // BTMV, like CP, lets the menus change module again
    call(d, "main", "DN:BTMV", "6", "");
    assertTrue(AppState.getInstance().canChangeModule);
  }

  @Test
  public void setsAndReadsMdmStatusLockAndView() throws Exception {
    AppDriver d = AppDriver.started();
    String status = "{\"status\":\"locked\"}";
    // SMS stores a Base64 JSON status, and GMS returns it as sent.
    call(d, "main", "MN:SMS", "1", Base64Coder.encodeString(status));
    assertEquals("true", d.answer("main", "1"));
    call(d, "main", "MN:GMS", "2", "");
    assertEquals(status, Base64Coder.decodeString(d.answer("main", "2")));
    // a status that is no JSON object is an error, not an answer
    call(d, "main", "MN:SMS", "3", Base64Coder.encodeString("not json"));
    assertNull(d.answer("main", "3"));

    int from = d.out.size();
    // SSS true|x passes the MDM lock to the ebook toolbar. Its Base64 context is field 5 when the
    // script is split on double quotes.
    call(d, "main", "MN:SSS", "5", "true|x");
    assertEquals("true", d.answer("main", "5"));
    String toolbar = since(d, from).stream().filter(l -> l.startsWith("script ebookToolbar:")).reduce((a, b) -> b).orElse("");
    assertTrue(Base64Coder.decodeString(toolbar.split("\"")[5]).contains("\"isMDMLocked\":\"true\""));
    call(d, "main", "MN:SSS", "6", "false");
    // SSS false leaves MdmManager logged out.
    assertFalse(MdmManager.getInstance().loggedIn);

    // SMVV true shows the mdm view and false hides it.
    call(d, "main", "MN:SMVV", "7", "true");
    assertEquals("true", d.answer("main", "7"));
    assertTrue(d.out.contains("shown mdm"));
    call(d, "main", "MN:SMVV", "8", "false");
    assertTrue(d.out.contains("hidden mdm"));
  }

  @Test
  public void exchangesDataBetweenRegisteredViewsAndTheMdmPage() throws Exception {
    AppDriver d = AppDriver.started();
    // SEDH registers main for data exchange, and every later NEDH pushes text into nativeRespond
    // followed by the exchange handler.
    call(d, "main", "MN:SEDH", "1", "");
    assertEquals("true", d.answer("main", "1"));
    String handler = "if (window.MDMEngine && window.MDMEngine.EXCHANGE_DATA_HANDLER) { MDMEngine.EXCHANGE_DATA_HANDLER(); }";

    // the first NEDH of a view loads the MDM page, which learns its role and reads the text
    call(d, "main", "MN:NEDH", "2", "hello");
    // The first NEDH loads mdm and keeps its text in mdmRequestData, and mdm's LAS names it MDM.
    assertTrue(d.out.contains("load mdm: " + indexUrl()));
    assertEquals("hello", AppState.getInstance().storage.get("mdmRequestData"));
    call(d, "mdm", "LAS", "3", "");
    assertTrue(Base64Coder.decodeString(d.answer("mdm", "3")).contains("\"appname\":\"MDM\""));
    String toMdm = "script mdm: if ( document.getElementById(\"nativeRespond\") ) { document.getElementById(\"nativeRespond\").innerHTML = \"";
    call(d, "main", "MN:NEDH", "4", "again");
    assertTrue(d.out.contains(toMdm + "again\"; } " + handler));

    // NEDH sent from mdm goes to the registered views, here main.
    call(d, "mdm", "MN:NEDH", "5", "to views");
    assertTrue(d.out.contains(toMdm.replace("script mdm", "script main") + "to views\"; } " + handler));

    // FSM reaches the MDM page; its caller is answered when the page sends FFSM
    call(d, "main", "MN:FSM", "6", "stop");
    // FSM pushes its text to mdm and leaves its caller waiting. FFSM from mdm then answers the FSM
    // caller's id 6 and not its own id.
    assertTrue(d.out.contains(toMdm + "stop\"; } " + handler));
    assertNull(d.answer("main", "6"));
    call(d, "mdm", "MN:FFSM", "7", "");
    assertEquals("true", d.answer("main", "6"));

    // CEDH unregisters main, so mdm's next text reaches no main script.
    call(d, "main", "MN:CEDH", "8", "");
    assertEquals("true", d.answer("main", "8"));
    call(d, "mdm", "MN:NEDH", "9", "nobody");
    assertFalse(d.out.stream().anyMatch(l -> l.startsWith("script main:") && l.contains("nobody")));
  }

  @Test
  public void pauseResumeAndRestartTellTheMdmPage() throws Exception {
    AppDriver d = AppDriver.started();
    // Each lifecycle step sets MAIN_APP_ACTIVE on mdm: pause sets false, and resume and restart
    // set true. stop writes no such line, so the last match after it is null.
    String[][] steps = {{"pause", "false"}, {"resume", "true"}, {"pause", "false"}, {"stop", null}, {"restart", "true"}};
    for (String[] step : steps) {
      int from = d.out.size();
      d.run("lifecycle " + step[0]);
      String last = since(d, from).stream().filter(l -> l.startsWith("script mdm: if (window.MDMEngine) { window.MDMEngine.MAIN_APP_ACTIVE = "))
          .reduce((a, b) -> b).orElse(null);
      assertEquals(step[0], step[1] == null ? null : "script mdm: if (window.MDMEngine) { window.MDMEngine.MAIN_APP_ACTIVE = " + step[1] + "; }", last);
    }
  }
}
