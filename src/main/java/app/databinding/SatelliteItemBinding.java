/*
 * Binds one satellite row: a LinearLayout root with five AppCompatTextView and two
 * AppCompatImageView children, all located by id through viewIndexes. The constructor maps the
 * eight views, clears the root's tag, stores this binding on the view under R.id.dataBinding and
 * schedules a rebind with dirtyFlags at 1. executeBindings sets no text or image and only resets
 * dirtyFlags to 0, so hasPendingBindings is true only between construction or invalidateAll and
 * the next pass. No variable is held and no field is observed.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import de.eltarix.ppmcommander.R;

public final class SatelliteItemBinding extends ListItemBaseBinding {
    /**
     * Maps each child id to slots 1 to 7; slot 0 is kept for the root.
     */
    public static final SparseIntArray viewIndexes;
    public long dirtyFlags;

    public SatelliteItemBinding(View view) {
        // Eight slots: the root plus the seven ids below.
        this(view, ViewDataBinding.mapBindings(null, view, 8, null, viewIndexes));
    }

    private SatelliteItemBinding(View view, Object[] views) {
        super(null, view);
        this.dirtyFlags = -1L;
        // Slots 5 and 7 are the two image views; the remaining slots 1 to 4 and 6 are text views.
        AppCompatImageView appCompatImageView = (AppCompatImageView) views[7];
        AppCompatImageView appCompatImageView2 = (AppCompatImageView) views[5];
        AppCompatTextView appCompatTextView = (AppCompatTextView) views[4];
        AppCompatTextView appCompatTextView2 = (AppCompatTextView) views[3];
        AppCompatTextView appCompatTextView3 = (AppCompatTextView) views[1];
        AppCompatTextView appCompatTextView4 = (AppCompatTextView) views[2];
        AppCompatTextView appCompatTextView5 = (AppCompatTextView) views[6];
        ((LinearLayout) views[0]).setTag(null);
        view.setTag(R.id.dataBinding, this);
        synchronized (this) {
            this.dirtyFlags = 1L;
        }
        requestRebind();
    }

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        viewIndexes = sparseIntArray;
        sparseIntArray.put(R.id.txvSatId, 1);
        viewIndexes.put(R.id.txvSatSnr, 2);
        viewIndexes.put(R.id.txvElevation, 3);
        viewIndexes.put(R.id.txvAzimut, 4);
        viewIndexes.put(R.id.imvSatSystem, 5);
        viewIndexes.put(R.id.txvSatSystem, 6);
        viewIndexes.put(R.id.imvSatInUse, 7);
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning false means no field change can request a rebind.
        return false;
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean setVariable(int variableId, Object value) {
        // Accepts any variable id by returning true, and the value is not kept.
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }
}
