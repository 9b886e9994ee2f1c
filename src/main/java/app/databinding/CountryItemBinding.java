/*
 * Binds one country row: a LinearLayout root holding a single text view found by id. The
 * constructor maps both views, clears the root's tag, stores this binding on the view under
 * R.id.dataBinding and schedules a pass; executeBindings only zeroes dirtyFlags, so it sets no
 * text, and hasPendingBindings reads those flags.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import de.eltarix.ppmcommander.R;

public final class CountryItemBinding extends ListItemBaseBinding {
    /**
     * Holds only txvCountry, placed at slot 1 after the root at slot 0.
     */
    public static final SparseIntArray viewIndexes;
    public long dirtyFlags;

    public CountryItemBinding(View view) {
        // Two slots: the root and the country text view.
        this(view, ViewDataBinding.mapBindings(null, view, 2, null, viewIndexes));
    }

    private CountryItemBinding(View view, Object[] views) {
        super(null, view);
        this.dirtyFlags = -1L;
        TextView textView = (TextView) views[1];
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
        sparseIntArray.put(R.id.txvCountry, 1);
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
        // No observed fields, so this never requests a rebind.
        return false;
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean setVariable(int variableId, Object value) {
        // Every variable id is accepted and the value discarded.
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }
}
