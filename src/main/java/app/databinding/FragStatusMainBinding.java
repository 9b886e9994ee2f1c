/*
 * Data binding of the status page. The constructor maps the root into five slots, takes the card
 * bindings from slots 2 to 4 and invalidates everything. executeBindings takes and clears the
 * flags under the lock and passes the model's three parts to the cards when bit 1 or 2 is set. It
 * then always runs the cards' own bindings. Invalidation, pending checks and the lifecycle owner
 * are forwarded to all three cards.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import app.status.NtripViewModel;
import app.status.PpmViewModel;
import app.status.StatusViewModel;
import app.status.StatusMainViewModel;
import de.eltarix.ppmcommander.R;

/**
 * Binds the status page: hands the page model's GNSS, NTRIP and receiver parts to the bindings of
 * the three included cards. Dirty bits: 1 view model, 2 full rebind.
 */
public class FragStatusMainBinding extends StatusFragmentBinding {

    /** The view in slot 1 (tag binding_1) holds the three cards, which go to slots 2 to 4. */
    private static final IncludedLayouts sIncludes = new IncludedLayouts(5);
    /**
     * No views are looked up by id; the layout is reached only through the binding slots.
     */
    private static final SparseIntArray sViewsWithIds = null;

    static {
        sIncludes.setIncludes(1, new String[] {"frag_status_main_gnss", "frag_status_main_ntrip", "frag_status_main_ppm"},
                new int[] {2, 3, 4},
                new int[] {R.layout.frag_status_main_gnss, R.layout.frag_status_main_ntrip, R.layout.frag_status_main_ppm});
    }

    public long mDirtyFlags = -1L;

    public FragStatusMainBinding(View root) {
        this(root, mapBindings(null, root, 5, sIncludes, sViewsWithIds));
    }

    private FragStatusMainBinding(View root, Object[] bindings) {
        super(null, root, (BindingBase) bindings[2], (StatusBinding) bindings[3], (TiltBaseBinding) bindings[4],
                null, null, null);
        setContainedBinding(this.details);
        setContainedBinding(this.status);
        setContainedBinding(this.tilt);
        ((View) bindings[0]).setTag(null);
        ((View) bindings[1]).setTag(null);
        // Tagging the root with this binding lets the data binding library find the binding again
        // from the same view.
        root.setTag(R.id.dataBinding, this);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs, so a pending bit 1 is dropped. Bit 2 alone still
            // passes the mask 3 test in executeBindings, so the model is pushed anyway.
            mDirtyFlags = 2L;
        }
        details.invalidateAll();
        status.invalidateAll();
        tilt.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // With no flags of its own set, the page still counts as pending if any card is.
        return details.hasPendingBindings() || status.hasPendingBindings() || tilt.hasPendingBindings();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only variable id 1, the view model, is handled; any other id returns false so the caller
        // knows it was not taken.
        if (1 != variableId) {
            return false;
        }
        setViewModel((StatusMainViewModel) variable);
        return true;
    }

    @Override
    public void setViewModel(StatusMainViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(1);
        requestRebind();
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        details.setLifecycleOwner(lifecycleOwner);
        status.setLifecycleOwner(lifecycleOwner);
        tilt.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The page observes no field itself; each card observes its own.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        StatusMainViewModel viewModel = this.viewModel;
        // Mask 3 covers both bits: a fresh invalidateAll (2) and a new view model (1) both pass.
        // With a null model, every card is given null.
        if ((dirtyFlags & 3L) != 0) {
            StatusViewModel gpsInfo = viewModel != null ? viewModel.gpsInfo : null;
            NtripViewModel ntripInfo = viewModel != null ? viewModel.ntripInfo : null;
            PpmViewModel ppmInfo = viewModel != null ? viewModel.ppmInfo : null;
            details.setViewModel(gpsInfo);
            status.setViewModel(ntripInfo);
            tilt.setViewModel(ppmInfo);
        }
        // The cards run their own pending bindings on every pass, even when this page had no dirty
        // bits.
        executeBindingsOn(details);
        executeBindingsOn(status);
        executeBindingsOn(tilt);
    }
}
