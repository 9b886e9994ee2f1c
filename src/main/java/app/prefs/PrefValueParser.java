/*
 * Both methods throw on a null argument through the Kotlin not-null check. Matching is exact and
 * case-sensitive, so "Blue" or "XY" fall through to Unknown or Off.
 */
package app.prefs;

import de.eltarix.lib.core.enums.RtcmEnums;

import kotlin.jvm.internal.Intrinsics;

/**
 * Translates raw SharedPreferences string keys into typed enum values.
 */
public abstract class PrefValueParser {

	public static InputSource parseConnectionType(String raw) {
		Intrinsics.checkNotNullParameter(raw, "key");
		switch (raw) {
			case "blue": return InputSource.BluetoothSPP;
			case "btle": return InputSource.BluetoothLE;
			case "igps": return InputSource.OnBoardGPS;
			case "simu": return InputSource.Simulation;
			case "usbd": return InputSource.DeviceUSB;
			case "tcpip": return InputSource.TcpIp;
			default: return InputSource.Unknown;
		}
	}

	public static RtcmEnums.FixMode parseFixMode(String raw) {
		Intrinsics.checkNotNullParameter(raw, "key");
		// The hash is compared first and equals() confirms it, because different strings can share
		// a hash. For example, "xy" hashes to 120*31+121 = 3841, and "sys" to 115*961+121*31+115 =
		// 114381.
		int hashCode = raw.hashCode();
		if (hashCode == 122 && raw.equals("z")) return RtcmEnums.FixMode.Z;
		if (hashCode == 3841 && raw.equals("xy")) return RtcmEnums.FixMode.XY;
		if (hashCode == 119193 && raw.equals("xyz")) return RtcmEnums.FixMode.XYZ;
		if (hashCode == 114381 && raw.equals("sys")) return RtcmEnums.FixMode.System;
		return RtcmEnums.FixMode.Off;
	}
}
