/*
 * Keeps two switches opposite to each other. When one switch changes, the switch held in
 * preference is set to the inverse of the new value. Mode 0 and every other mode differ only in
 * the log prefix. Every change is accepted.
 */
package app.prefs3;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import de.eltarix.lib.tracelog.Logger;

import kotlin.jvm.internal.Intrinsics;

public final class SwitchChangeListener implements Preference.OnPreferenceChangeListener {
	public final int mode;
	/**
	 * The other switch, not the one this listener is attached to. It may be null.
	 */
	public final SwitchPreferenceCompat preference;

	public SwitchChangeListener(SwitchPreferenceCompat switchPreferenceCompat, int mode) {
		this.mode = mode;
		this.preference = switchPreferenceCompat;
	}

	@Override // Preference.OnPreferenceChangeListener
	public final boolean onPreferenceChange(Preference preference, Object serializable) {
		int mode = this.mode;
		TwoStatePreference twoStatePreference = this.preference;
		Boolean bool = null;
		switch (mode) {
			case 0:
				Intrinsics.checkNotNullParameter(preference, "<anonymous parameter 0>");
				Logger.INSTANCE.d("Zero: " + serializable);
				Boolean zeroValue = serializable instanceof Boolean ? (Boolean) serializable : bool;
				// Any value other than Boolean.FALSE counts as on, including null or a
				// non-Boolean. TRUE unchecks the other switch; FALSE checks it.
				boolean zeroOn = ! Intrinsics.areEqual(zeroValue, Boolean.FALSE);
				if (twoStatePreference != null) {
					twoStatePreference.setChecked(! zeroOn);
					// Returning true lets the changed switch keep its new value.
					return true;
				}
				return true;
			default:
				Intrinsics.checkNotNullParameter(preference, "<anonymous parameter 0>");
				Logger.INSTANCE.d("GNSS: " + serializable);
				Boolean gnssValue = serializable instanceof Boolean ? (Boolean) serializable : bool;
				// Same inversion as mode 0: TRUE unchecks the partner, and FALSE checks it.
				boolean gnssOn = ! Intrinsics.areEqual(gnssValue, Boolean.FALSE);
				if (twoStatePreference != null) {
					twoStatePreference.setChecked(! gnssOn);
					return true;
				}
				return true;
		}
	}
}
