package app.webbridge2;

import android.view.View;
import android.webkit.WebView;

import app.webbridge.CallbackHandler;
import app.webbridge.NativeCallbackScript;

/**
 * Opens the scanner in mode 2. It always answers the page with whether setup finished without
 * throwing.
 */
public class StartScanTask implements Runnable
{
    public final AppController target;
    public final CallbackHandler scanHandler;
    public final NativeCallbackScript request;
    public final WebView webView;

    public StartScanTask(AppController target, CallbackHandler scanHandler, NativeCallbackScript request, WebView webView)
    {
        super();
        this.target = target;
        this.scanHandler = scanHandler;
        this.request = request;
        this.webView = webView;
    }

    @Override
    public void run()
    {
        boolean result = false;

        // If a step throws, the steps before it stay applied and the result stays false.
        try
        {
            this.target.qrControlView.setCurrentMode(2);
            this.target.captureManager.onResume();
            this.target.qrControlView.setReading(true);
            this.target.qrControlView.setCallBackHandler(this.scanHandler);
            this.target.qrControlView.setScanningID(this.request.nativeRequest);
            this.target.qrControlView.setVisibility(View.VISIBLE);
            result = true;
        }
        catch (Exception e)
        {
            // do nothing
        }

        String scriptText = this.request.buildCallbackScript("", String.valueOf(result));
        this.webView.evaluateJavascript(scriptText, null);
    }
}
