/*
 * Handles clicks on the two licence-page buttons, with mode choosing the path. Mode 0 opens the
 * licence terms dialog without licence data unless the settings' demo flag is set. Any other mode
 * acts only while the licence is not signed up. It reads and trims the registration fields, and if
 * first name, last name, e-mail and TAN all have text, it passes a filled LicInfo to the terms
 * dialog. Otherwise it shows a toast asking for the required fields.
 */
package app.prefs3;

import android.content.Context;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.prefs.BleViewModel;
import de.eltarix.lib.core.lic.Licence;
import de.eltarix.ppmcommander.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LicenseClickListener implements Preference.OnPreferenceClickListener { // Click listeners for the 2 buttons on the license-page

		/**
		 * Mode 0 selects the terms path; every other value selects the registration path.
		 */
		public final int mode;
		public final LicenceFragment fragment;

		public LicenseClickListener(LicenceFragment licenceFragment, int mode) {
			this.mode = mode;
			this.fragment = licenceFragment;
		}

		@Override // Preference.OnPreferenceClickListener
		public final boolean onPreferenceClick(Preference pref) {
			String str;
			boolean demoMode;
			switch (this.mode) {
				case 0:
					Intrinsics.checkNotNullParameter(this.fragment, "this$0");
					Intrinsics.checkNotNullParameter(pref, "it");
					// Show the licence terms dialog unless the demo flag is set:
					BleViewModel ble = fragment.getViewModel();
					// A missing view model or settings object counts as "not demo", so the dialog
					// is still shown.
					demoMode = (ble != null && ble.settings != null &&
							true == ble.settings.licDemoRequested);
					if (! demoMode) {
						new LicenceTermsDialog().showDialog(this.fragment, null);
					}
					break;
				default:
					Intrinsics.checkNotNullParameter(this.fragment, "this$0");
					Intrinsics.checkNotNullParameter(pref, "it");
					// Once the licence is signed up, this button does nothing beyond returning
					// true.
					if (! this.fragment.model.licence.isSignedUp()) {
						// App is not yet registered, so prepare the license info from the controls:
						EditTextPreference prefFirstName = (EditTextPreference)
								fragment.findPreference("pref_lic_firstname");
						// A missing preference or one with no text leaves the value null, and null
						// then fails the required check below.
						String firstName = (prefFirstName != null && prefFirstName.getText() != null) ?
								StringsKt.trim((CharSequence) prefFirstName.getText()).toString() : null;
						String lastName = null;
						EditTextPreference prefLastName = (EditTextPreference)
								fragment.findPreference("pref_lic_lastname");
						if (prefLastName != null && prefLastName.getText() != null) {
							lastName = StringsKt.trim((CharSequence) prefLastName.getText()).toString(); }
						String email = null;
						EditTextPreference prefEmail = (EditTextPreference)
								fragment.findPreference("pref_lic_email");
						if (prefEmail != null && prefEmail.getText() != null) {
							email = StringsKt.trim((CharSequence) prefEmail.getText()).toString(); }
						String tan = null;
						EditTextPreference prefTan = (EditTextPreference)
								fragment.findPreference("pref_lic_tan");
						if (prefTan != null && prefTan.getText() != null) {
							tan = StringsKt.trim((CharSequence) prefTan.getText()).toString(); }
						// Have the following values empty (if not used):
						String company = "";
						EditTextPreference prefCompany = (EditTextPreference)
								fragment.findPreference("pref_lic_company");
						if (prefCompany != null && prefCompany.getText() != null) {
							str = StringsKt.trim((CharSequence) prefCompany.getText()).toString();
							company = (str != null) ? str : ""; }
						String phoneNo = "";
						EditTextPreference prefPhone = (EditTextPreference)
								fragment.findPreference("pref_lic_phone");
						if (prefPhone != null && prefPhone.getText() != null) {
							str = StringsKt.trim((CharSequence) prefPhone.getText()).toString();
							phoneNo = (str != null) ? str : ""; }
						String devName = "";
						EditTextPreference prefDevice = (EditTextPreference)
								fragment.findPreference("pref_lic_device");
						if (prefDevice != null && prefDevice.getText() != null) {
							str = StringsKt.trim((CharSequence) prefDevice.getText()).toString();
							devName = (str != null) ? str : ""; }
						// Unregistered versions require client-specific information:
						boolean firstNameEntered = (firstName == null || firstName.length() == 0) ^ true;
						boolean lastNameEntered = (lastName == null || lastName.length() == 0) ^ true;
						boolean emailEntered = (email == null || email.length() == 0) ^ true;
						boolean tanEntered = (tan == null || tan.length() == 0) ^ true;
						if (firstNameEntered && lastNameEntered &&
									emailEntered && tanEntered) {
							// Create license info using the controls contents and show the
							// license terms display together with the accept dialog:
							Licence.LicInfo licInfo = new Licence.LicInfo();
							licInfo.setFirstName(firstName);
							licInfo.setLastName(lastName);
							licInfo.setEMail(email);
							licInfo.setPhoneNr(phoneNo);
							licInfo.setCompany(company);
							licInfo.setUserDevId(devName);	// pref_lic_device
							licInfo.setTan(tan);			// pref_lic_tan
							// The filled LicInfo goes to the same dialog the terms button opens
							// with null.
							new LicenceTermsDialog().showDialog(fragment, licInfo);
						} else {
							// Give notice, Lic-values have to be entered:
							Context context = this.fragment.getContext();
							// The toast is skipped when the fragment has no context, so the click
							// then gives no feedback.
							if (context != null) {
								Toast.makeText(context,
										fragment.getString(R.string.lic_required_fields),
										Toast.LENGTH_LONG).show(); }
						}
					}
					break;
			}
			// Every mode reports the click as handled.
			return true;
	}
}
