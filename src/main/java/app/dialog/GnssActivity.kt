/*
 * Base activity that chooses, starts and restarts the GNSS input source run by MainSvc, and walks
 * through the runtime permissions each source needs. startSource checks permissions for the
 * configured source and then calls startGnss, which compares the configured source with the one
 * the service is running. It restarts the source only when something differs, then starts or stops
 * mock locations and refreshes the NTRIP link. Permission checks return null while a request is
 * pending, and onPermissionGranted resumes the matching step by request code. Until the service
 * exists, startGnss only starts it, and onSvcConnected waits for the service and runs startGnss
 * again.
 */
package app.dialog

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import app.color.ColorDialogHelper
import app.gnss.AppModel
import app.gnss.AppModels
import app.gnss.ConnectionState
import app.gnss.UsbPermissionHandler
import app.prefs.InputSource
import app.usb.UsbAttachReceiver

import de.eltarix.lib.base.activity.BaseActivity
import de.eltarix.lib.base.activity.IfcFragmentActivity
import de.eltarix.lib.base.activity.IfcServiceActivity
import de.eltarix.lib.base.svc.SvcBase
import de.eltarix.lib.base.svc.SvcBinder
import de.eltarix.lib.core.bt.BtConnection
import de.eltarix.lib.core.bt.BtDevConnection
import de.eltarix.lib.core.mock.MockProvider
import de.eltarix.lib.core.tcp.TcpIpMode
import de.eltarix.lib.core.usb.UsbConnection
import de.eltarix.lib.core.usb.UsbPermission
import de.eltarix.lib.tracelog.Logger
import de.eltarix.ppmcommander.R
import de.eltarix.ppmcommander.main.MainSvc

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity with DGPS/GNSS data provider.
 */
@Suppress("SpellCheckingInspection")
abstract class GnssActivity( backAction: BaseActivity.BackAction ) : BaseActivity( backAction ), IfcFragmentActivity, IfcServiceActivity {

    /**
     * Shared app model read once at construction; every method reaches the service through
     * controller.getMainService(), which can return null until the service has registered, so each
     * use checks for null again.
     */
    val controller: AppModel = AppModels.getAppModel()

    // USB-Attach/Detach-Receiver
    val usbReceiver = UsbAttachReceiver( this, 2 )

    /**
     * The service binder and intent both target MainSvc; the two overrides are final, so
     * subclasses cannot bind a different service.
     */
    final override fun createSvcBinder() = SvcBinder( false )

    final override fun createSvcIntent() = Intent( this, MainSvc::class.java )

    /**
     * Calls MockProvider to activate mocking
     */
    fun startMocking() {
        // A null service means there is nothing to mock against yet, so the call does nothing in
        // that case.
        val svc = controller.getMainService()
        if (svc != null) {
            val source = controller.inputSources.getConnectionType()
            val mockState: MockProvider.MockingState = svc.startMocking(this, source)
            // NotGranted starts a fine-location permission check. If the permission is already
            // there (true), mocking is retried at once. If the request is pending (null),
            // onPermissionGranted later calls startMocking again through
            // MOCK_PROVIDER_ACCESS_REQUEST_CODE.
            if (MockProvider.MockingState.NotGranted == mockState) {
                Logger.d("mocking: access permission")
                if (true == checkPermissionAccessFine( MOCK_PROVIDER_ACCESS_REQUEST_CODE ))
                    svc.startMocking(this, source)
            } else {
                Logger.d("mocking: " + source + " " + mockState)
            }
        }
    }


    /**
     * Returns true only when both fine location and Bluetooth connect are held. Otherwise it
     * checks the first missing permission, fine location before Bluetooth connect, and passes that
     * check's result through: null while the request is pending. A later grant restarts the app
     * service through the FG_SVC codes in onPermissionGranted.
     */
    final override fun hasForegroundPermissions(): Boolean? {
        val hasAccessFine = hasPermissionAccessFine()
        val hasBtConnect = hasPermissionBluetoothConnect()
        if( hasAccessFine
        &&  hasBtConnect )
            return true
        else {
            return if( !hasAccessFine ) {
                Logger.d( "fg-svc: fine-loc permission" )
                checkPermissionAccessFine( FG_SVC_ACCESS_REQUEST_CODE )
            } else {
                Logger.d( "fg-svc: bt-connect permission" )
                checkPermissionBluetoothConnect( FG_SVC_CONNECT_REQUEST_CODE )
            }
        }
    }

