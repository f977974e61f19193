package com.belvebex.donutnprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.source_code.base64Coder.Base64Coder;

import stubs.chat.ChatServer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.response.AppConfig;
import app.webbridge2.ChatManager;
import hk.com.torvoria.android.lib.ACEng;
import net.valroza.SocketClient;

/** The chat (CN) against the chat server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ChatTest {
  private static final Pattern RESPOND = Pattern.compile("innerHTML = \"([^\"]*)\"; } (.*)");
  private final List<ChatServer> servers = new ArrayList<>();
  private final List<SocketClient> clients = new ArrayList<>();
  private AppDriver d;
  private int calls;

  @After
  public void stop() throws Exception {
    for (SocketClient c : clients) c.close();
    for (ChatServer s : servers) s.close();
  }

  private int server(int idleMillis) throws Exception {
    ChatServer server = new ChatServer(0, idleMillis);
    servers.add(server);
    new Thread(server).start();
    return server.port();
  }

  private void start() {
    d = new AppDriver();
    d.start(ProjectZeroActivity.class, false);
  }

  /** Sends a CN command from a view and returns its answer (the text put in #nativeRespond). */
  private String cn(String view, String cmd, String request) throws Exception {
    String id = "c" + (++calls);
    d.run(view + " " + new Gson().toJson(Map.of("command", "ABACOM:CN:" + cmd, "callerID", id, "nativeRequest", request)));
    until(() -> respond(view, "nativeCallBack(\"" + id + "\")").size() > 0);
    return respond(view, "nativeCallBack(\"" + id + "\")").get(0);
  }

  private String ic(String uid, int port) throws Exception {
    return cn("main", "IC", uid + "|%APPDATA%|127.0.0.1|" + port + "|-|-|" + Base64Coder.encodeString("{\"r1\":\"\"}"));
  }

  /** The #nativeRespond texts of the scripts of that view whose call part contains hook, in order. */
  private List<String> respond(String view, String hook) {
    List<String> found = new ArrayList<>();
    for (String line : new ArrayList<>(d.out)) {
      if (!line.startsWith("script " + view + ": ")) continue;
      Matcher m = RESPOND.matcher(line);
      if (m.find() && m.group(2).contains(hook)) found.add(m.group(1));
    }
    return found;
  }

  private List<String> received(String view) {
    List<String> texts = new ArrayList<>();
    for (String b64 : respond(view, "ChatEngine.onreceive")) texts.add(json(Base64Coder.decodeString(b64)).get("message").getAsString());
    return texts;
  }

  private List<JsonObject> statuses(String view) {
    List<JsonObject> list = new ArrayList<>();
    for (String b64 : respond(view, "ChatEngine.onstatuschange")) list.add(json(Base64Coder.decodeString(b64)).getAsJsonObject("r1"));
    return list;
  }

  private static JsonObject json(String text) {
    return JsonParser.parseString(text).getAsJsonObject();
  }

  private void until(BooleanSupplier condition) {
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) d.waitFor(50);
    assertTrue("timed out", condition.getAsBoolean());
  }

  /** Another user on the server, through the app's own socket client; keeps the lines pushed to it. */
  private List<String> bob(int port, List<String> pushed) throws Exception {
    SocketClient bob = new SocketClient("127.0.0.1", port, new SocketClient.SocketListener() {
      public void onMessage(SocketClient client, String line) { pushed.add(line); }
      public void releaseAndInit() { }
    });
    clients.add(bob);
    bob.sendLine("{\"method\":\"subscribe\",\"userUID\":\"bob\",\"subscribe\":{\"r1\":\"0\"}}");
    return pushed;
  }

  private void bobSays(String text) {
    clients.get(clients.size() - 1).sendMessage("r1", "bob", false, text, "", "");
  }

  private static String status(String unread, String lastAck, String lastAllAck) {
    return "{\"r1\":{\"unread\":\"" + unread + "\",\"lastAck\":\"" + lastAck + "\",\"lastAllAck\":\"" + lastAllAck + "\"}}";
  }

  @Test
  public void initializeAndConnect() throws Exception {
    int port = server(0);
    ServerSocket closed = new ServerSocket(0);
    int dead = closed.getLocalPort();
    closed.close();
    start();
    // SP answers whether it could connect: nothing listens on the first port
    assertEquals("true|" + Base64Coder.encodeString(status("0", "0", "0")), ic("carol", dead));
    assertEquals("false", cn("main", "SP", ""));
    ic("alice", port);
    assertEquals("true", cn("main", "SP", ""));
    bob(port, Collections.synchronizedList(new ArrayList<>()));
    bobSays("one");
    bobSays("two");
    File ack = new File(AppConfig.storageDir, "chat/alice/ack.dat");
    until(() -> ack.exists() && new String(ACEng.DABM(read(ack)), StandardCharsets.UTF_8).contains("\"unread\":\"2\""));
    // another user: alice is disconnected and carol starts from her own (empty) state
    assertEquals("true|" + Base64Coder.encodeString(status("0", "0", "0")), ic("carol", dead));
    until(() -> !ChatManager.getInstance().isConnected());
    // back to alice: her status comes from her ack.dat
    assertEquals("true|" + Base64Coder.encodeString(status("2", "0", "0")), ic("alice", port));
  }

  private static byte[] read(File file) {
    try {
      return Files.readAllBytes(file.toPath());
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void sendMessage() throws Exception {
    int port = server(0);
    start();
    // no session yet: nothing is sent
    assertEquals("false", cn("main", "SM", "r1|alice|early|false|0|0|"));
    ic("alice", port);
    cn("main", "SP", "");
    assertEquals("true", cn("main", "AL", "r1"));
    List<String> pushed = bob(port, Collections.synchronizedList(new ArrayList<>()));
    // an empty last field (roomList) is still a field
    assertEquals("true", cn("main", "SM", "r1|alice|hello 世界|false|0|0|"));
    until(() -> received("main").contains("hello 世界"));
    until(() -> pushed.stream().anyMatch(l -> l.contains("hello 世界")));
    JsonObject headers = json(Base64Coder.decodeString(respond("main", "ChatEngine.onreceive").get(0))).getAsJsonObject("headers");
    assertEquals("1", headers.get("seq").getAsString());
    assertEquals("alice", headers.get("_from").getAsString());
    byte[] room = read(new File(AppConfig.storageDir, "chat/alice/r1.dat"));
    assertTrue(new String(ACEng.DABM(room), StandardCharsets.UTF_8).contains("\"message\":\"hello 世界\""));
  }

  @Test
  public void readHistoryPagesAndAck() throws Exception {
    int port = server(0);
    start();
    ic("alice", port);
    cn("main", "SP", "");
    cn("main", "ASL", "");
    List<String> pushed = bob(port, Collections.synchronizedList(new ArrayList<>()));
    for (int i = 1; i <= 40; i++) bobSays("m" + i);
    until(() -> statuses("main").stream().anyMatch(s -> s.get("unread").getAsString().equals("40")));
    // an older page sends no ACK
    assertEquals(34, page("r1|35", 34, 1));
    // the newest page: more than a page unread, so back to the last ACK; it acknowledges the newest
    assertEquals(40, page("r1|-1", 40, 1));
    until(() -> statuses("main").stream().anyMatch(s -> s.get("unread").getAsString().equals("0")));
    assertEquals("40", statuses("main").get(statuses("main").size() - 1).get("lastAck").getAsString());
    // bob hears of alice's one ACK (after his subscription's own status)
    until(() -> allAcks(pushed).contains("40"));
    assertEquals(List.of("0", "40"), allAcks(pushed));
    // all read: pages of 30
    assertEquals(30, page("r1|-1", 40, 11));
    assertEquals(10, page("r1|11", 10, 1));
  }

  /** "msg-last-ack-list" of the pushes that carry no message: the status changes. */
  private static List<String> allAcks(List<String> pushed) {
    List<String> acks = new ArrayList<>();
    for (String line : new ArrayList<>(pushed)) {
      JsonObject push = json(line);
      if (push.getAsJsonArray("msg-list").size() == 0) acks.add(push.getAsJsonObject("msg-last-ack-list").get("r1").getAsString());
    }
    return acks;
  }

  /** Reads a history page; checks it runs newest first from seq first to seq last. */
  private int page(String request, int first, int last) throws Exception {
    JsonArray records = JsonParser.parseString(Base64Coder.decodeString(cn("main", "RH", request))).getAsJsonArray();
    for (int i = 0; i < records.size(); i++) {
      JsonObject record = json(records.get(i).getAsString());
      assertEquals("m" + (first - i), record.get("message").getAsString());
    }
    assertEquals("m" + last, json(records.get(records.size() - 1).getAsString()).get("message").getAsString());
    return records.size();
  }

  @Test
  public void attachAndDetach() throws Exception {
    int port = server(0);
    start();
    ic("alice", port);
    cn("main", "SP", "");
    cn("main", "AL", "r1");
    assertEquals(Base64Coder.encodeString(status("0", "0", "0")), cn("main", "ASL", ""));
    cn("exercise", "AL", "r1");
    cn("exercise", "ASL", "");
    bob(port, Collections.synchronizedList(new ArrayList<>()));
    bobSays("m1");
    until(() -> received("main").contains("m1") && acked("main", "1"));
    // UL detaches the message listener only
    assertEquals("true", cn("main", "UL", ""));
    bobSays("m2");
    until(() -> received("exercise").contains("m2") && acked("main", "2"));
    assertFalse(received("main").contains("m2"));
    // USL detaches the status listener
    int seen = statuses("main").size();
    assertEquals("true", cn("main", "USL", ""));
    bobSays("m3");
    until(() -> acked("exercise", "3"));
    assertEquals(seen, statuses("main").size());
  }

  /** Whether the view got a status change telling that seq was read (the attached room's auto-ACK). */
  private boolean acked(String view, String seq) {
    return statuses(view).stream().anyMatch(s -> s.get("lastAck").getAsString().equals(seq));
  }

  @Test
  public void pauseResumeAndDrop() throws Exception {
    // the server drops a client silent for 1.5 s, as when its heartbeats stop
    int port = server(1500);
    start();
    ic("alice", port);
    cn("main", "SP", "");
    cn("main", "ASL", "");
    d.run("lifecycle pause");
    until(() -> !ChatManager.getInstance().isConnected());
    bob(port, Collections.synchronizedList(new ArrayList<>()));
    bobSays("away");
    // resume reconnects and gets what was missed
    d.run("lifecycle resume");
    until(() -> statuses("main").stream().anyMatch(s -> s.get("unread").getAsString().equals("1")));
    until(() -> !ChatManager.getInstance().isConnected());
    int before = statuses("main").size();
    // the ACK of the read page meets the dropped socket: ReleaseTask reconnects and resubscribes
    assertTrue(Base64Coder.decodeString(cn("main", "RH", "r1|-1")).contains("away"));
    until(() -> statuses("main").size() > before);
  }
}
