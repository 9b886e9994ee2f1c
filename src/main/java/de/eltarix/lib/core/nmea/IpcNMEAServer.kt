/*
 * Wraps a native NMEA/GNSS server object behind a Kotlin API, with one native instance per object
 * whose handle is stored by JniBase. Construction creates and attaches the instance, and
 * startServer re-creates it if stopServer has released it. The instance takes input from one
 * reader at a time (TCP/IP, USB, Bluetooth, file, on-board GPS) or from bytes and strings fed in
 * directly. It also controls parsing, logging, local reference systems, NTRIP and RTCM routing.
 * Most methods first check isAttached() and, when detached, return a fixed fallback without
 * calling native code.
 */
package de.eltarix.lib.core.nmea

import de.eltarix.lib.core.bt.BtBleConnection
import de.eltarix.lib.core.coord.Point3D
import de.eltarix.lib.core.enums.DeviceEnums
import de.eltarix.lib.core.enums.RtcmEnums
import de.eltarix.lib.core.ntrip.NtripConnect
import de.eltarix.lib.core.provider.DataProvider
import de.eltarix.lib.core.tcp.TcpIpMode
import de.eltarix.lib.core.trs.RefSystem
import de.eltarix.lib.core.usb.UsbMode
import de.eltarix.lib.shared.jni.JniBase

class IpcNMEAServer : JniBase() {

	//---  local data  ---
	enum class BinaryParser { Off, Ashtech, NovAtel, MavLink, UBlox, QStarz, RaceBox }

    /**
     * The handle returned by jniCreate is given to attachJNI, and each later native call reads it
     * back through getNativeAddress.
     */
    init { attachJNI(jniCreate()) }

    //---  overrides  ---
    override fun implDestroyJNI(nativeAddress: Long) {
        // Receives the address as a parameter instead of reading it through getNativeAddress, and
        // passes it straight to jniDestroy.
        jniDestroy(nativeAddress)
    }

	/**
	 * Checks no attachment and passes no handle, so this works even after stopServer has released
	 * the native instance.
	 */
	fun setLibUsbDebugLevel(enable : Boolean) {
		jniSetLibUsbDebug(enable)
	}

	/**
	 * A call after stopServer finds isAttached() false, creates and attaches a fresh native
	 * instance, and then starts it on serverPort. If attaching fails again, it returns false
	 * without starting anything.
	 */
	fun startServer(serverPort: Short): Boolean {
		if (!isAttached())
			attachJNI(jniCreate())
		if (isAttached())
			return jniStartServer(getNativeAddress(), serverPort)
		return false
	}
	/**
	 * Stops the server before the instance is destroyed, because jniStopServer still needs the
	 * live address. Afterwards every guarded method returns its fallback until startServer is
	 * called again.
	 */
	fun stopServer() {
		if (isAttached()) {
			jniStopServer(getNativeAddress())
			destroyJNI()
		}
	}

	/**
	 * As with every start*Reader method, DataProvider is told the new active source only when the
	 * native start returns true. If dataProvider is null, the start still succeeds and only the
	 * notification is skipped.
	 */
	fun startTcpIpReader(mode: TcpIpMode, detectBoard: Boolean): Boolean {
		if (isAttached() && jniStartTcpIpReader(getNativeAddress(), mode.hostName, mode.ipAddress, mode.portNr, mode.connectTimeout, detectBoard)) {
			DataProvider.dataProvider?.setActiveSource(DeviceEnums.Source.TcpIp)
			return true
		}
		return false
	}

	/**
	 * Unlike the TCP/IP reader, detectBoard is passed here as an Int, not a Boolean.
	 */
	fun startUSBReader(mode: UsbMode, detectBoard: Int): Boolean {
		if (isAttached() && jniStartUsbReader(getNativeAddress(), mode.vendorId, mode.fileDescriptor, mode.baudRate, detectBoard)) {
			DataProvider.dataProvider?.setActiveSource(DeviceEnums.Source.USB)
			return true
		}
		return false
	}

