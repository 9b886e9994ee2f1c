package app.dialog;

import android.content.DialogInterface;

import functions.Function0Callback;
import functions.SingleArgCallback;

import core.Callback;

import lambdas.LambdaImpl;

import common.Intrinsics;

/**
 * kind fixes both the value passed on and the type action must have. Kinds 0 and 1 pass TRUE and
 * FALSE, 2 to 4 pass Yes, No and Cancel, and any other kind calls a no-argument callback. A
 * mismatch throws ClassCastException.
 */
public final class DialogButtonClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Callback action;

    public DialogButtonClickListener(LambdaImpl action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: {
                SingleArgCallback onYesNo = (SingleArgCallback) action;
                Intrinsics.checkNotNullParameter("$onYesNo", onYesNo);
                // The dialog is cancelled before the callback runs, so the callback can open a new
                // dialog without this one still showing. The which argument is never used.
                dialogInterface.cancel();
                onYesNo.invoke(Boolean.TRUE);
                break;
            }
            case 1: {
                SingleArgCallback onYesNo = (SingleArgCallback) action;
                Intrinsics.checkNotNullParameter("$onYesNo", onYesNo);
                dialogInterface.cancel();
                onYesNo.invoke(Boolean.FALSE);
                break;
            }
            case 2: {
                SingleArgCallback onAction = (SingleArgCallback) action;
                Intrinsics.checkNotNullParameter("$onAction", onAction);
                dialogInterface.cancel();
                onAction.invoke(DialogAnswer.Yes);
                break;
            }
            case 3: {
                SingleArgCallback onAction = (SingleArgCallback) action;
                Intrinsics.checkNotNullParameter("$onAction", onAction);
                dialogInterface.cancel();
                onAction.invoke(DialogAnswer.No);
                break;
            }
            case 4: {
                SingleArgCallback onAction = (SingleArgCallback) action;
                Intrinsics.checkNotNullParameter("$onAction", onAction);
                dialogInterface.cancel();
                onAction.invoke(DialogAnswer.Cancel);
                break;
            }
            default: {
                Function0Callback function0Callback = (Function0Callback) action;
                Intrinsics.checkNotNullParameter("$onOK", function0Callback);
                dialogInterface.cancel();
                function0Callback.invoke();
                break;
            }
        }
    }
}
