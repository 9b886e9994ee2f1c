/*
 * USB preference page. A ChangeListener with code 17 is attached to the baud rate list. The two
 * 10xx switches are cross-linked through SwitchChangeListener, so turning one on turns the other
 * off.
 */
package app.prefs3;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.callbacks.ChangeListener;
import app.prefs.PrefsPage;

/** The preference fragment class for the USB preference page */
public final class UsbSettingsFragment extends BasePrefsFragment {

	public static final int DEFAULT_MODE = 0;

	public UsbSettingsFragment() { super(PrefsPage.ExtraUSB); }
	//
	// Methods overriding the parent class

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		super.onCreatePreferences(savedInstanceState, rootKey);

		//--- Preference mPreferenceLVW_BaudRate
		Preference mPreferenceLVW_BaudRate = (ListPreference) findPreference("pref_lvw_usbd_baudrate");
		if (mPreferenceLVW_BaudRate != null)
			mPreferenceLVW_BaudRate.setOnPreferenceChangeListener(new ChangeListener(this, 17));

		//--- Preference mPreferenceObj_10xx_Zero / mPreferenceObj_10xx_GNSS
		SwitchPreferenceCompat mPreferenceObj_10xx_Zero = (SwitchPreferenceCompat)
			findPreference("pref_obj_usbd_10xx_zero");
		SwitchPreferenceCompat mPreferenceObj_10xx_GNSS = (SwitchPreferenceCompat)
			findPreference("pref_obj_usbd_10xx_gnss");

		// Each switch's listener holds the other switch. If one is missing from the preference
		// tree, the other's listener still runs but changes nothing.
		if (mPreferenceObj_10xx_Zero != null)
			mPreferenceObj_10xx_Zero.setOnPreferenceChangeListener(
					new SwitchChangeListener(mPreferenceObj_10xx_GNSS, DEFAULT_MODE));
		// Mode 1 differs from DEFAULT_MODE only in logging "GNSS" instead of "Zero".
		if (mPreferenceObj_10xx_GNSS != null)
			mPreferenceObj_10xx_GNSS.setOnPreferenceChangeListener(
					new SwitchChangeListener(mPreferenceObj_10xx_Zero, 1));	// mode 1: GNSS
	}
}
