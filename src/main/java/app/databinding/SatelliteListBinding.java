/*
 * Shows a SatelliteViewModel's used and in-view satellite counts in two text views with a
 * dirty-bit scheme: 0x1 for the used count, 0x2 for the in-view count, 0x4 for the view model and
 * 0x8 for a full rebind. Change callbacks and setVariable() set bits. executeBindings() takes
 * them, re-registers the two fields and rewrites only the matching texts.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.databinding.adapters.TextViewBindingAdapter;
import app.status.SatelliteViewModel;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;
import de.eltarix.ppmcommander.R;

public final class SatelliteListBinding extends SatelliteListBindingBase {

    /**
     * Slots 3 to 7 hold views without binding expressions, and slots 0 to 2 are the root and the
     * two bound texts, all within the 8 passed to mapBindings().
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.imgSats, 3);
        sViewsWithIds.put(R.id.lblSatsInUse, 4);
        sViewsWithIds.put(R.id.lblSatsInView, 5);
        sViewsWithIds.put(R.id.lvwHeader, 6);
        sViewsWithIds.put(R.id.lvwSatList, 7);
    }

    // One bit per observed field, 0x4 for the view model, 0x8 for a full rebind
    public long dirtyFlags = -1L;


    public SatelliteListBinding(View rootView) {
        this(rootView, mapBindings(null, rootView, 8, null, sViewsWithIds));
    }

    private SatelliteListBinding(View rootView, Object[] bindings) {
        // Slot 7 is the satellite ListView from sViewsWithIds, and slots 1 and 2 are the two bound
        // texts; the order must match the base constructor.
        super(null, rootView, ((ListView) bindings[7]), ((AppCompatTextView) bindings[1]), ((AppCompatTextView) bindings[2]));
        ((ConstraintLayout) bindings[0]).setTag(null);
        this.satsInUseText.setTag(null);
        this.satsInViewText.setTag(null);

        // Lets the data binding library find this binding from the root view.
        rootView.setTag(R.id.dataBinding, this);

        invalidateAll();

    }

    /**
     * Sets dirtyFlags to exactly 0x8, which both masks in executeBindings() include, so both texts are
     * rewritten.
     */
    @Override
    public final void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x8;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only id 1 is accepted. Marking 0x4 reaches both masks, 0xd and 0xe, so both counts are
     * reread from the new model, or set to null when it is null.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (1 == variableId) {
            this.viewModel = (SatelliteViewModel) variable;
            synchronized (this) {
                dirtyFlags |= 0x4;
            }
            notifyPropertyChanged(1);
            requestRebind();
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Case 0 is satsInUse and case 1 is satsInView, matching the indexes passed to updateLiveDataRegistration() in executeBindings().
     * Only fieldId 0 marks a bit.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                if (fieldId == 0) {
                    synchronized (this) {
                        dirtyFlags |= 0x1L;
                    }
                    return true;
                }
                return false;
            case 1:
                return markSatsInViewDirty(fieldId);
        }
        return false;
    }

    /**
     * Index 1 sets bit 0x2, which the in-view mask 0xe tests.
     */
    public final boolean markSatsInViewDirty(int fieldId) {

        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }


    @Override
    public final void executeBindings() {
        // This local shadows the field of the same name; the field is reached only as
        // this.dirtyFlags.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        SatelliteViewModel viewModel = this.viewModel;
        java.lang.String satsInUseText = null;
        java.lang.String satsInViewText = null;


        if (((dirtyFlags & 0xfL) != 0)) {


            // 0xd is 0x8, 0x4 and 0x1. Example: an in-view change leaves 0x2, and 0x2 & 0xd is 0,
            // so the used count is neither reread nor rewritten.
            if (((dirtyFlags & 0xdL) != 0)) {
                LiveTextInfo satsInUse = null;
                if (viewModel != null) {
                    satsInUse = viewModel.usedSatCount;
                }
                updateLiveDataRegistration(0, satsInUse);


                if (satsInUse != null) {
                    satsInUseText = (String) satsInUse.getValue();
                }
            }
            // 0xe is 0x8, 0x4 and 0x2.
            if (((dirtyFlags & 0xeL) != 0)) {
                LiveTextInfo satsInView = null;
                if (viewModel != null) {
                    satsInView = viewModel.viewSatCount;
                }
                updateLiveDataRegistration(1, satsInView);


                if (satsInView != null) {
                    satsInViewText = (String) satsInView.getValue();
                }
            }
        }

        // Writes repeat the read masks, so a text that was not reread keeps its shown value
        // instead of receiving null.
        if ((dirtyFlags & 0xdL) != 0) {
            TextViewBindingAdapter.setText(this.satsInUseText, satsInUseText);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            TextViewBindingAdapter.setText(this.satsInViewText, satsInViewText);
        }
    }

}
