/*
 * Click listener that flips an expanded flag on the status view model: action 0 flips the NTRIP
 * card, and any other action the PPM card.
 */
package status.ui;

import android.view.View;

import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;

import app.status.StatusMainViewModel;

/**
 * Toggles the expanded state of the NTRIP (action 0) or PPM info card.
 */
public final class ToggleClickListener implements View.OnClickListener {
    public final int action;
    public final StatusMainViewModel vm;

    public ToggleClickListener(StatusMainViewModel vm, int action) {
        this.action = action;
        this.vm = vm;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                LiveDataField ld0 = vm.ntripInfo.isExpanded;
                // Boolean.TRUE.equals treats an unset or null value as collapsed, so the first
                // click posts true, and each later click posts the negation of the current value.
                ld0.postValue(!Boolean.TRUE.equals(ld0.getValue()));
                break;

            default:
                LiveDataField ld1 = vm.ppmInfo.isExpanded;
                ld1.postValue(!Boolean.TRUE.equals(ld1.getValue()));
                break;

        }
    }
}
