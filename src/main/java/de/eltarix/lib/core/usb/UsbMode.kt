package de.eltarix.lib.core.usb

data class UsbMode(
    var vendorId: Int = 0,
    var productId: Int = -1,
    var fileDescriptor: Int = -1,
    var baudRate: Int = 9600) {

    /**
     * Vendor IDs are stored in decimal to match UsbDevice.vendorId; the doc comments give the hex
     * form.
     */
    companion object Constants {
        /** Vendor ID: 0x0403 */
        const val VENDOR_FTDI        =1027
        /** Vendor ID: 0x1546 */
        const val VENDOR_UBLOX       =5446
        /** Vendor ID: 0x067B */
        const val VENDOR_PROLIFIC    =1659
        /** Vendor ID: 4292 */
        const val VENDOR_SIL_LABS    =4292
        /** Vendor ID 0x0483 */
        const val VENDOR_STMICRO     =1155
        /** Vendor ID 0x0E8D */
        const val VENDOR_MEDIATEK    =3725
    }
}
