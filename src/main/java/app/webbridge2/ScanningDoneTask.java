/*
 * Tells the page that scanning has ended by calling CameraController.nativeScanningDoneCallBack,
 * when that function exists, with the scan ID, the error and the response, each escaped through
 * jsString.
 */
package app.webbridge2;

import app.webbridge.NativeCallbackScript;

public class ScanningDoneTask
        implements
        Runnable {

    public final ScanCallback bridge;
    public final String scanningId;
    public final String error;
    public final String respond;

    public ScanningDoneTask(ScanCallback bridge,
            String scanningId,
            String error,
            String respond) {

        this.bridge = bridge;
        this.scanningId = scanningId;
        this.error = error;
        this.respond = respond;

    }

    @Override
    public void run() {

        String scanningDoneScript
                = "if (window.CameraController && window.CameraController.nativeScanningDoneCallBack) { CameraController.nativeScanningDoneCallBack('%scanningID%', '%error%', '%respond%'); }"
                .replace("%scanningID%",
                        NativeCallbackScript.jsString(scanningId))
                .replace("%error%",
                        NativeCallbackScript.jsString(error))
                .replace("%respond%",
                        NativeCallbackScript.jsString(respond));

        // WebView.evaluateJavascript must be called on the UI thread.
        bridge.webView.evaluateJavascript(scanningDoneScript, null);

    }

}
