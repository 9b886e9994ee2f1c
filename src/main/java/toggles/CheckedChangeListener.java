package toggles;

import android.widget.CompoundButton;

import androidx.preference.PreferenceManager;

import app.gnss.AppModels;
import app.prefs.AppSettings;
import status.ui.StatusMainFragment;

/**
 * Tilt switch of the status page (kind 1): a change by the user switches mocking with the tilt
 * of the receiver (pref_obj_mock_zero_tilt) and, excluding it, mocking without it
 * (pref_obj_mock_zero_ignore). Updates from the tilt state are embedded and change no setting.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final StatusMainFragment fragment;
    public final int kind;

    public CheckedChangeListener(StatusMainFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (fragment.isEmbedded) {
            return;
        }
        AppSettings settings = AppModels.getAppModel().inputSources;
        settings.tiltDoMock = isChecked;
        settings.mockZeroIgnore = !isChecked;
        PreferenceManager.getDefaultSharedPreferences(buttonView.getContext()).edit()
                .putBoolean("pref_obj_mock_zero_tilt", isChecked)
                .putBoolean("pref_obj_mock_zero_ignore", !isChecked).apply();
    }
}
