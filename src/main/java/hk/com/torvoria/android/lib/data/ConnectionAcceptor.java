/*
 * Accepts sockets on the server's listening socket in a loop, adds each to the server's shared
 * socket list under that list's lock, and submits a ConnectionHandler for it to the server's
 * thread pool executor.
 */
package hk.com.torvoria.android.lib.data;

import java.io.IOException;
import java.net.Socket;

public class ConnectionAcceptor implements Runnable {
    
    public final BaseServer server;
    
    public ConnectionAcceptor(final BaseServer server) {
        this.server = server;
    }
    
    @Override
    public void run() {
        do {
            Socket socket;
            try {
                socket = this.server.serverSocket.accept();
            } catch (final IOException ex) {
                // A failed accept is retried while the listening socket is open; once it is
                // closed, the failure ends the loop.
                if (this.server.serverSocket.isClosed()) {
                    break;
                }
                continue;
            }
            synchronized (this.server.sockets) {
                this.server.sockets.add(socket);
            }
            ((BaseServer.ThreadPoolRunner) this.server.threadPool).executor.submit(this.server.new ConnectionHandler(socket));
        } while (!this.server.serverSocket.isClosed());
    }
}
