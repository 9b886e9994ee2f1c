package app.prefs;

/**
 * Input source of the NMEA data. The order is fixed: AppSettings.describeConnection, the source
 * labels of AppModel.init and PPMDataProvider use the ordinals.
 */
public enum InputSource {
	Unknown,
	Simulation,
	OnBoardGPS,
	DeviceUSB,
	BluetoothSPP,
	BluetoothLE,
	TcpIp
}
