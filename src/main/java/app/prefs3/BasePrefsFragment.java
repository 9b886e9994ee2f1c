package app.prefs3;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.gnss.AppModel;
import app.gnss.AppModels;
import app.prefs.BleViewModel;
import app.prefs.PrefsPage;
import de.eltarix.lib.base.fragment.BasePrefFragment;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;
import device.SelectedDeviceHolder;

/**
 * Base class of the settings pages: loads the preference screen of its page and gives the page
 * its host activity, the activity's view model and the app model.
 */
public abstract class BasePrefsFragment extends BasePrefFragment {
    /** The settings page shown by this fragment */
    public final PrefsPage m_Page;

    /** The app model */
    public final AppModel model = AppModels.getAppModel();

    /** The app settings and the folder of the selected geoid file */
    public final SelectedDeviceHolder selectedDeviceHolder = new SelectedDeviceHolder(this);

    public BasePrefsFragment(PrefsPage page) {
        super(page.ordinal());
        m_Page = page;
    }

    /** @return The host activity, or null when the fragment is not attached to a PrefsActivity */
    @Nullable
    public final PrefsActivity getPrefsActivity() {
        return (getActivity() instanceof PrefsActivity) ? (PrefsActivity) getActivity() : null;
    }

    /** @return The view model of the host activity, or null when not attached */
    @Nullable
    public final BleViewModel getViewModel() {
        return (BleViewModel) getActivityModel();
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        int xmlId;
        switch (m_Page) {
            case Main: xmlId = R.xml.prefs_main; break;
            case Licence: xmlId = R.xml.prefs_licence; break;
            case Input: xmlId = R.xml.prefs_input; break;
            case Transform: xmlId = R.xml.prefs_transform; break;
            case NTRIP: xmlId = R.xml.prefs_ntrip; break;
            case Mocking: xmlId = R.xml.prefs_mocking; break;
            case Display: xmlId = R.xml.prefs_display; break;
            case System: xmlId = R.xml.prefs_system; break;
            case ExtraSimu: xmlId = R.xml.prefs_simu; break;
            case ExtraUSB: xmlId = R.xml.prefs_usb; break;
            case ExtraBlueSPP: xmlId = R.xml.prefs_blue_spp; break;
            case ExtraBlueLE: xmlId = R.xml.prefs_blue_le; break;
            default: xmlId = R.xml.prefs_tcpip; break;
        }
        setPreferencesFromResource(xmlId, rootKey);
    }
}
