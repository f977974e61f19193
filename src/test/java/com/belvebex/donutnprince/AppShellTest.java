/*
 * Drives ProjectZeroActivity and the library's AbacusWebViewActivity through AppDriver, then
 * checks the lines it prints: page loads, scripts run in each named web view, views shown or
 * hidden, dialogs, notifications and finishing. Each test builds a command with cmd and sends it
 * to a named web view through AppDriver.run, which calls that page's JavaScript interface. The
 * app's reply is read back with AppDriver.answer by callerID, so each command in a test gets its
 * own callerID. A new AppDriver clears the app's singletons, so any state seen after a restart
 * must have come from storage.
 */
package com.belvebex.donutnprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import app.response.AppConfig;
import app.webbridge.FileUtils;
import app.webbridge2.AppState;
import biz.source_code.base64Coder.Base64Coder;
import hk.com.torvoria.android.lib.ACEng;
import hk.com.torvoria.android.lib.AbacusWebViewActivity;
import hk.com.torvoria.android.lib.logic.ProjectZeroLogicController;

/** The app shell: start, agreement, menus, PZ data, login backup, DN commands, errors, push. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppShellTest {
  /**
   * One parent (userUID 9) with two kids: Amy (11) has no reading pen and Ben (12) has one. Tests
   * rely on 11 being the first kid, and on Ben's pen leading to the Parents module.
   */
  static final String USER = "{\"userUID\":9,\"kidList\":[{\"userUID\":11,\"engName\":\"Amy\",\"readingPen\":false},"
      + "{\"userUID\":12,\"engName\":\"Ben\",\"readingPen\":true}]}";

  /**
   * Builds a user token as DN:SUT expects one: ACEng.EAMS2 on the text, then ACEng.EABM on its
   * UTF-8 bytes, then Base64.
   */
  static String token(String plain) throws Exception {
    return new String(Base64Coder.encode(ACEng.EABM(ACEng.EAMS2(plain).getBytes("UTF-8"))));
  }

  /**
   * Undoes token's layers in reverse order: Base64 decode, then DABM, then DAMS2 on the UTF-8
   * text.
   */
  static String plainToken(String token) throws Exception {
    return ACEng.DAMS2(new String(ACEng.DABM(Base64Coder.decode(token)), "UTF-8"));
  }

  /**
   * The request is pasted in unescaped, so a request holding quotes must escape them itself, as
   * the SYPD call below does.
   */
  static String cmd(String command, String callerId, String request) {
    return "{\"command\":\"" + command + "\",\"callerID\":\"" + callerId + "\",\"nativeRequest\":\"" + request + "\"}";
  }

  static boolean printed(AppDriver d, String start) {
    // out is a synchronized list that the JavaBridge threads also print into, so streaming over it
    // must hold its lock.
    synchronized (d.out) {
      return d.out.stream().anyMatch(l -> l.startsWith(start));
    }
  }

  @Test
  public void firstRunUnzipsAndShowsLoginLaterRunsSkipTheUnzip() throws Exception {
    // First run on empty storage: the library's files are extracted, which shows as the dialog
    // page's progress reaching 100 and initAba.xml appearing.
    AppDriver d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    assertTrue(printed(d, "script dialog: AbacusWindowDialogController.updateProgress(100)"));
    assertTrue(new File(AppConfig.storageDir, "initAba.xml").exists());
    assertTrue(d.out.contains("load login: file://" + AppConfig.storageDir + "/index.html"));
    assertTrue(d.out.contains("shown login"));
    // local pages may read local files, but no other origin
    for (WebView view : d.webViews().values()) assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
    d.close();

    // A second driver on the same storage must find the files already extracted, so no progress
    // script runs.
    d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    assertFalse(printed(d, "script dialog: AbacusWindowDialogController.updateProgress"));
    assertTrue(d.out.contains("shown login"));
    d.close();

    // an older extracted version is replaced
    FileUtils.writeText(new File(AppConfig.storageDir, "f.m"), "0.9.0.0", false);
    // With f.m holding an older version, start-up extracts again.
    d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    assertTrue(printed(d, "script dialog: AbacusWindowDialogController.updateProgress(100)"));
  }

  @Test
  public void newerAgreementIsShownUntilAccepted() throws Exception {
    AppDriver d = AppDriver.started();
    // Writes a newer agreement version and its page through the app's file command, so the next
    // start shows the agreement instead of the login view.
    d.run("main " + cmd("ABACOM:WF", "1", "%APPDATA%/agreement/version.txt|" + Base64Coder.encodeString("3\n") + "|false"));
    d.run("main " + cmd("ABACOM:WF", "2", "%APPDATA%/agreement/agreement.html|" + Base64Coder.encodeString("<p>terms</p>") + "|false"));

    d.run("relaunch");
    // start prints the storage line before its first settle, so its last occurrence marks where
    // the relaunched run's output begins.
    int from = d.out.lastIndexOf("storage: " + AppConfig.storageDir);
    assertTrue(d.out.subList(from, d.out.size()).contains("load main: file://" + AppConfig.storageDir + "/agreement/agreement.html"));
    assertFalse(d.out.subList(from, d.out.size()).contains("shown login"));

    // LI:AA with true accepts the agreement: its version goes to accepted.m, and the index page
    // and login view follow.
    d.run("main " + cmd("ABACOM:LI:AA", "3", "true"));
    assertEquals("3", FileUtils.readText(new File(AppConfig.storageDir, "accepted.m")));
    assertTrue(d.out.subList(from, d.out.size()).contains("load main: file://" + AppConfig.storageDir + "/index.html"));
    assertTrue(d.out.subList(from, d.out.size()).contains("shown login"));
  }

  @Test
  public void menusFollowModulesUsersAndMessages() throws Exception {
    AppDriver d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    String menu = d.out.stream().filter(l -> l.startsWith("script bottom: MenuController.loadMenu('")).reduce((a, b) -> b).get();
    // "script bottom: MenuController.loadMenu('" is 15 + 25 = 40 characters, so the Base64 menu
    // config starts at index 40 and ends at the next quote.
    String config = Base64Coder.decodeString(menu.substring(40, menu.indexOf("'", 40)));
    assertTrue(config.contains("\"Kids\"") && config.contains("\"Parents\""));

    d.run("main " + cmd("ABACOM:PZ:SUD", "1", Base64Coder.encodeString(USER)));
    // Gives the app's background work 700 ms of real and looper time, so the user info is in place
    // before the user menu asks for it.
    d.waitFor(700);
    d.run("top changeUser");
    assertTrue(d.out.contains("shown user"));
    assertTrue(printed(d, "script user: MenuController.loadUser('" + Base64Coder.encodeString(
        new com.google.gson.Gson().toJson(ProjectZeroLogicController.getInstance().getUserInfo().kidList))));
    // Selecting Ben (12) hides the user menu, and because he has a reading pen the Parents module
    // opens.
    d.run("user selectUser:12");
    assertTrue(d.out.contains("hidden user"));
    assertEquals(12, ProjectZeroLogicController.getInstance().getSelectedKid().userUID);
    // Ben has a reading pen: the Parents module opens
    assertTrue(printed(d, "load main: file://" + AppConfig.storageDir + "/index.html"));
    assertEquals("Parents", d.app().coreView.getModuleName());

    d.run("top changeUser");
    d.run("user closeUserMenu");
    assertTrue(d.out.lastIndexOf("hidden user") > d.out.lastIndexOf("shown user"));

    // while changes are barred (DN:SMC false) the menus change nothing
    int before = d.out.size();
    d.run("main " + cmd("ABACOM:DN:SMC", "2", "false|"));
    d.run("bottom changeModule:Kids");
    assertFalse(d.out.subList(before, d.out.size()).stream().anyMatch(l -> l.startsWith("script bottom: MenuController.loadMenu")));
    d.run("main " + cmd("ABACOM:DN:SMC", "3", "true|"));
    d.run("bottom changeModule:Kids");
    assertTrue(d.out.subList(before, d.out.size()).stream().anyMatch(l -> l.startsWith("script bottom: MenuController.loadMenu")));
  }

  @Test
  public void pzDataCommands() throws Exception {
    AppDriver d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    d.run("main " + cmd("ABACOM:PZ:GUD", "1", ""));
    // Before any user info is set, GUD answers with Base64 of an empty JSON object.
    assertEquals(Base64Coder.encodeString("{}"), d.answer("main", "1"));

    d.run("main " + cmd("ABACOM:PZ:SUD", "2", Base64Coder.encodeString(USER)));
    assertEquals("true", d.answer("main", "2"));
    d.waitFor(700);
    d.run("main " + cmd("ABACOM:PZ:GUD", "3", ""));
    assertTrue(Base64Coder.decodeString(d.answer("main", "3")).contains("\"engName\":\"Ben\""));
    // the first kid is selected once the user info arrives
    d.run("main " + cmd("ABACOM:PZ:GSK", "4", ""));
    assertTrue(Base64Coder.decodeString(d.answer("main", "4")).contains("\"userUID\":11"));

    // The token's plain text "a_42_b_7" carries 42, which GCLUID then answers.
    d.run("main " + cmd("ABACOM:DN:SUT", "5", token("a_42_b_7") + "|"));
    d.run("main " + cmd("ABACOM:PZ:GCLUID", "6", ""));
    assertEquals("42", d.answer("main", "6"));

    d.run("main " + cmd("ABACOM:PZ:SUID", "7", "user-42"));
    d.run("main " + cmd("ABACOM:PZ:LE", "8", "opened"));
    // FirebaseAnalytics is listed among AppDriver's singletons, and its userId and events fields
    // are read directly here.
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    assertEquals("user-42", analytics.userId);
    assertTrue(analytics.events.contains("opened"));

    d.run("main " + cmd("ABACOM:PZ:SHS", "9", Base64Coder.encodeString("{\"headlines\":[{\"header\":\"News\",\"content\":\"Hi\"}]}")));
    assertTrue(printed(d, "script message: MenuController.showMessages('"));
    assertTrue(d.out.contains("shown message"));
    // The messages menu hides on its own; 5.5 s of waiting is enough for it to go.
    d.waitFor(5500);
    assertTrue(d.out.contains("hidden message"));

    // CPZLV sent from the login page hides that view and blanks it with about:blank.
    d.run("login " + cmd("ABACOM:PZ:CPZLV", "10", ""));
    assertTrue(d.out.contains("hidden login"));
    assertTrue(d.out.contains("load login: about:blank"));
  }

  @Test
  public void loginIsKeptAcrossRestarts() throws Exception {
    AppDriver d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    d.run("main " + cmd("ABACOM:DN:SUT", "1", token("a_42_b_7") + "|"));
    d.run("main " + cmd("ABACOM:PZ:SUD", "2", Base64Coder.encodeString(USER)));
    d.waitFor(700);
    // Stored in memory only; after pause and stop the app writes lbk.dat, and the value must
    // survive the next driver clearing every singleton.
    AppState.getInstance().storage.put("note", "kept");
    d.run("lifecycle pause");
    d.run("lifecycle stop");
    assertTrue(new File(AppConfig.storageDir, "lbk.dat").exists());
    d.run("lifecycle destroy");

    // A fresh driver on the same storage stands in for a new process.
    d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    assertEquals("kept", AppState.getInstance().storage.get("note"));
    d.run("main " + cmd("ABACOM:DN:GUT", "3", ""));
    // "a_42_b_7" split on "_" gives a, 42, b, 7, so index 1 is 42 and index 3 is 7.
    String[] parts = plainToken(d.answer("main", "3")).split("_");
    assertEquals("42", parts[1]);
    assertEquals("7", parts[3]);
    // The restored user info brings back both kids, with the first one (11) selected again.
    assertEquals(11, ProjectZeroLogicController.getInstance().getSelectedKid().userUID);
    assertEquals(2, ProjectZeroLogicController.getInstance().getUserInfo().kidList.size());
  }

  @Test
  public void dnCommandsAnswerThemselves() throws Exception {
    AppDriver d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    d.run("main " + cmd("ABACOM:DN:GUT", "1", ""));
    // With no token set, GUT answers an empty string.
    assertEquals("", d.answer("main", "1"));
    d.run("main " + cmd("ABACOM:DN:SUT", "2", token("a_42_b_7") + "|"));
    assertEquals("true", d.answer("main", "2"));

    // The value saved by SASFNV under "0" is what LAS answers next.
    d.run("main " + cmd("ABACOM:DN:SASFNV", "3", "0|abc"));
    assertEquals("success", d.answer("main", "3"));
    d.run("main " + cmd("ABACOM:LAS", "4", ""));
    assertEquals("abc", d.answer("main", "4"));

    d.run("main " + cmd("ABACOM:DN:SYPD", "5", "{\\\"width\\\":100,\\\"height\\\":200,\\\"top\\\":10,\\\"bottom\\\":-1,\\\"left\\\":0,\\\"right\\\":-1}"));
    assertEquals("true", d.answer("main", "5"));
    // SDO with 2 switches the activity to sensor landscape.
    d.run("main " + cmd("ABACOM:DN:SDO", "6", "2|"));
    assertEquals("true", d.answer("main", "6"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, d.activity.getRequestedOrientation());
    d.run("main " + cmd("ABACOM:DN:SRVBK", "7", ""));
    assertEquals("true", d.answer("main", "7"));
    d.run("main " + cmd("ABACOM:DN:GMDT", "8", ""));
    assertEquals("", d.answer("main", "8"));

    // RLA resets the app: token and storage go, the pages reload
    AppState.getInstance().storage.put("k", "v");
    // Only lines printed after RLA are checked, so the index page loaded at start-up can't satisfy
    // them.
    int before = d.out.size();
    d.run("main " + cmd("ABACOM:DN:RLA", "9", ""));
    assertTrue(AppState.getInstance().storage.isEmpty());
    assertTrue(d.out.subList(before, d.out.size()).contains("load main: about:blank"));
    assertTrue(d.out.subList(before, d.out.size()).contains("load main: file://" + AppConfig.storageDir + "/index.html"));
    d.run("main " + cmd("ABACOM:DN:GUT", "10", ""));
    assertEquals("", d.answer("main", "10"));
  }

  @Test
  public void errorsReachThePageOrAnAlert() throws Exception {
    AppDriver d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    String message = Base64Coder.encodeString("Action not supported at Android !");
    // no error hook: the alert in the dialog view
    d.run("main " + cmd("ABACOM:DN:UNM", "1", ""));
    // With no error hook set, the error goes to the dialog view's nativeRespond element as the
    // Base64 message followed by "|".
    assertTrue(printed(d, "script dialog: if ( document.getElementById(\"nativeRespond\") ) { document.getElementById(\"nativeRespond\").innerHTML = \"" + message + "|"));
    d.run("dialog " + cmd("ABACOM:x:ABC", "0", ""));
    // returnError: AbacusNative.nativeCallBack
    d.run("main {\"command\":\"ABACOM:DN:UNM\",\"callerID\":\"2\",\"returnError\":\"true\"}");
    assertTrue(d.out.contains("script main: if (window && window.AbacusNative && window.AbacusNative.nativeCallBack) { AbacusNative.nativeCallBack(\"2\", \"" + message + "\", \"\"); }"));
    // after SNEH the page's onnativeerror
    d.run("main " + cmd("ABACOM:DN:SNEH", "3", ""));
    d.run("main " + cmd("ABACOM:ZZ", "4", ""));
    assertTrue(d.out.contains("script main: window.onnativeerror('UnknownException', '" + Base64Coder.encodeString("No Suitable Commands is found !") + "');"));
  }

  @Test
  public void deniedPermissionsEndTheActivity() throws Exception {
    AppDriver d = new AppDriver();
    // Permissions are denied, so start-up ends in a dialog with one button, and pressing it
    // finishes the activity.
    d.start(ProjectZeroActivity.class, true);
    assertTrue(d.out.contains("dialog: D&P | 初始化失敗 | 是"));
    d.run("press 是");
    assertTrue(d.out.contains("finishing"));
    // an interrupted request (empty results) is a denial too
    for (Class<? extends Activity> activity : Arrays.asList(ProjectZeroActivity.class, AbacusWebViewActivity.class)) {
      d = new AppDriver();
      d.start(activity, true);
      int from = d.out.size();
      // Empty permission and result arrays, as an interrupted request gives, must also lead to a
      // dialog and never to the main page loading.
      d.activity.onRequestPermissionsResult(100, new String[0], new int[0]);
      d.settle();
      assertTrue(d.out.subList(from, d.out.size()).stream().anyMatch(l -> l.startsWith("dialog: ")));
      assertFalse(d.out.subList(from, d.out.size()).stream().anyMatch(l -> l.startsWith("load main: ")));
    }
  }

  @Test
  public void libraryActivityStartsToItsFirstPage() throws Exception {
    AppDriver d = new AppDriver();
    d.start(AbacusWebViewActivity.class, false);
    assertTrue(printed(d, "script dialog: AbacusWindowDialogController.updateProgress(100)"));
    assertTrue(d.out.contains("load main: file://" + AppConfig.storageDir + "/index.html"));
    // the menu bars are ProjectZeroActivity's: none covers this activity's page
    assertFalse(d.out.stream().anyMatch(l -> l.matches("shown (top|bottom|user|message)")));
  }

  @Test
  public void pushBindStoresTheTokenAndNotificationsOpenTheApp() throws Exception {
    AppDriver d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    // AppDriver.broadcast turns errorCode=int:0 into an int extra and leaves the others as
    // strings; a successful bind stores channelId as AppConfig.defaultKey.
    d.run("broadcast com.baidu.android.pushservice.action.RECEIVE method=bind errorCode=int:0 channelId=chan-1");
    assertEquals("chan-1", AppConfig.defaultKey);
    d.run("broadcast com.baidu.android.pushservice.action.notification.ARRIVED title=Hello description=World");
    assertTrue(d.out.contains("notification: Hello | World"));
    android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    // The arrived notification's content intent must target ProjectZeroActivity, so tapping it
    // opens the app.
    android.app.Notification n = org.robolectric.Shadows.shadowOf(manager).getAllNotifications().get(0);
    assertEquals(ProjectZeroActivity.class.getName(),
        org.robolectric.Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
  }
}
