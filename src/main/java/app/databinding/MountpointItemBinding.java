/*
 * Binds one mountpoint row: a LinearLayout root with four text views for mountpoint, navigation
 * system, format and format details, looked up by id. The constructor maps the five views, clears
 * the root's tag, stores this binding under R.id.dataBinding and schedules a pass with dirtyFlags
 * at 1. executeBindings sets nothing on the views and only clears dirtyFlags, which is all
 * hasPendingBindings checks.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import de.eltarix.ppmcommander.R;

public final class MountpointItemBinding extends ListItemBaseBinding {
    /**
     * Child id to slot; slot 0 is the root, so the four ids occupy slots 1 to 4.
     */
    public static final SparseIntArray viewIndexes;
    public long dirtyFlags;

    public MountpointItemBinding(View view) {
        // Five slots: the root plus four text views.
        this(view, ViewDataBinding.mapBindings(null, view, 5, null, viewIndexes));
    }

    private MountpointItemBinding(View view, Object[] views) {
        super(null, view);
        this.dirtyFlags = -1L;
        TextView textView = (TextView) views[4];
        TextView textView2 = (TextView) views[3];
        TextView textView3 = (TextView) views[1];
        TextView textView4 = (TextView) views[2];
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
        sparseIntArray.put(R.id.txvMountpoint, 1);
        viewIndexes.put(R.id.txvNavSystem, 2);
        viewIndexes.put(R.id.txvFormat, 3);
        viewIndexes.put(R.id.txvFmtDetails, 4);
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
        // Nothing is observed, so no field change schedules a rebind.
        return false;
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean setVariable(int variableId, Object value) {
        // Reports any variable as set, storing nothing.
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }
}
