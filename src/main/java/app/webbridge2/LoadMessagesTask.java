/*
 * Returns one page of a room's stored messages to a web view, newest first, as a Base64 JSON
 * array. It reads the room's status entries from chat.chatData directly, not through the executor.
 * Each record is read from the room file at its saved offset and len and decoded through
 * ACEng.DABM. When the latest page is requested, it also sends an ACK for the newest
 * unacknowledged message from another user.
 */
package app.webbridge2;

import android.webkit.WebView;

import com.google.gson.Gson;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge.NativeCallbackScript;
import hk.com.torvoria.android.lib.ACEng;
import biz.source_code.base64Coder.Base64Coder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadMessagesTask
        implements
        Runnable {

    public final ChatManager chat;
    public final NativeCallbackScript request;
    public final AppHost host;
    public final WebView view;

    public LoadMessagesTask(ChatManager chatManager, NativeCallbackScript request, AppHost host, WebView view) {

        this.chat = chatManager;
        this.request = request;
        this.host = host;
        this.view = view;

    }

    @Override
    public void run() {

        Runnable nextTask;

        try {

            // Parse connection params
            String[] args = request.nativeRequest.split("\\|");

            // args[0] is the room and args[1] is fromSeq. A negative fromSeq asks for the latest
            // page starting at the room's seq; otherwise the page starts just below fromSeq.
            String roomId = args[0];
            int fromSeq = Integer.valueOf(args[1]);

            Map<String, Object> roomData = (Map<String, Object>) chat.chatData.get(roomId);
            Map<String, Map> msgStatOfRoom = (Map<String, Map>) roomData.get("msg-status-list");

            List<String> messageList = new ArrayList<>();
            File roomFile = roomFileOf(chat.chatDir, roomId);
            int seq = fromSeq < 0 ? Integer.valueOf(roomData.get("seq").toString()) : fromSeq - 1;

            // A page normally spans 30 seqs. If its start is still above lastAck, it drops to
            // lastAck-6 so that every unacknowledged message plus six older ones is returned. For
            // example, seq 100 and lastAck 40 give start 34 and read 100..35, while seq 50 and
            // lastAck 40 give start 20 and read 50..21. The start is clamped at 0.
            int pageStartPoint = seq - 30;
            int lastAck = roomData.get("lastAck") == null ? 0 : Integer.valueOf(roomData.get("lastAck").toString());

            if (pageStartPoint > lastAck) {

                pageStartPoint = lastAck - 6;

            }

            if (pageStartPoint < 0) {

                pageStartPoint = 0;

            }

            // Only a request for the latest page sends an ACK
            boolean ackDone = fromSeq >= 0;

            // Seqs with no status entry are skipped, so a page can hold fewer entries than its
            // span.
            for (; seq > pageStartPoint; seq--) {

                String key = "msg-" + seq;

                if (msgStatOfRoom.containsKey(key)) {

                    Map<String, Object> statusData = (Map<String, Object>) msgStatOfRoom.get(key);
                    String from = statusData.get("_from").toString();

                    int offset = Integer.valueOf(statusData.get("offset").toString());
                    int len = Integer.valueOf(statusData.get("len").toString());

                    String dataString = "";

                    try (RandomAccessFile raf = new RandomAccessFile(roomFile, "rw")) {

                        byte[] msgData = new byte[len];

                        raf.seek(offset);

                        raf.readFully(msgData);

                        dataString = new String(ACEng.DABM(msgData), "UTF-8");

                    }

                    if (!from.equals(chat.userUid)) {

                        // Because the walk goes downward, this ACKs the newest message from
                        // another user above lastAck, and at most once per request.
                        if (!ackDone && seq > lastAck) {

                            ackDone = true;
                            String seqString = key.replaceAll("msg-", "");
                            chat.connection.sendMessage(roomId, chat.userUid, true, seqString, seqString, "");

                        }

                    }

                    // Each entry is the decoded JSON string {headers, message}, in descending seq
                    // order.
                    messageList.add(dataString);

                }

            }

            String json = new Gson().toJson(messageList);

            nextTask = ((AppController) host).buildCallbackTask(view, request, Base64Coder.encodeString(json));

        } catch (Exception ex) {

            nextTask = new NativeErrorReporter(ex, host, view, request);

        }

        ((AppController) host).postRunnable(nextTask);

    }

    /**
     * Applies the same canonical-parent check as ChatManager: the file must sit directly in
     * chatDir. An IOException propagates to run's catch and is reported.
     */
    private static File roomFileOf(File dir, String roomId) throws IOException {

        File file = new File(dir, roomId + ".dat");

        if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {

            throw new IllegalArgumentException("Invalid room ID: " + roomId);

        }

        return file;

    }

}
