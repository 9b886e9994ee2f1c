package app.status;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.nmea.GGAString;
import de.eltarix.lib.core.nmea.NMEAModel;
import de.eltarix.lib.core.nmea.NMEAString;
import de.eltarix.lib.core.nmea.NMEAUnion;
import de.eltarix.lib.core.nmea.PPMString;
import de.eltarix.lib.core.trs.RefSystem;
import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.model.TabFragmentViewModel;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.main.MainSvc;

import java.util.Map;

import app.gnss.AppModel;
import app.gnss.AppModels;

////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 *  Handles the ViewModel support for Status Dashboard Fragments.
 */
public final class StatusMainViewModel extends TabFragmentViewModel implements
        NMEAModel.INMEAUpdate, NMEAModel.INMEAStatus, NMEAModel.IRTCMMonitor {

    /** Provides data binding for the GPS-Info */
    public final StatusViewModel gpsInfo = new StatusViewModel(this);
    /** Provides data binding for the NTrip-Info */
    public final NtripViewModel ntripInfo = new NtripViewModel(this);
    /** Provides data binding for the PPM-Info */
    public final PpmViewModel ppmInfo = new PpmViewModel(this);

    /** True, if a PPM-device has been connected */
    public final LiveDataField<Boolean> ppmReceived = new LiveDataField<>();
    /** The features of the current app model */
    public final AppModel services;


    ////////////////////////////////////////////////////////////////////////////////////////////////
    public StatusMainViewModel() {
        // The app model is fetched once and kept for the lifetime of this view model; init and
        // close both use its settingsStore.
        super();
        this.services = AppModels.getAppModel();
        Logger.INSTANCE.d("ctor");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
	public boolean init(@NonNull Context actCtx) {
		// A true result means an earlier init already registered the listeners and seeded the
		// fields, so running again would register this view model a second time.
		if (super.init(actCtx))
			// The ViewModel has already been initialized - nothing to do
			return true;
		Logger.INSTANCE.d("initialize::VM");
        // Status, update and RTCM listeners are all registered on the same model that close
        // unregisters them from; the three calls must stay paired.
        NMEAModel nmeaModel = services.settingsStore;
        nmeaModel.registerStatusListener(this);
		nmeaModel.registerUpdateListener(this);
        // Observe the RTCM correction data:
        nmeaModel.registerRTCMMonitor(this);
		// setValue makes the value readable right away, which the NTrip section below relies on
		// when it reads ppmReceived.
		ppmReceived.setValue(false);

		//-----------------------------------------------------------
		// GPS-Viewer
        Resources res = actCtx.getResources();
        String dash = res.getString(R.string.mdash);
        // The dash and the extra texts below are the placeholders that onNMEADeviceSource posts
        // back when the input source changes.
        gpsInfo.placeholder = dash;
        // The time placeholder is two dashes split by a colon, e.g. "—:—".
        gpsInfo.timeText.setExtraText(dash + ":" + dash);
        gpsInfo.satsUsedText.setExtraText(res.getString(R.string.na));
        gpsInfo.qualityText.setExtraText(GGAString.Companion.getQualityText(null, true));
        gpsInfo.deviationPosText.setExtraText(res.getString(R.string.na));
        gpsInfo.deviationAltText.setExtraText(res.getString(R.string.na));
        gpsInfo.headingText.setFormatValue("%.1f\u00b0");
        gpsInfo.headingText.setExtraText(res.getString(R.string.na));
        gpsInfo.dgpsAgeText.setFormatValue("%.0fs");
        gpsInfo.dgpsAgeText.setExtraText(res.getString(R.string.na));
        gpsInfo.pdopText.setFormatValue("%.1f");
        gpsInfo.pdopText.setExtraText(res.getString(R.string.na));
        // Quality colors and texts share indices 0 to 4: 0 is the no-fix or reset entry that
        // onNMEADeviceSource falls back to, and 4 is RTK fixed.
        gpsInfo.qualityIcons.set(0, R.color.colorQualityINV);
        gpsInfo.qualityIcons.set(1, R.color.colorQualityGPS);
        gpsInfo.qualityIcons.set(2, R.color.colorQualityDGPS);
        gpsInfo.qualityIcons.set(3, R.color.colorQualityFloat);
        gpsInfo.qualityIcons.set(4, R.color.colorQualityFixed);
        gpsInfo.qualityLabels.set(0, res.getString(R.string.gps_quality));
        gpsInfo.qualityLabels.set(1, res.getString(R.string.gps_qual_gps));
        gpsInfo.qualityLabels.set(2, res.getString(R.string.gps_qual_dgps));
        gpsInfo.qualityLabels.set(3, res.getString(R.string.gps_qual_float));
        gpsInfo.qualityLabels.set(4, res.getString(R.string.gps_qual_fixed));
        gpsInfo.updateStatusText();
        // Seed the GPS fields from the latest stored NMEA data, so the view shows values before
        // the next sentence arrives.
        NMEAUnion nmeaData = gpsInfo.model.settingsStore.getNmeaData();
        gpsInfo.updateFromGga(nmeaData.getGga());
        gpsInfo.updateFromGsa(nmeaData.getGsa());
        gpsInfo.updateFromGsv(nmeaData.getGsv());
        gpsInfo.updateFromGst(nmeaData.getGst());
        gpsInfo.updateFromHdt(nmeaData.getHdt());

        //-----------------------------------------------------------
        // NTrip-Viewer
        String ntripDash = res.getString(R.string.mdash);
        ntripInfo.rtcmText.setExtraText(res.getString(R.string.ntrip_mount));
        ntripInfo.baseText.setFormatValue("%s:%d");
        ntripInfo.baseText.setExtraText(ntripDash);
        ntripInfo.casterText.setExtraText(ntripDash);
        ntripInfo.mountText.setExtraText(ntripDash);
        ntripInfo.userText.setExtraText(ntripDash);
        ntripInfo.ntripLabel.setExtraText(res.getString(R.string.licence_needed));
        // State texts are indexed 0 offline, 1 online and 2 RTCM received; the switch below,
        // onRTCMInputOpened and onRTCMDataMsgsParsed all use these indices.
        ntripInfo.ntripLabels.set(0, res.getString(R.string.ntrip_offline));
        ntripInfo.ntripLabels.set(1, res.getString(R.string.ntrip_online));
        ntripInfo.ntripLabels.set(2, res.getString(R.string.ntrip_getrtk));
        // The licence text set above is only the extra text; the visible error starts out empty.
        ntripInfo.ntripLabel.postValue("");
        ntripInfo.updateNtripInfo();
        MainSvc svc = ntripInfo.model.getMainService();
        // With no main service the stream does not count as closed, and the state comes from the
        // stored RTCM status.
        boolean ntripClosed = (null != svc) && svc.nmeaServer.isNtripClosed();
        if (ntripClosed) {
            ntripInfo.ntripStatus.postValue(ntripInfo.ntripLabels.get(0));
            ntripInfo.ntripIcon.postValue(R.drawable.ic_ntrip_offline);
            ntripInfo.ntripEnabled.postValue(false);
            ntripInfo.connected.postValue(false);
        } else {
            // Only default inProgress when it was never set, so a connection attempt already under
            // way stays visible.
            if (ntripInfo.connected.isUnset())
                ntripInfo.connected.postValue(false);
            switch (ntripInfo.model.settingsStore.getRtcmStatus()) {
                case Offline:
                    ntripInfo.ntripStatus.postValue(ntripInfo.ntripLabels.get(0));
                    ntripInfo.ntripIcon.postValue(R.drawable.ic_ntrip_offline);
                    ntripInfo.ntripEnabled.postValue(false);
                    break;
                case Online:
                    ntripInfo.ntripStatus.postValue(ntripInfo.ntripLabels.get(1));
                    ntripInfo.ntripIcon.postValue(R.drawable.ic_ntrip_online);
                    ntripInfo.ntripEnabled.postValue(true);
                    break;
                case HasRTCM:
                    ntripInfo.ntripStatus.postValue(ntripInfo.ntripLabels.get(2));
                    ntripInfo.ntripIcon.postValue(R.drawable.ic_ntrip_rtk);
                    ntripInfo.ntripEnabled.postValue(true);
                    break;
                // Any other RTCM status leaves state text, icon and connected as they are.
                default:
                    break;
            }
        }
        // Stream, message IDs and transform messages show dashes until RTCM data has been parsed.
        ntripInfo.casterText.postValue(ntripInfo.casterText.getExtraText());
        ntripInfo.mountText.postValue(ntripInfo.mountText.getExtraText());
        ntripInfo.userText.postValue(ntripInfo.userText.getExtraText());

        //-----------------------------------------------------------
        // PPM-Viewer
        String ppmDash = actCtx.getString(R.string.mdash);
        ppmInfo.tiltText.setExtraText(ppmDash);
        ppmInfo.tiltText.postValue(ppmInfo.tiltText.getExtraText());
        ppmInfo.tiltState.postValue(PpmTiltState.Off);
        ppmInfo.batteryIcon.postValue(R.drawable.ic_battery_10);
        ppmInfo.warningVisible.postValue(false);
        // False tells the caller that this call did the initialization.
        return false;
	}

    @Override
    public void onMasterDataChanged(int tabIndex) {
        // Only tab index 2 refreshes the GPS and NTrip texts; other indices are ignored.
        if (2 == tabIndex) {
            // refresh the GPS- and NTrip-Info
            gpsInfo.updateStatusText();
            ntripInfo.updateNtripInfo();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
	public void close() {
        // tidy up the view model for leaving fragment
        Logger log = Logger.INSTANCE;
        log.fe();

        // unregister from NMEAModel
        NMEAModel model = services.settingsStore;
		// Remove every listener registered in init before super.close, so no callback reaches this
		// view model after the fragment has left.
		model.unregisterStatusListener(this);
		model.unregisterUpdateListener(this);
        model.unregisterRTCMMonitor(this);

        // close the GPS-, NTrip- and PPM-Info
        log.v("close");
        log.v("close");
        log.v("close");

        super.close();
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////
   /**
    *  Notification about new NMEA messages received.
    *
    *  @param nmeaData    The currently received NMEA data.
    *  @param recent      The NmeaType that has been updated.
    */
    @Override
    public void onNMEAChanged(@NonNull NMEAUnion nmeaData, @NonNull NMEAString.NmeaType recent) {
        switch (recent) {
            case Gga:
                gpsInfo.updateFromGga(nmeaData.getGga());
                break;
            case Gsa:
                gpsInfo.updateFromGsa(nmeaData.getGsa());
                break;
            case Gsv:
                gpsInfo.updateFromGsv(nmeaData.getGsv());
                break;
            case Gst:
                gpsInfo.updateFromGst(nmeaData.getGst());
                break;
            case Hdt:
                gpsInfo.updateFromHdt(nmeaData.getHdt());
                break;
            default:
                break;
        }
        // The PPM is only marked as received on a PmS4 sentence. inFix is true only for an RTK
        // fixed GGA quality, and a missing GGA counts as not fixed.
        if (NMEAString.NmeaType.PmS4 == recent) {
            // PPM reports a valid state => it is connected
            ppmReceived.postValue(true);
            PPMString ppmData = nmeaData.getPpm();
            GGAString quality = nmeaData.getGga();
            boolean inFix = (null != quality) && (GGAString.Quality.RtkFixed == quality.getGpsQuality());
            ppmInfo.updateFromPpm(ppmData, inFix);
        } else if (NMEAString.NmeaType.Gga == recent) {
            PPMString ppm = nmeaData.getPpm();
            if ((null != ppm) && (PPMString.TiltStatus.Initialize == ppm.getTiltStatus())) {
                // PPM in "Initialize" state => it is connected
                PPMString ppmData = nmeaData.getPpm();
                GGAString quality = nmeaData.getGga();
                boolean inFix = (null != quality) && (GGAString.Quality.RtkFixed == quality.getGpsQuality());
                ppmInfo.updateFromPpm(ppmData, inFix);
            }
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
        Logger.INSTANCE.i("NMEA source: " + nmeaSource + " - previous: " + prevSource);
        // After a source change every GPS field goes back to its placeholder, and the PPM counts
        // as not received until the next PmS4.
        gpsInfo.timeText.postValue(gpsInfo.timeText.getExtraText());
        gpsInfo.statusText.postValue("");
        gpsInfo.satsUsedText.postValue(gpsInfo.satsUsedText.getExtraText());
        gpsInfo.qualityText.postValue(gpsInfo.qualityText.getExtraText());
        gpsInfo.fixText.postValue(gpsInfo.qualityLabels.get(0));
        gpsInfo.deviationPosText.postValue(gpsInfo.deviationPosText.getExtraText());
        gpsInfo.deviationAltText.postValue(gpsInfo.deviationAltText.getExtraText());
        gpsInfo.headingText.postValue(gpsInfo.headingText.getExtraText());
        gpsInfo.dgpsAgeText.postValue(gpsInfo.dgpsAgeText.getExtraText());
        gpsInfo.pdopText.postValue(gpsInfo.pdopText.getExtraText());
        gpsInfo.fixIcon.postValue(gpsInfo.qualityIcons.get(0));
        ppmReceived.postValue(false);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Notification about new NMEA device I/O data.
     *
     *  @param rxBytesPerSec       The quantity of NMEA bytes received per second [Byte/s].
     *  @param txBytesPerSec       The quantity of NMEA bytes sent per second [Byte/s].
     *  @param lineLengthPercent   The percentage of the typical NMEA line length [%].
     */
    @Override
    public void onNMEADeviceData(int rxBytesPerSec, int txBytesPerSec, int lineLengthPercent) {
        Logger.INSTANCE.v("RW: " + rxBytesPerSec + " / " + txBytesPerSec + " / " + lineLengthPercent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Notification about missing NMEA messages.
     *
     *  @param missing The NMEA messages that are missing or delayed.
     */
    @Override
    public void onNMEAMissing(@NonNull Map<NMEAString.NmeaType, Integer> missing) {
        Logger.INSTANCE.i("Missing: " + missing);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Notification that the listener to correction raw data has been closed.
     */
    @Override
    public void onRTCMInputClosed() { ntripInfo.resetNtrip(); }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Notification that a failure to connect the NTRIP service has occurred.
     *
     *  @param reason  The reason that caused the I/O failure.
     */
    @Override
    public void onRTCMInputFailed(String reason) {
        Logger.INSTANCE.d("Error: " + reason);
        // A null reason is shown as an empty error text; afterwards the view is handled like a
        // closed input.
        ntripInfo.ntripLabel.postValue(null == reason ? "" : reason);
        ntripInfo.resetNtrip();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Notification that a listener to RTCM raw data has been opened successfully.
     */
    @Override
    public void onRTCMInputOpened() {
        // A successful open ends the progress state, clears any earlier error and shows state
        // index 1, online.
        ntripInfo.connected.postValue(false);
        ntripInfo.ntripEnabled.postValue(true);
        ntripInfo.ntripLabel.postValue("");
        ntripInfo.ntripIcon.postValue(R.drawable.ic_ntrip_online);
        ntripInfo.ntripStatus.postValue(ntripInfo.ntripLabels.get(1));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Notification that a RTCM-message has been received.
     *  The data content isn't provided for this notification.
     */
    @Override
    public void onRTCMRawDataReceived() { }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Notification to inform about changes of the reference system defined by the correction data.
     *
     *  @param newRefSys  The currently valid system of the correction data.
     */
    @Override
    public void onRTCMRefSystemChanged(RefSystem newRefSys) {
        Logger.INSTANCE.d("RefSys: " + newRefSys);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Notification about the RTCM data types received for the current input.
     *
     *  @param rtcmMsgIDs The RTCM message IDs received so far since the the last connect.
     *  @param rtcm102xMask Bitmask of the received RTCM messages 1021 to 1028.
     */
    @Override
    public void onRTCMDataMsgsParsed(short[] rtcmMsgIDs, byte rtcm102xMask) {
        // The IDs are joined with commas and no trailing separator, e.g. {1004, 1012} gives
        // "1004,1012"; an empty array gives "".
        StringBuilder builder = new StringBuilder();
        for (short msgId : rtcmMsgIDs) {
            if (builder.length() > 0)
                builder.append(",");
            builder.append(msgId);
        }
        ntripInfo.mountText.postValue(builder.toString());
        // The builder is cleared and reused for the transform message list.
        builder.setLength(0);
        // bit i of the mask stands for message 102(i+1)
        for (int i = 0; i < 8; i++) {
            byte bit = (byte) (1 << i);
            // The byte cast keeps bit 7 working: (byte)(1 << 7) is -128, and the masked int is
            // cast back so it compares equal. A mask of 0x05 gives "1021 1023 ", with a trailing
            // space.
            if ((byte) (rtcm102xMask & bit) == bit) {
                builder.append("102");
                builder.append(i + 1);
                builder.append(" ");
            }
        }
        ntripInfo.userText.postValue(builder.toString());
        // Parsed RTCM messages switch the state to index 2. The icon and text are only posted when
        // the icon is not already the RTK icon.
        Integer icon = ntripInfo.ntripIcon.getValue();
        if (null == icon || icon != R.drawable.ic_ntrip_rtk) {
            ntripInfo.ntripIcon.postValue(R.drawable.ic_ntrip_rtk);
            ntripInfo.ntripStatus.postValue(ntripInfo.ntripLabels.get(2));
        }
    }

}
