package app.prefs;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import java.util.List;

import app.gnss.AppModel;
import app.gnss.AppModels;
import de.eltarix.lib.core.bt.BtBleConnection;
import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.model.TabActivityViewModel;
import de.eltarix.ppmcommander.R;

/**
 * The tab view model of PrefsActivity: it switches the settings pages and holds what the pages
 * share, the app settings, the BLE scan and the texts of the transformation summary.
 */
public class BleViewModel extends TabActivityViewModel {
    /** The settings the pages show and change */
    public final AppSettings settings = AppModels.getAppModel().inputSources;

    /** The BLE connection used for scanning, created on the first scan */
    public BtBleConnection connection;

    /** The devices of the current scan */
    public final MutableLiveData<List<ScanResult>> deviceList = new MutableLiveData<>();

    /** The scan results, observed by the scan dialog */
    public final LiveDataField<List<ScanResult>> scanResults = new LiveDataField<>();

    /** Receives the scan events and republishes them into scanResults */
    public final BtBleConnection.IBleScanCallback scanCallback = new BleScanListener(this);

    /** Texts of the transformation summary on the main page */
    public String m_UseLocal = "";
    public String m_TransPre = "";
    public String m_TransApp = "";

    public final AppSettings getSettings() { return settings; }

    /** The app model, which runs the licence requests */
    public final AppModel getRepository() { return AppModels.getAppModel(); }

    @Override
    public boolean init(Context actCtx) {
        if (super.init(actCtx)) {
            return true;
        }
        m_UseLocal = actCtx.getString(R.string.pref_sum_trans_local);
        m_TransPre = actCtx.getString(R.string.pref_sum_trans_pre);
        m_TransApp = actCtx.getString(R.string.pref_sum_trans_app);
        return false;
    }

    /**
     * The settings pages are not in a row: back from a source's page shows the Input page, back
     * from one of the main page's entries the main page.
     * @return true if switched, false on the main page
     */
    @Override
    public boolean switchToPreviousPage() {
        Integer page = getCurrentPage().getValue();
        if (page == null || page == PrefsPage.Main.ordinal()) {
            return false;
        }
        switchToPage(page >= PrefsPage.ExtraSimu.ordinal() ? PrefsPage.Input.ordinal() : PrefsPage.Main.ordinal());
        return true;
    }

    /**
     * Shows the sub-page of an external input source; the on-board GPS and an unknown source have
     * none.
     */
    public final void updateConnectionType(InputSource source) {
        switch (source) {
            case Simulation:
                switchToPage(PrefsPage.ExtraSimu.ordinal());
                break;
            case DeviceUSB:
                switchToPage(PrefsPage.ExtraUSB.ordinal());
                break;
            case BluetoothSPP:
                switchToPage(PrefsPage.ExtraBlueSPP.ordinal());
                break;
            case BluetoothLE:
                switchToPage(PrefsPage.ExtraBlueLE.ordinal());
                break;
            case TcpIp:
                switchToPage(PrefsPage.ExtraTcpIp.ordinal());
                break;
            default:
                break;
        }
    }
}
