/*
 * The constructor builds the dialog and shows it at once, so creating the object is what displays
 * it. No reference to the dialog is kept afterwards.
 */
package net.dravafen.papertrell.baselibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * Two-button alert dialog. The constructor shows the dialog; the listener hears which button was
 * pressed.
 */
public class ShowAlert {

    public interface ShowAlertListener {
        void onPositiveBtnClicked();

        void onNegativeBtnClicked();
    }

    public ShowAlert(Context context, String message, String positiveText, String negativeText,
                     String title, final ShowAlertListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty title leaves the dialog without a title.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // The back key and taps outside the dialog do not close it, so the user closes it with one
        // of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A null listener is allowed; the button then only dismisses the dialog.
                if (listener != null) {
                    listener.onPositiveBtnClicked();
                }
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onNegativeBtnClicked();
                }
            }
        });
        builder.show();
    }
}