	fun startBtClassicReader(): Boolean {
		if (isAttached() && jniStartBtClassicReader(getNativeAddress())) {
			DataProvider.dataProvider?.setActiveSource(DeviceEnums.Source.BtClassic)
			return true
		}
		return false
	}

	/**
	 * Passes the vendor to native code by its toString() value.
	 */
	fun startBtLowEnergyReader(bleVendor: BtBleConnection.GnssVendor): Boolean {
		if (isAttached() && jniStartBtLowEnergyReader(getNativeAddress(), bleVendor.toString())) {
			DataProvider.dataProvider?.setActiveSource(DeviceEnums.Source.BtLowEnergy)
			return true
		}
		return false
	}

	/**
	 * repeatDelay defaults to 200 and is forwarded unchanged with repeatEndless.
	 */
	fun startFileReader(filePath: String, repeatEndless: Boolean, repeatDelay: Int = 200): Boolean {
		if (isAttached() && jniStartFileReader(getNativeAddress(), filePath, repeatEndless, repeatDelay)) {
			DataProvider.dataProvider?.setActiveSource(DeviceEnums.Source.File)
			return true
		}
		return false
	}

	fun startOnBoardReader(): Boolean {
		if (isAttached() && jniStartOnBoardGpsReader((getNativeAddress()))) {
			DataProvider.dataProvider?.setActiveSource(DeviceEnums.Source.OnBoardGPS)
			return true
		}
		return false
	}

	/**
	 * The byte count is clamped to the array size. For example, with rawData.size 100 and nrBytes
	 * 150, 100 bytes are passed. An nrBytes of zero or less returns false without calling native
	 * code.
	 */
	fun feedExternalRawData(rawData: ByteArray, nrBytes: Int): Boolean {
		if (isAttached() && nrBytes > 0) {
			val nrFeedBytes = if (nrBytes > rawData.size) rawData.size else nrBytes
			return jniFeedExternalRawBytes(getNativeAddress(), rawData, nrFeedBytes)
		}
		return false
	}

	/**
	 * An empty string returns false without reaching native code.
	 */
	fun feedExternalString(nmeaData: String): Boolean {
		if (isAttached() && nmeaData.isNotEmpty())
			return jniFeedExternalNmeaData(getNativeAddress(), nmeaData)
		return false
	}

	/**
	 * Neither pause nor resume changes the active source reported to DataProvider; only the start
	 * methods and stopReader do.
	 */
	fun resumeReader() {
		if (isAttached()) {
			jniResumeReader(getNativeAddress())
		}
	}

	fun pauseReader() {
		if (isAttached()) {
			jniPauseReader(getNativeAddress())
		}
	}

	/**
	 * Sets the source to Offline whenever the instance is attached, without checking any result
	 * from jniStopReader. When detached, the source reported to DataProvider is left as it was.
	 */
	fun stopReader() {
		if (isAttached()) {
			jniStopReader(getNativeAddress())
			DataProvider.dataProvider?.setActiveSource(DeviceEnums.Source.Offline)
		}
	}

	fun getInputSource(): DeviceEnums.Source {
        // The native Int is mapped through DeviceEnums.fromNativeEnum. A detached instance reports
        // Offline.
        return if (isAttached()) DeviceEnums.fromNativeEnum(jniGetInputSource(getNativeAddress())) else DeviceEnums.Source.Offline
	}

	fun detectBoardOnConnect(boardType: String?): Boolean {
		// A null boardType is passed through to native code unchanged.
		return isAttached() && jniDetectBoardOnConnect(getNativeAddress(), boardType)
	}

	fun sendTextCommand(cmdText: String, flush: Boolean): Boolean {
		if (isAttached())
			return jniSendTextCommand(getNativeAddress(), cmdText, flush)
		return false
	}

	fun isAsciiParser(): Boolean {
		return isAttached() && jniGetParseAscii(getNativeAddress())
	}

