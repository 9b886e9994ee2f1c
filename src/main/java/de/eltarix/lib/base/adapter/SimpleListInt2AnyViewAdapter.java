/*
 * Shows string items in the platform's single-line list row, whose root view is itself a TextView.
 * refreshView writes each item's string value as the row text.
 */
package de.eltarix.lib.base.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.lib.utils.data.Int2AnyList;

import kotlin.jvm.internal.Intrinsics;

public final class SimpleListInt2AnyViewAdapter extends Int2AnyViewAdapter {
    public SimpleListInt2AnyViewAdapter(Context ctx, Int2AnyList items) {
        // The row layout is fixed, so callers pass no resource id.
        super(ctx, android.R.layout.simple_list_item_1, items);
        Intrinsics.checkNotNullParameter(ctx, "ctx");
    }

    @Override
    public void refreshView(View rootView, Int2Any value) {
        Intrinsics.checkNotNullParameter(rootView, "rootView");
        Intrinsics.checkNotNullParameter(value, "value");

        Object valueObj = value.getValue();
        // A non-string value sets no text, so a reused row keeps its old text.
        String text1 = (valueObj instanceof String) ? (String) valueObj : null;
        if (text1 != null) {
            // A root that is not a TextView is left untouched.
            final TextView txtListItem = (rootView instanceof TextView) ? (TextView) rootView : null;
            if (txtListItem != null) {
                txtListItem.setText(text1);
            }
        }
    }
}
