package app.dialog;

import android.content.DialogInterface;

import functions.Function2Callback;

import lambdas.IndexRef;

import common.Intrinsics;

import app.prefs3.GeoidDialogCallback;

/**
 * Passes Yes (kind 0) or No (any other kind), together with the index held in selection at the
 * moment of the click.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Function2Callback action;
    public final IndexRef selection;

    public ActionClickListener(GeoidDialogCallback callback, IndexRef selectedIndex, int kind) {
        this.kind = kind;
        this.action = callback;
        this.selection = selectedIndex;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                Function2Callback function2Callback = action;
                IndexRef indexRef = selection;
                Intrinsics.checkNotNullParameter("$onAction", function2Callback);
                Intrinsics.checkNotNullParameter("$selectedInx", indexRef);
                dialogInterface.cancel();
                // The index is read when the button is clicked, so it reflects the latest
                // selection stored in the shared IndexRef.
                function2Callback.invoke(DialogAnswer.Yes, Integer.valueOf(indexRef.value));
                break;
            default:
                Function2Callback function2Callback2 = action;
                IndexRef indexRef2 = selection;
                Intrinsics.checkNotNullParameter("$onAction", function2Callback2);
                Intrinsics.checkNotNullParameter("$selectedInx", indexRef2);
                dialogInterface.cancel();
                function2Callback2.invoke(DialogAnswer.No, Integer.valueOf(indexRef2.value));
                break;
        }
    }
}
