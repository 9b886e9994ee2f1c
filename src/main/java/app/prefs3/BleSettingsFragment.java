/*
 * Builds the BT-LE receiver settings page and shows which receiver is paired. After the base class
 * inflates the page, the scan entry and the selected-receiver entry both get a
 * BleScanPreferenceListener, told apart by mode 0 or 1. The summary of the selected-receiver entry
 * is then filled from the pairing stored in the model's input-source settings.
 */
package app.prefs3;

import android.os.Bundle;

import androidx.preference.Preference;

import app.prefs.AppSettings;
import app.prefs.PrefsPage;
import de.eltarix.ppmcommander.R;

import kotlin.text.StringsKt;

/**
 * The fragment for user settings needed for use of external BT-LE receivers.
 */
public final class BleSettingsFragment extends BasePrefsFragment {

    public BleSettingsFragment() {
        super(PrefsPage.ExtraBlueLE);
    }

    /**
     * A blank stored address shows a dash; otherwise name and address are joined, so name Rx with
     * address X reads "Rx [X]". Can be called again after the stored pairing changes to refresh
     * the text.
     */
    public final void updateSelectedSummary() {
        Preference prefBtLe = findPreference("pref_obj_btle_selected");
        if (prefBtLe != null) {
            AppSettings sel = model.inputSources;
            String dispVal;
            if (StringsKt.isBlank(sel.btlePairedAddr)) {
                dispVal = this.getString(R.string.mdash);
            } else {
                dispVal = sel.btlePairedName +
                        " [" + sel.btlePairedAddr + "]";
            }
            prefBtLe.setSummary(dispVal);
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        Preference prefBtLeScanPerm = this.findPreference("pref_obj_btle_scan");

        if (prefBtLeScanPerm != null) {
            prefBtLeScanPerm.setOnPreferenceClickListener(new BleScanPreferenceListener(this, 0));
        }

        Preference prefBtSelected = this.findPreference("pref_obj_btle_selected");
        if (prefBtSelected != null) {
            prefBtSelected.setOnPreferenceClickListener(new BleScanPreferenceListener(this, 1));
        }

        // Filled on creation so the stored pairing is visible before any click.
        updateSelectedSummary();
    }
}
