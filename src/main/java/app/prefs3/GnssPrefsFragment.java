package app.prefs3;

import android.os.Bundle;

import androidx.preference.Preference;

import app.prefs.PrefsPage;

/**
 * The "System" settings page: trace log, binary parser, debug mode, and the buttons that share the
 * trace log and remove the NMEA logs.
 */
public final class GnssPrefsFragment extends BasePrefsFragment {

    public GnssPrefsFragment() {
        super(PrefsPage.System);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        Preference shareLogPref = findPreference("pref_obj_trace_log_share");
        if (shareLogPref != null) {
            shareLogPref.setOnPreferenceClickListener(new PreferenceClickHandler(this, 0));
        }
        Preference removeLogsPref = findPreference("pref_obj_nmea_log_remove");
        if (removeLogsPref != null) {
            removeLogsPref.setOnPreferenceClickListener(new PreferenceClickHandler(this, 1));
        }
    }
}
