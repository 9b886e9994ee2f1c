/*
 * Drives the NTRIP preference screen, passing PrefsPage.NTRIP to its base class. On creation it
 * attaches NtripPrefsListener instances, each tagged with a code from 0 to 7, to three switches,
 * three clickable entries and two text fields, and TextInputConfigurator instances to the port and
 * password fields. It then sets the enabled state of three related entries from the view model's
 * AppSettings through setLvwEnabled. buildProfile turns the current connection preferences into an
 * NtripProfile and is called from outside, for instance when the profile name dialog is confirmed.
 */
package app.prefs3;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import app.prefs.AppSettings;
import app.prefs.BleViewModel;
import app.prefs.PrefsPage;
import app.report.TextInputConfigurator;
import de.eltarix.lib.core.ntrip.NtripProfile;

import kotlin.text.StringsKt;

public final class NtripSettingsFragment extends BasePrefsFragment {
    /**
     * Assigned in a static block rather than with an initializer, so it is not a compile-time
     * constant and other classes read it at run time instead of inlining it.
     */
    public static final int PAGE_INDEX;

    static {
        PAGE_INDEX = 0;
    }

    public NtripSettingsFragment() {
        super(PrefsPage.NTRIP);
    }

    /**
     * Reads the host, port, mountpoint, TLS flag, user and password preferences into a new
     * NtripProfile under the given name. Only the host is required; every other field has a
     * fallback.
     */
    public static final NtripProfile buildProfile(NtripSettingsFragment ntripSettingsFragment, String name) {
        EditTextPreference hostPreference = (EditTextPreference) ntripSettingsFragment.findPreference("pref_ntrip_host");
        NtripProfile ntripProfile = null;
        String host;
        if (hostPreference != null) {
            host = hostPreference.getText();
        } else {
            host = null;
        }
        // A missing host preference, null text or blank text such as "   " makes the method return
        // null, which callers treat as "no profile".
        if (host != null && !StringsKt.isBlank(host)) {
            EditTextPreference portPreference = (EditTextPreference) ntripSettingsFragment.findPreference("pref_ntrip_port");
            String portText;
            Integer port;
            int portValue;
            // The port falls back to 80 when the preference is missing, has no text, or does not
            // parse as an int, for example "80a" or "".
            if (portPreference != null && (portText = portPreference.getText()) != null && (port = StringsKt.toIntOrNull(portText)) != null) {
                portValue = port;
            } else {
                portValue = 80;
            }
            // Only the host is trimmed here; mountpoint, user and password are used exactly as
            // typed.
            String trimmedHost = StringsKt.trim((CharSequence) host).toString();
            // The narrowing cast keeps the low 16 bits: 2101 stays 2101, but 40000 becomes -25536
            // and 70000 becomes 4464.
            short shortPort = (short) portValue;
            EditTextPreference mountpointPreference = (EditTextPreference) ntripSettingsFragment.findPreference("pref_ntrip_mountpoint");
            String mountpoint;
            // A missing mountpoint, user or password preference, or a null text, becomes an empty
            // string, so the profile never receives null for these fields.
            if (mountpointPreference == null || (mountpoint = mountpointPreference.getText()) == null) {
                mountpoint = "";
            }
            // TLS is off when the switch preference is absent.
            TwoStatePreference tlsPreference = (SwitchPreferenceCompat) ntripSettingsFragment.findPreference("pref_ntrip_is_tls");
            boolean isTls = tlsPreference != null ? tlsPreference.isChecked() : false;
            EditTextPreference userPreference = (EditTextPreference) ntripSettingsFragment.findPreference("pref_ntrip_user");
            String user;
            if (userPreference == null || (user = userPreference.getText()) == null) {
                user = "";
            }
            EditTextPreference passwordPreference = (EditTextPreference) ntripSettingsFragment.findPreference("pref_ntrip_password");
            String password;
            if (passwordPreference == null || (password = passwordPreference.getText()) == null) {
                password = "";
            }
            ntripProfile = new NtripProfile(name, trimmedHost, shortPort, mountpoint, isTls, user, password);
        }
        return ntripProfile;
    }

