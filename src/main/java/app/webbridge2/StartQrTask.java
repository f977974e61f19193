package app.webbridge2;

import android.view.View;
import android.webkit.WebView;

import app.webbridge.NativeCallbackScript;
import biz.source_code.base64Coder.Base64Coder;
import hk.com.torvoria.android.lib.view.AbacusQRControlView;

/**
 * Opens the QR scanner in mode 1. The task sends no answer itself, and exceptions propagate to the
 * caller; the scan callback answers later: the Base64 text, or "" when the scanner is closed.
 */
public class StartQrTask implements Runnable
{
    public final AppController target;
    public final NativeCallbackScript callback;
    public final WebView webView;

    public StartQrTask(AppController target, NativeCallbackScript callback, WebView webView)
    {
        super();
        this.target = target;
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void run()
    {
        this.target.qrControlView.setCurrentMode(1);
        this.target.captureManager.onResume();
        this.target.qrControlView.setReading(true);
        this.target.qrControlView.setScanQRCodeCallBackSingleHandler(new AbacusQRControlView.QrScanCallback() {
            @Override
            public void onResult(String params) {
                target.postRunnable(target.buildCallbackTask(webView, callback, Base64Coder.encodeString(params)));
            }

            @Override
            public void onFailure(String message) {
                target.postRunnable(target.buildCallbackTask(webView, callback, ""));
            }
        });
        this.target.qrControlView.setVisibility(View.VISIBLE);
    }
}
