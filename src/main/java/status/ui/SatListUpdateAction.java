/*
 * Receives each new satellite list from the observer that SatListFragment registers and rebuilds
 * the rows of the fragment's SatListAdapter. invoke splits the list into satellites in use and
 * satellites not in use, sorts each part with its own SortComparator and appends the used ones
 * first. The adapter is found again through the fragment's data binding on every call rather than
 * being stored.
 */
package status.ui;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter;
import de.eltarix.lib.core.nmea.GSVString;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import app.databinding.SatelliteListBindingBase;

import kotlin.collections.CollectionsKt;

import kotlin.Unit;

import app.widget.SortComparator;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

/**
 * Fills the satellite list: used satellites first, then the ones only in view.
 */
public final class SatListUpdateAction extends Lambda implements Function1 {

    /**
     * Only the fragment is held and its data binding is read on each call, so a recreated view and
     * binding are picked up.
     */
    @NonNull
    public final SatListFragment fragment;

    public SatListUpdateAction(SatListFragment satListFragment) {
        // Arity 1 for the Kotlin Lambda base, matching the single argument of invoke.
        super(1);
        this.fragment = satListFragment;
    }

    @Override
    public final Object invoke(Object p0) {
        // p0 must be a non-null List of SatInfo. A null fails the not-null check, and any other
        // element type fails the casts in the loops.
        List sv = (List)p0;
        Intrinsics.checkNotNull(sv);
        int pageId = SatListFragment.pageId;
        // Each step yields null when the binding, list view or adapter is missing or of another
        // type; the update is then dropped without error.
        SatelliteListBindingBase dataBinding = (this.fragment.getDataBinding() instanceof SatelliteListBindingBase) ? (SatelliteListBindingBase)this.fragment.getDataBinding() : null;
        ListView satListView = dataBinding == null ? null : dataBinding.satListView;
        ListAdapter adapter = satListView == null ? null : satListView.getAdapter();
        SatListAdapter satListAdapter = adapter instanceof SatListAdapter ? (SatListAdapter)adapter : null;
        if (satListAdapter != null) {
            // Example: for [A used, B in view, C used] the rows become A and C in
            // SortComparator(5) order, then B. An empty list passes an empty row list to the
            // adapter.
            ArrayList<MultiLayoutListViewAdapter.ViewItem> items = new ArrayList<>();
            ArrayList<GSVString.SatInfo> satsUsed = new ArrayList<>();
            for (GSVString.SatInfo sat : (Iterable<GSVString.SatInfo>) sv) {
                if (sat.getInUse()) {
                    satsUsed.add(sat);
                }
            }
            // sortedWith returns a new sorted list and leaves satsUsed in the order it was filled.
            for (GSVString.SatInfo sat : (List<GSVString.SatInfo>) CollectionsKt.sortedWith(satsUsed, new SortComparator(5))) {
                items.add(new MultiLayoutListViewAdapter.ViewItem(sat, -1));
            }
            ArrayList<GSVString.SatInfo> satsUnused = new ArrayList<>();
            for (GSVString.SatInfo sat : (Iterable<GSVString.SatInfo>) sv) {
                if (!sat.getInUse()) {
                    satsUnused.add(sat);
                }
            }
            for (GSVString.SatInfo sat : (List<GSVString.SatInfo>) CollectionsKt.sortedWith(satsUnused, new SortComparator(6))) {
                items.add(new MultiLayoutListViewAdapter.ViewItem(sat, -1));
            }
            // The full row list is built before the adapter sees it, so the adapter never gets a
            // list holding only the used satellites.
            satListAdapter.setItemList(items);
        }
        return Unit.INSTANCE;
    }

}
