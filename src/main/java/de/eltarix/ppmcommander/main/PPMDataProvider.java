package de.eltarix.ppmcommander.main;

import android.content.Context;

import app.gnss.AppModel;
import app.gnss.AppModels;

import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.provider.DataProvider;
import de.eltarix.lib.tracelog.Logger;

import kotlin.NoWhenBranchMatchedException;

/**
 * Provides the app context and the current GNSS status for the {@link DataProvider}.
 */
public final class PPMDataProvider extends DataProvider {

    @Override
    public final DataProvider.GnssStatus getGnssStatus() {
        AppModel app = AppModels.getAppModel();
        DeviceEnums.Source source;
        boolean expectPosition;
        boolean rtcmSendEnabled;
        boolean rtcmServerAvailable;

        // Determine current GNSS source and whether it will provide a position.
        switch (app.inputSources.connectionType.ordinal()) {
            // Cases follow the declaration order of InputSource, so reordering its constants
            // silently remaps the source. Only the offline mode reports that no position is
            // expected.
            case 0:
                source = DeviceEnums.Source.Offline;
                expectPosition = false;
                break;
            case 1:
                source = DeviceEnums.Source.File;
                expectPosition = true;
                break;
            case 2:
                source = DeviceEnums.Source.OnBoardGPS;
                expectPosition = true;
                break;
            case 3:
                source = DeviceEnums.Source.USB;
                expectPosition = true;
                break;
            case 4:
                source = DeviceEnums.Source.BtClassic;
                expectPosition = true;
                break;
            case 5:
                source = DeviceEnums.Source.BtLowEnergy;
                expectPosition = true;
                break;
            case 6:
                source = DeviceEnums.Source.TcpIp;
                expectPosition = true;
                break;
            default:
                // Reached only for an ordinal with no case here, such as a constant added to the
                // InputSource without updating this switch.
                throw new NoWhenBranchMatchedException();
        }

        // Determine current RTCM handling status.
        switch (app.settingsStore.getRtcmStatus()) {
            // Online means sending is enabled but the server is not delivering yet; only
            // HasRTCM sets both flags.
            case Offline:
                rtcmSendEnabled = false;
                rtcmServerAvailable = false;
                break;
            case Online:
                rtcmSendEnabled = true;
                rtcmServerAvailable = false;
                break;
            case HasRTCM:
                rtcmSendEnabled = true;
                rtcmServerAvailable = true;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        GnssStatus gnssStatus = new GnssStatus(
                source,
                expectPosition,
                rtcmSendEnabled,
                rtcmServerAvailable
        );

        Logger.INSTANCE.d("Get initial provider status: " + gnssStatus);
        return gnssStatus;
    }

    @Override
    public final Context getAppContext() {
        // Stays null while the main service is not running, so callers must handle a null context.
        Context appCtx = null;
        AppModel app = AppModels.getAppModel();

        Context app_svc = app.getMainService();
        if (app_svc != null) {
            appCtx = app_svc.getApplicationContext();
        }
        return appCtx;
    }
}
