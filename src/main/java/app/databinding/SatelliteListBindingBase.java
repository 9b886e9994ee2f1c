/*
 * Holds the list view and the two count text views for the satellite list, plus a view model slot
 * that SatelliteListBinding fills through setVariable(). The views are fixed at construction.
 */
package app.databinding;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;

import app.status.SatelliteViewModel;

public abstract class SatelliteListBindingBase extends androidx.databinding.ViewDataBinding {

    public static final int DEFAULT_LAYOUT_ID;

    public SatelliteViewModel viewModel;

    public final ListView satListView;
    public final AppCompatTextView satsInUseText;
    public final AppCompatTextView satsInViewText;

    static {
        DEFAULT_LAYOUT_ID = 0;
    }

    public SatelliteListBindingBase(final Object bindingComponent, final View root, final ListView satListView, final AppCompatTextView satsInUseText, final AppCompatTextView satsInViewText) {
        // Two observable field slots, matching the indexes 0 and 1 that SatelliteListBinding
        // registers.
        super(bindingComponent, root, 2);

        this.satListView = satListView;
        this.satsInUseText = satsInUseText;
        this.satsInViewText = satsInViewText;
    }
}
