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
public final class StatusViewModel2 extends TabFragmentViewModel implements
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
    public StatusViewModel2() {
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
        gpsInfo.dashText = dash;
        // The time placeholder is two dashes split by a colon, e.g. "—:—".
        gpsInfo.timeInfo.setExtraText(dash + ":" + dash);
        gpsInfo.satsInfo.setExtraText(res.getString(R.string.na));
        gpsInfo.positionInfo.setExtraText("");
        gpsInfo.qualityInfo.setExtraText(GGAString.Companion.getQualityText(null, true));
        gpsInfo.horzAccuracyInfo.setExtraText(res.getString(R.string.na));
        gpsInfo.vertAccuracyInfo.setExtraText(res.getString(R.string.na));
        gpsInfo.headingInfo.setFormatValue("%.1f\u00b0");
        gpsInfo.headingInfo.setExtraText(res.getString(R.string.na));
        gpsInfo.ageInfo.setFormatValue("%.0fs");
        gpsInfo.ageInfo.setExtraText(res.getString(R.string.na));
        gpsInfo.dopInfo.setFormatValue("%.1f");
        gpsInfo.dopInfo.setExtraText(res.getString(R.string.na));
        // Quality colors and texts share indices 0 to 4: 0 is the no-fix or reset entry that
        // onNMEADeviceSource falls back to, and 4 is RTK fixed.
        gpsInfo.qualityColors.set(0, R.color.colorQualityINV);
        gpsInfo.qualityColors.set(1, R.color.colorQualityGPS);
        gpsInfo.qualityColors.set(2, R.color.colorQualityDGPS);
        gpsInfo.qualityColors.set(3, R.color.colorQualityFloat);
        gpsInfo.qualityColors.set(4, R.color.colorQualityFixed);
        gpsInfo.qualityTexts.set(0, res.getString(R.string.gps_quality));
        gpsInfo.qualityTexts.set(1, res.getString(R.string.gps_qual_gps));
        gpsInfo.qualityTexts.set(2, res.getString(R.string.gps_qual_dgps));
        gpsInfo.qualityTexts.set(3, res.getString(R.string.gps_qual_float));
        gpsInfo.qualityTexts.set(4, res.getString(R.string.gps_qual_fixed));
        gpsInfo.updateStatusText();
        // Seed the GPS fields from the latest stored NMEA data, so the view shows values before
        // the next sentence arrives.
        NMEAUnion nmeaData = gpsInfo.services.settingsStore.getNmeaData();
        gpsInfo.updateGga(nmeaData.getGga());
        gpsInfo.updateGsa(nmeaData.getGsa());
        gpsInfo.updateGsv(nmeaData.getGsv());
        gpsInfo.updateGst(nmeaData.getGst());
        gpsInfo.updateHdt(nmeaData.getHdt());

        //-----------------------------------------------------------
        // NTrip-Viewer
        String ntripDash = res.getString(R.string.mdash);
        ntripInfo.mountInfo.setExtraText(res.getString(R.string.ntrip_mount));
        ntripInfo.casterInfo.setFormatValue("%s:%d");
        ntripInfo.casterInfo.setExtraText(ntripDash);
        ntripInfo.streamInfo.setExtraText(ntripDash);
        ntripInfo.msgIdsInfo.setExtraText(ntripDash);
        ntripInfo.transformMsgsInfo.setExtraText(ntripDash);
        ntripInfo.errorInfo.setExtraText(res.getString(R.string.licence_needed));
        // State texts are indexed 0 offline, 1 online and 2 RTCM received; the switch below,
        // onRTCMInputOpened and onRTCMDataMsgsParsed all use these indices.
        ntripInfo.stateTexts.set(0, res.getString(R.string.ntrip_offline));
        ntripInfo.stateTexts.set(1, res.getString(R.string.ntrip_online));
        ntripInfo.stateTexts.set(2, res.getString(R.string.ntrip_getrtk));
        ntripInfo.ppmConnected.setValue(Boolean.TRUE.equals(ntripInfo.owner.ppmReceived.getValue()));
        // The licence text set above is only the extra text; the visible error starts out empty.
        ntripInfo.errorInfo.postValue("");
        ntripInfo.ppmConnected.postValue(false);
        ntripInfo.updateNtripInfo();
        MainSvc svc = ntripInfo.services.getMainService();
        // With no main service the stream does not count as closed, and the state comes from the
        // stored RTCM status.
        boolean ntripClosed = (null != svc) && svc.nmeaServer.isNtripClosed();
        if (ntripClosed) {
            ntripInfo.stateText.postValue(ntripInfo.stateTexts.get(0));
            ntripInfo.stateIcon.postValue(R.drawable.ic_ntrip_offline);
            ntripInfo.connected.postValue(false);
            ntripInfo.inProgress.postValue(false);
        } else {
            // Only default inProgress when it was never set, so a connection attempt already under
            // way stays visible.
            if (ntripInfo.inProgress.isUnset())
                ntripInfo.inProgress.postValue(false);
            switch (ntripInfo.services.settingsStore.getRtcmStatus()) {
                case Offline:
                    ntripInfo.stateText.postValue(ntripInfo.stateTexts.get(0));
                    ntripInfo.stateIcon.postValue(R.drawable.ic_ntrip_offline);
                    ntripInfo.connected.postValue(false);
                    break;
                case Online:
                    ntripInfo.stateText.postValue(ntripInfo.stateTexts.get(1));
                    ntripInfo.stateIcon.postValue(R.drawable.ic_ntrip_online);
                    ntripInfo.connected.postValue(true);
                    break;
                case HasRTCM:
                    ntripInfo.stateText.postValue(ntripInfo.stateTexts.get(2));
                    ntripInfo.stateIcon.postValue(R.drawable.ic_ntrip_rtk);
                    ntripInfo.connected.postValue(true);
                    break;
                // Any other RTCM status leaves state text, icon and connected as they are.
                default:
                    break;
            }
        }
        // Stream, message IDs and transform messages show dashes until RTCM data has been parsed.
        ntripInfo.streamInfo.postValue(ntripInfo.streamInfo.getExtraText());
        ntripInfo.msgIdsInfo.postValue(ntripInfo.msgIdsInfo.getExtraText());
        ntripInfo.transformMsgsInfo.postValue(ntripInfo.transformMsgsInfo.getExtraText());

        //-----------------------------------------------------------
        // PPM-Viewer
        String ppmDash = actCtx.getString(R.string.mdash);
        ppmInfo.tiltInfo.setExtraText(ppmDash);
        ppmInfo.tiltInfo.postValue(ppmInfo.tiltInfo.getExtraText());
        ppmInfo.state.postValue(PpmState.Off);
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
                gpsInfo.updateGga(nmeaData.getGga());
                break;
            case Gsa:
                gpsInfo.updateGsa(nmeaData.getGsa());
                break;
            case Gsv:
                gpsInfo.updateGsv(nmeaData.getGsv());
                break;
            case Gst:
                gpsInfo.updateGst(nmeaData.getGst());
                break;
            case Hdt:
                gpsInfo.updateHdt(nmeaData.getHdt());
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
        gpsInfo.timeInfo.postValue(gpsInfo.timeInfo.getExtraText());
        gpsInfo.statusText.postValue("");
        gpsInfo.satsInfo.postValue(gpsInfo.satsInfo.getExtraText());
        gpsInfo.positionInfo.postValue(gpsInfo.positionInfo.getExtraText());
        gpsInfo.qualityInfo.postValue(gpsInfo.qualityInfo.getExtraText());
        gpsInfo.qualityText.postValue(gpsInfo.qualityTexts.get(0));
        gpsInfo.horzAccuracyInfo.postValue(gpsInfo.horzAccuracyInfo.getExtraText());
        gpsInfo.vertAccuracyInfo.postValue(gpsInfo.vertAccuracyInfo.getExtraText());
        gpsInfo.headingInfo.postValue(gpsInfo.headingInfo.getExtraText());
        gpsInfo.ageInfo.postValue(gpsInfo.ageInfo.getExtraText());
        gpsInfo.dopInfo.postValue(gpsInfo.dopInfo.getExtraText());
        gpsInfo.qualityColor.postValue(gpsInfo.qualityColors.get(0));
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
    public void onNMEAMissing(@NonNull Map<String, Float> missing) {
        Logger.INSTANCE.i("Missing: " + missing);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Notification that the listener to correction raw data has been closed.
     */
    @Override
    public void onRTCMInputClosed() { ntripInfo.onRTCMInputClosed(); }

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
        ntripInfo.errorInfo.postValue(null == reason ? "" : reason);
        ntripInfo.onRTCMInputClosed();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Notification that a listener to RTCM raw data has been opened successfully.
     */
    @Override
    public void onRTCMInputOpened() {
        // A successful open ends the progress state, clears any earlier error and shows state
        // index 1, online.
        ntripInfo.inProgress.postValue(false);
        ntripInfo.connected.postValue(true);
        ntripInfo.errorInfo.postValue("");
        ntripInfo.stateIcon.postValue(R.drawable.ic_ntrip_online);
        ntripInfo.stateText.postValue(ntripInfo.stateTexts.get(1));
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
        ntripInfo.msgIdsInfo.postValue(builder.toString());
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
        ntripInfo.transformMsgsInfo.postValue(builder.toString());
        // Parsed RTCM messages switch the state to index 2. The icon and text are only posted when
        // the icon is not already the RTK icon.
        Integer icon = ntripInfo.stateIcon.getValue();
        if (null == icon || icon != R.drawable.ic_ntrip_rtk) {
            ntripInfo.stateIcon.postValue(R.drawable.ic_ntrip_rtk);
            ntripInfo.stateText.postValue(ntripInfo.stateTexts.get(2));
        }
    }

}
