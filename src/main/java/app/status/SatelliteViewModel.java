package app.status;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.nmea.GSVString;
import de.eltarix.lib.core.nmea.NMEAModel;
import de.eltarix.lib.core.nmea.NMEAString;
import de.eltarix.lib.core.nmea.NMEAUnion;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;
import de.eltarix.lib.mvvm.model.TabFragmentViewModel;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.gnss.AppModel;
import app.gnss.AppModels;

////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 *  Handles the ViewModel support for Satellite Dashboard Fragments.
 */
public final class SatelliteViewModel extends TabFragmentViewModel implements
		NMEAModel.INMEAUpdate, NMEAModel.INMEAStatus {

	/**
	 * usedSatCount shows its "n/a" extra text and viewSatCount an empty text whenever the GSV data
	 * has no count.
	 */
	public final LiveTextInfo usedSatCount = new LiveTextInfo();
	public final LiveTextInfo viewSatCount = new LiveTextInfo();
	/**
	 * Holds an empty list rather than null when there is no satellite data.
	 */
	public final MutableLiveData<List<GSVString.SatInfo>> satellites = new MutableLiveData<>();

	public final AppModel services;

	////////////////////////////////////////////////////////////////////////////////////////////////
	public SatelliteViewModel() {
		super();
		this.services = AppModels.getAppModel();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean init(@NonNull Context actCtx) {
		// A true result means listeners are already registered and the list is already seeded.
		if (super.init(actCtx))
			// The ViewModel has already been initialized - nothing to do
			return true;
		Logger.INSTANCE.d("initialize::VM");

		Resources res = actCtx.getResources();

		//-----------------------------------------------------------
		String txt = res.getString(R.string.na);
		usedSatCount.setExtraText(txt);
		viewSatCount.setExtraText("");

		//-----------------------------------------------------------
		// register at NMEA-Model
		NMEAModel nm = services.settingsStore;
		Logger.INSTANCE.d("register NMEA-Model");
		nm.registerStatusListener(this);
		nm.registerUpdateListener(this);
		// Seed counts and list from the last stored GSV data right after registering, so the view
		// is filled before the next GSV sentence.
		updateSatellites(services.settingsStore.getNmeaData().getGsv());
		// False tells the caller that this call did the initialization.
		return false;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void close() {
		Logger.INSTANCE.fe();
		// unregister from NMEAModel
		NMEAModel nm = services.settingsStore;
		// Both listeners registered in init are removed before super.close.
		nm.unregisterStatusListener(this);
		nm.unregisterUpdateListener(this);

		super.close();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 *  Notification about new NMEA messages received.
	 *
	 *  @param nmeaData The currently received NMEA data.
	 *  @param recent 	The NmeaType that has been updated
	 */
	@Override
	public void onNMEAChanged(@NonNull NMEAUnion nmeaData, @NonNull NMEAString.NmeaType recent) {
		if (NMEAString.NmeaType.Gsv == recent) {
			GSVString gsv = nmeaData.getGsv();
			updateSatellites(gsv);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 *  Notification about NMEA input source device changes.
	 *
	 *  @param nmeaSource  The new NMEA input source that is currently used.
	 *  @param prevSource  The NMEA input source that has been used so far.
	 */
	@Override
	public void onNMEADeviceSource(@NonNull DeviceEnums.Source nmeaSource, @NonNull DeviceEnums.Source prevSource) {
		// On a source change, counts go back to their placeholders and the list is emptied; the
		// next GSV sentence fills them again.
		Logger.INSTANCE.d(prevSource + " => " + nmeaSource);
		usedSatCount.postValue(usedSatCount.getExtraText());
		viewSatCount.postValue(viewSatCount.getExtraText());
		satellites.postValue(new ArrayList<>());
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
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 *  Notification about missing NMEA messages.
	 *
	 *  @param missing The NMEA messages that are missing or delayed.
	 */
	@Override
	public void onNMEAMissing(@NonNull Map<NMEAString.NmeaType, Integer> missing) {
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// Internal methods & helpers
    ////////////////////////////////////////////////////////////////////////////////////////////
    public void updateSatellites(GSVString gsv) {
        // A null GSV, or a missing count, falls back to the extra text set in init.
        Short usedCnt = (null != gsv) ? gsv.getUsedSatCount() : null;
        if (null == usedCnt) {
            usedSatCount.postValue(usedSatCount.getExtraText());
        } else {
            usedSatCount.postValue(usedCnt.toString());
        }
        Short viewCnt = (null != gsv) ? gsv.getViewSatCount() : null;
        if (null == viewCnt) {
            viewSatCount.postValue(viewSatCount.getExtraText());
        } else {
            viewSatCount.postValue(viewCnt.toString());
        }
        List<GSVString.SatInfo> sats = (null == gsv) ? null : gsv.getSatellites();
        // Observers never get a null list: missing satellite data is posted as an empty list.
        satellites.postValue((null == sats) ? new ArrayList<>() : sats);
    }


}
