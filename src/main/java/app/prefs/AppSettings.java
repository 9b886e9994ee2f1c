/*
 * Keeps the app's user settings in memory, filled from the default SharedPreferences by load() and
 * partly written back by the two save methods. Flags are stored as real booleans, while numbers
 * and enum codes are stored as strings and read through three static helpers. These helpers fall
 * back to a default on a missing, blank or unparsable value and log the exception. Enum settings
 * are translated from short codes, either by PrefValueParser or by inline comparisons in load().
 * describeConnection() turns the chosen input source into one line of text.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.eltarix.lib.core.coord.Angle;
import de.eltarix.lib.core.enums.RtcmEnums;
import de.eltarix.lib.core.mock.MockProvider;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Field initializers are the values in effect before load() runs. load() never sets devicePath or
 * fieldValues.
 */
public final class AppSettings {
	public boolean binaryUblox;
	public int baudrate = 115200;
	public String bluePairedAddr = "";
	public String bluePairedName = "";
	public String btlePairedAddr = "";
	public String btlePairedName = "";
	public InputSource connectionType = InputSource.Simulation;
	public boolean debugMode;
	public String debugModePwd = "";
	public UsbChipType deviceType = UsbChipType.DevZero;
	public String devicePath = "-";
	public float antennaHeight;
	public RtcmEnums.FixMode fixMode = RtcmEnums.FixMode.Off;
	public String geoidFile = "";
	public boolean geoidUse;
	public boolean licDemoRequested;
	public MockProvider.MockAltitude mockAltitude = MockProvider.MockAltitude.Ellipsoidal;
	public boolean mockSet;
	public boolean mockTiltDlgShown;
	public boolean mockZeroIgnore = true;
	public boolean tiltDoMock;
	public boolean objTraceLog;
	public boolean ntripAutoConnect;
	public String ntripHost = "";
	public boolean ntripIsTls;
	public String ntripMountpoint = "";
	public String ntripPassword = "";
	public short ntripPort = 2101;
	public boolean ntripReconnectDistEnabled;
	public int ntripReconnectDist;
	public int ntripReconnectTime;
	public boolean ntripReconnectTimeEnabled;
	public boolean ntripRtkFwdInUse;
	public boolean ntripStopOnStatic;
	public int ntripStopStaticLimit;
	public String ntripUser = "";
	public boolean offsetUse;
	public float offsetX;
	public float offsetY;
	public float offsetZ;
	public boolean simuDefault = true;
	public String simuFileName = "";
	/**
	 * Always a list of seven empty strings; the getter returns this same mutable list, so changes
	 * made through it are seen by every holder of this object.
	 */
	public final ArrayList fieldValues = CollectionsKt.arrayListOf(new String[]{"", "", "", "", "", "", ""});
	public TimeFormat timeFormat = TimeFormat.HMS24;
	public boolean timeLocal;
	public String tcpipHost = "";
	public int tcpipPort = 80;
	public boolean transLocalUse;
	public String transRefSystem = "";
	public Angle.FmtUnit wgs84Units = Angle.FmtUnit.DegMinSec;

	/**
	 * Has no default parameter: an absent key yields the string "0.0", which parses to 0. For
	 * example "2.5" gives 2.5f, "" or "  " give 0, and "abc" throws NumberFormatException, which
	 * is logged and also gives 0. A value stored as a non-string makes getString throw
	 * ClassCastException, with the same result.
	 */
	public static float getFloatPref(SharedPreferences prefs, String key) {
		float value = 0.0F;
		try {
			String str = prefs.getString(key, String.valueOf(0.0F));
			if (str != null && !StringsKt.isBlank(str)) {
				value = Float.parseFloat(str);
			}
		} catch (Exception exc) {
			Logger.INSTANCE.ex(exc);
		}
		return value;
	}

	/**
	 * An absent key returns the default as text, which parses straight back to defaultValue. For
	 * example "9600" gives 9600, while "12.5" or "abc" fail to parse, are logged, and give
	 * defaultValue.
	 */
	public static int getIntPref(SharedPreferences prefs, String key, int defaultValue) {
		int value = defaultValue;
		try {
			String str = prefs.getString(key, String.valueOf(defaultValue));
			if (str != null && !StringsKt.isBlank(str)) {
				value = Integer.parseInt(str);
			}
		} catch (Exception exc) {
			Logger.INSTANCE.ex(exc);
		}
		return value;
	}

	/**
	 * Returns defaultValue when the key is absent, when the stored value is blank, or
	 * on any exception.
	 */
	public static String getStringPref(SharedPreferences prefs, String key, String defaultValue) {
		String str = defaultValue;
		try {
			String value = prefs.getString(key, defaultValue);
			if (value != null && !StringsKt.isBlank(value)) {
				str = value;
			}
		} catch (Exception exc) {
			Logger.INSTANCE.ex(exc);
		}
		return str;
	}

