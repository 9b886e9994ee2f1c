/*
 * Fills list rows with two text lines. The base adapter inflates the layout given at construction
 * and calls refreshView for each item. When an item's value is a MultiLine, its first line goes to
 * the android.R.id.text1 view and its second to android.R.id.text2.
 */
package de.eltarix.lib.base.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.lib.utils.data.Int2AnyList;
import de.eltarix.lib.utils.data.MultiLine;

import kotlin.jvm.internal.Intrinsics;

public final class MultiLineInt2AnyViewAdapter extends Int2AnyViewAdapter {
    public MultiLineInt2AnyViewAdapter(Context ctx, int layoutResId, Int2AnyList items) {
        super(ctx, layoutResId, items);
        Intrinsics.checkNotNullParameter(ctx, "ctx");
    }

    @Override
    public void refreshView(View rootView, Int2Any value) {
        Intrinsics.checkNotNullParameter(rootView, "rootView");
        Intrinsics.checkNotNullParameter(value, "value");

        Object valueObj = value.getValue();
        // A value of any other type changes nothing, so a recycled row keeps its earlier text.
        MultiLine multiLine = (valueObj instanceof MultiLine) ? (MultiLine) valueObj : null;
        if (multiLine != null) {
            final TextView text1 = (TextView) rootView.findViewById(android.R.id.text1);
            // A layout that lacks either id simply skips that line instead of failing.
            if (text1 != null) {
                text1.setText(multiLine.getLine1());
            }
            final TextView text2 = (TextView) rootView.findViewById(android.R.id.text2);
            if (text2 != null) {
                text2.setText(multiLine.getLine2());
            }
        }
    }
}
