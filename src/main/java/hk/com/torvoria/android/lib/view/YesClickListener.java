/*
 * Dialog button listener that passes a confirmation to the result listener.
 */
package hk.com.torvoria.android.lib.view;

import android.content.DialogInterface;

/**
 * Reports "true" through onConfirmed. The owner argument is not stored.
 */
public class YesClickListener implements DialogInterface.OnClickListener {
    public final AbacusQRControlView.QRResultListener callback;

    public YesClickListener(AbacusQRControlView owner, AbacusQRControlView.QRResultListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onConfirmed("true");
    }
}