	/**
	 * Matches the native string against BinaryParser constant names exactly and case-sensitively.
	 * Any name that valueOf rejects falls back to Off, so "ublox" gives Off because the constant
	 * is "UBlox".
	 */
	fun getBinaryParser(): BinaryParser {
		if (isAttached()) {
			val rawValue = jniGetParseBinary(getNativeAddress())
			try {
				return BinaryParser.valueOf(rawValue)
			} catch (ex: Exception) {
				return BinaryParser.Off
			}
		}
		return BinaryParser.Off
	}

	fun setBinaryParser(parseBin: BinaryParser, activate : Boolean) {
		if (isAttached())
			// Sends the constant name via toString(), the same form that getBinaryParser parses
			// back.
			jniSetParseBinary(getNativeAddress(), parseBin.toString(), activate)
	}

	fun setFormatRawData(format: Boolean) {
		if (isAttached())
			jniSetFormatRawData(getNativeAddress(), format)
	}

	fun getEstimateAccuracy(): Boolean {
        // When detached this returns false, the same value as an attached instance with estimation
        // switched off.
        return isAttached() && jniGetEstimateAccuracy(getNativeAddress())
	}
	fun setEstimateAccuracy(active: Boolean) {
		if (isAttached())
			jniSetEstimateAccuracy(getNativeAddress(), active)
	}

	fun setAntennaHeight(height: Double) {
		if (isAttached())
			jniSetAntennaHeight(getNativeAddress(), height)
	}
	fun getAntennaHeight(): Double {
        // When detached this returns 0.0, which cannot be told apart from a configured height of
        // zero.
        return if (isAttached()) jniGetAntennaHeight(getNativeAddress()) else 0.0
	}
	fun startNavigationLog(filePath: String, appendToExisting: Boolean): Boolean {
		return isAttached() && jniStartNavigationLog(getNativeAddress(), filePath, appendToExisting)
	}
	/**
	 * Returns the native String result, or null when detached.
	 */
	fun stopNavigationLog(): String? {
        return if (isAttached()) jniStopNavigationLog(getNativeAddress()) else null
	}
	fun isNavigationLogOn(): Boolean {
		return isAttached() && jniIsNavigationLogOn(getNativeAddress())
	}
	fun startNmeaDataLog(filePath: String, appendToExisting: Boolean): Boolean {
		return isAttached() && jniStartNmeaDataLog(getNativeAddress(), filePath, appendToExisting)
	}
	/**
	 * Like stopNavigationLog, this yields null when no instance is attached.
	 */
	fun stopNmeaDataLog(): String? {
        return if (isAttached()) jniStopNmeaDataLog(getNativeAddress()) else null
	}
	fun isNmeaDataLogOn(): Boolean {
		return isAttached() && jniIsNmeaDataLogOn(getNativeAddress())
	}

	/**
	 * A null offset is forwarded as is.
	 */
	fun setLocalOffset(offset: Point3D?) {
		if (isAttached())
			jniSetLocalOffset(getNativeAddress(), offset)
	}
	/**
	 * Returns null when detached as well as whenever the native side returns null.
	 */
	fun getLocalOffset(): Point3D? {
        return if (isAttached()) jniGetLocalOffset(getNativeAddress()) else null
	}

	/**
	 * This overload names the reference system by a file path and a name. The other overload
	 * passes an existing RefSystem object.
	 */
	fun setLocalReferenceSystem(refSysPath: String, refSysName: String) : Boolean {
		if (isAttached()) {
			return jniSetLocalRefSystemPath(getNativeAddress(), refSysPath, refSysName)
		}
		return false
	}
	fun setLocalReferenceSystem(refSys: RefSystem?) : Boolean {
		if (isAttached())
			// A null refSys is sent as native address 0.
			return jniSetLocalReferenceSystem(getNativeAddress(), refSys?.nativeAddress ?: 0)
		return false
	}
	fun removeRefSystemUTMZone(zoneNr: Int) {
		if (isAttached())
			jniRemoveRefSystemUTMZone(getNativeAddress(), zoneNr)
	}
	fun setLocalTransformationMode(transMode: RtcmEnums.TransMode, fixMode: RtcmEnums.FixMode) {
		if (isAttached())
			// Both enums are converted to native Int codes through RtcmEnums before the call.
			jniSetLocalTransformationMode(getNativeAddress(), RtcmEnums.toNativeTransMode(transMode), RtcmEnums.toNativeFixMode(fixMode))
	}

