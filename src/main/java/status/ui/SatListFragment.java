/*
 * Builds the satellite list page. For page 2, createViewAndBinding inflates frag_status_sats,
 * attaches the SatelliteViewModel to the binding, installs a SatListAdapter on satListView and
 * observes the model's satellites. Each change of that LiveData reaches SatListUpdateAction, which
 * reads the adapter back from the binding and rebuilds its rows. An update is therefore shown only
 * once the adapter has been set.
 */
package status.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentActivity;

import app.databinding.SatelliteListBinding;
import app.databinding.SatelliteListBindingBase;
import app.status.SatelliteViewModel;

import de.eltarix.lib.base.fragment.BaseTabFragment;
import de.eltarix.lib.mvvm.model.TabFragmentViewModel;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;

import kotlin.jvm.internal.Intrinsics;

import app.prefs3.FunctionObserver;

/**
 * Shows the satellites in view and in use.
 */
public final class SatListFragment extends BaseTabFragment {

    public static final int pageId = 0;

    public SatListFragment() {
        // Page id 2 is given to the base tab fragment; createViewAndBinding builds a view only for
        // this same id.
        super(2);
    }

    @Override
    public final Class<SatelliteViewModel> getViewModelClass() {
        return SatelliteViewModel.class;
    }

    @Override
    public final boolean getVmScopeIsFragment() {
        return true;
    }

    @Override
    public final ViewDataBinding createViewAndBinding(TabFragmentViewModel model, int pageId, @NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        // Stays null for any other page id, and that null is returned after the error is logged.
        SatelliteListBindingBase binding = null;

        SatelliteViewModel vm = (SatelliteViewModel) model;
        Intrinsics.checkNotNullParameter(vm, "model");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        if (pageId == 2) {
            binding = DataBindingUtil.inflate(inflater, R.layout.frag_status_sats, container, false);
            Intrinsics.checkNotNullExpressionValue(binding, "inflate(...)");

            // Assign the view model to the data binding and request a rebind.
            SatelliteListBinding bindingImpl = (SatelliteListBinding) binding;
            // The model is stored before the dirty flag is set, so the rebind requested below
            // reads the new model.
            bindingImpl.viewModel = vm;
            // The flag is or-ed in while holding the binding's own lock, so flag bits set at the
            // same time by other code are kept.
            synchronized (bindingImpl) {
                bindingImpl.dirtyFlags |= 4L;
            }
            bindingImpl.notifyPropertyChanged(1);
            bindingImpl.requestRebind();

            // Create an adapter for in-view and used satellites
            FragmentActivity act = getActivity();
            // Without an activity no adapter is set; SatListUpdateAction then finds no
            // SatListAdapter and drops each update.
            if (act != null) {
                SatListAdapter adapter = new SatListAdapter(act);
                binding.satListView.setAdapter(adapter);
            }

            // Add observers that change the UI state of the received state/status information.
            SatelliteViewModel state = binding.viewModel;
            // state is the model assigned above, read back from the binding. The observer is tied
            // to the view lifecycle owner, so it is removed when the view is destroyed and a
            // recreated view does not receive duplicate callbacks.
            if (state != null)
                state.satellites.observe(getViewLifecycleOwner(), new FunctionObserver(3,  new SatListUpdateAction(this)));

        } else {
            Logger.INSTANCE.e("Invalid pageId: " + pageId);
        }
        return binding;
    }
}
