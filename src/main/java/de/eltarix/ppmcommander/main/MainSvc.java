/*
 * Runs a foreground service that owns the NMEA server and the device connections feeding it (USB,
 * Bluetooth classic, BLE, TCP/IP and the on-board receiver), and keeps the foreground notification
 * in step with the fix quality. onStartCommand launches a ServiceStartTask on a background thread
 * once per service lifetime. applyLocalSettings and applyNtripSettings push the shared AppModel
 * settings into the server, and routeRtcm sends correction data back to whichever device is the
 * active source. Through the callback interfaces it implements, the service receives NMEA updates.
 * Each update may feed the mock provider, refresh the quality notice, and, on PPM tilt sentences,
 * pause or resume mocked locations and post a separate tilt notice. shutdownDevices tears readers
 * and connections down and restores the default notice, and onDestroy calls it before stopping the
 * settings client and the server.
 */
package de.eltarix.ppmcommander.main;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.color.ColorDialogHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.eltarix.lib.base.svc.SvcForeground;
import de.eltarix.lib.core.bt.BtBleConnection;
import de.eltarix.lib.core.bt.BtConnection;
import de.eltarix.lib.core.bt.BtDevConnection;
import de.eltarix.lib.core.bt.MainHandlerProvider;
import de.eltarix.lib.core.coord.Point3D;
import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.enums.RtcmEnums;
import de.eltarix.lib.core.errors.ErrorInfo;
import de.eltarix.lib.core.mock.MockProvider;
import de.eltarix.lib.core.nmea.GGAString;
import de.eltarix.lib.core.nmea.GSTString;
import de.eltarix.lib.core.nmea.IpcNMEAServer;
import de.eltarix.lib.core.nmea.NMEAModel;
import de.eltarix.lib.core.nmea.NMEAString;
import de.eltarix.lib.core.nmea.NMEAUnion;
import de.eltarix.lib.core.nmea.PPMString;
import de.eltarix.lib.core.nmea.RMCString;
import de.eltarix.lib.core.provider.DataProvider;
import de.eltarix.lib.core.tcp.TcpIpMode;
import de.eltarix.lib.core.usb.UsbConnection;
import de.eltarix.lib.core.usb.UsbMode;
import de.eltarix.lib.location.NmeaLocationMgr;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.status.model.StatusActivity;

import java.io.File;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.concurrent.ThreadsKt;
import kotlin.text.StringsKt;

import app.dialog.DialogButtonClickListener;

import app.gnss.AppModel;
import app.gnss.AppModels;
import app.gnss.ConnectionState;
import app.gnss.BleGattHandler;
import app.gnss.BleScanHandler;
import app.gnss.ServiceStartTask;

import app.prefs.AppSettings;
import app.prefs.InputSource;
import app.prefs.UsbChipType;

public final class MainSvc extends SvcForeground implements NmeaLocationMgr.NmeaLocWatcher, NMEAModel.INMEAStatus, NMEAModel.INMEAUpdate {
    /**
     * Created on the first startMocking call and set back to null by shutdownDevices. While it
     * exists, onNMEAChanged hands it every NMEA update and pauses or resumes it on tilt changes.
     */
    public MockProvider mockProvider;
    public boolean mockActive;
    /**
     * Closed by shutdownDevices, and its device is also closed when the server reports the Offline
     * source. The object itself is kept after closing, not cleared.
     */
    public UsbConnection usbConnection;
    public BtDevConnection btDevConnection;
    /**
     * Created on demand by startBleReader and reused by later calls. routeRtcm passes it to the
     * model for BLE correction routing, and the raw-data methods write through it.
     */
    public BtBleConnection bleConnection;

    /**
     * Own id and channel, so the tilt notice is posted beside the foreground notice (id 300) and
     * never replaces it. The channel id becomes "tilt.de.eltarix.ppmcommander".
     */
    public final int tiltNoticeId = 310;
    /**
     * Evaluated during construction, before the service has a Context. This works only because
     * getFgndChannelId returns a literal and needs no resources.
     */
    public final String tiltChannelId = "tilt." + getFgndChannelId();
    /**
     * True while the tilt notice is posted, so onNMEAChanged issues the cancel once when the tilt
     * becomes valid again, not on every sentence.
     */
    public boolean tiltNotified;

