/*
 * Click handler for a confirmation dialog's accept button. While the dialog is showing, it shows
 * the owner's loading dialog, reports "true" to the listener and dismisses the confirmation.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.view.View;

import app.ui.ConfirmationDialog;
import app.ui.LoadingDialog;

public class OpenDialogClickListener implements View.OnClickListener {
    public final ConfirmationDialog dialog;
    public final Context context;
    public final AbacusQRControlView.QRResultListener callback;
    public final AbacusQRControlView owner;

    public OpenDialogClickListener(AbacusQRControlView owner, ConfirmationDialog dialog, Context context, AbacusQRControlView.QRResultListener callback) {
        this.dialog = dialog;
        this.owner = owner;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        if (dialog.isShowing()) {
            // The loading dialog is created once and stored on the owner, so later clicks reuse
            // it. It is shown before the result is reported and is not dismissed here.
            if (owner.loadingDialog == null) {
                owner.loadingDialog = new LoadingDialog(context);
            }

            owner.loadingDialog.show();

            callback.onDialogResult("true");

            dialog.dismiss();
        }
    }
}
