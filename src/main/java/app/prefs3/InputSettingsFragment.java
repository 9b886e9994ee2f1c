package app.prefs3;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.prefs.BleViewModel;
import app.prefs.InputSource;
import app.prefs.PrefsPage;
import de.eltarix.ppmcommander.R;

import p4.m0_2;

public final class InputSettingsFragment extends BasePrefsFragment {

	public static final int DEFAULT_MODE = 0;

	public InputSettingsFragment() { super(PrefsPage.Input); }

	/** The preference object for the "pref_obj_input_more" preference */
	public Preference moreInputPreference;

	/** Shows the connection description as summary and enables the preference for external sources only */
	public final void updateSourceSummary(InputSource input) {
		// Does nothing until both the view model and the more-input preference exist.
		BleViewModel ble = getBleViewModel();
		if (ble != null && moreInputPreference != null) {
			Context c = moreInputPreference.l;
			m0_2.f("getContext(...)", c);
			String conType = ble.settings.describeConnection();
			// An empty description is shown as the mdash string instead of a blank summary.
			if (conType.length() == 0) {
				conType = c.getString(R.string.mdash);
				m0_2.f("getString(...)", conType); }
			moreInputPreference.w(conType);
			// Enabled for external sources only; Unknown and OnBoardGPS disable it.
			moreInputPreference.u(input != InputSource.Unknown && input != InputSource.OnBoardGPS);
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
			mPreferenceLVW_Port.p = new MountPointPrefListener(this); }

		//--- moreInputPreference
		this.moreInputPreference = findPreference("pref_obj_input_more");
		if (this.moreInputPreference != null) {
			this.moreInputPreference.q =
						new MountPointPrefListener(this);
		}
		BleViewModel ble = getBleViewModel();
		if (ble != null && ble.settings != null) {
			// The initial state follows the stored connection type.
			updateSourceSummary(ble.settings.connectionType); }
	}
}
