package app.prefs3;

import android.content.Context;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.prefs.BleViewModel;
import de.eltarix.lib.core.lic.Licence;
import de.eltarix.ppmcommander.R;

import p4.m0_2;
import s6.h_2;

public final class LicenseClickListener implements androidx.preference.q_2 { // Click listeners for the 2 buttons on the license-page

		public final int mode;
		public final LicenceFragment fragment;

		public LicenseClickListener(LicenceFragment licenceFragment, int mode) {
			this.mode = mode;
			this.fragment = licenceFragment;
		}

		@Override // androidx.preference.q_2
		public final void d(Preference pref) {
			String str;
			boolean demoMode;
			// Mode 0 shows the terms alone; any other mode registers from the form fields.
			switch (this.mode) {
				case 0:
					int pageIndex = LicenceFragment.PAGE_INDEX;
					m0_2.g("this$0", this.fragment);
					m0_2.g("it", pref);
					// Show the licence terms dialog unless the demo flag is set:
					BleViewModel ble = fragment.getBleViewModel();
					// Only an explicit true in licDemoRequested suppresses the dialog; a missing
					// view model or settings still shows it.
					demoMode = (ble != null && ble.settings != null &&
							true == ble.settings.licDemoRequested);
					if (! demoMode) {
						// Passing null means no licence info accompanies the terms.
						new LicenceTermsDialog().showDialog(this.fragment, null);
					}
					break;
				default:
					int pageIndexRef = LicenceFragment.PAGE_INDEX;
					m0_2.g("this$0", this.fragment);
					m0_2.g("it", pref);
					// Once registered, this button does nothing.
					if (! this.fragment.licence.isRegistered()) {
						// App is not yet registered, so prepare the license info from the controls:
						EditTextPreference prefFirstName = (EditTextPreference)
								fragment.findPreference("pref_lic_firstname");
						// A missing preference, or one without text, leaves the value null, which
						// counts as not entered.
						String firstName = (prefFirstName != null && prefFirstName.e0 != null) ?
								h_2.X(prefFirstName.e0).toString() : null;
						String lastName = null;
						EditTextPreference prefLastName = (EditTextPreference)
								fragment.findPreference("pref_lic_lastname");
						if (prefLastName != null && prefLastName.e0 != null) {
							lastName = h_2.X(prefLastName.e0).toString(); }
						String email = null;
						EditTextPreference prefEmail = (EditTextPreference)
								fragment.findPreference("pref_lic_email");
						if (prefEmail != null && prefEmail.e0 != null) {
							email = h_2.X(prefEmail.e0).toString(); }
						String tan = null;
						EditTextPreference prefTan = (EditTextPreference)
								fragment.findPreference("pref_lic_tan");
						if (prefTan != null && prefTan.e0 != null) {
							tan = h_2.X(prefTan.e0).toString(); }
						// Have the following values empty (if not used):
						String company = "";
						EditTextPreference prefCompany = (EditTextPreference)
								fragment.findPreference("pref_lic_company");
						if (prefCompany != null && prefCompany.e0 != null) {
							str = h_2.X(prefCompany.e0).toString();
							company = (str != null) ? str : ""; }
						String phoneNo = "";
						EditTextPreference prefPhone = (EditTextPreference)
								fragment.findPreference("pref_lic_phone");
						if (prefPhone != null && prefPhone.e0 != null) {
							str = h_2.X(prefPhone.e0).toString();
							phoneNo = (str != null) ? str : ""; }
						String devName = "";
						EditTextPreference prefDevice = (EditTextPreference)
								fragment.findPreference("pref_lic_device");
						if (prefDevice != null && prefDevice.e0 != null) {
							str = h_2.X(prefDevice.e0).toString();
							devName = (str != null) ? str : ""; }
						// Unregistered versions require client-specific information:
						boolean firstNameEntered = (firstName == null || firstName.length() == 0) ^ true;
						boolean lastNameEntered = (lastName == null || lastName.length() == 0) ^ true;
						boolean emailEntered = (email == null || email.length() == 0) ^ true;
						boolean tanEntered = (tan == null || tan.length() == 0) ^ true;
						// First name, last name, email and TAN are required; company, phone and
						// device are optional.
						if (firstNameEntered && lastNameEntered &&
									emailEntered && tanEntered) {
							// Create license info using the controls contents and show the
							// license terms display together with the accept dialog:
							Licence.LicInfo licInfo = new Licence.LicInfo(null, null, null, null,
									0, 0, null,
									null, 0, null,
									firstName, lastName, email, phoneNo, company,
									devName,		// pref_lic_device
									null, null, null,
									tan,			// pref_lic_tan
									null, null, null, 7799807, null);
							// Unlike mode 0, the terms dialog here carries the filled licence
							// info.
							new LicenceTermsDialog().showDialog(fragment, licInfo);
						} else {
							// Give notice, Lic-values have to be entered:
							Context context = this.fragment.getContext();
							// With the fragment detached there is no context, so the missing
							// fields go unreported.
							if (context != null) {
								Toast.makeText(context,
										fragment.getString(R.string.lic_required_fields),
										Toast.LENGTH_LONG).show(); }
						}
					}
					break;
			}
	}
}
