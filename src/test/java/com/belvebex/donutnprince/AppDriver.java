package com.belvebex.donutnprince;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.response.AppConfig;
import hk.com.torvoria.android.lib.view.AbacusActivityView;

/**
 * Runs an activity of the app under Robolectric as Android would, and plays the part of the web
 * pages, which Robolectric's WebView cannot run. Each thing the app does is printed as a line and
 * kept in {@link #out}. Used by the start command ({@link StartApp}) and by the tests.
 */
public class AppDriver {
  static AppDriver current;

  private final ConcurrentLinkedQueue<Object[]> events = new ConcurrentLinkedQueue<>();
  public final List<String> out = Collections.synchronizedList(new ArrayList<>());
  public ActivityController<? extends Activity> controller;
  public Activity activity;
  private final Map<Dialog, Boolean> dialogsSeen = new IdentityHashMap<>();
  private final Set<String> shown = new HashSet<>();
  private final Map<Intent, Boolean> intentsSeen = new IdentityHashMap<>();
  private int toasts;
  private int notifications;
  private boolean finishing;
  private Class<? extends Activity> activityClass;
  private boolean denyPermissions;

  /** The app's singletons: a new driver starts them afresh, as a new process would. */
  static final String[] SINGLETONS = {"app.webbridge2.AppState", "app.webbridge2.EBookBridge",
      "app.webbridge2.NetworkApiHandler", "app.webbridge2.AudioRecordHandler", "app.webbridge2.RequestManager",
      "app.webbridge2.LoadManager", "app.webbridge.ToolbarRegistry", "app.webbridge2.MdmManager",
      "app.webbridge2.ChatManager", "app.webbridge2.YpPageLoader", "app.webbridge2.JsBridgeHelper",
      "app.response.SharedInstance", "hk.com.torvoria.android.lib.logic.ProjectZeroLogicController",
      "com.google.firebase.analytics.FirebaseAnalytics"};