	fun setRTCMReferenceSystemPath(path: String) {
		if (isAttached())
			jniSetRTCMReferenceSystemPath(getNativeAddress(), path)
	}

    fun setNtripTimeoutReconnectOnTime(time: Int) {
        // The matching native parameter is named secs.
        if (isAttached()) jniSetNtripTimeoutReconnectOnTime(getNativeAddress(), time)
    }

	fun setNtripTimeoutReconnectOnDist(dist: Int) {
		// The matching native parameter is named metres.
		if (isAttached()) jniSetNtripTimeoutReconnectOnDist(getNativeAddress(), dist)
	}

    fun setNtripTimeoutStopOnStaticPos(time: Int) {
        if (isAttached()) jniSetNtripTimeoutStopOnStaticPos(getNativeAddress(), time)
    }

    //##### NTRIP handling #####
	fun loadNtripHTTP(hostIP: String, hostPort: Short,
					   mountPoint: String, username: String?, password: String?) : Boolean {
		// This and loadNtripTLS take the same arguments and differ only in which native loader
		// they call. Null username and password are forwarded as null.
		return isAttached() && jniLoadNtripHTTP(getNativeAddress(), hostIP, hostPort, mountPoint, username, password)
	}

	fun loadNtripTLS(hostIP: String, hostPort: Short,
						  mountPoint: String, username: String?, password: String?) : Boolean {
		return isAttached() && jniLoadNtripTLS(getNativeAddress(), hostIP, hostPort, mountPoint, username, password)
	}

	fun getNtripConnectData(): NtripConnect? {
        // The native result is a string that NtripConnect.createFromString turns into an object. A
        // detached instance or a null native result gives null without parsing.
        val jsonStr = if (isAttached()) jniGetNtripConnectData(getNativeAddress()) else null
		return if (jsonStr != null) NtripConnect.createFromString(jsonStr) else null
	}

    fun isNtripClosed(): Boolean {
        // A detached instance counts as closed, so this returns true.
        return if (isAttached()) jniIsNtripClosed(getNativeAddress()) else true
    }

	fun saveNtripRawData(path : String) {
		if (isAttached()) {
			jniSaveNtripRawData(getNativeAddress(), path)
		}
	}

	fun setNtripForwardRTKOnlyIfMinInUse(forward: Boolean) {
		if (isAttached()) {
			jniSetNtripForwardRTKOnlyIfMinInUse(getNativeAddress(), forward)
		}
	}
	fun getNtripForwardRTKOnlyIfMinInUse(): Boolean {
        // Returns false when detached, the same value as the option being switched off.
        return if (isAttached()) jniGetNtripForwardRTKOnlyIfMinInUse(getNativeAddress()) else false
	}

	fun setNtripAutoConnect(hostIP: String, hostPort: Short, forwardToClients: Boolean, mountPoint: String, username: String?, password: String?) {
		if (isAttached())
			// Forwards all connection settings, including whether RTCM data is forwarded to
			// clients, in the order the native declaration expects.
			jniSetNtripAutoConnect(getNativeAddress(), hostIP, hostPort, forwardToClients, mountPoint, username, password)
	}
	fun stopNtripAutoConnect() {
			if (isAttached())
				jniStopNtripAutoConnect(getNativeAddress())
	}

	fun setNtripReconnectDelay(secs: Int) {
		if (isAttached())
			// The native declaration names this value secs.
			jniSetNtripSetReconnectDelay(getNativeAddress(), secs)
	}

	fun stopNtripData() {
			if (isAttached())
				jniStopNtripData(getNativeAddress())
	}

