package app.webbridge2;

import hk.com.torvoria.android.lib.view.AbacusQRControlView;

public class QrControlListener implements AbacusQRControlView.CloseButtonHandler {
    public final AppController owner;
    public QrControlListener(AppController owner) {
        this.owner = owner;
    }
}
