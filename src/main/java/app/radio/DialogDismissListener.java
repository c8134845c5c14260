/*
 * Clears MainActivity.alertDialog when the dialog this listener was built for is dismissed.
 */
package app.radio;

import android.app.AlertDialog;
import android.content.DialogInterface;

import hu.dortetra.radio.MainActivity;

// Clears the activity's dialog reference once that dialog is dismissed.
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogDismissListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface unused) {
            // Identity check: if a newer dialog has replaced this one in activity.alertDialog,
            // dismissing the old one leaves the newer reference alone.
            if (activity.alertDialog == dialog) activity.alertDialog = null;

    }
}
