package de.eltarix.lib.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Bounded list of strings. New ones are appended and the oldest is dropped once the limit is
 * passed.
 */
public class StringQueueAdapter extends BaseAdapter {
    private final int m_LayoutResId;
    private final Context m_AppContext;
    private final List<String> m_ItemList;
    private final int m_MaxSize;


    public StringQueueAdapter(final Context appCtx, int layoutResId, int maxSize) {
        super();
        Intrinsics.checkNotNullParameter(appCtx, "appCtx");
        this.m_AppContext = appCtx;
        this.m_LayoutResId = layoutResId;
        this.m_ItemList = new ArrayList<>();
        // Capacity is at least 10: maxSize 5 gives 10, while 50 stays 50.
        m_MaxSize = (maxSize < 10) ? 10 : maxSize;
    }

    public final void addList(Collection<String> list) {
        Intrinsics.checkNotNullParameter(list, "list");

        for (String item : list) {
            m_ItemList.add(item);
            // Trimmed per item, so a list longer than the limit keeps only its last m_MaxSize
            // entries. One notify covers the whole batch.
            if (m_ItemList.size() > m_MaxSize) {
                m_ItemList.remove(0);
            }
        }

        notifyDataSetChanged();
    }

    public final void addString(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.m_ItemList.add(value);
        // A single add exceeds the limit by at most one, so dropping the head once restores it.
        if (this.m_ItemList.size() > m_MaxSize)
            this.m_ItemList.remove(0);
        notifyDataSetChanged();
    }

    public final void clearList() {
        this.m_ItemList.clear();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return m_ItemList.size();
    }

    @Override
    public String getItem(int idx) {
        // Indexes at or past the end give null, which getView treats as nothing to show.
        return (idx < m_ItemList.size()) ? m_ItemList.get(idx) : null;
    }

    @Override
    public long getItemId(int idx) {
        return idx;
    }

    @Override
    public boolean hasStableIds() {
        return false;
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
            // Inflated with the context given at construction, not the parent's.
            retView = LayoutInflater.from(m_AppContext).inflate(m_LayoutResId, parent, false);
        }

        String strValue = getItem(idx);
        if (strValue != null) {
            Intrinsics.checkNotNull(retView);
            refreshView(retView, strValue);
        }

        Intrinsics.checkNotNull(retView);
        return retView;
    }

    /**
     * Updates the content to be shown in rootView, if rootView is a TextView.
     */
    public void refreshView(View rootView, String value) {
        Intrinsics.checkNotNullParameter(rootView, "rootView");
        Intrinsics.checkNotNullParameter(value, "value");

        TextView firstText = null;
        // Subclasses can override this for other layouts. As is, roots that are not TextViews are
        // left unchanged.
        if (rootView instanceof TextView) {
            firstText = (TextView)rootView;
        }
        if (firstText != null) {
            firstText.setText(value);
        }
    }
}
