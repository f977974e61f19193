/*
 * Builds the reply for one parked request from a parameter array and sends it through the stored
 * responder: an error response, a served file or plain text. Any exception, including one from an
 * array that is too short, is sent back as an error response instead.
 */
package hk.com.torvoria.android.lib.data;

import app.webbridge.FileUtils;
import app.webbridge2.AppController;

import java.io.File;

public class RequestTask implements Runnable {

    public final WebViewServer server;
    public final String[] params; 
    public final BaseServer.ResponseHandler responder; 

    public RequestTask(final WebViewServer server, final String[] params, final BaseServer.ResponseHandler responder) {
        this.server = server;
        this.params = params;
        this.responder = responder;
    }

    @Override
    public void run() {
        try {
            // Boolean.parseBoolean treats anything but "true" in any case, including null, as
            // false; when both flags are true the error branch wins over the file branch.
            final Boolean isError = Boolean.parseBoolean(params[2]);
            final Boolean isFile = Boolean.parseBoolean(params[3]);
            String response = params[4];
            BaseServer.Response r;

            if (isError) {
                r = this.server.errorResponse(response);
            }
            else if (isFile) {
                // params[5] is read only for file replies, so text and error replies need just
                // five entries.
                final String contentType = params[5];
                final File f = FileUtils.resolvePath(((AppController) server.host).settings, response);
                r = this.server.serveFile(this.responder, contentType, f, server.new WebViewFactory(server.webView, server.serverId));
            }
            else {
                r = new BaseServer.Response(BaseServer.Response.Status.OK, "text/plain", response);
            }
            this.responder.respond(r);
        } catch (final Exception e) {
            this.responder.respond(this.server.errorResponse(e.toString()));
        }
    }
}
