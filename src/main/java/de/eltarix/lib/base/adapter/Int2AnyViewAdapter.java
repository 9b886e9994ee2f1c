package de.eltarix.lib.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.lib.utils.data.Int2AnyList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Array adapter of Int2Any entries. Rows are inflated from layoutResId and filled by refreshView
 * in subclasses.
 */
public abstract class Int2AnyViewAdapter extends ArrayAdapter<Int2Any> implements Filterable {
    private final int layoutResId;

    public Int2AnyViewAdapter(Context ctx, int layoutResId, Int2AnyList items) {
        super(ctx, layoutResId);
        Intrinsics.checkNotNullParameter(ctx, "ctx");

        this.layoutResId = layoutResId;
        // A null list gives an empty adapter rather than failing.
        if (items != null) {
            addAll(items);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * The id is the entry's key, so an item keeps its id when positions shift, which hasStableIds
     * relies on. Positions out of range give 0.
     */
    @Override
    public long getItemId(int position) {
        Int2Any item = getItem(position);
        return (item != null) ? item.getKey() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                // Filtering is not implemented: always empty results
                FilterResults results = new FilterResults();
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults filterResults) {
                Intrinsics.checkNotNullParameter(filterResults, "filter");
            }
        };
    }

    public final int getLayoutResId() {
        return this.layoutResId;
    }

    @Override
    public Int2Any getItem(int position) {
        // Out-of-range positions give null instead of an exception, so getView and getItemId can
        // skip them.
        return (position >= 0 && position < getCount()) ? super.getItem(position) : null;
    }

    /**
     * Will create new views (rows, columns, ...) or update an existing view with data from the
     * list entry at idx.
     *
     * @param idx             Entry index from the current adapter content list.
     * @param currentListView Previous used view to be re-used here.
     * @param parent          Parent list container view.
     * @return New or updated view for entry idx.
     */
    @Override
    public View getView(int idx, View currentListView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");

        View retView = currentListView;
        if (retView == null) {
            // With attachToRoot false the list view adds the row itself. Parent is passed only so
            // the row's layout params resolve.
            retView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }

        Int2Any value = getItem(idx);
        // With no entry the view comes back as is, so a recycled view keeps its old content.
        if (value != null) {
            Intrinsics.checkNotNull(retView);
            refreshView(retView, value);
        }

        Intrinsics.checkNotNull(retView);
        return retView;
    }

    public abstract void refreshView(View rootView, Int2Any value);
}
