/*
 * Passes a scan result to the page by calling CameraController.nativeScanningCallBack, when that
 * function exists, with the scan ID and the QR text escaped through jsString.
 */
package app.webbridge2;

import app.webbridge.NativeCallbackScript;

public class ScanResultTask implements Runnable{

    public final ScanCallback bridge;

    public final String scanningId;
    public final String qrString;

    public ScanResultTask
            (ScanCallback bridge, String scanningId, String qrString) {

        this.bridge = bridge;
        this.scanningId = scanningId;
        this.qrString = qrString;

    }

    @Override
    public void run() {

        // Method calls bind before +, so the .replace calls apply only to the second literal,
        // which is the one holding both placeholders.
        String scanningCompleteScript =
                "if (window.CameraController  && window.CameraController.nativeScanningCallBack) { "
                + "CameraController.nativeScanningCallBack('%scanningID%', '%qrString%'); }"
                .replace("%scanningID%", NativeCallbackScript.jsString(scanningId))
                .replace("%qrString%", NativeCallbackScript.jsString(qrString));

        // WebView.evaluateJavascript must be called on the UI thread.
        bridge.webView.evaluateJavascript(scanningCompleteScript, null);

    }

}
