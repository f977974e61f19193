/*
 * Builds a one-button modal alert from the alert_dialog layout with the RcDialog style. It keeps
 * the title, message, avatar, name and button views in public fields for callers to fill and wire,
 * and captions the button from the constructor argument.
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

public class SingleButtonAlertDialog extends Dialog {

    public TextView titleBar;
    public TextView messageView;
    public Button yesButton;
    public CircularImageView avatarView;
    public TextView nameView;

    public SingleButtonAlertDialog(Context context, String yesButtonTitle) {
        super(context, R.style.RcDialog);

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog, null);
        titleBar = contentView.findViewById(R.id.title_bar);
        messageView = contentView.findViewById(R.id.text_dialog);
        yesButton = contentView.findViewById(R.id.yes_dialog_button);
        avatarView = contentView.findViewById(R.id.iv);
        nameView = contentView.findViewById(R.id.name_dialog);
        yesButton.setText(yesButtonTitle);

        // With cancel and outside-touch dismissal both off, only code, such as the button's
        // listener, can close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(contentView);
    }
}
