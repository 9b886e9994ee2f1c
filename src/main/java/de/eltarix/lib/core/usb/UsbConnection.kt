package de.eltarix.lib.core.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import de.eltarix.lib.core.nmea.IpcNMEAServer
import de.eltarix.lib.tracelog.Logger
import java.lang.ref.WeakReference

class UsbConnection(val usbMgr: UsbManager, nmeaServer:IpcNMEAServer) {

    private val m_NmeaServer: WeakReference<IpcNMEAServer>
    private var m_DevConnection: UsbDeviceConnection?

    companion object {

        /**
         * Check USB bulk transfers and return all available reading endpoints.
         *
         * @param usbDevice Currently used USB device
         * @return Interface ID / bulk read endpoint addresses, or null if there are none
         */
        fun getBulkReadEndPoints(usbDevice: UsbDevice): MutableMap<Int, MutableList<Int>>? {
            val endpoints: MutableMap<Int, MutableList<Int>>? = mutableMapOf()
            for (iIndex in 0..< usbDevice.interfaceCount) {
                val ui = usbDevice.getInterface(iIndex)
                val eps: MutableList<Int> = mutableListOf()
                for (index in 0..< ui.endpointCount) {
                    val ep = ui.getEndpoint(index)
                    Logger.d("Get bulk endpoint: $ep")
                    if (ep.direction == UsbConstants.USB_DIR_IN && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK)
                        eps.add(ep.address)
                    else {
                        Logger.d("Invalid bulk endpoint: $ep  Type=${ep.type}  Dir=${ep.direction}")
                    }
                }
                // Interfaces without a bulk IN endpoint get no entry; keys are interface IDs, not
                // indexes.
                if (eps.isNotEmpty()) endpoints!![ui.id] = eps
            }
            // endpoints is never null here; an empty map is turned into null so callers check one
            // case.
            if (endpoints?.isEmpty() != false) {
                Logger.e("Invalid USB bulk interface: $usbDevice")
                return null
            }
            return endpoints
        }

    }

    init {
        m_DevConnection = null
        m_NmeaServer = WeakReference(nmeaServer)
    }

    /**
     * Check USB bulk transfers and return the first available reading endpoint.
     *
     * @param device Currently used USB device
     * @return Address of the first bulk read endpoint, or -1 if there is none
     */
    private fun getFirstBulkReadEndPoint(device: UsbDevice): Int {
        for (iIndex in 0..< device.interfaceCount) {
            val ui = device.getInterface(iIndex)
            for (index in 0..< ui.endpointCount) {
                val ep = ui.getEndpoint(index)
                Logger.d("Check bulk endpoint: $ep")
                if (ep.direction == UsbConstants.USB_DIR_IN && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    return ep.address
                }
            }
        }
        Logger.e("Invalid USB bulk interface")
        return -1
    }

    fun close() {
        m_DevConnection?.apply {
            synchronized(this) {  //--- To avoid closing it twice
                try {
                    //--- stop native reading directly via file descriptor
                    Logger.d("stop native USB reader")
                    // The reader uses this connection's file descriptor, so it is stopped before
                    // the descriptor is closed.
                    m_NmeaServer.get()?.stopReader()

                    Logger.d("close USB filedescriptor")
                    close()
                } catch (ex: Exception) {
                    Logger.ex(ex)
                } finally {
                    // Cleared even when close throws, so later calls find nothing and do nothing.
                    m_DevConnection = null
                }
            }
        }
    }

    /**
     * Unlike close(), this does not stop the native reader; only the descriptor is released.
     */
    fun closeDevice() {
        m_DevConnection?.apply {
            synchronized(this) {  //--- To avoid closing it twice
                try {
                    Logger.d("close USB filedescriptor")
                    close()
                } catch (ex: Exception) {
                    Logger.ex(ex)
                } finally {
                    m_DevConnection = null
                }
            }
        }
    }

    /**
     * Open USB device via USB interface.
     * The end point will be calculated automatically, if none is defined.
     *
     * @param usbDevice USB device to open
     * @param baudRate Baud rate of the device
     * @param endPoint Bulk read endpoint address, or a value <= 0 to detect it
     * @return Null, if USB access is not granted, false, if the device can't be opened,
     * otherwise the result of starting the reader.
     */
    fun open(usbDevice: UsbDevice, baudRate: Int, endPoint: Int = -1): Boolean? {
        var result: Boolean? = null
        var hasUSBAccess: Boolean? = null

        try {
            hasUSBAccess = usbMgr.hasPermission(usbDevice)
        } catch (ex: Exception) {
            Logger.ex(ex)
        }
        // hasUSBAccess stays null when hasPermission throws, and null is treated as granted, so
        // opening is still attempted.
        if (hasUSBAccess != false) {
            Logger.d("""USB access granted: ${usbDevice.deviceName}""")
            // Stops the native reader and releases any earlier connection before a new one
            // replaces m_DevConnection.
            close()

            try {
                m_DevConnection = usbMgr.openDevice(usbDevice)
            } catch (ex: java.lang.Exception) {
                Logger.e(ex, "USB.open")
            }
            if (m_DevConnection == null) {
                Logger.e("""Can't open USB device: ${usbDevice.deviceName}""")
                result = false
            } else {
                val pd = UsbMode(
                    usbDevice.vendorId, usbDevice.productId, m_DevConnection?.fileDescriptor ?: 0, baudRate
                )

                var usbEndpoint = endPoint
                // Detection may still yield -1, which is passed on to startUSBReader unchanged.
                if (usbEndpoint <= 0) {
                    usbEndpoint = getFirstBulkReadEndPoint(usbDevice)
                }
                Logger.d("Open USB: $pd endPoint=$usbEndpoint")
                // This is also null if the server was already collected, so null does not only
                // mean access was denied.
                result = m_NmeaServer.get()?.startUSBReader(pd, usbEndpoint)
            }
        } else {
            Logger.d("""USB access not granted: ${usbDevice.deviceName}""")
        }
        return result
    }

}
