/*
 * Builds the main status page for page 0. It inflates frag_status_main, attaches the
 * StatusMainViewModel, registers StatusStateHandler observers on the NTRIP, tilt, fix and PPM
 * LiveData, and wires the icon clicks of the status and tilt sections. Whether the layout has an
 * ntripContent view switches between two setups. With that view, the isExpanded observers are
 * skipped and two buttons are hidden; without it, those buttons toggle the model through
 * ToggleClickListener. getStatusBinding gives typed access to the binding once it exists.
 */
package status.ui;

import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.databinding.StatusBinding;
import app.databinding.StatusFragmentBinding;
import app.databinding.TiltBaseBinding;
import app.prefs3.ClickDispatcher;
import app.prefs3.FunctionObserver;
import app.color.ColorDialogHelper;
import app.status.StatusMainViewModel;

import de.eltarix.lib.base.fragment.BaseTabFragment;
import de.eltarix.lib.mvvm.model.TabFragmentViewModel;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.status.model.StatusActivity;

import toggles.CheckedChangeListener;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shows the GNSS/RTK/PPM status fragment.
 */
public final class StatusMainFragment extends BaseTabFragment {

    public static final int pageId = 0;
    public ObjectAnimator animator;
    public boolean isEmbedded;

    @Override
    public final Class<StatusMainViewModel> getViewModelClass() {
        return StatusMainViewModel.class;
    }

    @Override
    public final boolean getVmScopeIsFragment() {
        return true;
    }

    public StatusMainFragment() {
        // Page id 0, the only id createViewAndBinding accepts.
        super(0);
    }

    @Override
    public final ViewDataBinding createViewAndBinding(TabFragmentViewModel model, int pageId, @NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        // Stays null for any other page id, and that null is returned after logging.
        ViewDataBinding binding = null;
        StatusMainViewModel vm = (StatusMainViewModel) model;
        Intrinsics.checkNotNullParameter(vm, "model");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        if (pageId == StatusMainFragment.pageId) {
            StatusFragmentBinding rawBinding = DataBindingUtil.inflate(inflater, R.layout.frag_status_main, container, false);
            Intrinsics.checkNotNullExpressionValue(rawBinding, "inflate(...)");
            binding = rawBinding;
            rawBinding.setViewModel(vm); // Binds the view model to the layout.

            StatusMainViewModel state = rawBinding.viewModel;
            if (state != null) {
                // usePageButtons is true when this layout has an ntripContent view. In that case
                // neither isExpanded observer is registered and the two toggle buttons are hidden.
                boolean usePageButtons = (rawBinding.ntripContent != null);

                // Add observers that change the UI state of the received state/status information.
                state.ntripInfo.ntripEnabled.observe(getViewLifecycleOwner(), new FunctionObserver(2, new StatusStateHandler(this, 0)));
                state.ntripInfo.ntripIcon.observe(getViewLifecycleOwner(), new FunctionObserver(2, new StatusStateHandler(this, 1)));
                state.ntripInfo.connected.observe(getViewLifecycleOwner(), new FunctionObserver(2, new StatusStateHandler(this, 2)));
                if (!usePageButtons) {
                    state.ntripInfo.isExpanded.observe(getViewLifecycleOwner(), new FunctionObserver(2, new StatusStateHandler(this, 3)));
                }
                state.ppmInfo.tiltState.observe(getViewLifecycleOwner(), new FunctionObserver(2, new StatusStateHandler(this, 4)));
                if (!usePageButtons) {
                    state.ppmInfo.isExpanded.observe(getViewLifecycleOwner(), new FunctionObserver(2, new StatusStateHandler(this, 5)));
                }
                state.gpsInfo.fixIcon.observe(getViewLifecycleOwner(), new FunctionObserver(2, new StatusStateHandler(this, 6)));
                state.ppmReceived.observe(getViewLifecycleOwner(), new FunctionObserver(2, new StatusStateHandler(this, 7)));

                var act = getActivity();
                // Null when the host activity is not a StatusActivity; both ActivityClickListener
                // instances still receive this value.
                StatusActivity statusActivity = (act instanceof StatusActivity) ? (StatusActivity)act : null;

                // Bind click events for UI icon controls.
                StatusBinding statusGnss = rawBinding.status;
                TiltBaseBinding statusTilt = rawBinding.tilt;
                CompoundButton tiltSwitch = statusTilt.tiltSwitch;
                tiltSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));

                ClickDispatcher listener =
                    new ClickDispatcher(this, 2, state);
                statusTilt.iconView3.setOnClickListener(listener);

                // The info icon shows the mock/tilt information again.
                View.OnClickListener listener2 = (v) -> new ColorDialogHelper(requireActivity(),
                        getString(R.string.pref_cat_mock), R.drawable.ic_tilt_active).showAlert(getString(R.string.mock_zero_info));
                statusTilt.iconView4.setOnClickListener(listener2);

                rawBinding.details.actionView.setOnClickListener(new ActivityClickListener(statusActivity, 0));
                statusGnss.imgQuality.setOnClickListener(new ActivityClickListener(statusActivity, 1));

                View button1 = statusTilt.iconView5;
                View button2 = statusGnss.imgRmsH;
                // Hidden buttons get no listener; otherwise imgRmsH gets ToggleClickListener 0 and
                // iconView5 gets ToggleClickListener 1.
                if (usePageButtons) {
                    button1.setVisibility(View.GONE);
                    button2.setVisibility(View.GONE);
                } else {
                    button2.setOnClickListener(new ToggleClickListener(state, 0));
                    button1.setOnClickListener(new ToggleClickListener(state, 1));
                }
            }
        } else {
            Logger.INSTANCE.e("Invalid pageId: " + pageId);
        }
        return binding;
    }

    /**
     * Returns null before a binding exists or when the binding is of another type.
     */
    public final StatusFragmentBinding getStatusBinding() {
        final ViewDataBinding binding = getDataBinding();
        return (binding instanceof StatusFragmentBinding) ? (StatusFragmentBinding) binding : null;
    }
}