    /**
     * @param autoConnect: false: show scanner dialog - true: use paired device
     */
    fun startBle( autoConnect: Boolean ) {
        // Checks the permissions one at a time: scan, then connect, then fine location on versions
        // below S. Each check that returns null stops the method until onPermissionGranted calls
        // it again; each false logs the error and stops for good.
        if( ensureBluetoothEnabled()) {
            // check scan permission
            var isPermitted = checkPermissionBluetoothScan(BLE_SCAN_CODE)
            if (isPermitted == null)
                return  // waiting for permission
            if (false == isPermitted) {
                Logger.e("[BLE] Scan-Permission not granted")
                return
            }

            // check connect permission
            isPermitted = checkPermissionBluetoothConnect(BLE_CONNECT_CODE)
            if (isPermitted == null)
                return  // waiting for permission
            if (false == isPermitted) {
                Logger.e("[BLE] Connect-Permission not granted")
                return
            }

            // check location permission (android < S)
            isPermitted =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    checkPermissionAccessFine(BLE_ACCESS_LOCATION_CODE)
                } else {
                    true  // else: BLE_CONNECT
                }
            if (isPermitted == null)
                return  // waiting for permission
            if (false == isPermitted) {
                Logger.e("[BLE] Access-Fine-Permission not granted")
                return
            }

            // permission granted
            if( autoConnect ) {
                startGnss()
            } else {
                onAccessGranted(this)
            }
        }
    }

    /**
     * Classic Bluetooth (SPP) uses the same chain as startBle without the location step. A pending
     * scan or connect request is resumed by the BT_START_SPP codes, so each grant re-enters here
     * and moves on to the next check.
     */
    fun checkBtPermissions() {
        if (ensureBluetoothEnabled()) {
            // check permission
            var isPermitted = checkPermissionBluetoothScan(BT_START_SPP_SCAN_CODE)
            if (isPermitted == null)
                return  // waiting for permission
            if (false == isPermitted) {
                Logger.e("Scan-Permission not granted")
                return
            }
            isPermitted = checkPermissionBluetoothConnect(BT_START_SPP_CONNECT_CODE)
            if (isPermitted == null)
                return  // waiting for permission
            if (false == isPermitted) {
                Logger.e("Connect-Permission not granted")
                return
            }

            startGnss()
        }
    }

    /**
     * Entry point for starting the configured input source: each source first gets its own
     * permission handling, and only then is the reader opened through startGnss.
     */
    fun startSource() {
        val activeSource = controller.inputSources.getConnectionType()
        when( activeSource ) {
            InputSource.BluetoothSPP ->
                checkBtPermissions()

            InputSource.BluetoothLE ->
                startBle( true )

            InputSource.DeviceUSB -> {
                val svc = controller.getMainService()
                if( svc != null ) {
                    // For USB the service must already run, since its usbConnection supplies the
                    // UsbManager; with no service or no connection nothing is requested.
                    val requester = UsbPermissionAction( this@GnssActivity, 0 )
                    val locInputSource = controller.inputSources
                    val usbConnection = svc.usbConnection
                    val usbMgr = usbConnection?.usbMgr
                    if (usbMgr != null) {
                        val deviceList = usbMgr.deviceList
                        val deviceCount = deviceList.size
                        Logger.d(
                            "USB dev count: $deviceCount"
                        )
                        for (entry in deviceList.entries) {
                            val device = entry.value
                            val vendorId = device.vendorId
                            val deviceName = device.deviceName
                            val productId = device.productId
                            Logger.d(
                                "$deviceName: 0x%X-0x%X",
                                vendorId, productId
                            )
                            // Only the first device whose vendor id equals the flag for the
                            // configured device type gets a permission request; the break skips
                            // any further matching devices. If no device matches, nothing is
                            // requested or logged beyond the device list.
                            if (vendorId == MainSvc.usbDeviceFlag(locInputSource.getDeviceType())) {
                                try {
                                    Logger.d("Request USB permission")
                                    // The result of the request is delivered to
                                    // UsbPermissionHandler, which is wrapped around the
                                    // UsbPermissionAction made above. Any exception from the
                                    // request is only logged.
                                    val permissionRequester = UsbPermission()
                                    val baseContext: Context = svc.baseContext
                                    permissionRequester.requestPermission(
                                        baseContext, usbMgr, device,
                                        UsbPermissionHandler( requester )
                                    )
                                } catch (ex: Exception) {
                                    Logger.ex(ex)
                                }
                                break
                            }
                        }
                    }
                }   // svc != null
            }

            else -> {
                // Every other source, such as simulation, on-board GPS or TCP/IP, only needs fine
                // location. A pending request (null) is resumed through START_GNSS_CODE, which
                // calls startSource again.
                val isGranted = checkPermissionAccessFine(START_GNSS_CODE)

                if (false == isGranted)
                    Logger.e("[Start] Access permission not granted")
                else if (true == isGranted)
                    startGnss()

            }
        }

    }

    /**
     * Returns true only when Bluetooth is reported Ok. NotAvailable shows an alert. NotEnabled
     * opens the system dialog to turn Bluetooth on, and falls back to a toast if that fails. In
     * both of those cases the method returns false, so the caller stops and the user has to start
     * again once Bluetooth is on.
     */
    fun ensureBluetoothEnabled(): Boolean {
        val connectState = BtConnection(null).isBtEnabled( this )
        var isEnabled = false

        when( connectState ) {
            BtConnection.State.Ok ->
                isEnabled = true

            BtConnection.State.NotAvailable -> {
                val dialogHelper = ColorDialogHelper( this )
                dialogHelper.showAlert( getString( R.string.btle_not_supported ))
            }

            BtConnection.State.NotEnabled ->
                try {
                    // FLAG_ACTIVITY_NEW_TASK starts the request as its own task; no result comes
                    // back to this activity.
                    val speech = Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE )
                    speech.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK )
                    startActivity( speech )
                }
                catch( ex: Exception ) {
                    Logger.ex( ex )
                    Toast.makeText( this, getString( R.string.turn_on_bluetooth ), Toast.LENGTH_LONG ).show()
                }

            else -> { }
        }

        return isEnabled
    }


    /**
     * Hook for subclasses, called once the BLE permissions are granted and no paired device is to
     * be used; by default it does nothing.
     */
    open fun onAccessGranted( appCtx: Context ) {  }


    /**
     * Start measurement
     */
    fun startGnss()
    {
        // is starting of other components necessary ?
        val svc = controller.getMainService()
        // Without a service, this only starts it. onSvcConnected later waits until the controller
        // returns the service and calls startGnss again, which then takes the other branch.
        if( svc == null ) {
            lifecycleScope.launch {
                    startAppService()
            }

        } else {
            val locInputSource = controller.inputSources
            Logger.d( "startGNSS: wanted=" + locInputSource.getConnectionType() )

            val assumedState: ConnectionState

            // check if the requested input source differs from the active source
            val activeSource = svc.getActiveSource()
            val wantedSource = locInputSource.getConnectionType()
            val usbMode = svc.usbMode
            // First decides whether the running source can stay open (Opened) or must be restarted
            // (Restart), by comparing the settings with what the service recorded when the source
            // was last opened.
            if( activeSource != wantedSource ) {
                Logger.d( "Input source changed: " + activeSource + " => " + wantedSource )
                assumedState = ConnectionState.Restart
            } else
                when( activeSource ) {
                    // A simulation is always restarted, because the same source type can point to
                    // a different file.
                    InputSource.Simulation -> {
                        Logger.d( "Simulation file may have changed - restart" )
                        assumedState = ConnectionState.Restart
                    }

                    InputSource.OnBoardGPS -> {
                        assumedState = ConnectionState.Opened
                        Logger.d( "OnBoardGPS already active" )
                    }

                    InputSource.DeviceUSB -> {
                        // USB stays open only when both the vendor flag for the device type and
                        // the baud rate match the values stored in usbMode when the device was
                        // opened. For example, a change from 9600 to 115200 baud forces a restart.
                        assumedState = if( MainSvc.usbDeviceFlag( locInputSource.getDeviceType() ) == usbMode.vendorId
                            && locInputSource.getBaudrate() == usbMode.baudRate ) {
                            Logger.d( "USB mode unchanged: v=${ usbMode.vendorId } br=${ usbMode.baudRate }" )
                            ConnectionState.Opened
                        } else {
                            Logger.d( "USB: change mode - restart" )
                            ConnectionState.Restart
                        }
                    }

                    InputSource.BluetoothSPP -> {
                        val btDev = locInputSource.getBluePairedAddr()
                        val devConn = svc.btDevConnection
                        // A blank address or a connection whose MAC differs from the paired
                        // address forces a restart. A missing connection gives a null MAC, which
                        // never equals a non-blank address.
                        assumedState = if( btDev.isBlank() || devConn?.getMacAddress() != btDev) {
                            Logger.d("Bluetooth SPP address changed - restart")
                            ConnectionState.Restart
                        } else {
                            Logger.d("Bluetooth SPP address unchanged: mac=$btDev" )
                            ConnectionState.Opened
                        }
                    }

                    InputSource.BluetoothLE -> {
                        val btLeDev = locInputSource.getBtlePairedAddr()
                        val bleConn = svc.bleConnection
                        assumedState = if( btLeDev.isBlank() || bleConn?.getMacAddress() != btLeDev) {
                            Logger.d("Bluetooth BLE address changed - restart")
                            ConnectionState.Restart
                        } else {
                            Logger.d("Bluetooth BLE address unchanged: mac=$btLeDev" )
                            ConnectionState.Opened
                        }
                    }

                    InputSource.TcpIp -> {
                        val hostName = locInputSource.getTcpipHost()
                        val tcpIpMode: TcpIpMode = svc.tcpIpMode
                        // The port is stored as a Short, so it is read back as an unsigned value:
                        // port 50000 becomes -15536 as a Short and 50000 again through toUShort.
                        // Because && binds tighter than ||, this restarts when the port differs,
                        // or when the host matches neither the stored host name nor the stored IP
                        // address.
                        assumedState = if( tcpIpMode.portNr.toUShort().toInt() != locInputSource.getTcpipPort()
                                        || tcpIpMode.hostName != hostName
                                        && tcpIpMode.ipAddress != hostName ) {
                            Logger.d("TCP-IP address changed - restart")
                            ConnectionState.Restart
                        } else {
                            Logger.d("TCP-IP address unchanged: host=$hostName port=${ tcpIpMode.portNr }" )
                            ConnectionState.Opened
                        }
                    }

                    else -> {
                        Logger.e( "Unknown input source: %s", wantedSource.toString() )
                        assumedState = ConnectionState.Unknown
                    }
                }

            // Opened means the source keeps running and only the local settings are applied again.
            // Otherwise all devices are shut down, the settings and NTRIP auto-connect are
            // applied, and the wanted source is opened from scratch.
            val openState =
                if (ConnectionState.Opened == assumedState) {
                    svc.applyLocalSettings(this)
                    assumedState  // no activities
                } else {
                    val source = locInputSource.getConnectionType()
                    Logger.d("startReader: $source")
                    val shutdownResult = svc.shutdownDevices()
                    // Shutting down also stops mocking; NotGranted from that step is only logged,
                    // and the restart goes on.
                    if (MockProvider.MockingState.NotGranted == shutdownResult)
                        Logger.e("startReader: (stop mocking) FINE permission not granted")

                    // apply latest settings and establish ntrip connection
                    svc.applyLocalSettings( this )      // all
                    svc.applyNtripAutoConnect( locInputSource )

                    // select input source
                    when( source ) {

                        InputSource.Unknown -> ConnectionState.Unknown

                        InputSource.Simulation -> {
                            val basePath = svc.baseContext
                            // The default simulation reads demo.nmea from the app's files
                            // directory; a user-chosen file is taken by name from the cache
                            // directory. If the reader cannot open the file, the state becomes
                            // Closed.
                            var fileName: String = if (locInputSource.simuDefault) {
                                File(basePath.filesDir, "demo.nmea").absolutePath
                            } else {
                                File(basePath.cacheDir, locInputSource.getSimuFileName()).absolutePath
                            }
                            if( svc.nmeaServer.startFileReader( fileName, true, 200 ))
                                ConnectionState.Opened
                            else {
                                Logger.e("Can't open file: $fileName")
                                ConnectionState.Closed
                            }
                        }

                        InputSource.OnBoardGPS -> {
                            // The fine-location check is made on the service. NotGranted sends the
                            // flow back to startSource, which asks for the permission.
                            if( !svc.hasPermissionAccessFine() ) {
                                Logger.d( "startReader: OnBoardGPS - FINE permission not granted" )
                                ConnectionState.NotGranted
                            } else {
                                if( svc.nmeaServer.startOnBoardReader()) {
                                    // Posted with a zero delay, so showNotifyDialog runs on the
                                    // data sink's queue after the current work instead of inside
                                    // this call.
                                    val stopper = Runnable {
                                        svc.showNotifyDialog( null ) }
                                    val timeout = 0L
                                    svc.getDataSink().postDelayed( stopper, timeout )
                                    ConnectionState.Opened
                                } else {
                                    Logger.e( "Can't start OnBoard GPS reader" )
                                    ConnectionState.Closed
                                }
                            }
                        }

                        InputSource.TcpIp -> {
                            // host name or ip address
                            val hostName = locInputSource.getTcpipHost()
                            var isIpAddress = true
                            for( pos in 0 until hostName.length ) {
                                val char = hostName[pos]
                                if( '0' > char || char >= ':' ) {
                                    if( '.' != char ) {
                                        isIpAddress = false
                                        break
                                    }
                                }
                            }
                            // Kept in the service, so the next start can compare it with the settings.
                            val tcpIpMode = svc.tcpIpMode
                            // Storing the port, host and IP address in the service's TcpIpMode is
                            // what the comparison above reads on the next start. The field that
                            // does not apply is cleared so that an old value cannot match.
                            tcpIpMode.portNr = locInputSource.getTcpipPort().toShort()
                            if( isIpAddress ) {
                                tcpIpMode.ipAddress = hostName
                                tcpIpMode.hostName = ""
                            } else {
                                tcpIpMode.hostName = hostName
                                tcpIpMode.ipAddress = ""
                            }

                            Logger.d( "startReader: TCP/IP $hostName" )

                            if( svc.nmeaServer.startTcpIpReader( tcpIpMode, true )) {

                                ConnectionState.Opened
                            } else {
                                Logger.e( "Can't open tcp-ip address: $hostName:" + locInputSource.getTcpipPort() )
                                ConnectionState.Closed
                            }
                        }

                        InputSource.DeviceUSB -> {
                            val usbManager = svc.getSystemService(Context.USB_SERVICE)
                            if( usbManager !is UsbManager ) {
                                Logger.e("USB_SERVICE is not available")
                                ConnectionState.Error
                            } else {
                                // The device list is read straight from the system USB service
                                // here, while startSource reads it through the service's
                                // usbConnection.
                                val deviceList: Map<String, UsbDevice> = usbManager.deviceList
                                Logger.d( "USB dev count: ${ deviceList.size }" )

                                var foundDevice = ConnectionState.Error
                                for (entry in deviceList.entries) {
                                    val device = entry.value
                                    val configBaudrate: Int = locInputSource.getBaudrate()
                                    val vendorId = device.vendorId
                                    Logger.i( "$entry" )
                                    Logger.d( "${ device.deviceName }: 0x%X-0x%X (br=%d)", vendorId,
                                        device.productId, configBaudrate )
                                    // The first device whose vendor id matches is opened and the
                                    // loop stops. With no match the state stays Error.
                                    if (vendorId == MainSvc.usbDeviceFlag(locInputSource.getDeviceType())) {
                                        // found: open device
                                        Logger.d( "startUSB: open vendor $vendorId" )
                                        // The connection is created lazily and kept in the
                                        // service, so later starts reuse it.
                                        if( svc.usbConnection == null ) {
                                            svc.usbConnection = UsbConnection( usbManager, svc.nmeaServer )
                                        }
                                        // The mode is recorded before open, so the next startGnss
                                        // compares against these values even when opening fails.
                                        usbMode.vendorId = vendorId
                                        usbMode.baudRate = configBaudrate
                                        val openResult: Boolean? = svc.usbConnection?.open( device, configBaudrate )
                                        // open can return null, which is read as missing
                                        // permission (NotGranted) and leads back to startSource
                                        // for the USB permission request; true gives Opened and
                                        // false gives Closed.
                                        foundDevice = if( openResult == null ) {
                                            ConnectionState.NotGranted
                                        } else if( openResult ) {
                                            ConnectionState.Opened
                                        } else {
                                            ConnectionState.Closed
                                        }
                                        break
                                    }
                                }
                                foundDevice
                            }
                        }

                        InputSource.BluetoothSPP -> {
                            var openState: BtConnection.State? = null

                            // The SPP connection is created once and kept in the service, so the
                            // address check in the first step can read its MAC address.
                            if (svc.btDevConnection == null) {
                                svc.btDevConnection = BtDevConnection(svc.nmeaServer)
                            }

                            if( svc.btDevConnection != null )
                                openState = svc.btDevConnection?.openSPP(
                                    svc.baseContext,
                                    locInputSource.getBluePairedAddr()
                                )

                            // Ok only means the socket opened; the state is Opened only if the
                            // classic reader also starts, otherwise Closed. NotGranted maps to
                            // NotGranted, and any other result, including null, maps to Error.
                            if( BtConnection.State.Ok == openState ) {
                                if (svc.nmeaServer.startBtClassicReader())
                                    ConnectionState.Opened
                                else
                                    ConnectionState.Closed
                            } else if( BtConnection.State.NotGranted == openState )
                                ConnectionState.NotGranted
                            else
                                ConnectionState.Error
                        }

                        // The BLE reader's own ConnectionState is used as the result without a
                        // mapping.
                        InputSource.BluetoothLE -> {
                            // start processing
                            svc.startBleReader()
                        }

                    } // when
                }

            // action according to connection state
            when( openState ) {
                // On Opened, mocking follows the mockSet setting: it starts, or any existing
                // provider is stopped and released. A missing provider counts as Ok, and a missing
                // service is logged as Failed.
                ConnectionState.Opened -> {
                    val startMock = locInputSource.mockSet
                    if (startMock) {
                        Logger.d("start mocking")
                        startMocking()
                    } else {
                        val mockState: MockProvider.MockingState
                        val svc = controller.getMainService()
                        if( svc != null ) {
                            val mockProvider: MockProvider? = svc.mockProvider
                            mockState = mockProvider?.stopMockProvider()
                                ?: MockProvider.MockingState.Ok
                            // Clearing the field means a later startMocking builds its provider
                            // afresh inside the service call.
                            svc.mockProvider = null
                        } else {
                            mockState = MockProvider.MockingState.Failed
                        }
                        Logger.d("stop mocking: $mockState")
                    }

                    // check ntrip-connection valid
                    val svc: MainSvc? = controller.getMainService()
                    if( svc != null ) {
                        val server = svc.nmeaServer

                        // An open NTRIP link whose host, port or mountpoint no longer matches the
                        // settings is stopped and set up again from the current settings; a closed
                        // link, or one without connect data, is left alone.
                        if( !server.isNtripClosed() ) {
                            val ntripData = server.getNtripConnectData()
                            if( ntripData != null ) {
                                val locInputSource = svc.appState.inputSources
                                if (!ntripData.isEqual(locInputSource.getNtripHost(),
                                                       locInputSource.getNtripPort(),
                                                       locInputSource.getNtripMountpoint())
                                ) {
                                    val host = locInputSource.getNtripHost()
                                    val port = locInputSource.getNtripPort()
                                    val mount = locInputSource.getNtripMountpoint()
                                    Logger.d("NTRIP: $ntripData => $host:$port/$mount")
                                    server.stopNtripData()
                                    svc.applyNtripSettings()
                                }
                            }
                        }
                    }

                    // The notification permission is asked for only when a real source is open,
                    // not for simulation. The second argument true lets showPermissionUI show its
                    // explanation dialog first.
                    if( !hasPermissionPostNotifications()
                    && locInputSource.connectionType != InputSource.Simulation ) {
                        // check permissions for post-notifications
                        checkPermissionPostNotifications( POST_NOTIFICATIONS_PERM_CODE, true )
                    }
                }

                // NotGranted restarts the permission flow for the source; after the grant it ends
                // in startGnss again. Closed, Error, Unknown and Restart are only logged.
                ConnectionState.NotGranted ->
                    startSource()

                else ->
                    Logger.e( "startGNSS: state=$openState" )
            }
        }
    }

    /**
     * Activity created.
     */
    override fun onCreate( savedInstanceState: Bundle? ) {
        Logger.fe()

        // The receiver is registered only after the base class has run onCreate, and it is paired
        // with the unregister call in onDestroy.
        super.onCreate( savedInstanceState )

        // register receiver for USB-Attach/Detach events
        val filter = IntentFilter()
        filter.addAction( UsbManager.ACTION_USB_DEVICE_ATTACHED )
        filter.addAction( UsbManager.ACTION_USB_DEVICE_DETACHED )
        registerReceiver(usbReceiver, filter)
    }   // onCreate

    /**
     * Activity destroyed.
     */
    final override fun onDestroy() {
        // Unregistering before the base class tears down keeps the receiver from getting events
        // for a destroyed activity; a missing onCreate registration would make this call throw.
        unregisterReceiver( usbReceiver )
        super.onDestroy()
    }   // onDestroy

    final override fun onSvcConnected( service: SvcBase ) {
        // Every service connection runs the source check again through startGnss, once the
        // service's start task has registered it: the connection may come first.
        lifecycleScope.launch {
            if( controller.getMainService() == null )
                // The polling runs on the IO dispatcher in 50 ms steps and has no timeout, so
                // startGnss runs only after the controller returns a service.
                withContext( Dispatchers.IO ) { while( controller.getMainService() == null ) delay( 50 ) }
            startGnss()
        }
    }

    final override fun onSvcDisconnected( service: SvcBase ) {
        // A disconnect is only logged; the next connection runs the source check again.
        Logger.fe()
    }

    /**
     * Returns true only for the notification code: it shows a confirm dialog and asks again with
     * false, so the dialog is not shown a second time. A declined dialog skips the request. For
     * every other code it returns false.
     */
    final override fun showPermissionUI( requestCode: Int, permission: String ): Boolean {
        var handled = true
        when( requestCode ) {
            POST_NOTIFICATIONS_PERM_CODE -> {
                val title  = getString( R.string.permission_notify_msg  )
                val positive = getString( R.string.permission_notify_ok )
                val negative = getString( R.string.permission_skip )
                val colorDialogHelper = ColorDialogHelper( this )
                    colorDialogHelper.showConfirmDialog( title, positive, negative ) { confirmed ->
                        if( true == confirmed )
                            checkPermissionPostNotifications( POST_NOTIFICATIONS_PERM_CODE, false )
                    }
            }

            else -> { handled = false }
        }
        return handled
    }

    @Suppress("UNUSED_PARAMETER")
    final override fun onPermissionGranted( requestCode: Int, permission: String ): Boolean {
        var handled = true
        when( requestCode ) {
            START_GNSS_CODE -> { startSource() }

            // Granting fine location for mocking calls startMocking again, which now finds the
            // permission held.
            MOCK_PROVIDER_ACCESS_REQUEST_CODE -> { startMocking() }

            BT_START_SPP_CONNECT_CODE ->
                // SPP: start after connect permission granted
                checkBtPermissions()
            BT_START_SPP_SCAN_CODE ->
                // check next permission
                checkBtPermissions()

            BLE_CONNECT_CODE ->
                // BLE: start after connect permission granted
                startBle( false )
            BLE_SCAN_CODE ->
                // check next permission
                startBle( false )
            // A granted location permission ends the BLE chain directly in the subclass hook,
            // without running the scan and connect checks again.
            BLE_ACCESS_LOCATION_CODE ->
                onAccessGranted( this )

            // Both foreground-service codes come from hasForegroundPermissions; either grant
            // starts the app service again, which checks the other permission in turn.
            FG_SVC_ACCESS_REQUEST_CODE,
            FG_SVC_CONNECT_REQUEST_CODE ->
                startAppService()
            else -> { handled = false }
        }
        return  handled
    }


    /**
     * The request codes must stay distinct, because showPermissionUI and onPermissionGranted route
     * only by the numeric code; two equal values would resume the wrong step.
     */
    public companion object Core {
        const val defaultValue = 0

        // permission request codes
        private const val START_GNSS_CODE = 1
        private const val MOCK_PROVIDER_ACCESS_REQUEST_CODE = 2
        private const val BLE_SCAN_CODE = 3
        private const val BLE_CONNECT_CODE = 4
        private const val BLE_ACCESS_LOCATION_CODE = 5
        private const val BT_START_SPP_SCAN_CODE = 6
        private const val BT_START_SPP_CONNECT_CODE = 7
        /**
         * This code has no case in onPermissionGranted; it is used only by showPermissionUI and
         * the request made after a source has opened.
         */
        private const val POST_NOTIFICATIONS_PERM_CODE = 8
        private const val FG_SVC_ACCESS_REQUEST_CODE = 9
        private const val FG_SVC_CONNECT_REQUEST_CODE = 10
    }

}