	/**
	 * Sets the file path for the geoid heights data used in elevation data calculation
	 * @param filePath for the file location
	 * @return neg. result values for detected errors, -1073741822 if no native instance is attached
	*/
	fun setGeoidHeightsFile(filePath: String?)  : Int {
		if (isAttached())
			// filePath may be null and is forwarded unchanged.
			return jniSetGeoidHeightsFile(getNativeAddress(), filePath)
		return -1073741822
	}

	//##### RTCM handling #####
	fun routeRTCMtoBluetooth(connect: Boolean) : Boolean {
		if (isAttached())
			// The connect flag is forwarded, and the native Boolean result is returned.
			return jniRouteRTCMtoBluetooth(getNativeAddress(), connect)
		return false
	}
	fun routeRTCMtoUSB(connect: Boolean, maxResendTimeMs: Int) : Boolean {
		if (isAttached())
			// maxResendTimeMs is forwarded with connect to the native USB routing call.
			return jniRouteRTCMtoUSB(getNativeAddress(), connect, maxResendTimeMs)
		return false
	}
	fun routeRTCMtoTcpIp() : Boolean {
		if (isAttached())
			// Unlike the Bluetooth and USB variants, this takes no connect flag.
			return jniRouteRTCMtoTcpIp(getNativeAddress())
		return false
	}
	/**
	 * Returns nothing, and does nothing when detached.
	 */
	fun stopRTCMRouting() {
		if (isAttached())
			jniStopRTCMRouting(getNativeAddress())
	}

    //##### native functions: #####
    private external fun jniCreate(): Long
    private external fun jniDestroy(nativeAddress: Long)


	//USB/BLE/TCP/FILE reader functions
	private external fun jniStartServer(nativeAddress: Long, serverPort: Short): Boolean
	/**
	 * Apart from jniCreate and jniSetLibUsbDebug, every external function takes the native handle
	 * as its first argument.
	 */
	private external fun jniStopServer(nativeAddress: Long)
	private external fun jniStartTcpIpReader(nativeAddress: Long, hostName: String, ipAddress: String, portNr: Short, connectTimeout: Int, detectBoard: Boolean): Boolean
	private external fun jniStartFileReader(nativeAddress: Long, filePath: String, repeatEndless: Boolean, repeatDelay: Int): Boolean
	private external fun jniStartUsbReader(nativeAddress: Long, vendorId: Int, fileDescriptor: Int, baudRate: Int, detectBoard: Int): Boolean
	private external fun jniStartBtClassicReader(nativeAddress: Long): Boolean
	private external fun jniStartBtLowEnergyReader(nativeAddress: Long, vendor: String): Boolean
	private external fun jniStartOnBoardGpsReader(nativeAddress: Long): Boolean
	private external fun jniFeedExternalRawBytes(nativeAddress: Long, data: ByteArray, length: Int): Boolean
	private external fun jniFeedExternalNmeaData(nativeAddress: Long, data: String): Boolean
	private external fun jniSetLibUsbDebug(activate: Boolean)
	private external fun jniResumeReader(nativeAddress: Long)
	private external fun jniPauseReader(nativeAddress: Long)
	private external fun jniStopReader(nativeAddress: Long)
	private external fun jniDetectBoardOnConnect(nativeAddress: Long, boardType: String?): Boolean
	private external fun jniGetInputSource(nativeAddress: Long): Int
	private external fun jniSendTextCommand(nativeAddress: Long, command: String, flush: Boolean): Boolean
	private external fun jniSetParseBinary(nativeAddress: Long, parser: String, activate : Boolean)
	/**
	 * Returns the parser as a String, which getBinaryParser converts to a BinaryParser.
	 */
	private external fun jniGetParseBinary(nativeAddress: Long): String
	private external fun jniGetParseAscii(nativeAddress: Long): Boolean
	private external fun jniSetFormatRawData(nativeAddress: Long, format: Boolean)
	private external fun jniSetEstimateAccuracy(nativeAddress: Long, active: Boolean)
	private external fun jniGetEstimateAccuracy(nativeAddress: Long): Boolean
	private external fun jniSetAntennaHeight(nativeAddress: Long, height: Double)
	private external fun jniGetAntennaHeight(nativeAddress: Long): Double

