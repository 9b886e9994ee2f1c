/*
 * Manages one Bluetooth LE link to a GNSS receiver: scanning for devices, connecting over GATT,
 * and passing data in both directions. A GATT connect runs a fixed setup chain driven by
 * m_NextInit: service discovery, MTU request, PHY request, enabling notifications, then
 * finishInit. Each step either waits for its platform callback or times out and moves on. Incoming
 * notification bytes go to the NMEA server. Outgoing data from writeRawData is cut into MTU-sized
 * blocks in sendDataQueue, and each block is sent only after onCharacteristicWrite acknowledges
 * the previous one. close() resets all connection state and bumps m_MissConnectID, so delayed
 * watchdog checks from an earlier connect attempt are ignored.
 */
package de.eltarix.lib.core.bt

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import de.eltarix.lib.core.nmea.IpcNMEAServer
import de.eltarix.lib.tracelog.FbCrashLogger
import de.eltarix.lib.tracelog.Logger
import java.util.UUID

/**
 * Bluetooth-BLE connection.
 */
@SuppressLint("MissingPermission")
class BtBleConnection(server: IpcNMEAServer?) : BtConnection(server) {

    /**
     * Set when connectGatt succeeds and cleared by close(); every GATT operation goes through it
     * and does nothing while it is null.
     */
    private var m_BleGattAPI: BluetoothGatt? = null
    private var m_BleGattCBL: IBleGattCallback? = null
    /**
     * Set only while a scan is active; stopScan and a failed scan start clear it, so results that
     * arrive later reach no listener.
     */
    private var m_BleScanCBL: IBleScanCallback? = null
    private var m_ChartixRTCM: BluetoothGattCharacteristic? = null
    /**
     * Counts consecutive failures reported to the GATT listener; it is reset on a successful
     * connection-state change and when a scan starts.
     */
    private var m_GattRetry = 0
    private var m_IsScanning = false
    /**
     * Generation counter for the 15 s missed-connect watchdog; close() increments it, so a
     * watchdog captured before a close never fires a failure.
     */
    private var m_MissConnectID = 0
    private var m_GnssVendor = GnssVendor.Unknown
    private var m_ScanVendors = mutableListOf<GnssVendor>()
    /**
     * The setup step now in progress; callbacks advance the chain only when it matches their own
     * step, so a late callback and its timeout cannot both advance it.
     */
    private var m_NextInit = InitBLE.Idle
    /**
     * ATT MTU in bytes; reset to 23 in openGatt and raised only by a positive onMtuChanged value,
     * and splitUpAndAddToQueue subtracts 3 from it to size blocks.
     */
    private var m_MtuValue = Constants.BLE_MTU_STANDARD
    /**
     * One entry per device address, kept up to date by onBleScanResult; the list itself is
     * returned by getScanResults, not a copy.
     */
    private val scanResults = mutableListOf<ScanResult>()
    private var m_ConnectState = State.Ok
    /**
     * Tracks whether a sent block still waits for its write callback; the instance is also used as
     * the lock around its own calls.
     */
    private var m_SendStatus = SendStatus()

    // region public callback interfaces

    interface IBleGattCallback {
        // Called from finishInit once notifications are enabled and any device init command has
        // been scheduled.
        fun onBleDeviceIsReady()
        // Called after a clean disconnect, when close() has already reset the connection state.
        fun onBleGattDisconnected()
        // Reports a failed connect or setup step; retry is the incremented m_GattRetry, and
        // close() has normally run before this call.
        fun onBleGattFailed(state: State, error: Int, retry: Int, device: BluetoothDevice?)
        // Called by writeRawData after close() when a block has waited at least 3000 ms without a
        // write callback.
        fun onBleGattDoReconnect()
    }

    /**
     * Listener for scan results; after deduplication each device address is announced as found
     * once, then again on each update.
     */
    interface IBleScanCallback {
        fun onBleDeviceFound(result: ScanResult)
        fun onBleDeviceLost(result: ScanResult)
        /**
         * Return true to keep the scan marked active after an error; any other result makes
         * onScanFailed call stopScan.
         */
        fun onBleScanFailed(errorCode: Int): Boolean
    }

    // endregion

    // region public data

    object Constants { const val BLE_MTU_STANDARD = 23 }

    /**
     * getVendor picks a value by a case-insensitive substring match on the device name; Unknown
     * has no UUIDs, so setup for it fails at notifyForRead.
     */
    enum class GnssVendor { Unknown, QStarz, RaceBox, PPMGNSS }

    // endregion

    // region enums and data

    enum class UUIDType { ServiceID, NotificationID, WriteDefaultID }

    /**
     * Listed in the order nextInitCommand walks them; Idle means no setup is running.
     */
    enum class InitBLE { Idle, DiscoverSvc, RequestMTU, PreferredPhy, NotifyForRead }

    /**
     * Watchdog for the flow control of block writes: setWaitForAck stamps the time, gotDataAck
     * clears it, and checkTimeout reports if the wait went on too long.
     */
    data class SendStatus(
        private var m_SentTS: Long = 0,
        private var m_Status: Status = Status.Idle,
    ) {
        enum class Status { Idle, WaitForAck }

        /**
         * Returns true only while waiting for an ack and only once the wait reaches timoutMS;
         * waits over 100 ms are logged. Example: sent 150 ms ago with 3000 passed in logs and
         * returns false.
         */
        fun checkTimeout(timoutMS: Long): Boolean {
            var rc = false
            if (m_Status == Status.WaitForAck && m_SentTS > 0) {
                val diff = System.currentTimeMillis() - m_SentTS
                if (diff > 100) {
                    Logger.e("BLE status - wait for ack since: ${diff}ms")
                    if (diff >= timoutMS)
                        rc = true
                }
            }
            return rc
        }

        /**
         * Always resets to Idle, even when no ack was expected, so an extra write callback does no
         * harm.
         */
        fun gotDataAck() {
            if (m_Status == Status.WaitForAck && m_SentTS > 0) {
                val diff = System.currentTimeMillis() - m_SentTS
                if (diff >= 100)
                    Logger.d("Delayed BLE data ack: ${diff}ms")
            }
            m_Status = Status.Idle
            m_SentTS = 0
        }

        fun setWaitForAck() {
            m_Status = Status.WaitForAck
            m_SentTS = System.currentTimeMillis()
        }
    }

