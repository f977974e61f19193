/*
 * Click handler for a confirmation dialog's cancel button. While the dialog exists and is showing,
 * it reports "false" to the result listener and then dismisses the dialog.
 */
package hk.com.torvoria.android.lib.view;

import android.view.View;

import app.ui.ConfirmationDialog;

public class CancelClickListener implements View.OnClickListener {
    public final ConfirmationDialog dialog;
    public final AbacusQRControlView.QRResultListener callback;

    public CancelClickListener(AbacusQRControlView owner, ConfirmationDialog dialog, AbacusQRControlView.QRResultListener callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // Because the dialog must be showing, a second click after dismissal does nothing, so the
        // listener gets one result.
        if (dialog != null && dialog.isShowing()) {
            callback.onDialogResult("false");

            dialog.dismiss();
        }
    }
}
