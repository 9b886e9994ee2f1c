/*
 * Feeds a list of view items to a RecyclerView. If the view has no adapter yet, it first creates
 * and attaches a RecyclerViewAdapter.
 */
package de.eltarix.lib.base.adapter;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ViewExtensionsKt {
    public static final void setAdapterItems(RecyclerView recyclerView, List<RecyclerViewAdapter.ViewItem> items) {
        Intrinsics.checkNotNullParameter(recyclerView, "<this>");
        // Installing the adapter before the lookup below lets the cast succeed when none was set.
        if (recyclerView.getAdapter() == null) {
            RecyclerViewAdapter newAdapter = new RecyclerViewAdapter();
            recyclerView.setAdapter(newAdapter);
        }

        // An adapter of another type stays in place, and the items are dropped without error.
        RecyclerViewAdapter itemAdapter = (recyclerView.getAdapter() instanceof RecyclerViewAdapter) ? (RecyclerViewAdapter)recyclerView.getAdapter() : null;
        if (itemAdapter != null) {
            RecyclerViewAdapter target = itemAdapter;
            // A null list is replaced by an empty list before being passed on.
            target.setItemList(items == null ? CollectionsKt.emptyList() : items);
        }

    }
}
