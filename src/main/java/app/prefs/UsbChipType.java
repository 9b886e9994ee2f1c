package app.prefs;

/**
 * USB chip of the receiver. The order is fixed: MainSvc.usbDeviceFlag maps ordinal 0 to vendor
 * 0x0403 and ordinal 1 to vendor 0x0483.
 */
public enum UsbChipType {
	DevFTDI,
	DevZero
}
