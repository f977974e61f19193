/*
 * Drives the app's generic page commands through AppDriver and checks each one from the page's
 * side. Commands go in as JSON lines, as if sent from a web view, and the page's replies are read
 * back from the driver's recorded output lines. The helpers build the command JSON and pull two
 * things out of the recorded "script main: " lines: the innerHTML answer for a callerID, or the
 * Base64 error passed to nativeCallBack. Each test starts its own driver and sends commands in
 * order. For dialog commands the test also sends the dialog view's reply, because the main page's
 * answer only comes after it.
 */
package com.belvebex.donutnprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import app.response.AppConfig;
import biz.source_code.base64Coder.Base64Coder;
import hk.com.torvoria.android.lib.ACEng;

/** The generic page commands (ABACOM:&lt;cmd&gt;, PN:EZF): dialogs, files, storage, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageCommandsTest {

  /** Sends a command from the main view; returnError makes errors reach the page. */
  private static void cmd(AppDriver d, String view, String command, String id, String request, boolean returnError) throws Exception {
    // The request is placed into the JSON without escaping, so it must hold no quotes or
    // backslashes; message texts are passed through b64 first for that reason.
    d.run(view + " {\"command\":\"ABACOM:" + command + "\",\"callerID\":\"" + id + "\",\"nativeRequest\":\""
        + request + "\",\"returnError\":\"" + returnError + "\"}");
  }

  private static void cmd(AppDriver d, String command, String id, String request) throws Exception {
    // The usual case is the main view with returnError false, so a failing command answers like
    // any other rather than through the error callback.
    cmd(d, "main", command, id, request, false);
  }

  /** The answers the main page got for that callerID, in order. */
  private static java.util.List<String> answers(AppDriver d, String id) {
    java.util.List<String> found = new java.util.ArrayList<>();
    // A line must both come from the main view and end with this callerID's callback, so answers
    // to other ids or views are ignored.
    String end = "nativeCallBack(\"" + id + "\"); }";
    for (String line : d.out) {
      if (line.startsWith("script main: ") && line.endsWith(end)) {
        // 13 is the length of the marker innerHTML = " (9 letters, two spaces, '=' and a quote),
        // so from points at the answer's first character.
        int from = line.indexOf("innerHTML = \"") + 13;
        found.add(line.substring(from, line.indexOf("\"; }", from)));
      }
    }
    return found;
  }

  private static String answer(AppDriver d, String id) {
    java.util.List<String> found = answers(d, id);
    // Requires exactly one answer, so a command answered twice or never fails here, with the
    // collected list in the message.
    assertEquals("one answer to " + id + ": " + found, 1, found.size());
    return found.get(0);
  }

  /** The error message the page got for that callerID (returnError true). */
  private static String error(AppDriver d, String id) {
    // Only error callbacks carry a second quoted argument after the callerID; the first such line
    // is decoded, and null means the page got no error for that id.
    String start = "AbacusNative.nativeCallBack(\"" + id + "\", \"";
    for (String line : d.out) {
      int at = line.indexOf(start);
      if (line.startsWith("script main: ") && at >= 0) {
        int from = at + start.length();
        return Base64Coder.decodeString(line.substring(from, line.indexOf('"', from)));
      }
    }
    return null;
  }

  private static String b64(String text) {
    return Base64Coder.encodeString(text);
  }

  private static boolean printed(AppDriver d, String text) {
    for (String line : d.out) {
      // Matches a substring of any recorded line from any view, unlike count, which matches the
      // start of a line.
      if (line.contains(text)) return true;
    }
    return false;
  }

  @Test
  public void dialogsAnswerWhenTheDialogPageDoes() throws Exception {
    AppDriver d = AppDriver.started();
    // For SL the first field reaches the dialog page Base64-encoded and the rest as sent; the main
    // page is answered "true" at once and the dialog view is shown.
    cmd(d, "SL", "1", "Wait|true|false");
    assertTrue(printed(d, "innerHTML = \"" + b64("Wait") + "|true|"));
    assertTrue(printed(d, "AbacusWindowDialogController.showLoading();"));
    assertEquals("true", answer(d, "1"));
    assertTrue(d.webViews().get("dialog").isShown());
    cmd(d, "HL", "2", "");
    assertEquals("true", answer(d, "2"));
    assertFalse(d.webViews().get("dialog").isShown());

    // the confirm is answered only when the dialog page answers, and once
    cmd(d, "SC", "3", b64("Sure?") + "|Go|Stay");
    assertTrue(printed(d, "innerHTML = \"" + b64("Sure?") + "|" + b64("Go") + "|" + b64("Stay") + "\"; } AbacusWindowDialogController.showConfirm();"));
    assertTrue(answers(d, "3").isEmpty());
    // The confirm is settled by the dialog view's CBC reply: "0" gives "true" here and "1" gives
    // "false" below, and the dialog is hidden afterwards.
    d.run("dialog {\"command\":\"ABACOM:x:CBC\",\"nativeRequest\":\"0\"}");
    assertEquals("true", answer(d, "3"));
    assertFalse(d.webViews().get("dialog").isShown());
    // Only a message is given here, so the dialog gets no labels from the request; the language
    // test shows which labels are then filled in.
    cmd(d, "SC", "4", b64("Again?"));
    d.run("dialog {\"command\":\"ABACOM:x:CBC\",\"nativeRequest\":\"1\"}");
    assertEquals("false", answer(d, "4"));

    // SAWC's texts are each Base64-encoded for the dialog, and the main page's answer waits for
    // the ABC reply, which answers an empty string.
    cmd(d, "SAWC", "5", "Saved|Fine");
    assertTrue(printed(d, "innerHTML = \"" + b64("Saved") + "|" + b64("Fine") + "\"; } AbacusWindowDialogController.showAlert();"));
    assertTrue(answers(d, "5").isEmpty());
    d.run("dialog {\"command\":\"ABACOM:x:ABC\",\"nativeRequest\":\"\"}");
    assertEquals("", answer(d, "5"));

    cmd(d, "SP", "6", "Your name?");
    assertTrue(printed(d, "innerHTML = \"Your name?\"; } AbacusWindowDialogController.showPrompt();"));
    // The PBC reply is b64(text)|flag and the main page gets the flag as a word followed by the
    // decoded text: flag "1" gives "false|Tom|Ann", and the '|' inside the text survives because
    // it travelled encoded.
    d.run("dialog {\"command\":\"ABACOM:x:PBC\",\"nativeRequest\":\"" + b64("Tom|Ann") + "|1\"}");
    assertEquals("false|Tom|Ann", answer(d, "6"));

    // SOD's options go to the dialog as sent, and OBC's index "2" comes back to the main page
    // unchanged.
    cmd(d, "SOD", "7", "a,b,c");
    assertTrue(printed(d, "innerHTML = \"a,b,c\"; } AbacusWindowDialogController.showOptionDialog();"));
    d.run("dialog {\"command\":\"ABACOM:x:OBC\",\"nativeRequest\":\"2\"}");
    assertEquals("2", answer(d, "7"));
    assertFalse(d.webViews().get("dialog").isShown());
  }

  @Test
  public void filesUnderThePathPrefixes() throws Exception {
    AppDriver d = AppDriver.started();
    File dir = new File(AppConfig.storageDir);
    File a = new File(dir, "t/a.txt");
    // %APPDATA% resolves to AppConfig.storageDir itself. WF takes path|b64 content|append flag:
    // false writes the file and true appends to it.
    cmd(d, "WF", "1", "%APPDATA%/t/a.txt|" + b64("héllo") + "|false");
    cmd(d, "WF", "2", "%APPDATA%/t/a.txt|" + b64(" world") + "|true");
    assertEquals("true", answer(d, "2"));
    assertEquals("héllo world", new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8));
    cmd(d, "RF", "3", "%APPDATA%/t/a.txt");
    assertEquals(b64("héllo world"), answer(d, "3"));
    cmd(d, "RRF", "4", "./t/a.txt");
    assertEquals(b64("héllo world"), answer(d, "4"));
    cmd(d, "GFS", "5", "%APPDATA%/t/a.txt");
    // 12 is the size in bytes, not characters: "héllo world" has 11 characters but é takes two
    // bytes in UTF-8.
    assertEquals("12", answer(d, "5"));
    // The answer is the Base64 of the canonical path, so t/../t collapses to the same path as a.
    cmd(d, "GFCP", "6", "%APPDATA%/t/../t/a.txt");
    assertEquals(b64(a.getCanonicalPath()), answer(d, "6"));
    cmd(d, "SF", "7", "%APPDATA%/t/a.txt|%APPDATA%/t/../t/a.txt");
    assertEquals("true", answer(d, "7"));
    // SFP's last field is set as the file's modification time in milliseconds.
    cmd(d, "SFP", "8", "%APPDATA%/t/a.txt|true|true|1000000000000");
    assertEquals(1000000000000L, a.lastModified());

    // CF copies the folder's contents into the target, not the folder itself, so a.txt lands
    // directly in usrdir/c; %USERDIR% resolves to usrdir under the storage dir.
    cmd(d, "CF", "9", "%APPDATA%/t|%USERDIR%/c");
    assertTrue(new File(dir, "usrdir/c/a.txt").isFile());
    // %TEMP% resolves to .TEMP under the storage dir.
    cmd(d, "REF", "10", "%USERDIR%/c/a.txt|%TEMP%/b.txt");
    assertEquals("true", answer(d, "10"));
    assertTrue(new File(dir, ".TEMP/b.txt").isFile());
    cmd(d, "EF", "11", "%USERDIR%/c/a.txt");
    // EF answers "false" for the source that REF has just moved away.
    assertEquals("false", answer(d, "11"));
    cmd(d, "LF", "12", "%APPDATA%/t");
    assertEquals(b64("[\"a.txt\"]"), answer(d, "12"));

    File zip = new File(dir, ".TEMP/z.zip");
    // CZF takes the zip path first and the source folder second, and answers the Base64 of the
    // zip's canonical path.
    cmd(d, "CZF", "13", "%TEMP%/z.zip|%APPDATA%/t");
    assertEquals(b64(zip.getCanonicalPath()), answer(d, "13"));
    // PN:EZF takes dialog text, two flags, zip and target. The zip keeps the folder name t, so the
    // file comes out at out/t/a.txt; the progress dialog reaches 100 and is hidden.
    cmd(d, "PN:EZF", "14", "Unzipping|true|false|%TEMP%/z.zip|%APPDATA%/out");
    assertTrue(printed(d, "innerHTML = \"" + b64("Unzipping") + "|true|"));
    assertTrue(printed(d, "script dialog: AbacusWindowDialogController.updateProgress(100);"));
    assertEquals(b64(new File(dir, "out").getCanonicalPath()), answer(d, "14"));
    assertEquals("héllo world", new String(Files.readAllBytes(new File(dir, "out/t/a.txt").toPath()), StandardCharsets.UTF_8));
    assertFalse(d.webViews().get("dialog").isShown());

    cmd(d, "DF", "15", "%APPDATA%/out");
    assertEquals("true", answer(d, "15"));
    assertFalse(new File(dir, "out").exists());
  }

  @Test
  public void missingFilesGiveThePageAnError() throws Exception {
    AppDriver d = AppDriver.started();
    // With returnError true the failure arrives as an error callback whose text names the missing
    // file.
    cmd(d, "main", "CF", "1", "%APPDATA%/nope.txt|%APPDATA%/x.txt", true);
    assertTrue(error(d, "1"), error(d, "1").contains("nope.txt"));
    // With returnError false, a read of a missing file answers an empty string and its size
    // answers "0".
    cmd(d, "RF", "2", "%APPDATA%/nope.txt");
    assertEquals("", answer(d, "2"));
    cmd(d, "RRF", "3", "%APPDATA%/nope.txt");
    assertEquals("", answer(d, "3"));
    cmd(d, "GFS", "4", "%APPDATA%/nope.txt");
    assertEquals("0", answer(d, "4"));

    // a rename onto an existing file needs the overwrite flag
    cmd(d, "WF", "5", "%APPDATA%/a.txt|" + b64("A") + "|false");
    cmd(d, "WF", "6", "%APPDATA%/b.txt|" + b64("B") + "|false");
    cmd(d, "main", "REF", "7", "%APPDATA%/a.txt|%APPDATA%/b.txt", true);
    assertTrue(error(d, "7").startsWith("File exists"));
    cmd(d, "REF", "8", "%APPDATA%/a.txt|%APPDATA%/b.txt|true");
    assertEquals("true", answer(d, "8"));
    assertEquals("A", new String(Files.readAllBytes(new File(AppConfig.storageDir, "b.txt").toPath()), StandardCharsets.UTF_8));
    // a move that fails (the target's folder is a file) is an error, not "true"
    cmd(d, "main", "REF", "10", "%APPDATA%/b.txt|%APPDATA%/b.txt/c.txt", true);
    assertTrue(error(d, "10"), error(d, "10").startsWith("Cannot move"));

    // a missing zip: the page hears of it, the progress dialog goes away
    cmd(d, "main", "PN:EZF", "9", "Unzipping|true|false|%APPDATA%/none.zip|%APPDATA%/out", true);
    assertTrue(error(d, "9"), error(d, "9").contains("none.zip"));
    assertFalse(d.webViews().get("dialog").isShown());
    // After the failed unzip the shared command queue is empty, so nothing is left waiting for an
    // answer.
    assertTrue(app.webbridge2.AppState.getInstance().commands.isEmpty());
  }

  @Test
  public void storageSurvivesARestartAndPageDataIsRemoved() throws Exception {
    AppDriver d = AppDriver.started();
    // The value keeps its own '|', since everything after the key is stored as one string.
    cmd(d, "SAS", "1", "k|a|b");
    assertEquals("true", answer(d, "1"));
    cmd(d, "GAS", "2", "k");
    assertEquals("a|b", answer(d, "2"));
    cmd(d, "GAS", "3", "unknown");
    assertEquals("", answer(d, "3"));

    // MN:NEDH writes page data; RPD and CPD remove page data only
    d.run("main {\"command\":\"ABACOM:MN:NEDH\",\"callerID\":\"4\",\"nativeRequest\":\"hello\"}");
    cmd(d, "GAS", "5", "mdmRequestData");
    assertEquals("hello", answer(d, "5"));
    cmd(d, "RPD", "6", "mdmRequestData");
    // k was written by SAS, so RPD leaves it in place, as GAAS shows below.
    cmd(d, "RPD", "7", "k");
    cmd(d, "GAS", "8", "mdmRequestData");
    assertEquals("", answer(d, "8"));
    d.run("main {\"command\":\"ABACOM:MN:NEDH\",\"callerID\":\"9\",\"nativeRequest\":\"again\"}");
    cmd(d, "CPD", "10", "");
    assertEquals("true", answer(d, "10"));
    cmd(d, "GAAS", "11", "");
    // GAAS answers the Base64 JSON of all stored entries; only k remains, so CPD removed the
    // second mdmRequestData but kept k.
    assertEquals(b64("{\"k\":\"a|b\"}"), answer(d, "11"));

    d.run("lifecycle stop");
    // A new driver after "lifecycle stop" still reads k, so SAS values persist beyond the app's
    // run.
    AppDriver again = AppDriver.started();
    cmd(again, "GAS", "12", "k");
    assertEquals("a|b", answer(again, "12"));
  }

  @Test
  public void settingsLanguageAndLocalResources() throws Exception {
    // These preference nodes live outside the test, so their old values are saved first and put
    // back in the finally block.
    Preferences language = Preferences.userRoot().node("abacus/language client");
    Preferences machine = Preferences.userRoot().node("abacus/publicmachine client");
    String oldLanguage = language.get("languageUID", null);
    String oldMachine = machine.get("isPublicMachine", null);
    try {
      AppDriver d = AppDriver.started();
      int menus = count(d, "script bottom: MenuController.loadMenu(");
      cmd(d, "SDL", "1", "3");
      assertEquals("true", answer(d, "1"));
      assertEquals("3", language.get("languageUID", null));
      d.waitFor(800);
      // A language change reloads the bottom menu; the 800 ms wait lets that reload be recorded
      // before counting again.
      assertTrue(count(d, "script bottom: MenuController.loadMenu(") > menus);
      // "x" is refused with an error and the stored language stays "3".
      cmd(d, "main", "SDL", "2", "x", true);
      assertTrue(error(d, "2") != null);
      assertEquals("3", language.get("languageUID", null));
      // the new language is the app's: a confirm without labels gets Chinese ones
      cmd(d, "SC", "3", b64("?"));
      assertTrue(printed(d, "|" + b64("是") + "|" + b64("否") + "\"; } AbacusWindowDialogController.showConfirm();"));

      cmd(d, "SIPM", "4", "true");
      assertEquals("true", machine.get("isPublicMachine", null));
      cmd(d, "GSSID", "5", "");
      // GSSID answers an empty string in this test environment.
      assertEquals("", answer(d, "5"));
      cmd(d, "ESM", "6", "");
      cmd(d, "DSM", "7", "");
      assertEquals("true", answer(d, "7"));
      cmd(d, "LAS", "8", "");
      assertTrue(Base64Coder.decodeString(answer(d, "8")).contains("\"appname\""));

      File res = new File(AppConfig.storageDir, "localResources/sub/resource.acfg");
      res.getParentFile().mkdirs();
      // Writes the resource config encoded with the same ACEng calls the app reads it with,
      // listing g.bin for a and b.
      Files.write(res.toPath(), ACEng.EABM(ACEng.EAMS2("g.bin=a,b").getBytes(StandardCharsets.UTF_8)));
      cmd(d, "LLR", "9", "b");
      File g = new File(res.getParentFile(), "g.bin");
      // LLR for a listed key answers the Base64 file URL of g.bin, next to the config, followed by
      // "|1"; key "c" is not listed and answers "".
      assertEquals(b64("file://" + g.getCanonicalFile().toURI().getPath()) + "|1", answer(d, "9"));
      cmd(d, "LLR", "10", "c");
      assertEquals("", answer(d, "10"));
    } finally {
      restore(language, "languageUID", oldLanguage);
      restore(machine, "isPublicMachine", oldMachine);
    }
  }

  @Test
  public void updateOpensTheStoreAndExitEndsTheApp() throws Exception {
    AppDriver d = AppDriver.started();
    cmd(d, "EA", "1", ""); // the page's first command
    // EA finishes the activity, kills the process and leaves lbk.dat in the storage dir.
    assertTrue(d.out.contains("finishing"));
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    assertTrue(new File(AppConfig.storageDir, "lbk.dat").isFile());
    cmd(d, "UA", "2", "");
    Intent store = shadowOf(d.activity).getNextStartedActivity();
    // UA starts an activity viewing the store page for the app's own package id.
    assertEquals("market://details?id=com.belvebex.donutnprince", store.getDataString());
  }

  private static int count(AppDriver d, String text) {
    int n = 0;
    for (String line : d.out) {
      if (line.startsWith(text)) n++;
    }
    return n;
  }

  private static void restore(Preferences node, String key, String value) {
    // A key that was absent before the test is removed, so the test leaves no new key behind.
    if (value == null) node.remove(key); else node.put(key, value);
  }
}
