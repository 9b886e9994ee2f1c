/*
 * Bluetooth serial preference page. On creation it attaches a shared listener class to the listall
 * and opsys entries, then fills the paired-device summary from the selected device's settings.
 */
package app.prefs3;

import android.os.Bundle;

import androidx.preference.Preference;

import app.prefs.AppSettings;
import app.prefs.PrefsPage;

public final class BluetoothPrefsFragment extends BasePrefsFragment {
    /**
     * The summary is the stored name followed by the address in square brackets, e.g. name
     * "Sensor" and address "00:11:22:33:44:55" give "Sensor [00:11:22:33:44:55]". If the entry is
     * absent, nothing happens.
     */
    public final void updatePairedDeviceSummary() {
        final Preference preference = this.findPreference("pref_obj_blue_paired");
        if (null != preference) {
            final AppSettings settings = selectedDeviceHolder.settings;
            preference.setSummary(settings.bluePairedName + " [" + settings.bluePairedAddr + ']');
        }
    }

    @Override
    public final void onCreatePreferences(final Bundle bundle, final String s) {
        super.onCreatePreferences(bundle, s);
        final Preference preference = this.findPreference("pref_obj_blue_listall");
        if (null != preference) {
            // The second argument tells the listener which entry it serves: 0 for the list entry
            // here, 1 for the opsys entry below.
            preference.setOnPreferenceClickListener(new BluetoothDevicePrefListener(this, 0));
        }
        final Preference preference2 = this.findPreference("pref_obj_blue_opsys");
        if (null != preference2) {
            preference2.setOnPreferenceClickListener(new BluetoothDevicePrefListener(this, 1));
        }
        // Runs after super.onCreatePreferences, because findPreference needs the inflated
        // preference tree.
        this.updatePairedDeviceSummary();
    }

    public BluetoothPrefsFragment() {
        super(PrefsPage.ExtraBlueSPP);
    }

    public static final int ID = 0;
}
