/*
 * Serves as the click listener for several dialog buttons, with kind choosing both the callback
 * type and the value passed. Kinds 0 and 1 pass Boolean true and false, kinds 2 to 4 pass
 * DialogAnswer Yes, No and Cancel, and any other kind calls a no-argument callback. Every branch
 * closes the dialog before calling back.
 */
package app.dialog;

import android.content.DialogInterface;

import kotlin.Function;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DialogButtonClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Function action;

    /**
     * action must match kind: a Function1 for kinds 0 to 4 and a Function0 otherwise. A mismatch
     * makes the cast in onClick throw ClassCastException at click time.
     */
    public DialogButtonClickListener(Function action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: {
                Function1 onYesNo = (Function1) action;
                Intrinsics.checkNotNullParameter(onYesNo, "$onYesNo");
                // Closing first means the dialog is gone even if the callback throws.
                dialogInterface.cancel();
                onYesNo.invoke(Boolean.TRUE);
                break;
            }
            case 1: {
                Function1 onYesNo = (Function1) action;
                Intrinsics.checkNotNullParameter(onYesNo, "$onYesNo");
                dialogInterface.cancel();
                onYesNo.invoke(Boolean.FALSE);
                break;
            }
            case 2: {
                Function1 onAction = (Function1) action;
                Intrinsics.checkNotNullParameter(onAction, "$onAction");
                dialogInterface.cancel();
                onAction.invoke(DialogAnswer.Yes);
                break;
            }
            case 3: {
                Function1 onAction = (Function1) action;
                Intrinsics.checkNotNullParameter(onAction, "$onAction");
                dialogInterface.cancel();
                onAction.invoke(DialogAnswer.No);
                break;
            }
            case 4: {
                Function1 onAction = (Function1) action;
                Intrinsics.checkNotNullParameter(onAction, "$onAction");
                dialogInterface.cancel();
                onAction.invoke(DialogAnswer.Cancel);
                break;
            }
            default: {
                Function0 function0Callback = (Function0) action;
                Intrinsics.checkNotNullParameter(function0Callback, "$onOK");
                dialogInterface.cancel();
                function0Callback.invoke();
                break;
            }
        }
    }
}
