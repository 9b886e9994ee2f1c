/*
 * Fills the licence preferences page from the shared app model and wires its click handlers.
 * updateLicenceStatus derives one status from the model's pro, demo and locked flags. It writes
 * the status title and demo hint, enables or disables the request fields, and returns that status.
 * onCreatePreferences calls it once after the base class setup, then attaches LicenseClickListener
 * instances depending on the returned status. The machine id row is filled last from the device
 * content resolver.
 */
package app.prefs3;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.gnss.AppModel;
import app.prefs.PrefsPage;
import de.eltarix.lib.core.lic.Licence;
import de.eltarix.lib.tracelog.Idents;
import de.eltarix.ppmcommander.R;

/**
 * Preferences view: Licence infos and demo request.
 */
public final class LicenceFragment extends BasePrefsFragment {

    /**
     * Binds this view to the licence page; the base class is given PrefsPage.Licence.
     */
    public LicenceFragment() {
        super(PrefsPage.Licence);
    }


    /**
     * Updates the licence state overview.<br>
     * <p>
     *   The demo licence can only be requested if NO licence:<br>
     *   - Locked, Demo or Pro already exists (requested or given).
     * </p>
     *
     * @return - The status of the licence.
     */
    public Licence.Status updateLicenceStatus() {
        AppModel appModel = model;
        final boolean isLicPro = appModel.isProLicence();
        final boolean isLicDemo = appModel.isDemoLicence();
        // Locked counts only when a licence object exists, so a null licence reads as not locked.
        final boolean isLicLocked = (null != appModel.licence) && appModel.licence.isLocked();
        // Request fields stay editable for a demo or basic licence; only pro or locked disables
        // them.
        final boolean canRequLic = !isLicPro && !isLicLocked;
        Licence.Status licStatus;
        String sLicence;

        //Licence status
        {
            Preference prefDest = findPreference("pref_lic_status");
            if (null != prefDest) {
                // Title precedence is pro, then demo, then locked, then basic, the same order used
                // for the returned status below.
                if (isLicPro) {
                    sLicence = getString(R.string.licence_pro);
                }
                else if (isLicDemo) {
                    sLicence = getString(R.string.licence_demo, appModel.getLicenceExpiresIn());
                }
                //special message for locked licence
                else if (isLicLocked) {
                    sLicence = getString(R.string.licence_locked);
                }
                else {
                    sLicence = getString(R.string.licence_basic);
                }
                prefDest.setTitle(sLicence);
                // The demo hint is shown only when there is no licence of any kind and no demo
                // request has been made; otherwise the summary is set to an empty string.
                final boolean canRequDemo = !isLicLocked && !isLicPro && !isLicDemo && !appModel.inputSources.isDemoRequested();
                prefDest.setSummary (canRequDemo ? getString(R.string.pref_click_here_demo)
                                                 : "");
            }
        }

        //Set fields enabled/disabled
        {
            boolean isActEnable = canRequLic;

            EditTextPreference prefDest = findPreference("pref_lic_firstname");
            if (null != prefDest) {
                prefDest.setEnabled(isActEnable);
            }

            prefDest = findPreference("pref_lic_lastname");
            if (null != prefDest) {
                prefDest.setEnabled(isActEnable);
            }

            prefDest = findPreference("pref_lic_email");
            if (null != prefDest) {
                prefDest.setEnabled(isActEnable);
            }

            prefDest = findPreference("pref_lic_tan");
            if (null != prefDest) {
                prefDest.setEnabled(isActEnable);
            }

            prefDest = findPreference("pref_lic_company");
            if (null != prefDest) {
                prefDest.setEnabled(isActEnable);
            }

            prefDest = findPreference("pref_lic_phone");
            if (null != prefDest) {
                prefDest.setEnabled(isActEnable);
            }

            prefDest = findPreference("pref_lic_device");
            if (null != prefDest) {
                prefDest.setEnabled(isActEnable);
            }

            // The pro request button follows the same enable flag as the text fields above.
            Preference prefDest3 = findPreference("pref_lic_request_pro");
            if (null != prefDest3) {
                prefDest3.setEnabled(isActEnable);
            }
        }

        //calculate the pure status
        if (isLicPro) {
            // A model flagged both pro and locked yields PRO here, because the first matching
            // branch wins.
            licStatus = Licence.Status.PRO;
        }
        else if (isLicDemo) {
            licStatus = Licence.Status.Demo;
        }
        else if (isLicLocked) {
            licStatus = Licence.Status.Locked;
        }
        else {
            licStatus = Licence.Status.Invalid;
        }

        return (licStatus);
    }


    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState,
                                    @Nullable String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        // The returned status decides which click listeners are attached below; they are set once
        // here and are not changed by this class if the status later changes.
        Licence.Status licStatus = updateLicenceStatus(); //Update the licence status & fields

        //Demo licence
        if (Licence.Status.Invalid == licStatus) {
            // Kind 0 of LicenseClickListener is attached only when no licence exists, so tapping
            // the status row does nothing for demo, locked or pro.
            Preference prefDest = findPreference("pref_lic_status");
            if (null != prefDest) {
                prefDest.setOnPreferenceClickListener(new LicenseClickListener(this, 0));
            }
        }


        //PRO licence
        if (!((Licence.Status.PRO == licStatus) || (Licence.Status.Locked == licStatus))) {
            // Kind 1 is attached for Demo and Invalid status, the two cases this test lets
            // through.
            Preference prefDest = findPreference("pref_lic_request_pro");
            if (null != prefDest) {
                prefDest.setOnPreferenceClickListener(new LicenseClickListener(this, 1));
            }
        }


        //machine id
        do {
            // Without a context or content resolver the machine id row keeps its summary
            // unchanged.
            Context appCtxt = getContext();
            if (null == appCtxt) {
                break;
            }
            ContentResolver cntResol = appCtxt.getContentResolver();
            if (null == cntResol) {
                break;
            }
            Preference prefElem = findPreference("pref_lic_machineid");

            if (null != prefElem) {
                prefElem.setSummary(Idents.getMachineId(cntResol));
            }
        } while (false);
    }
}
