/*
 * Exercises the media commands from the main view: images and audio shown in the media web view,
 * files opened with other apps, image compression, the file chooser, sound recording and the QR
 * scanner with its dialogs. Each test starts its own AppDriver, sends commands with send and reads
 * answers with answer. answer polls because several commands reply only after later work, such as
 * a recording, an activity result or a dialog press. Results are checked in the driver's printed
 * lines, where last picks the newest line with a prefix. They are also checked through Robolectric
 * shadows for intents and dialogs, and in files under AppConfig.storageDir, whose format and size
 * ImageIO reads back.
 */
package com.belvebex.donutnprince;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import app.response.AppConfig;
import app.ui.ConfirmationDialog;
import app.ui.SingleButtonAlertDialog;
import biz.source_code.base64Coder.Base64Coder;
import stubs.http.ServerStandIn;

/** Media view, open and compress files, file chooser, sound recording and QR scanning. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MediaTest {

  private static void send(AppDriver d, String id, String command, String request) throws Exception {
    // The test chooses the id, and answer uses it to find the reply. The command may carry its own
    // prefix, such as SN: or YN:.
    d.run("main {\"command\":\"ABACOM:" + command + "\",\"callerID\":\"" + id + "\",\"nativeRequest\":\"" + request + "\"}");
  }

  /** The answer, waiting up to 5 s for it (a recording ends after the microphone's read). */
  private static String answer(AppDriver d, String id) {
    // Makes up to 50 tries 100 ms apart and stops as soon as an answer appears; it returns null if
    // none came.
    for (int i = 0; i < 50 && d.answer("main", id) == null; i++) d.waitFor(100);
    return d.answer("main", id);
  }

  private static String last(AppDriver d, String prefix) {
    String found = null;
    // Iterates over a snapshot array so lines added meanwhile cannot disturb the loop. The last
    // match wins, so a newer line replaces an older one with the same prefix.
    for (String line : d.out.toArray(new String[0])) {
      if (line.startsWith(prefix)) found = line;
    }
    return found;
  }

  private static File png(String name, int width, int height) throws Exception {
    File file = new File(AppConfig.storageDir, name);
    // Writes a black RGB PNG of the given size under storageDir, the folder %APPDATA% in requests
    // points at.
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    return file;
  }

  /** Format and size of an image file, read by the JDK. */
  private static String image(File file) throws Exception {
    try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
      // The reader is chosen from the file's content and not its name, so the format checks below
      // really prove the output is JPEG.
      ImageReader reader = ImageIO.getImageReaders(in).next();
      reader.setInput(in);
      return reader.getFormatName() + " " + reader.getWidth(0) + "x" + reader.getHeight(0);
    }
  }


  @Test
  public void mediaViewShowsImageAndSound_saveAsksForImagesOnly() throws Exception {
    AppDriver d = AppDriver.started();
    png("photo.png", 40, 30);
    send(d, "1", "OFWIA", "%APPDATA%/photo.png|true|true");
    assertEquals("true", answer(d, "1"));
    String load = last(d, "load media: file:///android_asset/windowdialog/media.html?data=");
    String context = Base64Coder.decodeString(load.substring(load.indexOf("data=") + 5));
    assertTrue(context, context.contains("\"path\":\"%APPDATA%/photo.png\""));
    assertTrue(context, context.contains("\"url\":\"file://" + new File(AppConfig.storageDir, "photo.png").getCanonicalPath() + "\""));
    assertTrue(d.out.contains("shown media"));
    // Yes then inserts it with MediaStore.Images.Media.insertImage, which needs Robolectric's native
    // graphics (ImageDecoder): the start command shows it, this test runs on every machine.
    d.run("press buttonsave");
    // Pressing save on an image asks first. The dialog view gets the question and the two button
    // labels, each Base64-encoded and joined by '|', and then showConfirm runs.
    String ask = "script dialog: if ( document.getElementById(\"nativeRespond\") ) { document.getElementById(\"nativeRespond\").innerHTML = \""
        + Base64Coder.encodeString("保存相片？") + "|" + Base64Coder.encodeString("是") + "|" + Base64Coder.encodeString("否")
        + "\"; } AbacusWindowDialogController.showConfirm();";
    assertEquals(ask, last(d, "script dialog: "));
    d.run("press buttonclose");
    assertFalse(d.webViews().get("media").isShown());
    // Remembers the line count so that only later lines are searched: saving the mp4 must not ask
    // the question again.
    int asked = d.out.size();
    send(d, "9", "OFWIA", "%APPDATA%/clip.mp4|false|true");
    d.run("press buttonsave");
    assertFalse(d.out.subList(asked, d.out.size()).contains(ask));

    // A path with no flags plays as audio. The bar loads audio.html with rate and volume 1.0 and
    // autoplay on.
    send(d, "2", "OFWIA", "%APPDATA%/song.mp3");
    assertEquals("true", answer(d, "2"));
    d.waitFor(400); // playAudio opens the bar after 200 ms
    load = last(d, "load media: ");
    assertTrue(load, load.contains("/windowdialog/audio.html?data="));
    context = Base64Coder.decodeString(load.substring(load.indexOf("data=") + 5));
    assertTrue(context, context.contains("\"playBackRate\":\"1.0\"") && context.contains("\"volume\":\"1.0\"")
        && context.contains("\"autoPlay\":\"true\"") && context.contains("song.mp3"));
    assertEquals("shown media", last(d, "shown media"));
    // CMV clears the media view to about:blank and hides it.
    send(d, "3", "CMV", "");
    assertEquals("true", answer(d, "3"));
    assertEquals("about:blank", shadowOf(d.webViews().get("media")).getLastLoadedUrl());
    assertFalse(d.webViews().get("media").isShown());
  }

  @Test
  public void openWithDefaultApp_compressImage() throws Exception {
    AppDriver d = AppDriver.started();
    File photo = png("big.png", 400, 300);
    // OFWDA starts ACTION_VIEW on a file URI with FLAG_ACTIVITY_NEW_TASK, and the type follows the
    // extension: .png gives image/png, .mp4 gives video/mp4.
    send(d, "1", "OFWDA", "%APPDATA%/big.png");
    assertEquals("true", answer(d, "1"));
    Intent view = shadowOf(d.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.fromFile(photo), view.getData());
    assertEquals("image/png", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // OFFWDA still answers true and starts the view for a path that does not exist.
    send(d, "2", "OFFWDA", "/no/such/clip.mp4");
    assertEquals("true", answer(d, "2"));
    view = shadowOf(d.activity).getNextStartedActivity();
    assertEquals("file:///no/such/clip.mp4 video/mp4", view.getData() + " " + view.getType());
    // no app views the file: the page gets the error
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // checkActivities(true) makes the start fail when nothing resolves the intent. With
    // returnError set, the callback then carries a non-empty error and an empty answer.
    d.run("main {\"command\":\"ABACOM:OFWDA\",\"callerID\":\"5\",\"returnError\":\"true\",\"nativeRequest\":\"/x/a.png\"}");
    String error = last(d, "script main: ");
    assertTrue(error, error.matches(".*AbacusNative\\.nativeCallBack\\(\"5\", \"[^\"]+\", \"\"\\); }"));

    // fits 100 x 100 keeping the aspect ratio; CJPG keeps the size
    send(d, "3", "CI", "%APPDATA%/big.png|%APPDATA%/out/small.jpg|100|100|70");
    File small = new File(AppConfig.storageDir, "out/small.jpg");
    // CI reads src|dest|maxWidth|maxHeight|quality. A 400x300 image scaled to fit 100x100 uses
    // factor 0.25 and becomes 100x75, written as JPEG into the new out folder. The answer is the
    // Base64 absolute path.
    assertEquals(Base64Coder.encodeString(small.getAbsolutePath()), answer(d, "3"));
    assertEquals("JPEG 100x75", image(small));
    // CJPG reads src|dest|quality and only re-encodes, so the size stays 400x300.
    send(d, "4", "CJPG", "%APPDATA%/big.png|%APPDATA%/same.jpg|50");
    assertNotNull(answer(d, "4"));
    assertEquals("JPEG 400x300", image(new File(AppConfig.storageDir, "same.jpg")));

  }

  @Test
  public void fileChooserBringsThePickedPathBack() throws Exception {
    AppDriver d = AppDriver.started();
    // OFC 2 asks for images and OFC 1 for video. The started intent is a chooser wrapping
    // ACTION_PICK, and no answer comes until the result arrives.
    send(d, "7", "OFC", "2");
    Intent chooser = shadowOf(d.activity).getNextStartedActivityForResult().intent;
    Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_PICK + " image/*", chooser.getAction() + " " + pick.getAction() + " " + pick.getType());
    assertEquals(null, d.answer("main", "7"));
    // The driver feeds back a picked path, and the page gets that path in Base64.
    d.run("result 2 /sdcard/DCIM/cat.jpg");
    assertEquals(Base64Coder.encodeString("/sdcard/DCIM/cat.jpg"), answer(d, "7"));

    send(d, "8", "OFC", "1");
    pick = shadowOf(d.activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("video/*", pick.getType());

    // a document URI has no DATA column: its own path comes back
    Robolectric.setupContentProvider(Documents.class, "docs");
    // Registers Documents under the authority docs. Its cursor has no DATA column, so the answer
    // falls back to the URI's own path.
    send(d, "9", "OFC", "2");
    d.run("result 2 content://docs/document/image:7");
    assertEquals(Base64Coder.encodeString("/document/image:7"), answer(d, "9"));
  }

  /** A documents provider: one row, with a display name and no DATA column. */
  public static class Documents extends ContentProvider {
    public boolean onCreate() { return true; }
    /**
     * Ignores every argument and always returns the same single row with a display name. The write
     * methods below change nothing.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[] {"cat.jpg"});
      return cursor;
    }
    public String getType(Uri uri) { return "image/jpeg"; }
    public Uri insert(Uri uri, ContentValues values) { return null; }
    public int delete(Uri uri, String selection, String[] args) { return 0; }
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Test
  public void recordsWavAndMp3_answersInBase64() throws Exception {
    AppDriver d = AppDriver.started();
    // SN:PS is sent first and answers true before the recording starts.
    send(d, "1", "SN:PS", "");
    assertEquals("true", answer(d, "1"));
    // Starts a WAV recording to a path whose rec folder does not exist yet.
    send(d, "2", "SN:SR", "%APPDATA%/rec/voice.wav");
    assertEquals("true", answer(d, "2"));
    d.waitFor(500); // the microphone delivers its silence in real time
    send(d, "3", "SN:STR", "");
    File wav = new File(AppConfig.storageDir, "rec/voice.wav");
    // Stopping answers with the Base64 absolute path of the finished file.
    assertEquals(Base64Coder.encodeString(wav.getAbsolutePath()), answer(d, "3"));
    byte[] bytes = Files.readAllBytes(wav.toPath());
    ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    // The data length is everything after a 44-byte header and must be even, since samples are
    // 16-bit. The RIFF size is 36 plus the data length. Format 1 is PCM, with 1 channel at 16000
    // Hz, a byte rate of 32000 (16000 × 2), block align 2 and 16 bits per sample.
    int data = bytes.length - 44;
    assertTrue(data > 0 && data % 2 == 0);
    assertEquals("RIFF" + (36 + data) + "WAVE", new String(bytes, 0, 4) + header.getInt(4) + new String(bytes, 8, 4));
    assertEquals("1 1 16000 32000 2 16", header.getShort(20) + " " + header.getShort(22) + " " + header.getInt(24)
        + " " + header.getInt(28) + " " + header.getShort(32) + " " + header.getShort(34));
    assertEquals("data" + data, new String(bytes, 36, 4) + header.getInt(40));
    // No .raw file may be left beside the wav.
    assertFalse(new File(wav.getPath() + ".raw").exists());
    // CPF with no path answers the last recording's bytes in Base64. For a file that does not
    // exist it answers empty.
    send(d, "4", "SN:CPF", "");
    assertArrayEquals(bytes, Base64Coder.decode(answer(d, "4")));
    send(d, "5", "SN:CPF", "%APPDATA%/rec/none.wav");
    assertEquals("", answer(d, "5"));

    // SMP3M true makes the next recording MP3. The file must be over 400 bytes and begin with the
    // bytes ff fb.
    send(d, "6", "SMP3M", "true");
    assertEquals("true", answer(d, "6"));
    send(d, "7", "SN:SR", "%APPDATA%/rec/voice.mp3");
    d.waitFor(300);
    send(d, "8", "SN:STR", "");
    assertNotNull(answer(d, "8"));
    byte[] mp3 = Files.readAllBytes(new File(AppConfig.storageDir, "rec/voice.mp3").toPath());
    assertTrue(mp3.length > 400);
    assertEquals("fffb", String.format("%02x%02x", mp3[0], mp3[1])); // MPEG-1 layer III frame

    // stopping with nothing recording is an error to the page
    d.run("main {\"command\":\"ABACOM:SN:STR\",\"callerID\":\"9\",\"returnError\":\"true\"}");
    // The error text arrives Base64-encoded as the first callback argument, with an empty answer.
    assertTrue(last(d, "script main: ").contains("AbacusNative.nativeCallBack(\"9\", \""
        + Base64Coder.encodeString("No recording is running") + "\", \"\")"));
  }

  @Test
  public void audioBarPlaybackSettings_clearPageStopsIt() throws Exception {
    AppDriver d = AppDriver.started();
    // SPBR and SV store a rate of 1.5 and a volume of 0.25, and GPBR reads the rate back. OAR's
    // audio bar then uses both values, with autoplay false taken from the request's second field.
    send(d, "1", "SPBR", "1.5");
    send(d, "2", "SV", "0.25");
    send(d, "3", "GPBR", "");
    assertEquals("true true 1.5", answer(d, "1") + " " + answer(d, "2") + " " + answer(d, "3"));
    send(d, "4", "OAR", "http://127.0.0.1/talk.mp3|false");
    assertEquals("true", answer(d, "4"));
    d.waitFor(400);
    String load = last(d, "load media: ");
    String context = Base64Coder.decodeString(load.substring(load.indexOf("data=") + 5));
    assertTrue(context, context.contains("\"audioPath\":\"http://127.0.0.1/talk.mp3\"") && context.contains("\"playBackRate\":\"1.5\"")
        && context.contains("\"volume\":\"0.25\"") && context.contains("\"autoPlay\":\"false\""));
    assertTrue(d.webViews().get("media").isShown());

    // With sound playing, YN:CP hides the media view and calls the page's onsoundstop.
    send(d, "5", "SN:PS", "");
    send(d, "6", "YN:CP", "");
    assertEquals("true", answer(d, "6"));
    assertFalse(d.webViews().get("media").isShown());
    assertEquals("script main: if(window.onsoundstop){window.onsoundstop();}", last(d, "script main: if(window.onsound"));
  }

  @Test
  public void qrScanOnceAndContinuously() throws Exception {
    AppDriver d = AppDriver.started();
    View scanner = d.app().qrControlView;
    Object decoders = d.app().barcodeView.getBarcodeView().getDecoderFactory();
    // The decoder factory's fields, read through AppDriver.get, limit scanning to QR codes decoded
    // as UTF-8.
    assertEquals(Arrays.asList(BarcodeFormat.QR_CODE), AppDriver.get(decoders, "decodeFormats"));
    assertEquals("UTF-8", AppDriver.get(decoders, "characterSet"));
    // SQC shows the scanner for a single scan. The first scan answers in Base64 and hides the
    // scanner, and closing instead answers empty.
    send(d, "1", "SQC", "");
    assertEquals(View.VISIBLE, scanner.getVisibility());
    d.run("scan it's 1");
    assertEquals(Base64Coder.encodeString("it's 1"), answer(d, "1"));
    assertEquals(View.INVISIBLE, scanner.getVisibility());
    send(d, "2", "SQC", "");
    d.run("press buttonclose");
    assertEquals("", answer(d, "2"));
    assertEquals(View.INVISIBLE, scanner.getVisibility());

    // Continuous mode: after SQREXINIT and SQREXSC with a room name, each scan goes to
    // nativeScanningCallBack as two quoted JS strings, with quote and backslash escaped. A scan
    // made while the page is still deciding is dropped, so the last pushed line keeps a\\b.
    send(d, "3", "SQREXINIT", "");
    assertEquals("true", answer(d, "3"));
    send(d, "4", "SQREXSC", "room'7");
    assertEquals("true", answer(d, "4"));
    d.run("scan a\\b");
    d.run("scan ignored while the page decides");
    String pushed = "script main: if (window.CameraController  && window.CameraController.nativeScanningCallBack) { CameraController.nativeScanningCallBack(";
    assertEquals(pushed + "'room\\'7', 'a\\\\b'); }", last(d, pushed));

    // the dialogs' images are fetched from the web
    File www = Files.createTempDirectory("www").toFile();
    // A local server serves a 4x4 PNG for the dialogs' avatar, and the waits give the fetch time
    // to finish.
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(www, "a.png"));
    ServerStandIn server = new ServerStandIn(www, 0);
    String image = "http://127.0.0.1:" + server.port() + "/a.png";
    // A SHOW_MESSAGE dialog shows its text. Pressing Next answers true, and scanning resumes for
    // the room.
    send(d, "5", "SQREXIM", "SHOW_MESSAGE|Next|Well done|" + image + "|OK");
    assertTrue(last(d, "dialog: ").contains("Well done"));
    d.waitFor(500);
    assertEquals(4, ((BitmapDrawable) ((SingleButtonAlertDialog) ShadowDialog.getLatestDialog()).avatarView.getDrawable()).getBitmap().getWidth());
    d.run("press Next");
    assertEquals(Base64Coder.encodeString("true"), answer(d, "5"));
    d.run("scan second");
    assertEquals(pushed + "'room\\'7', 'second'); }", last(d, pushed));
    send(d, "6", "SQREXIM", "SHOW_INFORMATION|Go|Sub|Info|" + image + "|Btn");
    d.waitFor(500);
    assertEquals(4, ((BitmapDrawable) ((ConfirmationDialog) ShadowDialog.getLatestDialog()).avatarView.getDrawable()).getBitmap().getWidth());
    // The server is stopped only after the avatar has loaded.
    server.stop();
    d.run("press Sub"); // the cancel button shows the sub-title
    assertEquals(Base64Coder.encodeString("false"), answer(d, "6"));

    // SQREXRM with a message waits for OK before answering true and resuming scans. With an empty
    // message it answers true at once.
    send(d, "7", "SQREXRM", "Hold still");
    assertEquals(null, d.answer("main", "7"));
    d.run("press OK");
    assertEquals(Base64Coder.encodeString("true"), answer(d, "7"));
    d.run("scan third");
    assertEquals(pushed + "'room\\'7', 'third'); }", last(d, pushed));
    send(d, "8", "SQREXRM", "");
    assertEquals(Base64Coder.encodeString("true"), answer(d, "8"));
    // Closing ends the session: nativeScanningDoneCallBack gets the room, and the scanner is
    // hidden.
    d.run("press buttonclose");
    assertEquals("script main: if (window.CameraController && window.CameraController.nativeScanningDoneCallBack) { "
        + "CameraController.nativeScanningDoneCallBack('room\\'7', '', ''); }", last(d, "script main: "));
    assertEquals(View.INVISIBLE, scanner.getVisibility());
  }
}
