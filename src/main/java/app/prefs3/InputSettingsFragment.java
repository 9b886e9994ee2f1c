/*
 * Input preference page. onCreatePreferences attaches a MountPointPrefListener to the input list
 * and to the "more" entry, then fills that entry's summary from the view model's connection
 * settings. updateSourceSummary can run again later with a new input source. It works only after
 * onCreatePreferences has stored moreInputPreference; before that it does nothing.
 */
package app.prefs3;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.prefs.BleViewModel;
import app.prefs.InputSource;
import app.prefs.PrefsPage;
import de.eltarix.ppmcommander.R;

public final class InputSettingsFragment extends BasePrefsFragment {

	public static final int DEFAULT_MODE = 0;

	public InputSettingsFragment() { super(PrefsPage.Input); }

	/** The preference object for the "pref_obj_input_more" preference */
	public Preference moreInputPreference;

	/** Shows the connection description as summary and enables the preference for external sources only */
	public final void updateSourceSummary(InputSource input) {
		BleViewModel ble = getViewModel();
		if (ble != null && moreInputPreference != null) {
			Context c = moreInputPreference.getContext();
			String conType = ble.settings.describeConnection();
			// An empty connection description is shown as the mdash string resource, so the
			// summary is never blank.
			if (conType.length() == 0) {
				conType = c.getString(R.string.mdash); }
			moreInputPreference.setSummary(conType);
			// The entry is disabled for Unknown and OnBoardGPS and enabled for every other source.
			moreInputPreference.setEnabled(input != InputSource.Unknown && input != InputSource.OnBoardGPS);
		}
	}
	//
	// Methods overriding the parent class

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		super.onCreatePreferences(savedInstanceState, rootKey);

		//--- Preference mPreferenceLVW_Port
		ListPreference mPreferenceLVW_Port = (ListPreference) findPreference("pref_lvw_input");
		if (mPreferenceLVW_Port != null) {
			mPreferenceLVW_Port.setOnPreferenceChangeListener(new MountPointPrefListener(this)); }

		//--- moreInputPreference
		this.moreInputPreference = findPreference("pref_obj_input_more");
		if (this.moreInputPreference != null) {
			this.moreInputPreference.setOnPreferenceClickListener(
						new MountPointPrefListener(this));
		}
		BleViewModel ble = getViewModel();
		// Settings can be null here, so the first summary update is skipped until a later call
		// supplies the source.
		if (ble != null && ble.settings != null) {
			updateSourceSummary(ble.settings.connectionType); }
	}
}
