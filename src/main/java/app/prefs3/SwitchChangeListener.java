package app.prefs3;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import de.eltarix.lib.tracelog.Logger;

import java.io.Serializable;

import p4.m0_2;

/**
 * Attached to one switch, this holds the partner switch and drives it from the new value of this
 * one.
 */
public final class SwitchChangeListener implements androidx.preference.p_2 {
	public final int mode;
	public final SwitchPreferenceCompat preference;

	public SwitchChangeListener(SwitchPreferenceCompat switchPreferenceCompat, int mode) {
		this.mode = mode;
		this.preference = switchPreferenceCompat;
	}

	@Override // androidx.preference.p_2
	public final void b(Preference preference, Serializable serializable) {
		int mode = this.mode;
		TwoStatePreference twoStatePreference = this.preference;
		Boolean bool = null;
		switch (mode) {
			case 0:
				int zeroDefault = UsbSettingsFragment.DEFAULT_MODE;
				m0_2.g("<anonymous parameter 0>", preference);
				Logger.INSTANCE.d("Zero: " + serializable);
				Boolean zeroValue = serializable instanceof Boolean ? (Boolean) serializable : bool;
				// Only an explicit Boolean.FALSE counts as off; null or a non-Boolean value counts
				// as on.
				boolean zeroOn = ! m0_2.b(zeroValue, Boolean.FALSE);
				// The partner is null when its key was not found on the page; then the change is
				// only logged.
				if (twoStatePreference != null) {
					twoStatePreference.A(! zeroOn);
					return;
				}
				return;
			// Any mode other than 0 lands here; this branch differs only in the log prefix.
			default:
				int gnssDefault = UsbSettingsFragment.DEFAULT_MODE;
				m0_2.g("<anonymous parameter 0>", preference);
				Logger.INSTANCE.d("GNSS: " + serializable);
				Boolean gnssValue = serializable instanceof Boolean ? (Boolean) serializable : bool;
				boolean gnssOn = ! m0_2.b(gnssValue, Boolean.FALSE);
				if (twoStatePreference != null) {
					twoStatePreference.A(! gnssOn);
					return;
				}
				return;
		}
	}
}