	public final InputSource getConnectionType() { return connectionType; }
	public final ArrayList getFieldValues() { return fieldValues; }
	public final RtcmEnums.FixMode getFixMode() { return fixMode; }
	public final MockProvider.MockAltitude getMockAltitude() { return mockAltitude; }
	public final String getNtripHost() { return ntripHost; }
	public final short getNtripPort() { return ntripPort; }
	public final String getNtripMountpoint() { return ntripMountpoint; }
	public final String getTransRefSystem() { return transRefSystem; }
	public final TimeFormat getTimeFormat() { return timeFormat; }
	public final boolean isMockSet() { return mockSet; }
	public final boolean isTimeLocal() { return timeLocal; }
	public final boolean isTransLocalUse() { return transLocalUse; }
	public final boolean isTraceLog() { return objTraceLog; }
	public final boolean isDemoRequested() { return licDemoRequested; }
	public final UsbChipType getDeviceType() { return deviceType; }
	public final int getBaudrate() { return baudrate; }
	public final String getBluePairedAddr() { return bluePairedAddr; }
	public final String getBtlePairedAddr() { return btlePairedAddr; }
	public final String getTcpipHost() { return tcpipHost; }
	public final int getTcpipPort() { return tcpipPort; }
	public final String getSimuFileName() { return simuFileName; }

	/**
	 * Branches on the ordinal position of connectionType, not on named constants, so reordering
	 * InputSource's constants changes which branch runs. Ordinal 0, 2 and anything above 6 give
	 * "". With the initial field values, ordinal 3 yields "ppm10xx BT / zero - 115200", and
	 * ordinal 6 with host "gnss" and port 80 yields "gnss:80".
	 */
	public final String describeConnection() {
		int i = connectionType.ordinal();
		if (i == 1) {
			return simuDefault ? "demo.nmea" : simuFileName;
		} else if (i == 3) {
			String driver = deviceType == UsbChipType.DevZero ? "ppm10xx BT / zero" : "ppm10xx";
			return driver + " " + devicePath + " " + baudrate;
		} else if (i == 4) {
			return bluePairedName;
		} else if (i == 5) {
			return btlePairedName;
		} else if (i != 6) {
			return "";
		} else {
			return tcpipHost + ':' + tcpipPort;
		}
	}