    /**
     * Each argument is applied only when non-null, so a caller can change one entry and leave the
     * others as they are; a preference that cannot be found is skipped.
     */
    public final void setLvwEnabled(Boolean stopStatic, Boolean reconnectTime, Boolean reconnectDist) {
        if (stopStatic != null) {
            Preference preference = findPreference("pref_ntrip_lvw_stop_static");
            if (preference != null) {
                preference.setEnabled(stopStatic);
            }
        }
        if (reconnectTime != null) {
            Preference preference = findPreference("pref_ntrip_lvw_reconnect_time");
            if (preference != null) {
                preference.setEnabled(reconnectTime);
            }
        }
        if (reconnectDist != null) {
            Preference preference = findPreference("pref_ntrip_lvw_reconnect_dist");
            if (preference != null) {
                preference.setEnabled(reconnectDist);
            }
        }
    }

    /**
     * The base class runs first, and every lookup below tolerates a missing preference by skipping
     * it.
     */
    @Override // app.prefs3.BasePrefsFragment, androidx.preference.PreferenceFragmentCompat
    public final void onCreatePreferences(Bundle bundle, String str) {
        super.onCreatePreferences(bundle, str);
        // The three switches get change listeners with codes 0 to 2; the three clickable entries
        // below get click listeners with codes 3 to 5.
        Preference preference = (TwoStatePreference) findPreference("pref_ntrip_stop_on_static");
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new NtripPrefsListener(this, 0));
        }
        Preference preference2 = (TwoStatePreference) findPreference("pref_ntrip_reconnect_time");
        if (preference2 != null) {
            preference2.setOnPreferenceChangeListener(new NtripPrefsListener(this, 1));
        }
        Preference preference3 = (TwoStatePreference) findPreference("pref_ntrip_reconnect_dist");
        if (preference3 != null) {
            preference3.setOnPreferenceChangeListener(new NtripPrefsListener(this, 2));
        }
        Preference preference4 = findPreference("pref_ntrip_profile");
        if (preference4 != null) {
            preference4.setOnPreferenceClickListener(new NtripPrefsListener(this, 3));
        }
        Preference preference5 = findPreference("pref_ntrip_broadcaster");
        if (preference5 != null) {
            preference5.setOnPreferenceClickListener(new NtripPrefsListener(this, 4));
        }
        Preference preference6 = findPreference("pref_ntrip_select_svc");
        if (preference6 != null) {
            preference6.setOnPreferenceClickListener(new NtripPrefsListener(this, 5));
        }
        // Port and password get TextInputConfigurator with codes 2 and 3, while user and
        // mountpoint get NtripPrefsListener with codes 6 and 7 as their edit-text binders.
        EditTextPreference editTextPreference = (EditTextPreference) findPreference("pref_ntrip_port");
        if (editTextPreference != null) {
            editTextPreference.setOnBindEditTextListener(new TextInputConfigurator(2));
        }
        EditTextPreference editTextPreference2 = (EditTextPreference) findPreference("pref_ntrip_password");
        if (editTextPreference2 != null) {
            editTextPreference2.setOnBindEditTextListener(new TextInputConfigurator(3));
        }
        EditTextPreference editTextPreference3 = (EditTextPreference) findPreference("pref_ntrip_user");
        if (editTextPreference3 != null) {
            editTextPreference3.setOnBindEditTextListener(new NtripPrefsListener(this, 6));
        }
        EditTextPreference editTextPreference4 = (EditTextPreference) findPreference("pref_ntrip_mountpoint");
        if (editTextPreference4 != null) {
            editTextPreference4.setOnBindEditTextListener(new NtripPrefsListener(this, 7));
        }
        // If the view model or its settings are unavailable, the three entries keep their current
        // enabled state; null Boolean fields in the settings likewise leave their entry untouched.
        BleViewModel viewModel = getViewModel();
        if (viewModel != null) {
            AppSettings appSettings = viewModel.settings;
            if (appSettings != null) {
                setLvwEnabled(appSettings.ntripStopOnStatic, appSettings.ntripReconnectTimeEnabled, appSettings.ntripReconnectDistEnabled);
            }
        }
    }
}
