/*
 * Simulation preference page for choosing between the default NMEA data and the user's own file.
 * The constructor registers a file-picker launcher whose result goes to a SimuPrefCallback.
 * onCreatePreferences attaches callbacks to the default toggle, the my-file toggle and the load
 * entry, and sets their starting state from the view model settings. Those callbacks call
 * updateSimuFileState on each change, which keeps the two toggles and the load entry consistent.
 */
package app.prefs3;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.prefs.BleViewModel;
import app.prefs.PrefsPage;

public final class SimuPrefsFragment extends BasePrefsFragment {
    public final ActivityResultLauncher filePickerLauncher;

    /**
     * With NmeaDefault, true disables the load entry and unchecks and disables my-file, while
     * false enables both and checks my-file. With NmeaMyFile, only false acts: it checks the
     * default toggle and recurses with (true, NmeaDefault). Trace: my-file switched off gives
     * (false, NmeaMyFile), then default is checked, then (true, NmeaDefault) disables load and
     * unchecks my-file. NmeaMyFile with true does nothing.
     */
    public final void updateSimuFileState(boolean defaultSelected, NmeaSource completion) {
        if (NmeaSource.NmeaDefault == completion) {
            final Preference preference = this.findPreference("pref_obj_simu_load");
            if (null != preference) {
                preference.setEnabled(!defaultSelected);
            }
            final TwoStatePreference twoStatePreference = (TwoStatePreference)this.findPreference("pref_obj_simu_my_file");
            if (null != twoStatePreference) {
                final boolean b = !defaultSelected;
                twoStatePreference.setChecked(b);
                twoStatePreference.setEnabled(b);
            }
        }
        else if (!defaultSelected) {
            final TwoStatePreference twoStatePreference2 = (TwoStatePreference)this.findPreference("pref_obj_simu_default");
            if (null != twoStatePreference2) {
                twoStatePreference2.setChecked(true);
            }
            this.updateSimuFileState(true, NmeaSource.NmeaDefault);
        }
    }

    @Override
    public final void onCreatePreferences(final Bundle bundle, final String s) {
        super.onCreatePreferences(bundle, s);
        final Preference preference = (TwoStatePreference)this.findPreference("pref_obj_simu_default");
        if (null != preference) {
            preference.setOnPreferenceChangeListener(new SimuPrefCallback(this, 1));
        }
        final Preference preference2 = (TwoStatePreference)this.findPreference("pref_obj_simu_my_file");
        if (null != preference2) {
            final BleViewModel viewModel = this.getViewModel();
            // True only when settings exist and simuDefault is false. A missing view model or
            // settings therefore counts as the default being selected.
            final boolean b = viewModel != null && viewModel.settings != null && !viewModel.settings.simuDefault;
            // Applies the stored choice before the listeners are attached, so the page opens in a
            // consistent state.
            this.updateSimuFileState(!b, NmeaSource.NmeaDefault);
            final BleViewModel viewModel2 = this.getViewModel();
            String simuFileName;
            if (null != viewModel2 && null != viewModel2.settings) {
                simuFileName = viewModel2.settings.simuFileName;
            }
            else {
                simuFileName = null;
            }
            String simuFileNameValue;
            // With no stored file name, the summary is left empty rather than showing "null".
            if (null == simuFileName) {
                simuFileNameValue = "";
            }
            else {
                simuFileNameValue = simuFileName;
            }
            preference2.setSummary(simuFileNameValue);
            preference2.setOnPreferenceChangeListener(new SimuPrefCallback(this, 2));
        }
        final Preference preference3 = this.findPreference("pref_obj_simu_load");
        if (null != preference3) {
            // onPreferenceClick ignores kind, so the 3 here only distinguishes this instance.
            preference3.setOnPreferenceClickListener(new SimuPrefCallback(this, 3));
        }
        // hide the progress entry
        final Preference preference4 = this.findPreference("pref_obj_simu_progress");
        if (null != preference4) {
            // Hidden at page creation so no progress shows before an import starts.
            preference4.setVisible(false);
        }
    }

    public SimuPrefsFragment() {
        super(PrefsPage.ExtraSimu);

        // The kind-0 instance handles the picker result. Registration happens in the constructor
        // because registerForActivityResult must be called before the fragment is created.
        final ActivityResultLauncher registerForActivityResult = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SimuPrefCallback(this, 0));
        this.filePickerLauncher = registerForActivityResult;
    }

    public static final int ID = 0;
}
