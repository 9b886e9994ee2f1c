/*
 * Handles clicks and changes on the mock-location settings page, with the field value choosing the
 * action. 0 opens the system developer settings on click, while 1 and 2 react to a switch change
 * by setting the other of the two zero switches. Each instance keeps its owning fragment to find
 * preferences and start activities.
 */
package app.prefs3;

import android.content.Intent;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Preference callbacks of the mocking settings page.
 */
public final class MockPreferenceListener implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * 1 updates the zero-tilt switch and any other value updates the zero-ignore switch; the
     * fragment registers 0 only as a click listener.
     */
    public final int field;
    public final MockingSettingsFragment owner;

    public MockPreferenceListener(MockingSettingsFragment owner, int field) {
        super();
        this.field = field;
        this.owner = owner;
    }

    // Sets the zero-tilt switch to the opposite of the new value.
    private static void updateZeroTilt(MockPreferenceListener listener, Serializable newValue) {
        Boolean boolValue;
        if (newValue instanceof Boolean) {
            boolValue = (Boolean) newValue;
        } else {
            boolValue = null;
        }

        // Only Boolean.FALSE leaves enabled false and so checks the zero-tilt switch; true and any
        // non-Boolean value clear it.
        boolean enabled = true;
        if (Intrinsics.areEqual(boolValue, Boolean.FALSE)) {
            enabled = false;
        }

        TwoStatePreference zeroTiltPref = (TwoStatePreference) listener.owner.findPreference("pref_obj_mock_zero_tilt");
        if (zeroTiltPref != null) {
            zeroTiltPref.setChecked(enabled ^ true);
        }

    }

    // Sets the zero-ignore switch to the opposite of the new value.
    private static void updateZeroIgnore(MockPreferenceListener listener, Serializable newValue) {
        Boolean boolValue;
        if (newValue instanceof Boolean) {
            boolValue = (Boolean) newValue;
        } else {
            boolValue = null;
        }

        // Same rule as for zero-tilt: Boolean.FALSE checks the zero-ignore switch, anything else
        // clears it.
        boolean enabled = true;
        if (Intrinsics.areEqual(boolValue, Boolean.FALSE)) {
            enabled = false;
        }

        TwoStatePreference zeroIgnorePref = (TwoStatePreference) listener.owner.findPreference("pref_obj_mock_zero_ignore");
        if (zeroIgnorePref != null) {
            zeroIgnorePref.setChecked(enabled ^ true);
        }

    }

    private static void openDeveloperSettings(MockPreferenceListener listener, Preference preference) {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            listener.owner.startActivity(intent);
        } catch (Exception e) {
            // If no activity can show developer settings, the error is logged and a long toast
            // informs the user, provided the fragment is still attached to an activity.
            Logger.INSTANCE.ex(e);
            androidx.fragment.app.FragmentActivity activity = listener.owner.getActivity();
            if (activity != null) {
                Toast.makeText(activity, listener.owner.getString(R.string.no_dev_settings), Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (this.field) {
            case 1:
                updateZeroTilt(this, (Serializable) newValue);
                break;
            default:
                updateZeroIgnore(this, (Serializable) newValue);
        }
        // Returning true lets the changed switch keep the user's new value as well.
        return true;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        openDeveloperSettings(this, preference);
        return true;
    }
}
