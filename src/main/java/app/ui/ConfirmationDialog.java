/*
 * Builds a two-button modal dialog from the confirmation_dialog layout with the RcDialog style.
 * Its title, message, avatar, name and both button views are public fields, so callers can set
 * their content and attach listeners. The yes and cancel captions come from the constructor
 * arguments.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hk.com.torvoria.android.lib.R;
import hk.com.torvoria.android.lib.view.CircularImageView;

public class ConfirmationDialog extends Dialog {

    public TextView titleView;
    public TextView messageView;
    public Button cancelButton;
    public CircularImageView avatarView;
    public TextView nameView;
    public Button yesButton;

    public ConfirmationDialog(Context context,  String yesTitle, String cancelTitle) {
        super(context, R.style.RcDialog);

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.confirmation_dialog, null);
        titleView = contentView.findViewById(R.id.title_bar);
        messageView = contentView.findViewById(R.id.text_dialog);
        cancelButton = contentView.findViewById(R.id.cancel_dialog_button);
        avatarView = contentView.findViewById(R.id.iv);
        yesButton = contentView.findViewById(R.id.yes_dialog_button);
        nameView = contentView.findViewById(R.id.name_dialog);
        yesButton.setText(yesTitle);
        cancelButton.setText(cancelTitle);

        // Because both the back key and taps outside are ignored, only code, such as a button's
        // listener, can close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(contentView);
    }
}
