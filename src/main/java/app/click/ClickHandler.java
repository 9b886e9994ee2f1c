package app.click;

import android.content.DialogInterface;

/**
 * Button listener of the app's dialogs. Kind 1 is the OK button of an alert: it closes the dialog.
 */
public final class ClickHandler implements DialogInterface.OnClickListener {
    public final int kind;

    public ClickHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