	public final void load(Context context) {
		Intrinsics.checkNotNullParameter(context, "appCtx");

		// The default preferences are the same file the preference screens write.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Flags use getBoolean directly, and getBoolean throws ClassCastException if the key holds
		// another type; nothing in load() catches that.
		this.mockTiltDlgShown = prefs.getBoolean("mock_tilt_dlg_shown", false);
		this.objTraceLog = prefs.getBoolean("pref_obj_trace_log", false);
		// Any code PrefValueParser does not recognise becomes InputSource.Unknown, which
		// describeConnection() renders as "" unless that constant sits at ordinal 1 or 3 to 6.
		String raw = getStringPref(prefs, "pref_lvw_input", "simu");
		this.connectionType = PrefValueParser.parseConnectionType(raw);
		// A single flag chooses the chip type: true gives DevFTDI, and false or absent gives
		// DevZero.
		this.deviceType = prefs.getBoolean("pref_obj_usbd_10xx_gnss", false) ? UsbChipType.DevFTDI : UsbChipType.DevZero;
		this.baudrate = getIntPref(prefs, "pref_lvw_usbd_baudrate", 115200);

		this.bluePairedName = getStringPref(prefs, "pref_obj_blue_paired_name", "");
		this.bluePairedAddr = getStringPref(prefs, "pref_obj_blue_paired_addr", "");
		this.btlePairedName = getStringPref(prefs, "pref_obj_btle_paired_name", "");
		this.btlePairedAddr = getStringPref(prefs, "pref_obj_btle_paired_addr", "");
		this.simuDefault = prefs.getBoolean("pref_obj_simu_default", true);
		this.simuFileName = getStringPref(prefs, "pref_obj_simu_myfile_name", "");
		this.tcpipHost = getStringPref(prefs, "pref_obj_tcpip_hostname", "");
		this.tcpipPort = getIntPref(prefs, "pref_obj_tcpip_portnr", 80);
		// The default "off" and any unrecognised code both end up as FixMode.Off.
		this.fixMode = PrefValueParser.parseFixMode(getStringPref(prefs, "pref_lvw_online_trans", "off"));
		this.transLocalUse = prefs.getBoolean("pref_obj_trans_local_use", false);
		this.transRefSystem = getStringPref(prefs, "pref_obj_trans_ref_system", "");
		this.geoidUse = prefs.getBoolean("pref_obj_trans_geoid_use", false);
		this.geoidFile = getStringPref(prefs, "pref_obj_trans_geoid_file", "");
		this.antennaHeight = getFloatPref(prefs, "pref_obj_trans_antenna");

		// The fallback here is true, while the field starts as false, so after load() on empty
		// preferences offsetUse becomes true.
		this.offsetUse = prefs.getBoolean("pref_obj_trans_offset_use", true);
		this.offsetX = getFloatPref(prefs, "pref_obj_trans_offset_x");
		this.offsetY = getFloatPref(prefs, "pref_obj_trans_offset_y");
		this.offsetZ = getFloatPref(prefs, "pref_obj_trans_offset_z");

		this.ntripHost = getStringPref(prefs, "pref_ntrip_host", "");
		// The int is narrowed to short, so a stored port above 32767 comes out negative; for
		// example 40000 becomes -25536.
		this.ntripPort = (short) getIntPref(prefs, "pref_ntrip_port", 2101);
		this.ntripIsTls = prefs.getBoolean("pref_ntrip_is_tls", false);
		this.ntripMountpoint = getStringPref(prefs, "pref_ntrip_mountpoint", "");
		this.ntripUser = getStringPref(prefs, "pref_ntrip_user", "");
		this.ntripPassword = getStringPref(prefs, "pref_ntrip_password", "");
		this.ntripAutoConnect = prefs.getBoolean("pref_ntrip_auto_connect", false);
		this.ntripStopOnStatic = prefs.getBoolean("pref_ntrip_stop_on_static", false);
		this.ntripStopStaticLimit = getIntPref(prefs, "pref_ntrip_lvw_stop_static", 0);
		this.ntripReconnectTimeEnabled = prefs.getBoolean("pref_ntrip_reconnect_time", false);
		this.ntripReconnectTime = getIntPref(prefs, "pref_ntrip_lvw_reconnect_time", 0);
		this.ntripReconnectDistEnabled = prefs.getBoolean("pref_ntrip_reconnect_dist", false);
		this.ntripReconnectDist = getIntPref(prefs, "pref_ntrip_lvw_reconnect_dist", 0);
		this.ntripRtkFwdInUse = prefs.getBoolean("pref_ntrip_rtk_fwd_inuse", false);

		this.binaryUblox = prefs.getBoolean("pref_obj_binary_ublox", false);
		this.mockSet = prefs.getBoolean("pref_obj_mock_set", false);
		// The fallback "orthom" gives Orthometric, while the field starts as Ellipsoidal. Only
		// "local" and "orthom" are matched; every other stored string, blank included, yields
		// Ellipsoidal.
		String val = getStringPref(prefs, "pref_lvw_mock_alt", "orthom");
		this.mockAltitude = Intrinsics.areEqual(val, "local")
			? MockProvider.MockAltitude.LocalHeight
			: Intrinsics.areEqual(val, "orthom") ? MockProvider.MockAltitude.Orthometric : MockProvider.MockAltitude.Ellipsoidal;
		this.mockZeroIgnore = prefs.getBoolean("pref_obj_mock_zero_ignore", true);
		this.tiltDoMock = prefs.getBoolean("pref_obj_mock_zero_tilt", false);

		val = getStringPref(prefs, "pref_lvw_units_wgs84", "dms");
		// Only "deg" and "dgm" are matched; the default "dms" and any unknown code fall through to
		// DegMinSec.
		this.wgs84Units = Intrinsics.areEqual(val, "deg")
			? Angle.FmtUnit.Degree
			: Intrinsics.areEqual(val, "dgm") ? Angle.FmtUnit.DegMin : Angle.FmtUnit.DegMinSec;
		val = getStringPref(prefs, "pref_lvw_time_format", "hms24");
		// The default "hms24" is not compared explicitly; it and any unmatched code land on HMS24.
		this.timeFormat = Intrinsics.areEqual(val, "hm24")
			? TimeFormat.HM24
			: Intrinsics.areEqual(val, "hm12")
				? TimeFormat.HM12
				: Intrinsics.areEqual(val, "hms12") ? TimeFormat.HMS12 : TimeFormat.HMS24;

		this.timeLocal = prefs.getBoolean("pref_obj_time_local", false);
		this.licDemoRequested = prefs.getBoolean("pref_lic_demo_requested", false);
		this.debugMode = prefs.getBoolean("pref_obj_debug_mode", false);
		this.debugModePwd = getStringPref(prefs, "pref_debug_mode_pwd", "");
	}

	/**
	 * The fields are updated first, then both keys go into one editor. apply() updates the shared
	 * in-memory preferences at once and writes to disk in the background. The keys are the ones
	 * load() reads, so a later load() returns the same pair.
	 */
	public final void saveBtlePaired(PrefsActivity appCtx, String name, String addr) {
		Intrinsics.checkNotNullParameter(appCtx, "appCtx");

		this.btlePairedName = name;
		this.btlePairedAddr = addr;
		PreferenceManager.getDefaultSharedPreferences(appCtx).edit()
			.putString("pref_obj_btle_paired_name", name)
			.putString("pref_obj_btle_paired_addr", addr)
			.apply();
	}

	/**
	 * Writes only the file key that load() reads; the geoidUse flag is left as it is.
	 */
	public final void saveGeoidFile(Context appCtx, String file) {
		Intrinsics.checkNotNullParameter(appCtx, "appCtx");

		this.geoidFile = file;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appCtx).edit();
		editor.putString("pref_obj_trans_geoid_file", file);
		editor.apply();
	}
}
