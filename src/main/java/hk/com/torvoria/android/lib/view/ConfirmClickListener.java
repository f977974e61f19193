/*
 * Click handler for a single-button alert. While the alert is showing, it reports "true" to the
 * result listener and then dismisses it.
 */
package hk.com.torvoria.android.lib.view;

import android.view.View;

import app.ui.SingleButtonAlertDialog;

public class ConfirmClickListener implements View.OnClickListener {
    public final SingleButtonAlertDialog dialog;
    public final AbacusQRControlView.QRResultListener callback;

    public ConfirmClickListener(AbacusQRControlView owner, SingleButtonAlertDialog dialog, AbacusQRControlView.QRResultListener callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // Unlike the cancel handler, this one has no null check, so dialog must be set. A click
        // after dismissal does nothing.
        if (dialog.isShowing()) {
            callback.onDialogResult("true");

            dialog.dismiss();
        }
    }
}
