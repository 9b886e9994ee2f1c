package app.status;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.nmea.NMEAModel;
import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;
import de.eltarix.lib.mvvm.model.TabFragmentViewModel;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.main.MainSvc;

import java.util.Locale;

import app.gnss.AppModel;
import app.gnss.AppModels;

////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 *  The view model to monitor NMEA device traffic.
 */
public final class BandwidthViewModel extends TabFragmentViewModel implements NMEAModel.INMEAStatus {

    public final LiveTextInfo bandwidthText = new LiveTextInfo();
    /** Maintains the raw data format state. */
    public final LiveDataField<Boolean> rawDataEnabled = new LiveDataField<Boolean>();
    public final LiveDataField<String> statusFlag = new LiveDataField<String>();
    public final AppModel services;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public BandwidthViewModel() {
        super();
        this.services = AppModels.getAppModel();
        Logger.INSTANCE.d("ctor");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean init(@NonNull Context actCtx) {
        if (super.init(actCtx))
            // The ViewModel has already been initialized - nothing to do
            return true;
        Logger.INSTANCE.d("initialize::VM");

        // The resource text becomes a format string, with {in} and {out} replaced by "%.2f"; it
        // must hold no other '%' characters, because the whole text goes to String.format.
        String txt = actCtx.getString(R.string.nmea_kbps_io);
        txt = txt.replace("{in}", "%.2f");
        txt = txt.replace("{out}", "%.2f");
        txt = actCtx.getString(R.string.nmea_kbps) + " " + txt;
        bandwidthText.setExtraText(txt);

        NMEAModel nm = services.settingsStore;
        nm.registerStatusListener(this);
        bandwidthText.postValue("");
        // Raw data formatting starts as enabled, and every source change sets it back to enabled.
        rawDataEnabled.postValue(true);
        return false;
    }

    /**
     * A null argument means "use the current rawDataEnabled"; an unset value counts as enabled.
     * Without a main service nothing is changed.
     */
    public void updateRawDataFormat(@Nullable Boolean enabledChange) {
        MainSvc svc = services.getMainService();
        if (null != svc) {
            boolean enabled = (null != enabledChange) ? enabledChange : (!Boolean.FALSE.equals(rawDataEnabled.getValue()));
            svc.nmeaServer.setFormatRawData(enabled);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void close() {
        Logger.INSTANCE.fe();
        // unregister from NMEAModel
        NMEAModel nm = services.settingsStore;
        // Remove the status listener before super.close, so no device data arrives after the view
        // has gone.
        nm.unregisterStatusListener(this);
        super.close();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // NMEAModel.INMEAStatus
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Notification about NMEA input source device changes.
     *
     *  @param nmeaSource  The new NMEA input source that is currently used.
     *  @param prevSource  The NMEA input source that has been used so far.
     */
    @Override
    public void onNMEADeviceSource(@NonNull DeviceEnums.Source nmeaSource, @NonNull DeviceEnums.Source prevSource) {
        Logger.INSTANCE.d(prevSource + " => " + nmeaSource);
        bandwidthText.postValue("");
        rawDataEnabled.postValue(true);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Notification about new NMEA device I/O data.
     *
     *  @param rxBytesPerSec       The quantity of NMEA bytes received per second [Byte/s].
     *  @param txBytesPerSec       The quantity of NMEA bytes sent per second [Byte/s].
     *  @param lineLengthPercent   The percentage of the typical NMEA line length [%]
     */
    @Override
    public void onNMEADeviceData(int rxBytesPerSec, int txBytesPerSec, int lineLengthPercent) {
        // divide bytes/sec by 1000 to get kByte/sec
        // 1 kByte/sec = 8 kBit/sec => 1 Byte/sec -> 0.008 kBit/sec
        String strText = bandwidthText.getExtraText();
        // Locale.US fixes '.' as the decimal separator. For example, rx 2500 and tx 120 bytes per
        // second give "2.50" and "0.12".
        strText = String.format(Locale.US, strText, rxBytesPerSec / 1000.0, txBytesPerSec / 1000.0);
        bandwidthText.postValue(strText);
    }

}
