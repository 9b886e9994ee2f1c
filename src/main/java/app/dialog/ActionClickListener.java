/*
 * Handles the two buttons of a dialog whose list selection lives in a shared Ref.IntRef. Kind 0
 * answers DialogAnswer.Yes and any other kind answers DialogAnswer.No. Each click closes the
 * dialog, then passes the answer and the current index to a two-argument callback.
 */
package app.dialog;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.prefs3.GeoidDialogCallback;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Function2 action;
    public final Ref.IntRef selection;

    /**
     * The callback is stored as a Function2, so GeoidDialogCallback must implement it. The IntRef
     * is held by reference, so later writes to it are seen at click time.
     */
    public ActionClickListener(GeoidDialogCallback callback, Ref.IntRef selectedIndex, int kind) {
        this.kind = kind;
        this.action = callback;
        this.selection = selectedIndex;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                Function2 function2Callback = action;
                Ref.IntRef indexRef = selection;
                Intrinsics.checkNotNullParameter(function2Callback, "$onAction");
                Intrinsics.checkNotNullParameter(indexRef, "$selectedInx");
                // cancel() runs before the callback, so the dialog is already closed even if the
                // callback throws.
                dialogInterface.cancel();
                // The index is read when the button is clicked, so it reflects the latest
                // selection stored in the shared IntRef.
                function2Callback.invoke(DialogAnswer.Yes, Integer.valueOf(indexRef.element));
                break;
            default:
                Function2 function2Callback2 = action;
                Ref.IntRef indexRef2 = selection;
                Intrinsics.checkNotNullParameter(function2Callback2, "$onAction");
                Intrinsics.checkNotNullParameter(indexRef2, "$selectedInx");
                dialogInterface.cancel();
                function2Callback2.invoke(DialogAnswer.No, Integer.valueOf(indexRef2.element));
                break;
        }
    }
}