    /**
     * Throttle state for buildFgndNotification. It holds the small icon of the last built notice,
     * compared with the new quality's icon.
     */
    public int lastQualityIcon;
    /**
     * Time in milliseconds of the last built notice. It is reset to 0 when building fails, so the
     * one-second wait does not block the next attempt.
     */
    public long lastNotifyTime;
    /**
     * Limits the "mock not allowed" dialog to one showing. startMocking clears it after showing,
     * and shutdownDevices arms it again.
     */
    public boolean showMockPrompt = true;
    /**
     * Guards onStartCommand so the startup task runs only once. It is cleared in onDestroy so a
     * later start of the service runs it again.
     */
    public boolean initialized;

    public final AppModel appState;
    public final IpcNMEAServer nmeaServer;
    public final NmeaLocationMgr locationMgr;
    /**
     * Handler wrapped in a Kotlin Lazy, so it is first created when getDataSink reads it.
     */
    public final Lazy dataSink;

    /**
     * USB and TCP/IP connection parameters. shutdownDevices resets them to zero or empty values.
     */
    public final UsbMode usbMode;
    public final TcpIpMode tcpIpMode;
    public final short usbProductId = 3915;
    /**
     * Passed to startSingleScan in startBleReader. Both handlers keep a reference back to this
     * service.
     */
    public final BleScanHandler scanCallback;
    public final BleGattHandler eventHandler;

    public MainSvc() {
        nmeaServer = new IpcNMEAServer();
        locationMgr = new NmeaLocationMgr();
        usbMode = new UsbMode();
        tcpIpMode = new TcpIpMode();
        appState = AppModels.getAppModel();
        dataSink = LazyKt.lazy(MainHandlerProvider.INSTANCE);
        scanCallback = new BleScanHandler(this);
        eventHandler = new BleGattHandler(this);
    }

