package app.callbacks;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.prefs3.UsbSettingsFragment;

/**
 * Change listener of the USB baud-rate list: the new value is stored by the preference and shown
 * as its summary.
 */
public final class ChangeListener implements Preference.OnPreferenceChangeListener {
    public final UsbSettingsFragment owner;
    public final int kind;

    public ChangeListener(UsbSettingsFragment owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference list = (ListPreference) preference;
        int index = list.findIndexOfValue(String.valueOf(newValue));
        // A list that shows its value by a summary provider needs no summary set here.
        if (list.getSummaryProvider() == null && index >= 0) {
            list.setSummary(list.getEntries()[index]);
        }
        return true;
    }
}