    // endregion

    // region public methods

    fun close() {
        Logger.fe()
        // The queue and the write characteristic are cleared under the same lock writeRawData
        // uses, so a concurrent write cannot queue blocks for a link being torn down.
        synchronized(sendDataQueue) {
            sendDataQueue.clear()
            m_ChartixRTCM = null
        }
        try {
            m_BleGattAPI?.close()
        }
        catch (e: Exception) {
            Logger.e(e, "closeGatt (err):")
            FbCrashLogger.logExc(e, "[BtBleConn:close]")
        }
        finally {
            stopScan()
        }
        // Runs after stopScan in the finally block, so the reset happens even when closing the
        // GATT object throws.
        m_BleGattAPI = null
        btDevice = null
        m_GnssVendor = GnssVendor.Unknown
        m_NextInit = InitBLE.Idle
        m_ConnectState = State.Ok
        // Makes any pending onMissConnectCB from before this close see a different ID and do
        // nothing.
        ++m_MissConnectID
    }

    /**
     * Returns the live list, which the scan callback keeps changing.
     */
    fun getScanResults() = scanResults

    /**
     * The first match wins and the checks are case-insensitive; for example "racebox mini" yields
     * RaceBox, and a null or unmatched name yields Unknown.
     */
    fun getVendor(name: String?): GnssVendor {
        if (null != name) {
            if (name.contains("QSTARZ", true)) return GnssVendor.QStarz
            if (name.contains("RACEBOX", true)) return GnssVendor.RaceBox
            if (name.contains("PPMGNSS", true)) return GnssVendor.PPMGNSS
        }
        return GnssVendor.Unknown
    }

    /**
     * Connect to BT-BLE GNSS device.
     * @return connection state (check for permissions and GATT connect)
     */
    fun openGatt(context: Context, btDevice: BluetoothDevice, gattListener: IBleGattCallback): State {
        // A missing permission returns before anything changes, so an existing connection stays
        // open.
        if (!hasPermissions(context))
            return State.NotGranted
        stopScan()
        // close() resets m_GnssVendor to Unknown, so the vendor must be set after this call and
        // not before.
        close()
        m_MtuValue = Constants.BLE_MTU_STANDARD
        m_BleGattCBL = gattListener
        this.btDevice = btDevice
        // The vendor comes from the advertised name only; it later selects the service and notify
        // UUIDs and the MTU size.
        m_GnssVendor = getVendor(btDevice.name)
        return connectGatt(context, btDevice)
    }

