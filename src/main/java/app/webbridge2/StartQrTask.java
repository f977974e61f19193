package app.webbridge2;

import android.view.View;
import android.webkit.WebView;

import app.webbridge.NativeCallbackScript;
import hk.com.torvoria.android.lib.view.AbacusQRControlView;

/**
 * Opens the QR scanner in mode 1. It sends no answer to the page, and exceptions propagate to the
 * caller.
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
        this.target.qrControlView.setScanQRCodeCallBackSingleHandler(new AbacusQRControlView.ScanQRCallBack() {});
        this.target.qrControlView.setVisibility(View.VISIBLE);
    }
}
