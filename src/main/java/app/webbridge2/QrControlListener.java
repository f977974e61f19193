package app.webbridge2;

import android.view.View;

import hk.com.torvoria.android.lib.view.AbacusQRControlView;

public class QrControlListener implements AbacusQRControlView.CloseButtonHandler {
    public final AppController owner;
    public QrControlListener(AppController owner) {
        this.owner = owner;
    }

    /**
     * Close button, after the scan's failure callback: stop the camera and hide the scanner.
     */
    public void onAction() {
        owner.captureManager.onPause();
        owner.qrControlView.setReading(false);
        owner.qrControlView.dismissDialog();
        owner.qrControlView.setVisibility(View.INVISIBLE);
    }
}
