package net.valroza;

import com.google.gson.Gson;

import hk.com.torvoria.android.lib.ACEng;
import biz.source_code.base64Coder.Base64Coder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Line-based socket client. Each line is a JSON object that passes through ACEng and Base64
 * layers. One thread reads and another sends a heartbeat.
 */
public class SocketClient implements Runnable
{
    public final Socket socket;
    public final BufferedReader reader;
    public final BufferedOutputStream writer;

    public final ExecutorService readExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService heartbeatExecutor = Executors.newSingleThreadExecutor();
    public final SocketListener listener;

    public interface SocketListener
    {
        void onMessage(SocketClient client, String line);

        void releaseAndInit();
    }

    public SocketClient(String address, int port, SocketListener listener) throws IOException
    {
        super();

        this.listener = listener;

        // Connects while the constructor runs, so a failed connection throws IOException out of
        // the constructor.
        this.socket = new Socket(address, port);

        DataInputStream din = new DataInputStream(this.socket.getInputStream());
        this.reader = new BufferedReader(new InputStreamReader(din));

        DataOutputStream dout = new DataOutputStream(this.socket.getOutputStream());
        this.writer = new BufferedOutputStream(dout); 

        // The read loop starts right away, so the listener may get messages before the constructor
        // returns.
        this.readExecutor.submit(this);

        this.heartbeatExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends {"method":"heart"} every 60 s. Any error, including the interrupt from
                    // shutdownNow, ends the loop without a sound.
                    while (true) {
                        Map<String, String> dataMap = new LinkedHashMap<String, String>();
                        dataMap.put("method", "heart");

                        sendLine(new Gson().toJson(dataMap));

                        Thread.sleep(60000);
                    }
                } catch (Throwable e) {
                    // do nothing
                }
            }
        });
    }

    public void close()
    {
        try
        {
            // shutdownNow interrupts both threads. Closing the socket next also unblocks a pending
            // readLine.
            this.readExecutor.shutdownNow();
            this.heartbeatExecutor.shutdownNow();

            if ( this.socket != null && !this.socket.isClosed() )
                this.socket.close();

            if ( this.reader != null )
                this.reader.close();

            if ( this.writer != null )
                this.writer.close();
        }
        catch (IOException e)
        {
        }
    }

    public void sendMessage(String roomID, String from, boolean isAck, String message, String title, String decryptedMsg)
    {
        // LinkedHashMap keeps the JSON keys in insertion order. The "ack" key carries isAck as
        // "true" or "false".
        Map<String, String> dataMap = new LinkedHashMap<String, String>();
        dataMap.put("method", "send");
        dataMap.put("roomID", roomID);
        dataMap.put("_from", from);
        dataMap.put("ack", String.valueOf(isAck));
        dataMap.put("message", message);
        dataMap.put("title", title);
        dataMap.put("decryptedMsg", decryptedMsg);

        this.sendLine(new Gson().toJson(dataMap));
    }

    @Override
    public void run()
    {
        try
        {
            while ( true )
            {
                // At end of stream readLine returns null, so trim throws and the loop ends through
                // the catch.
                String encodedText = this.reader.readLine();
                // Decoding runs in the reverse order of sendLine: DAMS2, Base64, DABM, then UTF-8.
                String rawEncodedText = ACEng.DAMS2(encodedText.trim()).trim();
                byte[] rawBytes = Base64Coder.decode(rawEncodedText);
                byte[] utf8Bytes = ACEng.DABM(rawBytes);
                String jsonText = new String(utf8Bytes, "UTF-8");

                this.listener.onMessage(this, jsonText);
            }
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            // Any read or decode failure closes the whole client.
            this.close();
        }
    }

    public final void sendLine(String dataString)
    {
        try
        {
            // When the socket is closed, the listener is asked to reinitialize and this message is
            // dropped.
            if ( this.socket.isClosed() )
            {
                this.listener.releaseAndInit();
                return;
            }

            byte[] utf8Bytes = dataString.getBytes("UTF-8");
            byte[] rawBytes = ACEng.EABM(utf8Bytes);
            String rawEncodedText = String.valueOf(Base64Coder.encode(rawBytes));
            // A newline ends each message, since the reader splits input with readLine.
            String encodedText = ACEng.EAMS2(rawEncodedText) + "\n";

            this.writer.write(encodedText.getBytes("UTF-8"));
            this.writer.flush();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            // A failed send closes the client, which also stops the reader and the heartbeat.
            this.close();
        }
    }
}
