/*
 * Modal loading dialog that sets commom_loading_layout when it is first created and ignores both
 * the back key and taps outside.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import hk.com.torvoria.android.lib.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.CustomLoadingDialogTheme);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set in onCreate, so its views exist only after the dialog is first shown.
        setContentView(R.layout.commom_loading_layout);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        TextView tv_load = findViewById(R.id.tv_load);
    }
}
