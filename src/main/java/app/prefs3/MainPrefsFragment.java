/*
 * Builds the start page of the settings, where each preference row opens another tab page and most
 * rows show a short summary of current settings. onCreatePreferences runs once after the base
 * class setup, attaches a TabSwitchListener with kinds 0 to 6 to the seven rows, and fills the
 * summaries of the licence, input, transformation, NTRIP and mock rows. Those summaries come from
 * the view model's settings and, for the licence, from the global app model. When getViewModel
 * returns null, each of those summaries is set to null instead.
 */
package app.prefs3;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import app.gnss.AppModel;
import app.gnss.AppModels;
import app.prefs.AppSettings;
import app.prefs.BleViewModel;
import app.prefs.InputSource;
import app.prefs.PrefsPage;
import de.eltarix.lib.core.enums.RtcmEnums;
import de.eltarix.lib.core.mock.MockProvider;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

/**
 * Preferences view "Main" with buttons to switch to the tab pages.
 */
public final class MainPrefsFragment extends BasePrefsFragment {

    /**
     * Registers this view as PrefsPage.Main with the base class.
     */
    public MainPrefsFragment() {
        super(PrefsPage.Main);
    }


    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState,
                                    @Nullable String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        Logger.INSTANCE.fe();

        //Licence
        Preference oObjLic = findPreference("pref_obj_licence");
        if (null != oObjLic) {
            // Kind 0 here maps to tab page 1 in TabSwitchListener; each following row adds one to
            // both numbers.
            oObjLic.setOnPreferenceClickListener(new TabSwitchListener(this, 0));
            // Stays null, and so clears the summary, when there is no view model.
            String sLicence = null;
            BleViewModel vModel = getViewModel();
            if (null != vModel) {
                Context appCtxt = oObjLic.getContext();
                // The licence text comes from the global app model; the view model is only checked
                // for presence.
                AppModel uComp = AppModels.getAppModel();
                if (uComp.isProLicence()) {
                    sLicence = appCtxt.getString(R.string.licence_pro);
                }
                else if (uComp.isDemoLicence()) {
                    sLicence = appCtxt.getString(R.string.licence_demo, uComp.getLicenceExpiresIn());
                }
                else {
                    sLicence = appCtxt.getString(R.string.licence_basic);
                }
            }
            oObjLic.setSummary(sLicence);
        }

        //Input
        Preference oObjInp = findPreference("pref_obj_input");
        if (null != oObjInp) {
            oObjInp.setOnPreferenceClickListener(new TabSwitchListener(this, 1));
            String sConnType = null;
            BleViewModel vModel = getViewModel();
            if (null != vModel) {
                final AppSettings bleviewSettings = vModel.getSettings();
                InputSource connType = bleviewSettings.getConnectionType();
                // Unknown shows the enum's own name; any other type picks its label from the field
                // values list by ordinal, e.g. a type with ordinal 2 uses the third entry.
                sConnType = (InputSource.Unknown == connType ? connType.toString()
                                                             : (String) bleviewSettings.getFieldValues ().get(connType.ordinal()));
                // The connection description goes on a second line only when it is non-empty.
                String sConnValue = bleviewSettings.describeConnection ();
                if (sConnValue.length () > 0)
                    sConnType += "\n" + sConnValue;
            }
            oObjInp.setSummary(sConnType);
        }

        //Transformation
        Preference oObjTrans = findPreference("pref_obj_transform");
        if (null != oObjTrans) {
            oObjTrans.setOnPreferenceClickListener(new TabSwitchListener(this, 2));
            String sTransMo = null;
            BleViewModel vModel = getViewModel();
            if (null != vModel) {
                final AppSettings bleviewSettings = vModel.getSettings();
                // With local transformation in use the reference system is shown, else the view
                // model's m_UseLocal text.
                String sTransType = bleviewSettings.isTransLocalUse() ? bleviewSettings.getTransRefSystem() : vModel.m_UseLocal;
                RtcmEnums.FixMode upMode = bleviewSettings.getFixMode();
                // Two lines: m_TransPre plus the fix mode, with m_UseLocal in place of Off, then
                // m_TransApp plus the transformation text.
                sTransMo = vModel.m_TransPre + (RtcmEnums.FixMode.Off == upMode ? vModel.m_UseLocal : upMode.toString())
                                             + "\n" + vModel.m_TransApp + sTransType;
            }
            oObjTrans.setSummary(sTransMo);
        }

        //NTRIP
        Preference oObjNtrip = findPreference("pref_obj_ntrip");
        if (null != oObjNtrip) {
            oObjNtrip.setOnPreferenceClickListener(new TabSwitchListener(this, 3));
            String sNtripInfo = null;
            BleViewModel vModel = getViewModel();
            if (null != vModel) {
                Context appCtxt = oObjNtrip.getContext();
                final AppSettings bleviewSettings = vModel.getSettings();
                // A blank host, including one of only spaces, shows the offline text instead of
                // host and port.
                if (!StringsKt.isBlank(bleviewSettings.getNtripHost())) {
                    // The mask prints the port as an unsigned number, e.g. "host:2101".
                    sNtripInfo = bleviewSettings.getNtripHost() + ":" + (bleviewSettings.getNtripPort() & 0xFFFF);
                }
                else {
                    sNtripInfo = appCtxt.getString(R.string.offline);
                }
            }
            oObjNtrip.setSummary(sNtripInfo);
        }

        //Mock position provider
        Preference oObjMock = findPreference("pref_obj_mock");
        if (null != oObjMock) {
            oObjMock.setOnPreferenceClickListener(new TabSwitchListener(this, 4));
            String sMock = null;
            BleViewModel vModel = getViewModel();
            if (null != vModel) {
                Context appCtxt = oObjMock.getContext();
                final AppSettings bleviewSettings = vModel.getSettings();
                // Each of the three altitude types has its own summary text; any other value
                // throws NoWhenBranchMatchedException.
                if (bleviewSettings.isMockSet()) {
                    MockProvider.MockAltitude altType = bleviewSettings.getMockAltitude();
                    switch (altType) {
                        case Orthometric:
                            sMock = appCtxt.getString(R.string.pref_sum_mock_orthometric);
                            break;

                        case Ellipsoidal:
                            sMock = appCtxt.getString(R.string.pref_sum_mock_ellipsoidal);
                            break;

                        case LocalHeight:
                            sMock = appCtxt.getString(R.string.pref_sum_mock_localheight);
                            break;

                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                }
                else {
                    // Mock positions switched off show a fixed text regardless of altitude type.
                    sMock = appCtxt.getString(R.string.pref_sum_mock_off);
                }
            }
            oObjMock.setSummary(sMock);
        }

        //Display
        Preference oObjDisp = findPreference("pref_obj_display");
        if (null != oObjDisp) {
            // Display and system rows only switch tabs; their summaries are not changed here.
            oObjDisp.setOnPreferenceClickListener(new TabSwitchListener(this, 5));
        }

        //System
        Preference oObjSystem = findPreference("pref_obj_system");
        if (null != oObjSystem) {
            oObjSystem.setOnPreferenceClickListener(new TabSwitchListener(this, 6));
        }
    }
}
