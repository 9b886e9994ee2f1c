package de.eltarix.lib.tracelog;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Small collection of data to identify this device.
 *
 */
public final class Idents {

	/**
	 * Singleton - can not be instantiated.
	 */
	private Idents() { }

	/**
	 * Simple operating system description.
	 *
	 * @return "<os-Name>#<architecture>#<version>#<model>#Android-Ver <Android os-Version>#"
	 */
	public static String getOpSystem() {
		final String osName = System.getProperty("os.name");
		final String osVers = System.getProperty("os.version");
		final String osArch = System.getProperty("os.arch");
		// System properties may be null, so fallbacks keep all five '#'-separated fields. Note
		// that the architecture comes before the version, e.g.
		// "Linux#aarch64#4.14#Model#Android-Ver 11#".
		return  (null != osName ? osName : "ANDROID") + '#' +
				(null != osArch ? osArch : "ARM") + '#' +
				(null != osVers ? osVers : "OS") + '#' +
				Build.MODEL +
				"#Android-Ver " + Build.VERSION.RELEASE + '#';
	}

	/**
	 * Returns a machine ID, which was created from a Settings value and the hardware system.
	 *
	 * @param crv The content-resolver instance
	 * @return <part of Android-ID>-<part of hardware> in upper case, or an empty string if invalid
	 */
	@SuppressLint("HardwareIds")
	public static String getMachineId(final ContentResolver crv) {
		// Default part, if the "Android ID" is not available
		String androidIdent= "12345678-BAADBEEF-";
		String hardwareIdent;
		try {
			// The part of the "Android ID"
			String androidId = Settings.Secure.getString(crv, Settings.Secure.ANDROID_ID);
			// If no Android ID is available, the default first part is kept.
			if (null != androidId) {
				Logger.INSTANCE.v("AndroidId: %s", androidId);

				// Append ID to at least 16 characters
				if (16 > androidId.length()) {
					// Padding to 16 characters keeps substring(0, 8) in range, e.g. "abc" becomes
					// "abc9999999999999", which gives "abc99999-99999999-". Longer IDs keep all
					// characters after the 8th in the second group.
					final StringBuilder sb= new StringBuilder(androidId);
					while (16 > sb.length()) {
						sb.append('9');
					}
					androidId= sb.toString();
				}

				// Convert to "uuid" form - xxxxxxxx-yyyyyyyy
				androidIdent= androidId.substring(0, 8) + '-' +
						androidId.substring(8) + '-';
			}

			// The part of the hardware
			final String manu= !Build.MANUFACTURER.equals("unknown") &&
					!Build.MANUFACTURER.isEmpty() ? Build.MANUFACTURER : "BEEF";
			final String modl= !Build.MODEL.equals("unknown") &&
					!Build.MODEL.isEmpty() ? Build.MODEL : "BAAD";
			// The hex hash has 1 to 8 digits and is padded on the right to 8, e.g. "1a2b" becomes
			// "1a2bCCCC". A negative hash already has 8 digits.
			final StringBuilder sb= new StringBuilder(Integer.toHexString((manu + modl).hashCode()));
			while (8 > sb.length()) {
				sb.append('C');
			}
			hardwareIdent= sb + "-";

			// ... sometimes the Handy ID is interesting as well.
			final String machId= Build.HARDWARE;
			if (!machId.equals("unknown") &&
					!machId.isEmpty()) {
				// The same padding, with 'D', e.g. "f3" becomes "f3DDDDDD".
				final StringBuilder sb2= new StringBuilder(Integer.toHexString(machId.hashCode()));
				while (8 > sb2.length()) {
					sb2.append('D');
				}
				hardwareIdent+= sb2;
			} else {
				hardwareIdent+= "87654321";
			}
		} catch (Exception exc) {
			Logger.INSTANCE.ex(exc);
			// Any failure above replaces the whole hardware part with its fallback. The Android
			// part keeps whatever was set before the failure.
			hardwareIdent= "BEEFBAAD-87654321";
		}

		// Create machine ID
		final String jointId= androidIdent + hardwareIdent;
		// Locale.ROOT keeps the upper-casing independent of the device language.
		String appId= jointId.toUpperCase(Locale.ROOT);
		// This string is the default Android part followed by the exception fallback. It is
		// reported as invalid by returning an empty string.
		if (appId.equals("12345678-BAADBEEF-BEEFBAAD-87654321")) {
			Logger.INSTANCE.e("Invalid Machine ID");
			appId= "";
		} else {
			Logger.INSTANCE.v("Machine ID: %s", appId);
		}

		return appId;
	}
	/*	#################### 		Constants 	######################	*/

	/**
	 * The static singleton instance of this object.
	 */
	public static final Idents INSTANCE = new Idents();
}
