/*
 * Binds a layout whose root is itself one AppCompatTextView, so no child views are mapped.
 * Construction clears that root's tag, stores this binding on the view under R.id.dataBinding and
 * schedules one pass; executeBindings writes nothing and only zeroes dirtyFlags, which is all
 * hasPendingBindings reads.
 */
package app.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import de.eltarix.ppmcommander.R;

public final class SingleTextBinding extends SingleViewBaseBinding {
    public long dirtyFlags;

    public SingleTextBinding(View view) {
        // One slot and a null id table: only the root is mapped, at index 0.
        this(view, ViewDataBinding.mapBindings(null, view, 1, null, null));
    }

    private SingleTextBinding(View view, Object[] views) {
        // SingleViewBaseBinding takes the view first and the component object second, the reverse
        // of ViewDataBinding's order.
        super(view, null);
        this.dirtyFlags = -1L;
        ((AppCompatTextView) views[0]).setTag(null);
        view.setTag(R.id.dataBinding, this);
        synchronized (this) {
            this.dirtyFlags = 1L;
        }
        requestRebind();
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
        // No observed fields, so no change schedules a rebind.
        return false;
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean setVariable(int variableId, Object value) {
        // Any variable id is reported as accepted, and nothing is stored.
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }
}
