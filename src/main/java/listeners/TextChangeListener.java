package listeners;

import androidx.databinding.InverseBindingListener;

import app.databinding.NmeaLogBinding;
import app.status.BandwidthViewModel;
import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;

/**
 * Two-way binding of the terminal's input field: each text change is written back to the view
 * model field the field shows (statusFlag).
 */
public final class TextChangeListener implements InverseBindingListener {
    private final NmeaLogBinding binding;

    public TextChangeListener(NmeaLogBinding binding) {
        this.binding = binding;
    }

    @Override
    public void onChange() {
        String text = String.valueOf(binding.inputText.getText());
        BandwidthViewModel viewModel = binding.viewModel;
        if (viewModel != null) {
            LiveDataField statusFlag = viewModel.statusFlag;
            if (statusFlag != null) {
                statusFlag.setValue(text);
            }
        }
    }
}