    // USB vendor id of the given chip type
    public static int usbDeviceFlag(UsbChipType deviceType) {
        // Maps by enum ordinal, so the order of the UsbChipType constants decides the vendor id.
        // Reordering them changes the result, and any ordinal other than 0 or 1 throws
        // NoWhenBranchMatchedException.
        switch (deviceType.ordinal()) {
            case 0: return 0x0403;
            case 1: return 0x0483;
            default: throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public Notification getFgndNotification() {
        // Builds the no-fix notice. forceBuild is true, so the one-second and same-icon throttle
        // is skipped; null comes back only if building throws.
        return buildFgndNotification(GGAString.Quality.NoFix, true);
    }
    @Override
    public String getFgndChannelName() { return getString(R.string.app_name);}
    @Override
    public String getFgndChannelId() { return "de.eltarix.ppmcommander";}
    @Override
    public int getFgndNoticeId() { return 300;}
    @Override
    public int getServiceInfoType() {
        // Both foreground service type constants exist from API 29 (Q). Older versions get 0.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE : 0;
    }

    public Notification buildFgndNotification(GGAString.Quality curQuality, boolean forceBuild) {
        int icon = GGAString.Companion.getQualityIconPPM(curQuality);
        long time = System.currentTimeMillis();
        // Without forceBuild, a notice is built only if at least 1000 ms have passed and the icon
        // changed. For example, a call 400 ms after the last notice returns null. A call 2 s later
        // with the same quality icon also returns null. Only a call after 2 s with a different
        // icon builds one.
        if (!forceBuild && (time - lastNotifyTime < 1000 || icon == lastQualityIcon))
            return null;
        lastNotifyTime = time;
        lastQualityIcon = icon;
        try {
            // FLAG_IMMUTABLE is added from API 23 (M). FLAG_UPDATE_CURRENT makes a matching
            // PendingIntent take the new intent's extras instead of keeping the old ones.
            int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
            String status = GGAString.Companion.getQualityText(curQuality, true);
            String info = null;
            // NoFix and any other quality not listed leave info null, which the next step turns
            // into an empty suffix.
            switch(curQuality) {
                case GpsFix: info = getString(R.string.gps_qual_gps); break;
                case DGpsFix:
                case PpsFix:
                case Waas: info = getString(R.string.gps_qual_dgps); break;
                case RtkFloat: info = getString(R.string.gps_qual_float); break;
                case RtkFixed: info = getString(R.string.gps_qual_fixed); break;
            }
            // The newline puts the detail text on its own line below the status text in the
            // formatted content string.
            if(null == info)
                info = "";
            else
                info = "\n" + info;

            // The two PendingIntents use request codes 300 and 301. PendingIntent matching ignores
            // intent extras, so with equal codes the exit intent's EXIT_APP extra would overwrite
            // the plain open-status intent under FLAG_UPDATE_CURRENT.
            PendingIntent curIntent = PendingIntent.getActivity(getBaseContext(), getFgndNoticeId() + 0,
                    new Intent(getBaseContext(), StatusActivity.class), flags);
            Intent nextIntent = new Intent(getBaseContext(), StatusActivity.class);
            nextIntent.putExtra("de.eltarix.ppmcommander.EXIT_APP", true);
            PendingIntent exitIntent = PendingIntent.getActivity(getBaseContext(), getFgndNoticeId() + 1, nextIntent, flags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getFgndChannelId());
            builder.setContentTitle(getString(R.string.nfy_gnss_title));
            builder.setContentText(getString(R.string.nfy_gnss_quality, status, info));
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo));
            // Silent so that repeated quality updates make no sound. Ongoing so the user cannot
            // swipe the service notice away.
            builder.setSilent(true);
            builder.setOngoing(true);
            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.addAction(new NotificationCompat.Action(0, getString(R.string.mnu_app_exit), exitIntent));
            // The small icon is the same quality icon the throttle compares. A notice is rebuilt
            // only when this icon would change.
            builder.setSmallIcon(icon);
            builder.setContentIntent(curIntent);
            return builder.build();
        }
        catch(Exception excep) {
            lastNotifyTime = 0;
            Logger.INSTANCE.ex(excep);
            return null;
        }
    }

    @Override public void onDestroy() {
        Logger.INSTANCE.fe();
        // Devices are shut down first, while the server still runs. shutdownDevices also reposts
        // the default no-fix notice.
        shutdownDevices();
        appState.settingsStore.stopClient();
        nmeaServer.stopServer();
        Logger.INSTANCE.fe();
        // Clears the shared model's reference to this service, and initialized is reset, before
        // the log file is closed and the base class finishes.
        appState.mainServiceRef = null;
        initialized = false;
        Logger.INSTANCE.closeLogFile();
        super.onDestroy();
    }

    public InputSource getActiveSource() {
        // Translates the server's current source into the app's InputSource. Any value not listed,
        // such as Offline, gives Unknown.
        DeviceEnums.Source curSource = nmeaServer.getInputSource();
        switch(curSource) {
            case File: return InputSource.Simulation;
            case OnBoardGPS: return InputSource.OnBoardGPS;
            case USB: return InputSource.DeviceUSB;
            case BtClassic: return InputSource.BluetoothSPP;
            case BtLowEnergy: return InputSource.BluetoothLE;
            case TcpIp: return InputSource.TcpIp;
            default: return InputSource.Unknown;
        }
    }

