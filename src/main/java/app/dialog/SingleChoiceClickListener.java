/*
 * Reacts to taps on a single-choice list of items. Kind 0 only records the tapped index in a
 * shared Ref.IntRef and leaves the dialog open, so a button listener such as ActionClickListener
 * can read it later. Any other kind reports the index to a one-argument callback and closes the
 * dialog.
 */
package app.dialog;

import android.content.DialogInterface;

import java.io.Serializable;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SingleChoiceClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final CharSequence[] items;
    public final Object payload;

    public SingleChoiceClickListener(CharSequence[] charSequenceArr, Serializable serializable, int kind) {
        this.kind = kind;
        this.items = charSequenceArr;
        this.payload = serializable;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                CharSequence[] charSequenceArr = this.items;
                Ref.IntRef indexRef = (Ref.IntRef) payload;
                Intrinsics.checkNotNullParameter(charSequenceArr, "$items");
                Intrinsics.checkNotNullParameter(indexRef, "$selectedInx");
                // Indexes outside the items, such as the negative button constants DialogInterface
                // passes, leave the stored selection unchanged.
                if (which >= 0 && which < charSequenceArr.length) {
                    indexRef.element = which;
                    break;
                }
                break;
            default:
                CharSequence[] charSequenceArr2 = this.items;
                Function1 onSelected = (Function1) payload;
                Intrinsics.checkNotNullParameter(charSequenceArr2, "$items");
                Intrinsics.checkNotNullParameter(onSelected, "$onSelected");
                if (which >= 0 && which < charSequenceArr2.length) {
                    onSelected.invoke(Integer.valueOf(which));
                }
                // This runs whether or not the index was valid. With three items, which 3 invokes
                // nothing but still closes the dialog.
                dialogInterface.cancel();
                break;
        }
    }
}