    /**
     * Start regular ble scan (for device list display).
     * @return Ok if scan was started (check for permissions and ble scan support)
     */
    fun startFullScan(
        context: Context,
        bleVendors: List<GnssVendor>,
        scanListener: IBleScanCallback,
        useReportDelay: Boolean
    ): State {
        val rc = checkScanStart(context)
        if (rc != State.Ok)
            return rc
        // A 5000 ms batching delay is used only if the adapter supports both offloaded filtering
        // and batching; otherwise results are reported at once (delay 0).
        var reportDelayMS = 0L
        val adapter = btAdapter
        val delayAvail = null != adapter &&
            adapter.isOffloadedFilteringSupported && adapter.isOffloadedScanBatchingSupported
        if (!delayAvail && useReportDelay)
            Logger.e("BLE scan delay feature is not supported - set reportDelay to 0")
        else if (useReportDelay)
            reportDelayMS = 5000
        val builder = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(reportDelayMS)
        // Reports every advertisement, and lost devices too, since onBleScanResult uses
        // CALLBACK_TYPE_MATCH_LOST to drop entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val builderM = builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            val builderN = builderM.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            builderN.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
        }
        // Turns off legacy-only mode, so extended advertisements are reported as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setLegacy(false)
        }
        try {
            m_GattRetry = 0
            m_GnssVendor = GnssVendor.Unknown
            scanResults.clear()
            val scanner = btAdapter?.bluetoothLeScanner
            if (null != scanner) {
                // The vendor list filters only devices seen for the first time in onBleScanResult;
                // an empty list lets every device through.
                m_ScanVendors.clear()
                for (vendor in bleVendors) {
                    m_ScanVendors.add(vendor)
                    val filterInfo = "BLE scan for vendor: $vendor  delay=${reportDelayMS}ms"
                    Logger.d(filterInfo)
                    FbCrashLogger.logMsg("[BtBleConn:startFullScan $filterInfo")
                }
                m_BleScanCBL = scanListener
                // The empty filter list makes the platform report all devices, so vendor filtering
                // is done in code.
                scanner.startScan(mutableListOf<ScanFilter>(),
                    builder.build(), m_ScanCallback)
                m_IsScanning = true
            }
            else
                return State.NotAvailable
        }
        catch (e: Exception) {
            Logger.e(e, "scanBLE:")
            FbCrashLogger.logExc(e, "[BtBleConn:startFullScan")
            m_BleScanCBL = null
            return State.Failed
        }
        return State.Ok
    }

    /**
     * Start ble scan for single MAC.
     * @return Ok if scan was started (check for permissions and ble scan support)
     */
    fun startSingleScan(context: Context, macAddr: String, scanListener: IBleScanCallback): State {
        val rc = checkScanStart(context)
        if (rc != State.Ok)
            return rc
        val builder = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val builderM = builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            val builderN = builderM.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            // Stops after one advertisement per match, since only the one address given is wanted.
            builderN.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
        }
        try {
            m_GattRetry = 0
            m_GnssVendor = GnssVendor.Unknown
            scanResults.clear()
            val scanner = btAdapter?.bluetoothLeScanner
            if (null != scanner) {
                // An empty vendor list makes onBleScanResult accept the device without checking
                // its name.
                m_ScanVendors.clear()
                m_BleScanCBL = scanListener
                Logger.d("BLE scan for MAC: $macAddr")
                FbCrashLogger.logMsg("[BtBleConn:startSingleScan] BLE scan for MAC: $macAddr")
                val scanFilter = ScanFilter.Builder()
                    .setDeviceAddress(macAddr)
                    .build()
                val scanFilterList = listOf(scanFilter)
                scanner.startScan(scanFilterList, builder.build(), m_ScanCallback)
                m_IsScanning = true
            }
            else
                return State.NotAvailable
        }
        catch (e: Exception) {
            Logger.e(e, "scanBLE:")
            FbCrashLogger.logExc(e, "[BtBleConn:startSingleScan]")
            m_BleScanCBL = null
            return State.Failed
        }
        return State.Ok
    }

    fun stopScan() {
        // Does nothing unless a scan was started here, so it is fine to call it on every close.
        if (m_IsScanning) {
            Logger.d("stop BLE scan")
            FbCrashLogger.logMsg("[BtBleConn:stopScan] stop BLE scan")
            try {
                btAdapter?.bluetoothLeScanner?.stopScan(m_ScanCallback)
            }
            catch (e: Exception) {
                Logger.e(e, "stopBLE:")
                FbCrashLogger.logExc(e, "[BtBleConn:stopScan]")
            }
            // Cleared even when stopScan throws, so a new scan can start afterwards.
            m_BleScanCBL = null
            m_IsScanning = false
        }
    }

    fun writeRawData(rawData: ByteArray) {
        synchronized(sendDataQueue) {
            // A send is started only when the queue was empty before this call. Otherwise a block
            // is already in flight and onCharacteristicWrite chains to the next one, so starting
            // here as well would send blocks twice or out of order. Without a write characteristic
            // nothing can be sent, so nothing is queued.
            val isEmpty = sendDataQueue.isEmpty()
            if (null != m_ChartixRTCM)
                splitUpAndAddToQueue(rawData, sendDataQueue)
            if (isEmpty)
                mainHandler.postDelayed({
                    writeNextDataBlock()
                }, 10)
        }
        // The ack timeout is checked only when new data is written, so a link that has stopped
        // acking is found on the next write, not on its own.
        var resetCON = synchronized(m_SendStatus) {
            m_SendStatus.checkTimeout(3000L)
        }
        if (resetCON) {
            Logger.e("Data send timeout, ack missing - close connection")
            FbCrashLogger.logMsg("[BtBleConn:writeRawData] Data send timeout, ack missing - close connection")
            // close() clears the listener reference only for the scan, so m_BleGattCBL is still
            // set for the reconnect request that follows.
            close()
            m_BleGattCBL?.onBleGattDoReconnect()
        }
    }

    // endregion

    // region private methods

    private fun checkScanStart(context: Context): State {
        // Only one scan at a time; a second start fails until stopScan runs.
        if (m_IsScanning) {
            Logger.e("BLE scan is already active")
            FbCrashLogger.logMsg("[BtBleConn:checkScanStart] BLE scan is already active")
            return State.Failed
        }
        val rcStatus = isBtEnabled(context)
        if (rcStatus != State.Ok)
            return rcStatus
        if (!hasPermissions(context))
            return State.NotGranted
        return State.Ok
    }

    private fun connectGatt(context: Context, device: BluetoothDevice): State {
        val fbFunc = "[BtBleConn:connectGatt]"
        var logMsg = "GATT connect to $m_GnssVendor|${device.address}"
        Logger.d(logMsg)
        FbCrashLogger.logMsg("$fbFunc $logMsg")
        m_ConnectState = State.Connecting
        mainHandler.postDelayed({
            try {
                // The connect runs 100 ms later on the handler, so this method always returns
                // Connecting; any failure reaches the listener through onBleGattFailed instead.
                m_BleGattAPI = when{
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
                        device.connectGatt(context, false, m_GattCallback, BluetoothDevice.TRANSPORT_LE)
                    else ->
                        device.connectGatt(context, false, m_GattCallback)
                }
                // The 15 s watchdog checks for a connection callback that never came; it keys on
                // the ID at this point so a later close disables it.
                m_BleGattAPI?.also {
                    // check for a missing connect callback
                    val connID = m_MissConnectID
                    mainHandler.postDelayed({
                        onMissConnectCB(connID)
                    }, 15*1000)
                }
                ?: run {
                    // connectGatt returned null; this state is noticed by the check below, which
                    // closes and reports.
                    m_ConnectState = State.Failed
                    logMsg = "GATT failed to connect to ${device.address}"
                    Logger.e(logMsg)
                    FbCrashLogger.logMsg("$fbFunc $logMsg")
                }
            } catch (ex: SecurityException) {
                Logger.e(ex, "openGatt (sec):")
                FbCrashLogger.logExc(ex, fbFunc)
                m_ConnectState = State.NotGranted
            } catch (ex: Exception) {
                Logger.e(ex, "openGatt (err):")
                FbCrashLogger.logExc(ex, fbFunc)
                m_ConnectState = State.Failed
            }
            // Any state other than Connecting means the connect failed here; the state is saved
            // before close() resets it to Ok.
            if (State.Connecting != m_ConnectState) {
                val state = m_ConnectState
                close()
                m_BleGattCBL?.onBleGattFailed(state,
                    BluetoothGatt.GATT_FAILURE, ++m_GattRetry,  device)
            }
        }, 100)
        // Returns Connecting unless the posted block already ran, which it cannot have done at
        // this point.
        return m_ConnectState
    }

    private fun discoverServices(retry: Int) {
        m_NextInit = InitBLE.DiscoverSvc
        // While the device is bonding, discovery is re-checked every 1000 ms without counting a
        // retry; a missing GATT or device counts as not bonded.
        when (val state = m_BleGattAPI?.device?.bondState ?: BluetoothDevice.BOND_NONE) {
            BluetoothDevice.BOND_BONDING -> {
                val info = "GATT: ${m_BleGattAPI?.device?.address ?: ""} is bonding - wait for recall"
                Logger.d(info)
                FbCrashLogger.logMsg("[BtBleConn:discoverServices] $info")
                // Passes retry unchanged, so a long bonding phase does not use up discovery
                // attempts.
                mainHandler.postDelayed({
                    discoverServices(retry)
                }, 1000)
            }
            else -> {
                when {
                    // Setup starts at retry 1, so discovery is tried five times, 1 to 5, and a
                    // sixth call closes and reports failure.
                    retry > 5 -> {
                        Logger.d("GATT discoverServices failed too often - close")
                        FbCrashLogger.logMsg("[BtBleConn:discoverServices] GATT discoverServices failed too often - close")
                        val device = btDevice
                        close()
                        m_BleGattCBL?.onBleGattFailed(State.Failed,
                            BluetoothGatt.GATT_FAILURE, ++m_GattRetry,  device)
                    }
                    else -> {
                        // 100 ms before discovery normally; 1000 ms for bonded devices up to
                        // Android 7.0.
                        var delay: Long = 100
                        // longer delay for bonded devices up to Android 7.0
                        if (BluetoothDevice.BOND_BONDED == state
                            && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
                                delay = 1000
                        mainHandler.postDelayed({
                            m_BleGattAPI?.also { gatt ->
                                if (!gatt.discoverServices()) {
                                    // A false return means the request was not started; success is
                                    // confirmed only by onServicesDiscovered.
                                    val retryInfo = "GATT discoverServices failed - retry: $retry"
                                    Logger.d(retryInfo)
                                    FbCrashLogger.logMsg("[BtBleConn:discoverServices] $retryInfo")
                                    mainHandler.postDelayed({
                                        discoverServices(retry + 1)
                                    }, 1000)
                                }
                            }
                        }, delay)
                    }
                }
            }
        }
    }

    private fun finishInit() {
        m_NextInit = InitBLE.Idle
        // Only that vendor gets a write characteristic, so only it can send data; for other
        // vendors writeRawData queues nothing.
        if (GnssVendor.PPMGNSS == m_GnssVendor) {
            getPPMCharacteristicRTCM()
            sendDataBlockDelay = 20
            Logger.d("Set RTK send delay to ${sendDataBlockDelay}ms")
        }
        // A device init command, if any, is sent 500 ms later through the normal send queue.
        val initCMD = checkDeviceInit()
        if (null != initCMD) {
            mainHandler.postDelayed(
            {
                writeRawData(initCMD.toByteArray())
            }, 500)
        }
        // Called right away, before the delayed init command goes out.
        m_BleGattCBL?.onBleDeviceIsReady()
    }

    private fun getPPMCharacteristicRTCM(): Boolean {
        // Starts from null, so a failed lookup leaves no write characteristic behind from an
        // earlier connection.
        m_ChartixRTCM = null
        val vendor = GnssVendor.PPMGNSS
        val svcUuid = getVendorUUID(vendor, UUIDType.ServiceID)
        val wrtUuid = getVendorUUID(vendor, UUIDType.WriteDefaultID)
        if (null != svcUuid && null != wrtUuid) {
            val initInfo = "Get PPM-RTK write-characteristic: $svcUuid|$wrtUuid"
            Logger.d(initInfo)
            FbCrashLogger.logMsg("[BtBleConn:getPPMCharacteristicRTCM] $initInfo")
            val chara = m_BleGattAPI?.getService(svcUuid)
                ?.getCharacteristic(wrtUuid)
            // The characteristic is accepted only if it supports write without response, which
            // writeNextDataBlock uses; a missing characteristic counts as 0 properties and is
            // rejected.
            if (0 != ((chara?.properties ?: 0) and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                m_ChartixRTCM = chara
            }
            else {
                val errInfo = "PROPERTY_WRITE_NO_RESPONSE not supported: $svcUuid|$wrtUuid"
                Logger.e(errInfo)
                FbCrashLogger.logMsg("[BtBleConn:getPPMCharacteristicRTCM] $errInfo")
            }
        }
        else {
            Logger.e("Invalid UUID (Service|Write) for vendor PPM")
            FbCrashLogger.logMsg("[BtBleConn:getPPMCharacteristicRTCM] Invalid UUID (Service|Write) for vendor PPM")
        }
        return null != m_ChartixRTCM
    }

    private fun getVendorUUID(vendor: GnssVendor, type: UUIDType) : UUID? {
        var uuid: UUID? = null
        // Returns null for Unknown in every case and for the write ID of all vendors but one;
        // callers treat null as unsupported.
        when (type) {
            UUIDType.ServiceID -> {
                when (vendor) {
                    GnssVendor.QStarz -> {
                        uuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
                    }
                    GnssVendor.RaceBox -> {
                        uuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
                    }
                    GnssVendor.PPMGNSS -> {
                        uuid = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c")
                    }
                    GnssVendor.Unknown -> {
                    }
                }
            }

            UUIDType.NotificationID -> {
                when (vendor) {
                    GnssVendor.QStarz -> {
                        uuid = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e")
                    }
                    GnssVendor.RaceBox -> {
                        uuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
                    }
                    GnssVendor.PPMGNSS -> {
                        uuid = UUID.fromString("569a2000-b87f-490c-92cb-11ba5ea5167c")
                    }
                    GnssVendor.Unknown -> {
                    }
                }
            }

            UUIDType.WriteDefaultID -> {
                when (vendor) {
                    GnssVendor.QStarz -> {
                    }
                    GnssVendor.RaceBox -> {
                    }
                    GnssVendor.PPMGNSS -> {
                        uuid = UUID.fromString("569a2001-b87f-490c-92cb-11ba5ea5167c")
                    }
                    GnssVendor.Unknown -> {
                    }
                }
            }
        }
        return uuid
    }

    private fun hasPermissions(context: Context) : Boolean {
        // Android 12 and up need both the scan and connect permissions; Android 6 to 11 need fine
        // location; older releases need none at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PackageManager.PERMISSION_GRANTED !=
                    context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                    Logger.e("BLUETOOTH_SCAN not granted")
                    FbCrashLogger.logMsg("[BtBleConn:hasPermissions] BLUETOOTH_SCAN not granted")
                    return false
                }
                if (PackageManager.PERMISSION_GRANTED !=
                    context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                    Logger.e("BLUETOOTH_CONNECT not granted")
                    FbCrashLogger.logMsg("[BtBleConn:hasPermissions] BLUETOOTH_CONNECT not granted")
                    return false
                }
            }
            else {
                if (PackageManager.PERMISSION_GRANTED !=
                    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Logger.e("ACCESS_FINE not granted")
                    FbCrashLogger.logMsg("[BtBleConn:hasPermissions] ACCESS_FINE not granted")
                    return false
                }
            }
        }
        return true
    }

    private fun nextInitCommand() {
        Logger.d("GATT next init cmd: old=$m_NextInit")
        // Each setup callback calls this only after checking that m_NextInit is still its own
        // step, so each step starts the next one exactly once.
        when(m_NextInit) {
            InitBLE.DiscoverSvc -> {
                requestMTU()
            }
            InitBLE.RequestMTU -> {
                requestPhy()
            }
            InitBLE.PreferredPhy -> {
                notifyForRead()
            }
            InitBLE.NotifyForRead -> {
                finishInit()
            }

            else -> {
                Logger.e("Unknown init-command: $m_NextInit")
            }
        }
    }

    private fun notifyForRead() {
        m_NextInit = InitBLE.NotifyForRead
        // Both UUIDs depend on the vendor found in openGatt; an Unknown vendor gets null here and
        // fails in the else branch.
        val serviceID = getVendorUUID(m_GnssVendor, UUIDType.ServiceID)
        val notifyID = getVendorUUID(m_GnssVendor, UUIDType.NotificationID)
        if (null != serviceID && null != notifyID) {
            // Posted to the handler; a non-success code from setGattNotification closes and
            // reports, while success means only that the descriptor write was started.
            mainHandler.post {
                val rc = setGattNotification(serviceID, notifyID)
                if (BluetoothGatt.GATT_SUCCESS != rc) {
                    val device = btDevice
                    close()
                    m_BleGattCBL?.onBleGattFailed(State.Failed, rc, ++m_GattRetry,  device)
                }
            }
        }
        else {
            // Setup cannot go on without UUIDs, so the link is closed and the failure reported
            // right away.
            Logger.e("Invalid UUIDs for vendor $m_GnssVendor")
            val device = btDevice
            close()
            m_BleGattCBL?.onBleGattFailed(State.Failed,
                BluetoothGatt.GATT_FAILURE, ++m_GattRetry, device)
        }
    }

    private fun onBleScanResult(callbackType: Int, result: ScanResult) {
        // Entries are matched by address, so repeated advertisements update one entry instead of
        // adding duplicates.
        val index = scanResults.indexOfFirst { it.device.address == result.device.address }
        // A lost match removes the entry and tells the listener only if the device had been
        // listed.
        if (ScanSettings.CALLBACK_TYPE_MATCH_LOST == callbackType) {
            Logger.v("Lost: ${result.device.address}  ${result.device.name ?: "[unset]"}")
            if (-1 != index) {
                scanResults.removeAt(index)
                m_BleScanCBL?.onBleDeviceLost(result)
            }
        }
        else {
            if (-1 != index) {
                Logger.v("Update: ${result.device.address}  ${result.device.name ?: "[unset]"}, rssi=${result.rssi}")
                scanResults[index] = result
                m_BleScanCBL?.onBleDeviceFound(result)
            }
            else {
                val initInfo = "Found: ${result.device.address}  ${result.device.name ?: "[unset]"}, rssi=${result.rssi}"
                Logger.d(initInfo)
                FbCrashLogger.logMsg("[BtBleConn:onBleScanResult] $initInfo")
                // The vendor filter is applied only when a device is first seen; a device that was
                // ignored is checked again on each later advertisement.
                if (m_ScanVendors.isEmpty() || m_ScanVendors.contains(getVendor(result.device.name))) {
                    scanResults.add(result)
                    m_BleScanCBL?.onBleDeviceFound(result)
                }
                else {
                    val msg = "Ignore: ${result.device.name ?: "[unset]"}"
                    Logger.d(msg)
                    FbCrashLogger.logMsg("[BtBleConn:onBleScanResult] $msg")
                }
            }
        }
    }

    private fun onGattConnected() {
        val info = "GATT connected to ${btDevice?.address}"
        Logger.d(info)
        FbCrashLogger.logMsg("[BtBleConn:onGattConnected] $info")
        discoverServices(1)
    }

    private fun onGattDisconnected() {
        val info = "GATT disconnected from ${btDevice?.address}"
        Logger.d(info)
        FbCrashLogger.logMsg("[BtBleConn:onGattDisconnected] $info")
        close()
        m_BleGattCBL?.onBleGattDisconnected()
    }

    /**
     * Reports a failure only if no close() has run since the connect and the state is still
     * Connecting; a successful connection callback sets Ok and silences it.
     */
    private fun onMissConnectCB(connID: Int) {
        val info = "Check missed GATT.Connect: IDs=${m_MissConnectID}:${connID}  State=${m_ConnectState}"
        Logger.d(info)
        FbCrashLogger.logMsg("[BtBleConn:onMissConnectCB] $info")
        // Unlike other failure paths it does not close, so the pending GATT object stays in place.
        if (connID == m_MissConnectID && State.Connecting == m_ConnectState) {
            m_BleGattCBL?.onBleGattFailed(m_ConnectState,
                BluetoothGatt.GATT_FAILURE, ++m_GattRetry, btDevice)
        }
    }

    private fun onMtuChanged(mtu: Int) {
        // 0 is used by the fallback paths to mean no new value, so m_MtuValue stays as it was (23
        // after openGatt).
        if (mtu>0) {
            val mtuInfo = "MTU changed to ${mtu}"
            Logger.d(mtuInfo)
            FbCrashLogger.logMsg("[BtBleConn:onMtuChanged] $mtuInfo")
            m_MtuValue = mtu
        }
        // Both the platform callback and the 250 ms fallback come here, and only the first one
        // advances the chain.
        if (InitBLE.RequestMTU == m_NextInit)
            nextInitCommand()
    }

    private fun onPhyChanged() {
        if (InitBLE.PreferredPhy == m_NextInit)
            nextInitCommand()
    }

    private fun onReadNotificationSet() {
        if (InitBLE.NotifyForRead == m_NextInit)
            nextInitCommand()
    }

    private fun requestMTU() {
        m_NextInit = InitBLE.RequestMTU
        // 247 bytes for one vendor and 185 for all others; the device's answer, not this request,
        // sets m_MtuValue.
        val mtuSize = when(GnssVendor.PPMGNSS == m_GnssVendor) {
            true -> 247
            else -> 185
        }
        val mtuInfo = "request MTU ${mtuSize}"
        Logger.d(mtuInfo)
        FbCrashLogger.logMsg("[BtBleConn:requestMTU] $mtuInfo")
        val rc = m_BleGattAPI?.requestMtu(mtuSize) ?: false
        // If the request cannot be started, setup goes on at once with the current MTU.
        if (!rc) {
            Logger.e("Unable to change MTU")
            FbCrashLogger.logMsg("[BtBleConn:requestMTU] Unable to change MTU")
            onMtuChanged(0)
        }
        else {
            // continue if the callback onMtuChanged does not come in time
            mainHandler.postDelayed({
                onMtuChanged(0)
            }, 250)
        }
    }

    /**
     * Requests the 2M PHY on Android 8 and up and moves on after the callback or 250 ms, whichever
     * comes first; older releases skip to the next step at once.
     */
    private fun requestPhy() {
        m_NextInit = InitBLE.PreferredPhy
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.d("request PHY: tx=2 rc=2 opt=1")
            FbCrashLogger.logMsg("[BtBleConn:requestPhy] request PHY: tx=2 rc=2 opt=1")
            m_BleGattAPI?.also { gatt ->
                gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK,
                    BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_S2)
            }
            // continue if the callback onPhyUpdate does not come in time
            mainHandler.postDelayed({
                onPhyChanged()
            }, 250)
        }
        else
            onPhyChanged()
    }

    /**
     * Returns a GATT status code: GATT_SUCCESS only when the descriptor write was started; the
     * failure codes only tell the failing checks apart, and notifyForRead treats all of them
     * alike.
     */
    private fun setGattNotification(
        seviceID: UUID,
        notifyID: UUID
    ): Int {
        val notificationInfo = "Register notification: $seviceID|$notifyID"
        Logger.d(notificationInfo)
        FbCrashLogger.logMsg("[BtBleConn:setGattNotification] $notificationInfo")
        val chara = m_BleGattAPI?.getService(seviceID)
            ?.getCharacteristic(notifyID)
        if (null == chara) {
            val errInfo = "Characteristic not found: $seviceID|$notifyID"
            Logger.e(errInfo)
            FbCrashLogger.logMsg("[BtBleConn:setGattNotification] $errInfo")
            return BluetoothGatt.GATT_FAILURE
        }
        if (0 == chara.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            val errInfo = "PROPERTY_NOTIFY not supported: $seviceID|$notifyID"
            Logger.e(errInfo)
            FbCrashLogger.logMsg("[BtBleConn:setGattNotification] $errInfo")
            return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
        }
        // Turning on local notification delivery is separate from the descriptor write below; both
        // are needed before the device sends notifications.
        if (true != m_BleGattAPI?.setCharacteristicNotification(chara, true)) {
            val errInfo = "Failed to set characteristic-notification: $seviceID|$notifyID"
            Logger.e(errInfo)
            FbCrashLogger.logMsg("[BtBleConn:setGattNotification] $errInfo")
            return BluetoothGatt.GATT_READ_NOT_PERMITTED
        }
        // This descriptor on the notify characteristic is written with the enable-notification
        // value; its write callback, onDescriptorWrite, moves setup to its last step.
        val GATTNotificationID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        val desc = chara.getDescriptor(GATTNotificationID)
        if (null == desc) {
            val errInfo = "Invalid default descriptor UUID"
            Logger.e(errInfo)
            FbCrashLogger.logMsg("[BtBleConn:setGattNotification] $errInfo")
            return BluetoothGatt.GATT_FAILURE
        }
        // Android 13 and up take the value in the call and return a status code; older releases
        // use the characteristic's value and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val rcWrite = m_BleGattAPI?.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            if (BluetoothStatusCodes.SUCCESS != rcWrite) {
                val errInfo = "Failed to write descriptor: rc=$rcWrite"
                Logger.e(errInfo)
                FbCrashLogger.logMsg("[BtBleConn:setGattNotification] $errInfo")
                return BluetoothGatt.GATT_FAILURE
            }
        }
        else {
            desc.characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (true != m_BleGattAPI?.writeDescriptor(desc)) {
                val errInfo = "Failed to write descriptor"
                Logger.e(errInfo)
                FbCrashLogger.logMsg("[BtBleConn:setGattNotification] $errInfo")
                return BluetoothGatt.GATT_FAILURE
            }
        }
        return BluetoothGatt.GATT_SUCCESS
    }

    private fun splitUpAndAddToQueue(sourceArray: ByteArray, queue: MutableList<ByteArray>) {
        // Block size is MTU minus 3. Example: MTU 247 gives 244-byte blocks, so 500 bytes become
        // blocks of 244, 244 and 12; MTU 23 gives 20-byte blocks.
        val blockSize = m_MtuValue - 3  // header is 3 Bytes
        val arraySize = sourceArray.size
        if (arraySize > blockSize) {

            // split up
            var copyOffset = 0

            // copyNext can run past the end; the last block is cut at arraySize, so it may be
            // shorter.
            while (copyOffset < arraySize) {
                var copyNext = copyOffset + blockSize
                if (copyNext > arraySize)
                    queue.add(sourceArray.copyOfRange(copyOffset, arraySize))
                else
                    queue.add(sourceArray.copyOfRange(copyOffset, copyNext))
                copyOffset = copyNext
            }
        }
        else if(arraySize > 0) {
            // Input that fits in one block is queued as it is, with no copy; empty input queues
            // nothing.
            queue.add(sourceArray)
        }
    }

    private fun writeNextDataBlock() {
        // Peeks at the head without removing it; only a successful onCharacteristicWrite removes
        // it, so a failed send retries the same block.
        val rawData = synchronized(sendDataQueue) {
            if (sendDataQueue.isEmpty()) null else sendDataQueue[0]
        }
        // If there is no GATT object or no write characteristic, nothing is sent and the queue
        // keeps its blocks.
        if (null != rawData) {
            m_BleGattAPI?.also { mBtGatt ->
                m_ChartixRTCM?.also { gattChara ->
                    var writeOK = true
                    // Android 13 and up pass the data and write type in the call; older releases
                    // set them on the shared characteristic first.
                    when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                            val result = mBtGatt.writeCharacteristic(gattChara, rawData,
                                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                            writeOK = BluetoothStatusCodes.SUCCESS == result
                        }
                        else -> {
                            gattChara.setValue(rawData)
                            gattChara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                            writeOK = mBtGatt.writeCharacteristic(gattChara)
                        }
                    }
                    // A started write arms the ack watchdog; if the write could not start, the
                    // same head block is tried again after 100 ms.
                    when (writeOK) {
                        true -> {
                            synchronized(m_SendStatus) {
                                m_SendStatus.setWaitForAck()
                            }
                        }
                        else -> {
                            Logger.e("Error send data block to BLE - retry in 100ms")
                            FbCrashLogger.logMsg("[BtBleConn:writeNextDataBlock] Error send data block to BLE - retry in 100ms")
                            mainHandler.postDelayed(
                            {
                                writeNextDataBlock()
                            }, 100)
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region private inner class and callbacks

    private val m_ScanCallback: ScanCallback = object : ScanCallback() {

        // Called when batch scan results are delivered.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            // Batched results are treated as matches, so they can add or update entries but never
            // remove one.
            results?.forEach() { result ->
                onBleScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onBleScanResult(callbackType, result)
        }

        override fun onScanFailed(errorCode: Int) {
            val info = "BLE scan error: $errorCode"
            Logger.e(info)
            FbCrashLogger.logMsg("[BtBleConn:onScanFailed] $info")
            if (ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED == errorCode) {
                val errInfo = "Scan failed: Feature not supported!"
                Logger.e(errInfo)
                FbCrashLogger.logMsg("[BtBleConn:onScanFailed] $errInfo")
            }
            // Stops the scan unless the listener returns true; a missing listener also stops it.
            if (true != m_BleScanCBL?.onBleScanFailed(errorCode)) {
                stopScan()
            }
        }
    }

    /**
     * Platform callbacks that drive both the connection state and the setup chain; failures close
     * the link before they are reported with the next retry count.
     */
    private val m_GattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            // A successful status resets the retry count and ends Connecting, which disarms the
            // missed-connect watchdog.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                m_GattRetry = 0
                m_ConnectState = State.Ok
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        onGattConnected()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        onGattDisconnected()
                    }
                    else -> {
                        val info = "GATT connection state: $newState"
                        Logger.d(info)
                        FbCrashLogger.logMsg("[BtBleConn:onConnectionStateChange] $info")
                    }
                }
            }
            else {
                val errInfo = "Error $status on ${btDevice?.address}"
                Logger.e(errInfo)
                FbCrashLogger.logMsg("[BtBleConn:onConnectionStateChange] $errInfo")
                // The state is read before close(), which resets it to Ok, so the listener learns
                // which phase failed.
                val state = m_ConnectState
                close()
                m_BleGattCBL?.onBleGattFailed(state, status, ++m_GattRetry, gatt?.device)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val serviceInfo = "GATT: ${gatt?.services?.size} services for ${gatt?.device?.address}"
                Logger.d(serviceInfo)
                FbCrashLogger.logMsg("[BtBleConn:onServicesDiscovered] $serviceInfo")
                gatt?.services?.also { services ->
                    services.forEach { service ->
                        Logger.d("Service ${service.uuid}")
                        val chars = service.characteristics
                        chars.forEach { chara ->
                            val uuid = chara.uuid
                            val charaInfo = "|> $uuid [P=0x${String.format("%02X", chara.properties)}]"
                            Logger.d(charaInfo)
                            FbCrashLogger.logMsg("[BtBleConn:onServicesDiscovered] " +
                                charaInfo)
                        }
                    }
                }
                // Discovery results are only logged here; the next step starts only if discovery
                // is the step in progress.
                if (InitBLE.DiscoverSvc == m_NextInit)
                    nextInitCommand()
            }
            else {
                val errorInfo = "[GATT] Failed to discover services: error=${status}"
                Logger.e(errorInfo)
                FbCrashLogger.logMsg("[BtBleConn:onServicesDiscovered] $errorInfo")
                // A discovery error ends the connection instead of retrying.
                close()
                m_BleGattCBL?.onBleGattFailed(State.Failed, status, ++m_GattRetry,  gatt?.device)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                val errInfo = "GATT: failed to change mtu=$mtu status=$status"
                Logger.d(errInfo)
                FbCrashLogger.logMsg("[BtBleConn:onMtuChanged] $errInfo")
            }
            // Calls the outer method, which also advances setup when the MTU change failed,
            // keeping the old MTU.
            this@BtBleConnection.onMtuChanged(mtu)
        }

        override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            when(status) {
                BluetoothGatt.GATT_SUCCESS ->
                    Logger.d("GATT: phy updated: tx=$txPhy rx=$rxPhy")
                BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED ->
                    Logger.d("GATT: failed to update phy [not_supported]")
                else ->
                    Logger.d("GATT: failed to update phy status=$status")
            }
            // Every outcome, failures included, moves setup on; the step check inside prevents a
            // second advance after the 250 ms fallback.
            onPhyChanged()
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            when {
                value.isEmpty() ->
                    Logger.e("BLE received: zero bytes")
                else -> {
                    // Passes non-empty payloads to the NMEA server; empty notifications are only
                    // logged.
                    nmeaServer.get()?.feedExternalRawData(value, value.size)
                }
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            // Any write callback, even an error, ends the wait so the ack timeout in writeRawData
            // does not fire.
            synchronized(m_SendStatus) {
                m_SendStatus.gotDataAck()
            }
            // On error the head block stays queued and is sent again after 50 ms.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                val infoErr = "Sent to ${characteristic?.uuid.toString()}: error=${status}"
                Logger.e(infoErr)
                FbCrashLogger.logMsg("[BtBleConn:onCharacteristicWrite] $infoErr")
                mainHandler.postDelayed(
                {
                    writeNextDataBlock()
                }, 50)
            }
            else {
                synchronized(sendDataQueue) {
                    if (sendDataQueue.isNotEmpty())
                        // Removes the block just acknowledged; the next one goes out right away,
                        // or after sendDataBlockDelay (20 ms for one vendor) if that is positive.
                        sendDataQueue.removeAt(0)
                    if (sendDataQueue.isNotEmpty()) {
                        if (sendDataBlockDelay <= 0) {
                            mainHandler.post(
                            {
                                writeNextDataBlock()
                            })
                        }
                        else {
                            mainHandler.postDelayed(
                            {
                                writeNextDataBlock()
                            }, sendDataBlockDelay)
                        }
                    }
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            val infoAck = "Descriptor written: status=$status uuid=${descriptor?.uuid ?: 0}"
            Logger.d(infoAck)
            FbCrashLogger.logMsg("[BtBleConn:onDescriptorWrite] $infoAck")
            // Success finishes setup; any other status closes the link and reports the failure.
            if (status == BluetoothGatt.GATT_SUCCESS)
                onReadNotificationSet()
            else {
                close()
                m_BleGattCBL?.onBleGattFailed(State.Failed, status, ++m_GattRetry,  gatt?.device)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            // The SDK check limits this older overload to releases before Android 13, leaving
            // newer releases to the three-argument overload.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                null != gatt && null != characteristic)
                // The value is copied so the array passed on does not share the characteristic's
                // buffer.
                characteristic.value?.also { sourceArray ->
                    val targetArray = sourceArray.copyOf()
                    onCharacteristicChanged(gatt, characteristic, targetArray)
                }
        }
    }

    // endregion
}
