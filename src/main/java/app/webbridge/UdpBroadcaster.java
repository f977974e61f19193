/*
 * Holds a UDP socket and executors for broadcast datagrams. BroadcastSender sends one prepared
 * packet per run. BroadcastReceiver blocks on the socket in a loop and posts a BroadcastJsNotifier
 * to the WebView for each datagram. Calling shutdown ends that loop.
 */
package app.webbridge;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public class UdpBroadcaster {

    /**
     * Static, so a change affects every sender built afterwards; each sender resolves the address
     * once, at construction.
     */
    public static String broadcastAddress = "255.255.255.255";

    public DatagramSocket socket = null;

    public ExecutorService executor = null;

	public ScheduledExecutorService scheduler = null;

    public interface Listener {
    	
    }

	public class BroadcastSender implements Runnable {

        public final DatagramSocket socket;

		public final DatagramPacket packet;

        public BroadcastSender(DatagramSocket socket, byte[] buffer, int port, long execDelay) throws UnknownHostException {
            this.socket = socket;
            // Targets broadcastAddress (the limited broadcast address unless a run sets another) on
            // the given port; the buffer is wrapped, not copied.
            packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(broadcastAddress), port);
        }

		@Override
		public void run() {
			try {
				this.socket.send(this.packet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

	public class BroadcastReceiver implements Runnable {
	
	    public final DatagramSocket socket;
	
		public final Listener listener;
	
	    public BroadcastReceiver(DatagramSocket socket, Listener listener) {
	        this.socket = socket;
	        this.listener = listener;
	    }
	
		@Override
		public void run() {
			try {
				byte[] buffer = new byte[16 * 1024];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				while (true) {
					this.socket.receive(packet);
					// Copies only the bytes received, since the shared buffer may hold leftovers
					// from an earlier longer datagram.
					final byte[] littleBuffer = Arrays.copyOfRange(packet.getData(), 0, packet.getLength());
					// The listener must be a WebViewTarget, because this cast is outside the inner
					// try.
					WebViewTarget listener = (WebViewTarget)UdpBroadcaster.BroadcastReceiver.this.listener;
					if (listener != null) {
						try {
							String msg = new String(littleBuffer, "UTF-8");
							// The text is decoded as UTF-8 and handed to the WebView's own handler
							// thread for script evaluation.
							listener.webView.getHandler().post(new BroadcastJsNotifier(listener, msg));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Closing the socket after the executors makes a blocked receive throw, which ends the
     * receiver loop. Each field is nulled, so a second call does nothing.
     */
    public void shutdown() {
        if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
        if (scheduler != null) {
        	scheduler.shutdownNow();
        	scheduler = null;
        }
        if (socket != null) {
        	socket.close();
        	socket = null;
        }
    }

}
