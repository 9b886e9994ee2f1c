/*
 * Sets up the mock-location settings page after the base class has built it. The system-app entry
 * opens developer settings on click. The zero-ignore and zero-tilt switches each get a change
 * listener that sets the other one to the opposite state, so turning one on turns the other off
 * and the reverse.
 */
package app.prefs3;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.prefs.PrefsPage;

/**
 * The fragment for user settings of Android location provider mocking.
 */
public final class MockingSettingsFragment extends BasePrefsFragment {

    public MockingSettingsFragment() {
        super(PrefsPage.Mocking);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        Preference mockLocationPref = this.findPreference("pref_mock_system_app");
        if (mockLocationPref != null) {
            mockLocationPref.setOnPreferenceClickListener(new MockPreferenceListener(this, 0));
        }

        // The zero-ignore and zero-tilt switches exclude each other.
        Preference zeroIgnorePref = (TwoStatePreference) findPreference("pref_obj_mock_zero_ignore");
        if (zeroIgnorePref != null) {
            // Field 1 makes this listener write to the zero-tilt switch, not to the zero-ignore
            // switch it is attached to.
            zeroIgnorePref.setOnPreferenceChangeListener(new MockPreferenceListener(this, 1));
        }

        Preference zeroTiltPref = (TwoStatePreference) findPreference("pref_obj_mock_zero_tilt");
        if (zeroTiltPref != null) {
            zeroTiltPref.setOnPreferenceChangeListener(new MockPreferenceListener(this, 2));
        }

    }
}