  public AppDriver() {
    current = this;
    fresh();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> print("error: " + e));
    devices();
  }

  /** Starts the app's singletons afresh, as a new process does. */
  private static void fresh() {
    // UDP broadcasts (ASN:SBSS) of runs and tests go to this machine only, never to the network
    app.webbridge.UdpBroadcaster.broadcastAddress = "127.0.0.1";
    for (String name : SINGLETONS) {
      try {
        Class<?> c = Class.forName(name);
        for (Field f : c.getDeclaredFields()) {
          if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
            f.setAccessible(true);
            f.set(null, null);
          }
        }
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  static void loaded(WebView view, String url) {
    AppDriver d = current;
    if (d == null) return;
    d.events.add(new Object[] {view, "load", url});
    if (url.contains("windowdialog/dialog.html")) {
      // dialog.html tells the app it has loaded
      d.bridge(view, "abacusCommand", "{\"command\":\"ABACOM:x:IND\",\"nativeRequest\":\"\"}");
    }
  }

  static void evaluated(WebView view, String script) {
    AppDriver d = current;
    if (d != null) d.events.add(new Object[] {view, "script", script});
  }

  /** A new driver with ProjectZeroActivity started and its permissions granted. */
  public static AppDriver started() {
    AppDriver d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
    return d;
  }

  /** Starts the activity from the launcher intent, through its whole start-up lifecycle. */
  public Activity start(Class<? extends Activity> activityClass, boolean denyPermissions) {
    this.activityClass = activityClass;
    this.denyPermissions = denyPermissions;
    finishing = false;
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), activityClass.getName());
    // the library's default folder is on /sdcard, which is the emulated external storage here
    AbacusActivityView.setResourcePath(new File(Environment.getExternalStorageDirectory(), ".Abacus").getPath());
    controller = Robolectric.buildActivity(activityClass, launcher);
    activity = controller.get();
    controller.setup();
    print("storage: " + AppConfig.storageDir);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request != null) {
      int[] results = new int[request.requestedPermissions.length];
      Arrays.fill(results, denyPermissions ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
      if (!denyPermissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
      }
      print("permissions " + (denyPermissions ? "denied" : "granted") + ": " + String.join(",", request.requestedPermissions));
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
    settle();
    return activity;
  }

  /** The app's controller, once the activity view has made it. */
  public app.webbridge2.AppController app() {
    return (app.webbridge2.AppController) get(get(activity, "activityView"), "viewController");
  }

  /** Ends the activity as leaving the app does: pause, stop, destroy. */
  public void close() {
    controller.pause().stop().destroy();
    settle();
  }

  /** Ends the activity as leaving the app does, then starts the app again as a new process, on the same storage. */
  public void relaunch() {
    close();
    fresh();
    start(activityClass, denyPermissions);
  }

  /** The answer the app last gave that view for that callerID, or null. */
  public String answer(String view, String callerId) {
    String tail = "nativeCallBack(\"" + callerId + "\"); }";
    synchronized (out) {
      for (int i = out.size() - 1; i >= 0; i--) {
        String line = out.get(i);
        if (line.startsWith("script " + view + ": ") && line.endsWith(tail)) {
          int start = line.indexOf("innerHTML = \"") + 13;
          return line.substring(start, line.indexOf("\"; }", start));
        }
      }
    }
    return null;
  }

  /** Runs one line of a script (see README). */
  public void run(String line) throws Exception {
    line = line.trim();
    if (line.isEmpty() || line.startsWith("#")) return;
    String[] p = line.split(" ", 2);
    String arg = p.length > 1 ? p[1] : "";
    switch (p[0]) {
      case "wait":
        waitFor(Long.parseLong(arg.trim()));
        return;
      case "lifecycle":
        lifecycle(arg.trim());
        break;
      case "result": {
        String[] r = arg.split(" ", 2);
        Intent data = new Intent().setData(r[1].contains("://") ? Uri.parse(r[1].trim()) : Uri.fromFile(new File(r[1].trim())));
        java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(activity, Integer.parseInt(r[0]), Activity.RESULT_OK, data);
        break;
      }
      case "broadcast":
        broadcast(arg.split(" "));
        break;
      case "press":
        press(arg);
        break;
      case "screenshot":
        screenshot(new File(arg.trim()));
        break;
      case "swipe":
        swipe(arg.trim().split(" "));
        break;
      case "scan":
        scan(arg);
        break;
      case "relaunch":
        relaunch();
        return;
      default: {
        WebView view = webViews().get(p[0]);
        if (view == null) {
          print("error: no web view named " + p[0]);
          return;
        }
        String name = p[0].equals("top") || p[0].equals("bottom") || p[0].equals("user") || p[0].equals("message")
            ? "menuCommand" : "abacusCommand";
        bridge(view, name, arg);
      }
    }
    settle();
  }

  public void runScript(File script) throws Exception {
    for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
      run(line);
    }
  }

  /** Calls a page's JavaScript interface, on a thread of its own as the WebView's bridge does. */
  void bridge(WebView view, String name, String text) {
    Object target = shadowOf(view).getJavascriptInterface(name);
    if (target == null) {
      print("error: no " + name + " in that view");
      return;
    }
    Thread t = new Thread(() -> {
      try {
        target.getClass().getMethod("execute", String.class).invoke(target, text);
      } catch (java.lang.reflect.InvocationTargetException e) {
        print("error: " + e.getCause());
      } catch (Exception e) {
        print("error: " + e);
      }
    }, "JavaBridge");
    t.start();
    try {
      t.join();
    } catch (InterruptedException ignored) {
    }
  }

  private void lifecycle(String step) {
    switch (step) {
      case "pause": controller.pause(); break;
      case "resume": controller.resume(); break;
      case "stop": controller.stop(); break;
      case "restart": controller.restart(); break;
      case "destroy": controller.destroy(); break;
      case "back": activity.onBackPressed(); break;
      default: print("error: unknown lifecycle step " + step);
    }
  }

  private void broadcast(String[] words) {
    Intent intent = new Intent(words[0]).setPackage(activity.getPackageName());
    for (int i = 1; i < words.length; i++) {
      String[] kv = words[i].split("=", 2);
      String value = kv.length > 1 ? kv[1] : "";
      if (value.startsWith("int:")) {
        intent.putExtra(kv[0], Integer.parseInt(value.substring(4)));
      } else if (value.startsWith("list:")) {
        intent.putStringArrayListExtra(kv[0], new ArrayList<>(Arrays.asList(value.substring(5).split(","))));
      } else {
        intent.putExtra(kv[0], value);
      }
    }
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
  }

  /** Clicks the button with that label in the newest showing dialog. */
  private void press(String label) {
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--) {
      Dialog dialog = dialogs.get(i);
      if (!dialog.isShowing()) continue;
      View button = find(dialog.getWindow().getDecorView(), label);
      if (button != null) {
        button.performClick();
        return;
      }
    }
    View button = activity == null ? null : findNamed(activity.getWindow().getDecorView(), label);
    if (button != null) {
      button.performClick();
      return;
    }
    print("error: no button " + label);
  }

  private static View find(View view, String label) {
    if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText()) && view.isClickable()) {
      return view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), label);
        if (found != null) return found;
      }
    }
    return null;
  }

  private void screenshot(File file) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream stream = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    print("screenshot: " + file);
  }

  /** Lets time pass, in real time for the app's thread pools and in the main looper's clock. */
  public void waitFor(long ms) {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      step(20);
    }
    report();
  }

  /** Runs the app until it has been quiet for a moment (or 20 s have passed). */
  public void settle() {
    long deadline = System.currentTimeMillis() + 20000;
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 300) {
      boolean busy = !events.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
      step(20);
      if (busy) quietSince = System.currentTimeMillis();
    }
    report();
  }

  private void step(long ms) {
    try {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(ms);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    } catch (RuntimeException e) {
      print("error: " + e);
    } catch (InterruptedException ignored) {
    }
    report();
  }

  /** Prints what the app did since the last call. */
  private void report() {
    Map<WebView, String> names = new IdentityHashMap<>();
    webViews().forEach((name, view) -> names.put(view, name));
    Object[] e;
    while ((e = events.poll()) != null) {
      String name = names.getOrDefault(e[0], "web view");
      print(e[1] + " " + name + ": " + e[2]);
    }
    for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
      if (dialogsSeen.put(dialog, true) == null) {
        List<String> texts = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), texts);
        print("dialog: " + String.join(" | ", texts));
      }
    }
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      print("toast: " + ShadowToast.getTextOfLatestToast());
    }
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> all = shadowOf(manager).getAllNotifications();
    for (int i = notifications; i < all.size(); i++) {
      Notification n = all.get(i);
      print("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    notifications = all.size();
    if (activity != null) {
      Map<String, WebView> views = webViews();
      for (Map.Entry<String, WebView> v : views.entrySet()) {
        boolean isShown = v.getValue().isShown();
        if (isShown != shown.contains(v.getKey())) {
          print((isShown ? "shown " : "hidden ") + v.getKey());
          if (isShown) shown.add(v.getKey()); else shown.remove(v.getKey());
        }
      }
      startedActivities();
      if (activity.isFinishing() && !finishing) {
        finishing = true;
        print("finishing");
      }
    }
  }

  private static void texts(View view, List<String> texts) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), texts);
    }
  }

  void print(String line) {
    out.add(line);
    System.out.println(line);
  }

  /** The app's web views by the names the start command uses. */
  public Map<String, WebView> webViews() {
    Map<String, WebView> views = new LinkedHashMap<>();
    if (activity == null) return views;
    put(views, "top", activity.findViewById(R.id.topMenuWebView));
    put(views, "bottom", activity.findViewById(R.id.bottomMenuWebView));
    put(views, "user", activity.findViewById(R.id.userMenuWebView));
    put(views, "message", activity.findViewById(R.id.messageMenuWebView));
    Object controller = app();
    if (controller == null) return views;
    put(views, "dialog", get(get(controller, "htmlWindowView"), "webView"));
    put(views, "login", get(get(controller, "mainWebView"), "webView"));
    put(views, "media", get(get(controller, "mediaView"), "webView"));
    Object core = get(controller, "coreView");
    put(views, "main", get(get(core, "mainView"), "webView"));
    put(views, "module", get(get(core, "moduleWebView"), "webView"));
    put(views, "exercise", get(get(core, "exerciseView"), "webView"));
    put(views, "mdm", get(get(core, "mdmWebView"), "webView"));
    Object ebook = get(core, "eBookPageView");
    put(views, "ebook", get(ebook, "mainWebView"));
    put(views, "ebookSplit", get(ebook, "splitPaneWebView"));
    put(views, "ebookTextSearch", get(ebook, "textSearchWebView"));
    put(views, "ebookSplitTextSearch", get(ebook, "splitPaneTextSearchWebView"));
    put(views, "ebookTools", get(ebook, "toolsWebView"));
    put(views, "ebookSplitTools", get(ebook, "splitPaneToolsWebView"));
    put(views, "ebookToolbar", get(ebook, "toolbarWebView"));
    Object yp = get(core, "ypWebView");
    put(views, "ypSearch", get(yp, "searchView"));
    put(views, "ypPage", get(yp, "pageView"));
    return views;
  }

  private static void put(Map<String, WebView> views, String name, Object view) {
    if (view instanceof WebView) views.put(name, (WebView) view);
  }

  /** Reads a field, of any visibility, of the object or its superclasses; null when absent. */
  public static Object get(Object target, String name) {
    if (target == null) return null;
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      } catch (NoSuchFieldException ignored) {
      } catch (IllegalAccessException e) {
        return null;
      }
    }
    return null;
  }

  /** A one-finger fling across a web view, as the user's swipe: "left" or "right". */
  private void swipe(String[] args) {
    WebView view = webViews().get(args[0]);
    float from = args[1].equals("left") ? 400 : 100;
    float to = args[1].equals("left") ? 100 : 400;
    long t = android.os.SystemClock.uptimeMillis();
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from, 300, 0));
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, to, 300, 0));
  }

  /** Hands text to the app's barcode callback, as zxing's camera does with a decoded QR code. */
  private void scan(String text) {
    app().barcodeCallback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
  }

  /** The top-most shown clickable view whose id has that resource entry name (e.g. buttonclose). */
  private static View findNamed(View view, String name) {
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = group.getChildCount() - 1; i >= 0; i--) {
        View found = findNamed(group.getChildAt(i), name);
        if (found != null) return found;
      }
    }
    if (view.getId() != View.NO_ID && view.isShown() && view.isClickable()) {
      try {
        if (name.equals(view.getResources().getResourceEntryName(view.getId()))) return view;
      } catch (Resources.NotFoundException ignored) {
      }
    }
    return null;
  }

  /** Prints each activity the app starts; Robolectric records them instead of starting them. */
  @SuppressWarnings("unchecked")
  private void startedActivities() {
    List<Intent> started = (List<Intent>) get(Shadow.extract(get(activity, "mInstrumentation")), "startedActivities");
    if (started == null) return;
    for (int i = started.size() - 1; i >= 0; i--) { // newest first
      Intent intent = started.get(i);
      if (intentsSeen.put(intent, true) == null) print("activity: " + describe(intent));
    }
  }

  private static String describe(Intent intent) {
    Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
    return intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
        + (intent.getType() != null ? " " + intent.getType() : "") + (inner != null ? " (" + describe(inner) + ")" : "");
  }

  /**
   * The device's camera, speaker and microphone. Robolectric has no camera (zxing would show its
   * camera error): add a back one. Its media player knows no sound: each (zxing's beep) lasts
   * 100 ms. Its microphone answers each read at once, so a recording loop would fill the disk:
   * this one gives silence at the recording's own rate, blocking as a real one does.
   */
  static void devices() {
    Camera.CameraInfo camera = new Camera.CameraInfo();
    camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, camera);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        try {
          Thread.sleep(size * 1000L / (record.getSampleRate() * record.getChannelCount() * 2L));
        } catch (InterruptedException ignored) {
        }
        Arrays.fill(data, offset, offset + size, (byte) 0);
        return size;
      }
    });
  }
}
