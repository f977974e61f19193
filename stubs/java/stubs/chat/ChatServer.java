// Stand-in for the chat server that net.valroza.SocketClient and app.webbridge2.ChatManager talk to,
// which can't be had here. Listens on 127.0.0.1 only and speaks the app's line
// protocol through the app's own codecs: one JSON object per line, EAMS2(Base64(EABM(UTF-8))).
// It keeps rooms in memory: each room numbers its messages 1, 2, ... and pushes each one to the
// room's subscribers, the sender included; acks move a user's read mark; every push carries the
// receiver's status lists. Start: java stubs.chat.ChatServer [port] [idle ms] (see README).
package stubs.chat;

import biz.source_code.base64Coder.Base64Coder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hk.com.torvoria.android.lib.ACEng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatServer implements Runnable {

    private static final Type MAP = new TypeToken<Map<String, Object>>() {}.getType();

    private final ServerSocket server;
    private final int idleMillis;
    private final Map<String, Room> rooms = new HashMap<>();
    private final Set<Client> clients = new LinkedHashSet<>();

    /** One room: its messages in seq order and each member's last acknowledged seq. */
    private static class Room {
        final List<Map<String, Object>> messages = new ArrayList<>();
        final Map<String, Integer> acks = new LinkedHashMap<>();
    }

    /** Listens on 127.0.0.1:port (0 = a free port); idleMillis > 0 drops a client silent that long. */
    public ChatServer(int port, int idleMillis) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.idleMillis = idleMillis;
    }

    public int port() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        ChatServer chat = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 5222,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("chat server on 127.0.0.1:" + chat.port());
        chat.run();
    }

    /** Accepts clients until close(), each on a thread of its own. */
    @Override
    public void run() {
        try {
            while (true) {
                Client client = new Client(server.accept());
                synchronized (this) {
                    clients.add(client);
                }
                new Thread(client, "chat client").start();
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    public void close() throws IOException {
        server.close();
        synchronized (this) {
            for (Client client : new ArrayList<>(clients)) {
                client.close();
            }
        }
    }

    private class Client implements Runnable {
        final Socket socket;
        final OutputStream out;
        final Set<String> subscribed = new LinkedHashSet<>();
        String user = "";

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            socket.setSoTimeout(idleMillis);
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    String json = new String(ACEng.DABM(Base64Coder.decode(ACEng.DAMS2(line.trim()).trim())), StandardCharsets.UTF_8);
                    Map<String, Object> request = new Gson().fromJson(json, MAP);
                    synchronized (ChatServer.this) {
                        handle(this, request);
                    }
                }
            } catch (Exception e) {
                // end of stream, silence past idleMillis, or a line that does not decode: drop the client
            } finally {
                close();
            }
        }

        /** Writes one message line; a client that can't be written to is dropped. */
        void push(Map<String, Object> message) {
            byte[] bytes = ACEng.EABM(new Gson().toJson(message).getBytes(StandardCharsets.UTF_8));
            String line = ACEng.EAMS2(String.valueOf(Base64Coder.encode(bytes))) + "\n";
            try {
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            synchronized (ChatServer.this) {
                clients.remove(this);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Room room(String roomId) {
        return rooms.computeIfAbsent(roomId, id -> new Room());
    }

    private void handle(Client client, Map<String, Object> request) {
        switch (String.valueOf(request.get("method"))) {
            case "subscribe": {
                // {"userUID", "subscribe": {roomId: last seq the client holds}}: join each room and
                // push what the client has not seen yet
                client.user = String.valueOf(request.get("userUID"));
                Map<String, Object> wanted = (Map<String, Object>) request.get("subscribe");
                List<Map<String, Object>> missed = new ArrayList<>();
                for (Map.Entry<String, Object> entry : wanted.entrySet()) {
                    Room room = room(entry.getKey());
                    client.subscribed.add(entry.getKey());
                    room.acks.putIfAbsent(client.user, 0);
                    int last = Integer.parseInt(String.valueOf(entry.getValue()));
                    missed.addAll(room.messages.subList(Math.min(Math.max(last, 0), room.messages.size()), room.messages.size()));
                }
                client.push(buildPush(client, missed, wanted.keySet()));
                break;
            }
            case "send": {
                // {"roomID", "_from", "ack", "message", "title", "decryptedMsg"}; an ack carries its
                // seq in "message"
                String roomId = String.valueOf(request.get("roomID"));
                String from = String.valueOf(request.get("_from"));
                Room room = room(roomId);
                List<Map<String, Object>> list = new ArrayList<>();
                if ("true".equals(request.get("ack"))) {
                    room.acks.merge(from, Integer.parseInt(String.valueOf(request.get("message"))), Math::max);
                } else {
                    room.acks.putIfAbsent(from, 0);
                    Map<String, Object> headers = new LinkedHashMap<>();
                    headers.put("roomID", roomId);
                    headers.put("seq", String.valueOf(room.messages.size() + 1));
                    headers.put("_from", from);
                    headers.put("title", request.get("title"));
                    headers.put("decryptedMsg", request.get("decryptedMsg"));
                    Map<String, Object> record = new LinkedHashMap<>();
                    record.put("headers", headers);
                    record.put("message", request.get("message"));
                    room.messages.add(record);
                    list.add(record);
                }
                Set<Client> receivers = new LinkedHashSet<>();
                for (Client c : clients) {
                    if (c.subscribed.contains(roomId)) receivers.add(c);
                }
                receivers.add(client);
                for (Client c : new ArrayList<>(receivers)) {
                    c.push(buildPush(c, list, List.of(roomId)));
                }
                break;
            }
            default:
                // "heart": nothing to do, any line keeps the client alive
        }
    }

    /**
     * A push to one client: the messages, and for each room its status lists: the client's own last
     * ack ("msg-status-list") and the last seq every other member has acknowledged
     * ("msg-last-ack-list").
     */
    private Map<String, Object> buildPush(Client client, List<Map<String, Object>> messages, Collection<String> roomIds) {
        Map<String, String> own = new LinkedHashMap<>();
        Map<String, String> all = new LinkedHashMap<>();
        for (String roomId : roomIds) {
            Room room = room(roomId);
            int allAck = room.messages.size();
            for (Map.Entry<String, Integer> ack : room.acks.entrySet()) {
                if (!ack.getKey().equals(client.user)) allAck = Math.min(allAck, ack.getValue());
            }
            own.put(roomId, String.valueOf(room.acks.getOrDefault(client.user, 0)));
            all.put(roomId, String.valueOf(allAck));
        }
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("method", "send");
        line.put("msg-list", messages);
        line.put("msg-status-list", own);
        line.put("msg-last-ack-list", all);
        return line;
    }
}