    public void applyLocalSettings(Context appCtx) {
        AppSettings settings = appState.inputSources;
        String reference = appState.refSysPath;
        // An unknown reference system only shows a toast. The transformation, geoid and offset
        // settings below are still applied.
        if(!nmeaServer.setLocalReferenceSystem(reference, settings.transRefSystem)) {
            String msg = appCtx.getString(R.string.pref_trans_err_refsys, settings.transRefSystem);
            Toast.makeText(appCtx, msg, Toast.LENGTH_LONG).show();
        }
        // Transformation
        RtcmEnums.TransMode transMode = RtcmEnums.TransMode.Off;
        // Starts from the stored setting; the switch may force it off. Example: fix mode XY with
        // geoid on gives RtcmFix and keeps the geoid. The default branch with no local
        // transformation and geoid on leaves the mode Off and turns the geoid off, which is then
        // saved back below.
        boolean geoidUse2Upd = settings.geoidUse;
        // The fix mode picks both the transformation mode and whether the geoid may be used. XYZ
        // and Z always turn the geoid off. The default branch turns it off unless a local
        // transformation is in use, and then the mode stays Off.
        switch(settings.fixMode) {
            case XYZ:
                transMode = RtcmEnums.TransMode.RtcmFix;
                geoidUse2Upd = false;
                break;
            case XY: transMode = RtcmEnums.TransMode.RtcmFix; break;
            case Z:
                transMode = settings.transLocalUse ? RtcmEnums.TransMode.UserFix : RtcmEnums.TransMode.RtcmFix;
                geoidUse2Upd = false;
                break;
            case System:
                transMode = RtcmEnums.TransMode.RtcmSys;
                break;
            default:
                if(settings.transLocalUse)
                    transMode = RtcmEnums.TransMode.UserSys;
                else
                    geoidUse2Upd = false;
                break;
        }
        // The fix mode is passed along with the derived transformation mode.
        nmeaServer.setLocalTransformationMode(transMode, settings.fixMode);
        // Geoid
        if(geoidUse2Upd) {
            // The geoid file name from the settings is resolved against the app folder.
            String geoidPath = (new File(appState.appFolderPath, appState.inputSources.geoidFile)).getAbsolutePath();
            // A nonzero result is a library error code. It is shown as a toast in the active
            // language, but geoid use stays enabled in the settings.
            int err2Show = nmeaServer.setGeoidHeightsFile(geoidPath);
            if(err2Show != 0) {
                ErrorInfo newError = new ErrorInfo(err2Show);
                newError.getLibErrorText(geoidPath, newError.getActiveLanguage());
                Toast.makeText(appCtx, newError.getErrorText(), Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Passing null clears any geoid file loaded earlier.
            nmeaServer.setGeoidHeightsFile(null);
        }

        // Only when the switch forced the geoid off is the setting rewritten, in memory and in the
        // default shared preferences, so the stored preference matches what was applied. apply
        // writes asynchronously.
        if(geoidUse2Upd != settings.geoidUse) {
            settings.geoidUse = geoidUse2Upd;
            // Save modified geoid-usage
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
            prefs.edit().putBoolean("pref_obj_trans_geoid_use", geoidUse2Upd ).apply();
        }

        // With the offset disabled, a default-constructed point is passed instead of the stored
        // offset values.
        Point3D userPos = settings.offsetUse ? new Point3D(settings.offsetX, settings.offsetY, settings.offsetZ)
                : new Point3D();
        nmeaServer.setLocalOffset(userPos);
        nmeaServer.setAntennaHeight(settings.antennaHeight);
        nmeaServer.setBinaryParser(settings.binaryUblox ? IpcNMEAServer.BinaryParser.UBlox : IpcNMEAServer.BinaryParser.Off,
                true);
    }

    public void applyNtripSettings() {
        // RTCM routing is set up for the current source before the NTRIP client is loaded.
        routeRtcm();
        AppSettings settings = appState.inputSources;
        nmeaServer.setNtripForwardRTKOnlyIfMinInUse(settings.ntripRtkFwdInUse);
        applyNtripAutoConnect(settings);
        // The TLS flag picks the TLS or the plain HTTP loader. Both get the same host, port,
        // mountpoint and credentials.
        if(settings.ntripIsTls)
            nmeaServer.loadNtripTLS(settings.ntripHost, settings.ntripPort,
                settings.ntripMountpoint, settings.ntripUser, settings.ntripPassword);
        else
            nmeaServer.loadNtripHTTP(settings.ntripHost, settings.ntripPort,
                settings.ntripMountpoint, settings.ntripUser, settings.ntripPassword);
    }

    public void applyNtripAutoConnect(AppSettings settings) {
        if(settings.ntripAutoConnect) {
            nmeaServer.setNtripAutoConnect(settings.ntripHost, settings.ntripPort, false,
                    settings.ntripMountpoint, settings.ntripUser, settings.ntripPassword);
        }
        else {
            nmeaServer.stopNtripAutoConnect();
        }
        // The static-stop and reconnect-time settings are in minutes and are converted to seconds;
        // for example, 5 becomes 300. A disabled option sends 0.
        if(settings.ntripStopOnStatic)
            nmeaServer.setNtripTimeoutStopOnStaticPos(settings.ntripStopStaticLimit * 60);
        else
            nmeaServer.setNtripTimeoutStopOnStaticPos(0);
        if(settings.ntripReconnectTimeEnabled)
            nmeaServer.setNtripTimeoutReconnectOnTime(settings.ntripReconnectTime * 60);
        else
            nmeaServer.setNtripTimeoutReconnectOnTime(0);
        // The reconnect distance is passed unconverted, with 0 when disabled.
        if(settings.ntripReconnectDistEnabled)
            nmeaServer.setNtripTimeoutReconnectOnDist(settings.ntripReconnectDist);
        else
            nmeaServer.setNtripTimeoutReconnectOnDist(0);
        nmeaServer.setNtripForwardRTKOnlyIfMinInUse(settings.ntripRtkFwdInUse);
    }

    /**
     * Reuses an existing BLE connection but stops any scan it still runs. A blank device address
     * returns Error without scanning.
     */
    public ConnectionState startBleReader() {
        if(null == bleConnection)
            bleConnection = new BtBleConnection(nmeaServer);
        else
            bleConnection.stopScan();
        String deviceName = appState.inputSources.btlePairedAddr;
        if(StringsKt.isBlank(deviceName))
            return ConnectionState.Error;
        Logger.INSTANCE.d("startReader: BT low energy [" + deviceName + "]");
        // A returned Ok means the single scan was started and maps to Opened. NotGranted is passed
        // on, and every other state or null gives Error.
        BtConnection.State state = (null != bleConnection) ? bleConnection.startSingleScan(this, deviceName, scanCallback) : null;
        if(null == state)
            return ConnectionState.Error;
        switch(state) {
            case Ok: return ConnectionState.Opened;
            case NotGranted: return ConnectionState.NotGranted;
            default: return ConnectionState.Error;
        }
    }

    /**
     * Returns the mock provider's stop state. When no provider existed or stop returned null, it
     * returns Ok.
     */
    public MockProvider.MockingState shutdownDevices() {
        Logger.INSTANCE.fe();
        // Connection objects are closed but kept, so startBleReader can reuse the BLE object. The
        // mock provider, in contrast, is dropped at the end.
        locationMgr.stop();
        nmeaServer.stopReader();
        appState.settingsStore.stopRTCMRouting();
        if(null != btDevConnection)
            btDevConnection.close();
        if(null != bleConnection)
            bleConnection.close();
        if(null != usbConnection)
            usbConnection.close();
        // reset
        usbMode.setVendorId(0);
        usbMode.setBaudRate(0);
        tcpIpMode.setHostName("");
        tcpIpMode.setIpAddress("");
        tcpIpMode.setPortNr((short)0);
        showMockPrompt = true;
        mockActive = false;

        // Show the default notification info
        Notification curNotify = getFgndNotification();
        if (null != curNotify) {
            NotificationManager man = getNotificationManager();
            if (null != man)
                man.notify(getFgndNoticeId(), curNotify);
        }

        MockProvider.MockingState mockState = null;
        if(null != mockProvider) {
            mockState = mockProvider.stopMockProvider();
        }
        if(null == mockState)
            mockState = MockProvider.MockingState.Ok;
        mockProvider = null;
        return mockState;
    }

    /**
     * Only sources with an NMEA stream can be mocked. Unknown and on-board GPS map to Offline and
     * fail at once. The prompt to open the mock settings needs the calling activity as context.
     */
    public MockProvider.MockingState startMocking(final Context context, final InputSource source) {
        DeviceEnums.Source nmeaSource;
        // Maps the app source to the server source the mock provider reads from.
        switch(source) {
            case Simulation: nmeaSource = DeviceEnums.Source.File; break;
            case DeviceUSB: nmeaSource = DeviceEnums.Source.USB; break;
            case BluetoothSPP: nmeaSource = DeviceEnums.Source.BtClassic; break;
            case BluetoothLE: nmeaSource = DeviceEnums.Source.BtLowEnergy; break;
            case TcpIp: nmeaSource = DeviceEnums.Source.TcpIp; break;
            default: nmeaSource = DeviceEnums.Source.Offline;
        }
        if(DeviceEnums.Source.Offline == nmeaSource) {
            Logger.INSTANCE.d("Mock provider not available for " + source);
            return MockProvider.MockingState.Failed;
        }
        // Created once with RMC data turned off. Later calls reuse it until shutdownDevices drops
        // it.
        if(null == mockProvider) {
            mockProvider = new MockProvider(this);
            mockProvider.setUseDataRMC(false);
        }
        MockProvider.MockingState test = (null != mockProvider) ? mockProvider.startMockProvider(this, nmeaSource,
                appState.inputSources.mockAltitude) : null;
        // The dialog appears only while showMockPrompt is set and mocking is not allowed. It needs
        // an Activity context; otherwise no dialog is shown and the prompt stays armed for the
        // next call.
        if(showMockPrompt && MockProvider.MockingState.NotAllowed == test) {
            Activity activity = (context instanceof Activity ? (Activity) context : null);
            if(null != activity) {
                String msg = getString(R.string.mock_not_allowed);
                String btnText = getString(R.string.open_mock_settings);
                ColorDialogHelper dialogHelper = new ColorDialogHelper(activity);
                ServiceStartTask action = new ServiceStartTask(this, 1);
                MaterialAlertDialogBuilder dialog = dialogHelper.buildAlertDialog((Activity) dialogHelper.target, msg);
                // The positive button runs a ServiceStartTask built with mode 1 through the click
                // listener.
                dialog.setPositiveButton(btnText, new DialogButtonClickListener(action, 5));
                dialog.show();
                showMockPrompt = false;
            }
        }
        // A null result from the provider is reported as Failed.
        return null != test ? test : MockProvider.MockingState.Failed;
    }

    public void writeRawData(byte[] rawData) {
        // Raw data goes only to Bluetooth classic or BLE devices. For any other active source, the
        // bytes are dropped and an error is logged.
        InputSource source = getActiveSource();
        switch (source) {
            case BluetoothSPP:
                if(null != btDevConnection) {
                    btDevConnection.writeRawData(rawData);
                }
                break;
            case BluetoothLE:
                if(null != bleConnection) {
                    bleConnection.writeRawData(rawData);
                }
                break;
            default:
                Logger.INSTANCE.e("Can't send raw data to active device: " + source);
                break;
        }
    }
    public void setRawDataDelay(long sendDelay) {
        // Like writeRawData, the block delay applies only to the Bluetooth connections. Other
        // sources only log an error.
        InputSource source = getActiveSource();
        switch (source) {
            case BluetoothSPP:
                if(null != btDevConnection) {
                    btDevConnection.setSendDataBlockDelay(sendDelay);
                }
                break;
            case BluetoothLE:
                if(null != bleConnection) {
                    bleConnection.setSendDataBlockDelay(sendDelay);
                }
                break;
            default:
                Logger.INSTANCE.e("Can't set raw data delay for active device: " + source);
                break;
        }
    }

    public void routeRtcm() {
        final NMEAModel model = appState.settingsStore;
        // Existing routing is stopped first, so a source change never leaves the old route running
        // beside the new one.
        model.stopRTCMRouting();
        InputSource source = getActiveSource();
        switch (source) {
            case DeviceUSB: {
                // FTDI chips get one USB routing configuration; any other chip type gets the
                // other.
                if(appState.inputSources.deviceType == UsbChipType.DevFTDI)
                    nmeaServer.routeRTCMtoUSB(false, 4);
                else {
                    nmeaServer.routeRTCMtoUSB(true, 1);
                }
                break;
            }
            case BluetoothSPP: {
                // The server is told which Bluetooth kind is used, and the model gets the
                // connection object to write to. That object may still be null if no connection
                // was opened.
                nmeaServer.routeRTCMtoBluetooth(false);
                model.routeRTCMtoBTC(btDevConnection);
                break;
            }
            case BluetoothLE: {
                nmeaServer.routeRTCMtoBluetooth(true);
                model.routeRTCMtoBLE(bleConnection);
                break;
            }
            default:
                // TCP/IP, on-board GPS, simulation and unknown sources get no RTCM route; they are
                // only logged.
                Logger.INSTANCE.e("Route RTCM to invalid source: " + source);
                break;
        }
    }

    @Override public void onLocationChanged(Location currentLoc, long fixType) {
        // Only when the on-board receiver is the active source is the fix turned into a GST
        // sentence and fed to the model. The fix type is not used.
        InputSource inputSrc = getActiveSource();
        if(inputSrc == InputSource.OnBoardGPS)
            appState.settingsStore.onNMEAReceived(GSTString.Companion.create(currentLoc));
    }

    @Override public void onNMEADeviceData(int sysInvalid, int cs_errors, int other_errors) {
    }
    @Override public void onNMEADeviceSource(DeviceEnums.Source nmeaSource, DeviceEnums.Source nmeaSourcePrev) {
        Logger.INSTANCE.d("MainSVC: " + nmeaSourcePrev + " => " + nmeaSource);
        // Going Offline closes only the USB device; Bluetooth connections are left as they are.
        // Any other source triggers routeRtcm so corrections follow the new device.
        if(DeviceEnums.Source.Offline == nmeaSource) {
            if(null != usbConnection)
                usbConnection.closeDevice();
        }
        else {
            routeRtcm();
        }
    }
    @Override public void onNMEAMissing(Map missingResult) {
    }
    // The satellite status of the on-board receiver is not used by the service.
    @Override public void onNmeaGnssStatus(GnssStatus status) {
    }
    @Override public void onNmeaGpsStatus(GpsStatus status) {
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.INSTANCE.d("isInitialized=" + initialized);
        // The flag is set before the thread starts, so a second start command during startup does
        // not launch another task.
        if(!initialized) {
            initialized = true;
            // Kotlin's thread helper with start true, non-daemon, default class loader, no name
            // and priority -1, meaning the priority is left unset.
            ThreadsKt.thread(true, false, null, null, -1, new ServiceStartTask(this, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onNMEAChanged(NMEAUnion nmeaData, NMEAString.NmeaType recent) {
        // Tilt handling runs only for PmS4 sentences. Other sentence types skip straight to the
        // notice update below.
        if(recent == NMEAString.NmeaType.PmS4) {
            PPMString ppmString = nmeaData.getPpm();
            final boolean doMock = appState.inputSources.tiltDoMock;
            PPMString.TiltStatus curTilt = null != ppmString ? ppmString.getTiltStatus() : null;
            boolean tiltInvalid = false;
            if (null != curTilt) {
                switch (curTilt) {
                    case PowerOn:
                    case Initialize:
                        // Only the PowerOn and Initialize states count as invalid tilt. A missing
                        // PPM part or tilt state counts as valid.
                        tiltInvalid = true;
                        break;
                    default:
                        break;
                }
            }
            if (tiltInvalid) {
                // With tilt mocking off, both the mock provider and the data provider are paused.
                // With it on, they keep running, and only the notice text differs.
                if (!doMock) {
                    if (null != mockProvider)
                        mockProvider.setPauseMocking(true);
                    DataProvider lastProvide = DataProvider.Companion.getDataProvider();
                    if (null != lastProvide)
                        lastProvide.setPauseLocation(true);
                }
                Notification tiltNotify = null;
                try {
                    // A new tilt notice is built for each invalid PmS4 sentence and posted under
                    // the same id, replacing the previous one.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, tiltChannelId);
                    int txtId = doMock ? R.string.tilt_invalid_do_mock : R.string.tilt_invalid_stop_mock;
                    builder.setContentTitle(getString(R.string.ppm10xx_tilt));
                    builder.setContentText(getString(txtId));
                    builder.setColor(ContextCompat.getColor(this, R.color.colorWindow));
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo));
                    builder.setSmallIcon(R.drawable.ic_tilt_active);
                    builder.setCategory(Notification.CATEGORY_SERVICE);
                    tiltNotify = builder.build();
                } catch (Exception excep) {
                    Logger.INSTANCE.ex(excep);
                }
                if (null != tiltNotify) {
                    NotificationManager man = getNotificationManager();
                    if (null != man)
                        man.notify(tiltNoticeId, tiltNotify);
                    tiltNotified = true;
                }
            }
            else {
                // Resumes only when the mock provider or data provider is actually paused, so
                // valid sentences do not call the setters each time.
                if ((null != mockProvider && mockProvider.getPauseMocking()) || (null != DataProvider.Companion.getDataProvider() && DataProvider.Companion.getDataProvider().getPauseLocation())) {
                    if (null != mockProvider)
                        mockProvider.setPauseMocking(false);
                    DataProvider lastProvide = DataProvider.Companion.getDataProvider();
                    if (null != lastProvide)
                        lastProvide.setPauseLocation(false);
                }
                if (tiltNotified) {
                    NotificationManager man = getNotificationManager();
                    if (null != man)
                        man.cancel(tiltNoticeId);
                    tiltNotified = false;
                }
            }
        }

        // setMockData is evaluated first, so every update reaches an existing mock provider,
        // whatever its type. The notice is then refreshed when setMockData returns true or the
        // sentence is RMC or GGA.
        if(Boolean.TRUE == ( null != mockProvider && mockProvider.setMockData(nmeaData, recent) ) ||
            NMEAString.NmeaType.Rmc == recent || NMEAString.NmeaType.Gga == recent ) {
            boolean isEnabled = true;
            // areNotificationsEnabled exists from API 24 (N). On older versions, notices are
            // assumed to be enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Check notification status: only update if enabled
                NotificationManager man = getNotificationManager();
                isEnabled = null != man && man.areNotificationsEnabled();
            }
            if(isEnabled) {
                GGAString gga = nmeaData.getGga();
                // Prefers the GGA quality. Without GGA the RMC FAA mode is used: Differential gives
                // DGpsFix, Invalid gives NoFix, and any other mode, or no RMC at all, gives GpsFix.
                GGAString.Quality newQuality = null != gga ? gga.getGpsQuality() : null;
                if(null == newQuality){
                    RMCString rmc = nmeaData.getRmc();
                    RMCString.FAAMode faaMode = null != rmc ? rmc.getFaaMode() : null;
                    if(null == faaMode)
                        newQuality = GGAString.Quality.GpsFix;
                    else {
                        switch(faaMode) {
                            case Differential: newQuality = GGAString.Quality.DGpsFix; break;
                            case Invalid: newQuality = GGAString.Quality.NoFix; break;
                            default: newQuality = GGAString.Quality.GpsFix;
                        }
                    }
                }
                // forceBuild is false, so the throttle applies. A null result means nothing
                // changed enough to repost.
                Notification curNotify = buildFgndNotification(newQuality, false);
                if(null != curNotify) {
                    NotificationManager man = getNotificationManager();
                    if (null != man) {
                        man.notify(getFgndNoticeId(), curNotify);
                    }
                }
            }
        }
    }
    @Override public void onNmeaDataString( String nmeaData,  long fixType) {
        // Sentences from the on-board receiver are fed into the server as external input.
        nmeaServer.feedExternalString(nmeaData);
    }

    /** Handler of the main looper. */
    public Handler getDataSink() {
        // The first call creates the handler through the Lazy. The cast is needed because the
        // field uses the raw Lazy type.
        return (Handler) dataSink.getValue();
    }

    /**
     * Starts watching the phone's own GNSS receiver after the on-board reader started: its fixes
     * and NMEA sentences come back through onLocationChanged and onNmeaDataString. Runs on the
     * main looper, which the location updates need.
     */
    public void showNotifyDialog(Object unused) {
        // A false result from watchGNSS is only logged; nothing is returned to the caller.
        if (!locationMgr.watchGNSS(this, 1000, this))
            Logger.INSTANCE.e("Can't watch the on-board GNSS receiver");
    }
}
