/*
 * Pairs a WebView with the port reported to its page when broadcasts arrive.
 */
package app.webbridge;

import android.webkit.WebView;

public class WebViewTarget implements UdpBroadcaster.Listener {

    public final WebView webView;
    public final int port;

    public WebViewTarget(WebView webView, int port) {
        this.webView = webView;
        this.port = port;
    }
}