    private external fun jniStartNavigationLog(nativeAddress: Long, filePath: String, appendToExisting: Boolean): Boolean
    /**
     * Returns a nullable String, which stopNavigationLog passes on.
     */
    private external fun jniStopNavigationLog(nativeAddress: Long): String?
    private external fun jniIsNavigationLogOn(nativeAddress: Long): Boolean
    private external fun jniStartNmeaDataLog(nativeAddress: Long, filePath: String, appendToExisting: Boolean): Boolean
    private external fun jniStopNmeaDataLog(nativeAddress: Long): String?
    private external fun jniIsNmeaDataLogOn(nativeAddress: Long): Boolean

    private external fun jniSetLocalOffset(nativeAddress: Long, localOffset: Point3D?)
    /**
     * Returns a nullable Point3D, which getLocalOffset passes on.
     */
    private external fun jniGetLocalOffset(nativeAddress: Long): Point3D?
    private external fun jniRemoveRefSystemUTMZone(nativeAddress: Long, zoneNr: Int)
    private external fun jniSetLocalRefSystemPath(nativeAddress: Long, referenceSysFile: String, refSysName: String): Boolean
    /**
     * refSysObject is the RefSystem's nativeAddress, or 0 when no RefSystem was given.
     */
    private external fun jniSetLocalReferenceSystem(nativeAddress: Long, refSysObject: Long): Boolean
    private external fun jniSetLocalTransformationMode(nativeAddress: Long, transMode: Int, fixMode: Int)
    private external fun jniSetRTCMReferenceSystemPath(nativeAddress: Long, referenceSysFile: String)

    private external fun jniLoadNtripHTTP(nativeAddress: Long, hostIP: String, hostPort: Short,
											  mountPoint: String, username: String?, password: String?): Boolean
    private external fun jniLoadNtripTLS(nativeAddress: Long, hostIP: String, hostPort: Short,
											 mountPoint: String, username: String?, password: String?): Boolean
    /**
     * Returns a nullable string, which getNtripConnectData passes to
     * NtripConnect.createFromString.
     */
    private external fun jniGetNtripConnectData(nativeAddress: Long) : String?

    private external fun jniSaveNtripRawData(nativeAddress: Long, folder: String)
    private external fun jniStopNtripData(nativeAddress: Long)
    private external fun jniSetNtripForwardRTKOnlyIfMinInUse(nativeAddress: Long, forward: Boolean)
    private external fun jniGetNtripForwardRTKOnlyIfMinInUse(nativeAddress: Long): Boolean
    private external fun jniIsNtripClosed(nativeAddress: Long): Boolean
    private external fun jniSetNtripAutoConnect(nativeAddress: Long, hostIP: String, hostPort: Short, forwardToClients: Boolean,
													mountPoint: String, username: String?, password: String?)
    private external fun jniStopNtripAutoConnect(nativeAddress: Long)
    private external fun jniSetNtripSetReconnectDelay(nativeAddress: Long,  secs: Int)
	/**
	 * The Kotlin wrapper names this argument time, while the native declaration calls it secs.
	 */
	private external fun jniSetNtripTimeoutReconnectOnTime(nativeAddress: Long,  secs: Int)
	private external fun jniSetNtripTimeoutReconnectOnDist(nativeAddress: Long,  metres: Int)
	private external fun jniSetNtripTimeoutStopOnStaticPos(nativeAddress: Long, secs: Int)
    /**
     * Returns the Int result that setGeoidHeightsFile passes through when attached.
     */
    private external fun jniSetGeoidHeightsFile(nativeAddress: Long, filePath: String?): Int

    private external fun jniRouteRTCMtoBluetooth(nativeAddress: Long, connect: Boolean): Boolean
    private external fun jniRouteRTCMtoUSB(nativeAddress: Long, connect: Boolean, maxResendTimeMs: Int): Boolean
    private external fun jniRouteRTCMtoTcpIp(nativeAddress: Long): Boolean
    private external fun jniStopRTCMRouting(nativeAddress: Long)
}
