/*
 * Keeps the chat state for one signed-in user and its single socket connection. The state is a
 * room map persisted to ack.dat, holding each room's counters and per-message status, plus one
 * data file per room. Bridge requests from web views change this state and return a callback task
 * for the AppController to post; initSession does its work on the single-thread executor. Lines
 * pushed by the socket reach ChatSocketListener.onMessage, which on that same executor saves each
 * message, updates ACK counters, rewrites ack.dat, sends pending ACKs and pushes a status JSON to
 * every active view. loadAckData, reached through initSession or connect, must run before anything
 * that reads chatData.
 */
package app.webbridge2;

import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge.FileUtils;
import app.webbridge.NativeCallbackScript;
import hk.com.torvoria.android.lib.ACEng;
import biz.source_code.base64Coder.Base64Coder;
import net.valroza.SocketClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatManager {

    public static ChatManager instance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static ChatManager getInstance() {

        if (instance == null) {

            instance = new ChatManager();

        }

        return instance;

    }

    /**
     * Maps each bound web view to the room it shows. Access is guarded by synchronizing on the map
     * itself. saveMessage reads it to pick the views to notify, and sendPendingAcks reads it to
     * pick the rooms to ACK.
     */
    public final HashMap<WebView, String> webViewRooms;
    /**
     * Views that are sent the room status JSON after each pushed batch. Access is guarded by
     * synchronizing on the set.
     */
    public final HashSet<WebView> activeViews;
    /**
     * Null while there is no client. connect creates it, and disconnect sets it back to null.
     */
    public SocketClient connection;
    /**
     * Maps a room ID to a map holding string counters "seq" and "unread", optional "lastAck" and
     * "lastAllAck", and a "msg-status-list" from "msg-<seq>" to {_from, ack, offset, len}. It is
     * null until loadAckData runs.
     */
    public Map<String, Object> chatData;
    /**
     * chat/<uid> under the resolved base directory; it holds ack.dat and one <roomId>.dat per
     * room.
     */
    public File chatDir;
    public String userUid;
    /**
     * The raw pipe-separated initSession request, which connect parses again: uid at index 0, base
     * path at 1, host at 2, port at 3 and the Base64 room JSON at 6. An empty string means no
     * session, and connect then does nothing.
     */
    public String sessionParams;
    public AppHost appHost;
    /**
     * Room IDs named in the last subscribe request.
     */
    public final List<String> subscribedRooms;
    /**
     * A single worker thread, so initSession tasks, release tasks and pushed-message handling run
     * one at a time and never interleave on chatData.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Gson target type for decoding JSON objects into a Map<String, Object>. Counters are stored
     * as strings and read back with Integer.valueOf.
     */
    public final Type mapType
            = new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * Passed to every SocketClient that connect creates.
     */
    public final SocketClient.SocketListener messageListener
            = new ChatSocketListener();

    /**
     * Listener of the socket: stores pushed messages; a send on a closed socket queues a
     * reconnect.
     */
    public class ChatSocketListener implements SocketClient.SocketListener {

        public final ChatManager chatManager = ChatManager.this;

        @Override
        public void releaseAndInit() {

            // Queued on the executor, so the release runs after any message work already waiting
            // there.
            executor.submit(new ReleaseTask(this));

        }

        @Override
        public void onMessage(SocketClient tcpClient, String line) {

            // Parsing happens on the calling thread, outside the try below, so a malformed line
            // throws here and never reaches the executor.
            Map<String, Object> data = new Gson().fromJson(line, mapType);

            executor.submit(new Runnable() {
                @Override
                public void run() {

                    String method;

                    try {

                        // A missing "method" key throws a NullPointerException, which the catch
                        // below prints. Any method other than "send" falls through the switch and
                        // is ignored.
                        method = data.get("method").toString();

                        switch (method) {
                            case "send":

                                // Save/persist the messages.
                                List<Map<String, Object>> msgList = (List<Map<String, Object>>) data.get(
                                        "msg-list");

                                // Each entry holds "headers", which must carry roomID, seq and
                                // _from, and the "message" text.
                                for (Map<String, Object> singleMsg : msgList) {

                                    Map<String, Object> headers = (Map<String, Object>) singleMsg.get(
                                            "headers");
                                    String message = singleMsg.get(
                                            "message").toString();

                                    // Appends the message to its room file, records its status and
                                    // notifies the views bound to that room.
                                    saveMessage(headers.get(
                                            "roomID").toString(),
                                            headers,
                                            message);

                                }

                                // Save the status of the message
                                Map<String, String> msgStatusList = (Map<String, String>) data.get(
                                        "msg-status-list");

                                // Values are seq numbers sent as strings. setLastAck stores each
                                // one and recounts unread; for example, {"r1":"6"} sets r1's
                                // lastAck to 6.
                                for (String roomId : msgStatusList.keySet()) {

                                    setLastAck(roomId,
                                            Integer.valueOf(
                                                    msgStatusList.get(
                                                            roomId)));

                                }

                                Map<String, String> msgAckList = (Map<String, String>) data.get(
                                        "msg-last-ack-list");

                                // Sets each room's lastAllAck, creating the room if needed. The
                                // value is stored only to be reported through buildStatusJson.
                                for (String roomId : msgAckList.keySet()) {

                                    int ackSeq = Integer.valueOf(
                                            msgAckList.get(roomId));

                                    ensureRoom(roomId);
                                    Map<String, Object> roomData = (Map<String, Object>) chatData.get(
                                            roomId);

                                    roomData.put("lastAllAck",
                                            String.valueOf(ackSeq));

                                }

                                // Save to file on EVERY new message.
                                FileUtils.writeBytes(
                                        new File(chatDir,
                                                "ack.dat"),
                                        ACEng.EABM(
                                                new Gson().toJson(
                                                        chatData).getBytes(
                                                        "UTF-8")),
                                        false);

                                // Send missing ACK for messages that are not marked as ACK
                                sendPendingAcks();

                                // The status JSON is built once per batch and Base64-encoded. It
                                // is then posted to each active view as a StatusChangeTask through
                                // the host's posting queue.
                                String jsonString = Base64Coder.encodeString(
                                        buildStatusJson());

                                // Locked because addActiveView and removeActiveView change this
                                // set from the bridge thread.
                                synchronized (activeViews) {

                                    for (WebView view : activeViews) {

                                        ((AppController) appHost).postRunnable(new StatusChangeTask(
                                                ChatManager.this,
                                                jsonString,
                                                view));

                                    }

                                }

                                break;
                        }

                    } catch (Throwable throwable) {

                        // Any failure prints and skips the rest of the batch, such as a missing
                        // key, a bad cast, a number that won't parse or an IO error. Messages
                        // already saved stay saved.
                        throwable.printStackTrace();

                    }

                }

            });
        }

    }

    /**
     * chatData is left null here; it is only created by loadAckData.
     */
    public ChatManager() {

        webViewRooms = new HashMap<>();
        activeViews = new HashSet<>();
        connection = null;
        chatDir = null;
        userUid = "";
        sessionParams = "";
        appHost = null;
        subscribedRooms = new ArrayList<>();

    }

    /**
     * Loads cached chat data (ack.dat) and adds unsubscribed rooms.
     */
    public final void loadAckData(File baseDir, String uid,
                             Map<String, Object> rooms)
            throws UnsupportedEncodingException {

        // The uid is set before the file is read, so sendPendingAcks and setLastAck compare
        // senders against this user.
        userUid = uid;
        chatDir = new File(baseDir, "chat/" + uid);

        // Load cached ack file, or create empty map if not found
        byte[] ackFileData = FileUtils.readBytes(
                new File(chatDir, "ack.dat"));
        // When readBytes returns null, the map starts empty. Otherwise the bytes go through
        // ACEng.DABM and are parsed as UTF-8 JSON, the same form onMessage writes through
        // ACEng.EABM.
        chatData = ackFileData == null
                ? new LinkedHashMap<>()
                : new Gson().fromJson(
                        new String(ACEng.DABM(ackFileData), "UTF-8"),
                        mapType);

        // Ensure each requested room has a data slot
        for (String id : rooms.keySet()) {

            // Only the keys of rooms are used; its values are ignored.
            ensureRoom(id);

        }

    }

    /**
     * Creates a default room entry if it doesn't already exist.
     */
    public final void ensureRoom(String roomId) {

        // An existing room is left untouched, so its saved counters survive. A new room starts
        // with seq 0, unread 0 and no lastAck, which readers treat as 0.
        if (!chatData.containsKey(roomId)) {

            Map<String, Object> newRoom = new LinkedHashMap<>();
            newRoom.put("seq", "0");
            newRoom.put("unread", "0");
            newRoom.put("msg-status-list",
                    new LinkedHashMap<String, Map>());

            chatData.put(roomId, newRoom);

        }

    }

    // ---- separator: core chat operations ----

    public Runnable initSession(
            AppHost appHost,
            WebView view,
            NativeCallbackScript request) {

        this.appHost = appHost;

        // Parsing happens on the caller's thread, so a short request or bad Base64 throws before
        // any task is queued. Index 0 is the uid, 1 the base path and 6 the Base64 room JSON.
        String[] args = request.nativeRequest.split("\\|");
        String newUid = args[0];
        File baseDir = FileUtils.resolvePath(
                ((AppController) appHost).settings, args[1]);
        Map<String, Object> rooms = new Gson().fromJson(
                Base64Coder.decodeString(args[6]), mapType);

        Runnable task = new Runnable() {
            @Override
            public void run() {

                Runnable nextTask;

                try {

                    // Only a change of user resets state. On the first call userUid is "", so any
                    // non-empty uid resets.
                    if (!newUid.equals(userUid)) {

                        // The old socket is closed before the state it belongs to is cleared.
                        disconnect();

                        // Clear all session state
                        webViewRooms.clear();
                        activeViews.clear();
                        subscribedRooms.clear();
                        chatData = null;
                        chatDir = null;
                        userUid = "";
                        sessionParams = "";

                        // Stored before loadAckData so that connect can later reparse host, port
                        // and rooms. No connection is opened here; sendMessage or ConnectCheckTask
                        // opens it.
                        sessionParams = request.nativeRequest;
                        loadAckData(baseDir, newUid, rooms);

                    }

                    // The reply is "true|" followed by the Base64 status JSON.
                    nextTask = ((AppController) appHost).buildCallbackTask(view,
                                    request,
                                    "true|" + Base64Coder.encodeString(
                                            buildStatusJson()));

                } catch (Exception ex) {

                    // A failure is turned into an error report, which is posted the same way as a
                    // normal reply.
                    nextTask = new NativeErrorReporter(ex,
                            appHost,
                            view,
                            request);

                }

                ((AppController) appHost).postRunnable(nextTask);

            }
        };

        // The reply comes from the queued task, so the caller receives null instead of a callback
        // task.
        executor.submit(task);

        return null;

    }

    public Runnable sendMessage(AppHost appHost,
            WebView view,
            NativeCallbackScript request) {

        // Parse connection params; -1 keeps trailing empty fields (an ACK's empty roomList)
        String[] args = request.nativeRequest.split("\\|", -1);

        String roomId = args[0];
        String from = args[1];
        String message = args[2];
        boolean isAck = Boolean.parseBoolean(args[3]);
        String fromSeq = args[4];
        String toSeq = args[5];
        String roomList = args[6];

        // The reconnect runs on the caller's thread. With no session, connect returns false and
        // connection stays null, which the check below catches.
        if (!isConnected()) {

            disconnect();
            connect();

        }

        // No session yet, or the server can't be reached: nothing is sent
        if (connection == null) {

            return ((AppController) appHost).buildCallbackTask(view,
                    request,
                    "false");

        }

        // An ACK carries its seq in the message slot; a message carries its text.
        connection.sendMessage(roomId,
                from,
                isAck,
                isAck ? fromSeq : message,
                toSeq,
                roomList);

        // "true" only reports that SocketClient.sendMessage returned without throwing.
        return ((AppController) appHost).buildCallbackTask(view,
                request,
                "true");

    }

    // ---- separator: WebView lifecycle ----

    public Runnable bindView(AppHost appHost,
            WebView view,
            NativeCallbackScript request) {

        String[] args = request.nativeRequest.split("\\|");
        String currentRoom = args[0];

        synchronized (webViewRooms) {

            // A view shows one room at a time; binding it again replaces its room.
            webViewRooms.put(view, currentRoom);

        }

        return ((AppController) appHost).buildCallbackTask(view,
                request,
                "true");

    }

    public Runnable unbindView(AppHost appHost,
            WebView view,
            NativeCallbackScript request) {

        request.nativeRequest.split("\\|");

        synchronized (webViewRooms) {

            // After removal, the view gets no receive notifications and its room is no longer
            // ACKed on its behalf.
            webViewRooms.remove(view);

        }

        return ((AppController) appHost).buildCallbackTask(view,
                request,
                "true");

    }

    public Runnable addActiveView(AppHost appHost,
            WebView view,
            NativeCallbackScript request) {

        synchronized (activeViews) {

            activeViews.add(view);

        }

        // Unlike the other lifecycle calls, this one replies with the Base64 status JSON, so a new
        // view starts with the current counters.
        return ((AppController) appHost).buildCallbackTask(view,
                request,
                Base64Coder.encodeString(buildStatusJson()));

    }

    public Runnable removeActiveView(AppHost appHost,
            WebView view,
            NativeCallbackScript request) {

        request.nativeRequest.split("\\|");

        synchronized (activeViews) {

            activeViews.remove(view);

        }

        return ((AppController) appHost).buildCallbackTask(view,
                request,
                "true");

    }

    // ---- separator: connection lifecycle ----

    public final boolean connect() {

        boolean isConnected = false;

        // With no session there is nothing to connect to, and the method returns false.
        if (!sessionParams.equals("")) {

            // Parse connection params
            String[] args = sessionParams.split("\\|");

            String newUid = args[0];
            File baseDir = FileUtils.resolvePath(
                    ((AppController) appHost).settings, args[1]);
            String host = args[2];
            // This parsing sits outside the try, so a bad port or bad room JSON propagates to the
            // caller; ConnectCheckTask turns that into false.
            int port = Integer.valueOf(args[3]);
            Map<String, Object> rooms = new Gson().fromJson(
                    Base64Coder.decodeString(args[6]), mapType);

            // User unchanged and already has a connection, nothing to do
            if (newUid.equals(userUid) && connection != null) {

                return true;

            }

            try {

                // A connection for another user is still open
                if (connection != null) {

                    return false;

                }

                // Rebuild room list
                subscribedRooms.clear();
                // Reloads ack.dat, which replaces the in-memory chatData with the saved copy and
                // adds any new rooms.
                loadAckData(baseDir, newUid, rooms);

                connection = new SocketClient(host,
                        port,
                        messageListener);

                // Subscribe to all rooms for this user.
                Map<String, String> subscribeList = new LinkedHashMap<>();

                // Each room is sent with its last saved seq; for example, a room r1 with seq "12"
                // gives {"r1":"12"}.
                for (String roomID : rooms.keySet()) {

                    subscribedRooms.add(roomID);

                    Map<String, Object> roomData = (Map<String, Object>) chatData.get(
                            roomID);
                    int last = Integer.valueOf(
                            roomData.get("seq").toString());

                    subscribeList.put(roomID, String.valueOf(last));

                }

                Map<String, Object> subscribeRequest = new LinkedHashMap<>();
                subscribeRequest.put("method", "subscribe");
                subscribeRequest.put("userUID", userUid);
                subscribeRequest.put("subscribe", subscribeList);

                // The request is sent as one JSON line:
                // {"method":"subscribe","userUID":...,"subscribe":{room:seq}}.
                connection.sendLine(new Gson().toJson(subscribeRequest));

                // Set only after the subscribe line is sent. If sendLine throws, connection stays
                // set but the method returns false.
                isConnected = true;

                System.out.println("connected");

            } catch (Throwable throwable) {

                throwable.printStackTrace();

            }

        }

        return isConnected;

    }

    /**
     * If close throws, the empty catch swallows it, and the room list and connection keep their
     * values.
     */
    public final void disconnect() {

        try {

            if (connection != null) {

                connection.close();

                System.out.println("disconnect");

            }

            subscribedRooms.clear();
            connection = null;

        } catch (Throwable t) {

        }

    }

    public final boolean isConnected() {

        // False when there is no client or its socket is closed. Socket.isClosed reflects only a
        // local close, not whether the remote end is still up.
        return connection == null
                ? false
                : connection.socket.isClosed() ? false : true;

    }

    // ---- separator: message processing ----

    /**
     * Persists a message to room file, updates chatData, and notifies views bound to the room.
     */
    public final void saveMessage(String roomId,
                             Map<String, Object> headers,
                             String message)
            throws UnsupportedEncodingException {

        // The message is stored under "msg-" + seq, the key used by LoadMessagesTask,
        // sendPendingAcks and setLastAck.
        String seqStr = headers.get("seq").toString();
        String msgKey = "msg-" + seqStr;

        Map<String, Object> messageData = new LinkedHashMap<>();
        messageData.put("headers", headers);
        messageData.put("message", message);

        String jsonString = new Gson().toJson(messageData);

        // The record is encoded with ACEng.EABM and appended. offset is the file length before the
        // append and len is the record size, so a reader can seek straight to it. For example, a
        // 480-byte file and a 96-byte record give offset 480 and len 96, leaving a 576-byte file.
        byte[] encData = ACEng.EABM(jsonString.getBytes("UTF-8"));
        // Throws IllegalArgumentException before anything is written if the room ID escapes
        // chatDir.
        File roomFile = roomFileOf(chatDir, roomId);
        int offset = (int) roomFile.length();
        int len = encData.length;

        FileUtils.writeBytes(roomFile, encData, true);

        // Update in-memory state
        ensureRoom(roomId);
        Map<String, Object> roomData = (Map<String, Object>) chatData.get(roomId);
        Map<String, Map> statusList = (Map<String, Map>) roomData.get("msg-status-list");

        roomData.put("seq", seqStr);

        // A repeated seq reuses its entry: offset and len now point at the newest copy, while the
        // older bytes stay in the file.
        if (!statusList.containsKey(msgKey)) {

            statusList.put(msgKey, new LinkedHashMap<>());

        }

        Map<String, Object> statusData = (Map<String, Object>) statusList.get(msgKey);
        statusData.put("_from", headers.get("_from"));
        statusData.put("ack", false);
        statusData.put("offset", String.valueOf(offset));
        statusData.put("len", String.valueOf(len));

        // Notify web views bound to this room
        synchronized (webViewRooms) {

            // Each view bound to this room gets a ReceiveNotifyTask carrying the Base64 of the
            // stored JSON {headers, message}.
            for (WebView view : webViewRooms.keySet()) {

                String viewingRoom = webViewRooms.get(view);
                String jsonEncoded = Base64Coder.encodeString(jsonString);

                if (viewingRoom.equals(roomId)) {

                    ((AppController) appHost).postRunnable(
                            new ReceiveNotifyTask(this, jsonEncoded, view));

                }

            }

        }

    }

    /**
     * Resolves the data file of a room, which must lie directly inside the chat directory.
     */
    private static File roomFileOf(File dir, String roomId) {

        // The check compares canonical paths. For example, with dir chat/u1, a roomId of "a/b"
        // resolves under chat/u1/a and "../x" under chat, so both are rejected; a canonicalization
        // IOException is rejected too.
        File file = new File(dir, roomId + ".dat");

        try {

            File parent = file.getCanonicalFile().getParentFile();

            if (!dir.getCanonicalFile().equals(parent)) {

                throw new IllegalArgumentException("Invalid room ID: " + roomId);

            }

        } catch (IOException ex) {

            throw new IllegalArgumentException("Invalid room ID: " + roomId, ex);

        }

        return file;

    }

    /**
     * Sends ACK for each room if latest message isn't already ACK'd.
     */
    public final void sendPendingAcks() {

        synchronized (webViewRooms) {

            // Only rooms that a bound view is showing are ACKed. A room shown in two views is
            // processed twice.
            for (String roomId : webViewRooms.values()) {

                ensureRoom(roomId);
                Map<String, Object> roomData = (Map<String, Object>) chatData.get(roomId);
                Map<String, Map> statusList = (Map<String, Map>) roomData.get("msg-status-list");

                // Walks down from seq to lastAck+1 and stops at the newest message whose sender is
                // not this user. For example, with seq 10 and lastAck 7, msg-10 own and msg-9 from
                // another user, it ACKs 9. Seqs with no status entry are skipped.
                int last = Integer.valueOf(roomData.get("seq").toString());
                int lastAck = roomData.get("lastAck") == null
                        ? 0
                        : Integer.valueOf(roomData.get("lastAck").toString());

                // If a message is received, need to automatically send ack for the message.

                int needAck = 0;

                for (; last > lastAck; last--) {

                    String key = "msg-" + last;

                    if (!statusList.containsKey(key)) {

                        continue;

                    }

                    Map<String, Object> statusData = (Map<String, Object>) statusList.get(key);

                    if (!statusData.get("_from").equals(userUid)) {

                        needAck = Integer.valueOf(key.replace("msg-", ""));

                        break;

                    }

                }

                if (needAck > 0) {

                    String seqString = String.valueOf(needAck);
                    // One ACK covers a single seq (from and to are equal) and carries an empty
                    // room list, the same form LoadMessagesTask sends.
                    connection.sendMessage(roomId,
                            userUid,
                            true,
                            seqString,
                            seqString,
                            "");

                }

            }

        }

    }

    /**
     * Updates last acknowledged sequence and recalculates unread count.
     */
    public final void setLastAck(String roomId, int seqNum) {

        ensureRoom(roomId);

        Map<String, Object> roomData = (Map<String, Object>) chatData.get(roomId);
        roomData.put("lastAck", String.valueOf(seqNum));

        Map<String, Map> statusList = (Map<String, Map>) roomData.get("msg-status-list");
        int unreadCount = 0;

        // The loop bound reads the lastAck just stored, so unread counts other users' messages
        // above seqNum. For example, with seq 10, seqNum 6 and msg-8 own, messages 7, 9 and 10
        // give 3.
        for (int seq = Integer.valueOf(roomData.get("seq").toString());
                seq > (roomData.get("lastAck") == null
                ? 0
                : Integer.valueOf(roomData.get("lastAck").toString()));
                seq--) {

            String key = "msg-" + seq;

            if (!statusList.containsKey(key)) {

                continue;

            }

            Map<String, Object> status = (Map<String, Object>) statusList.get(key);

            if (!status.get("_from").equals(userUid)) {

                unreadCount++;

            }

        }

        roomData.put("unread", String.valueOf(unreadCount));

    }

    /**
     * Builds JSON representation of all room statuses for web views.
     */
    public final String buildStatusJson() {

        // Produces {roomId:{"unread","lastAck","lastAllAck"}} with string values; a missing
        // lastAck or lastAllAck is reported as "0".
        Map<String, Map> statusList = new LinkedHashMap<>();

        for (String roomId : chatData.keySet()) {

            Map<String, Object> roomData = (Map<String, Object>) chatData.get(roomId);

            Map<String, String> status = new LinkedHashMap<>();
            status.put("unread", roomData.get("unread").toString());
            status.put("lastAck",
                    roomData.get("lastAck") != null
                    ? roomData.get("lastAck").toString()
                    : "0");

            status.put("lastAllAck",
                    roomData.get("lastAllAck") != null
                    ? roomData.get("lastAllAck").toString()
                    : "0");

            statusList.put(roomId, status);

        }

        return new Gson().toJson(statusList);

    }
}
