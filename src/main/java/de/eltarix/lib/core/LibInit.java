/*
 * Starts the native core library. It loads the shared library, routes logging through a native
 * logger, and registers the calling package with the native side. It then chooses a UI language
 * from the device country and passes it on. initialize returns false only when the native side
 * rejects the package, and in that case no language is set and logging stays verbose.
 */
package de.eltarix.lib.core;

import de.eltarix.lib.shared.jni.JniLogger;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.lib.tracelog.TraceLog;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class LibInit {

	public static final LibInit INSTANCE = new LibInit();

	public enum Packages {
		GPSConnector, PPMCommander, PPMConnector,
		InternalTest
	}

	public final boolean initialize(final Packages pkgIdent) {
		Intrinsics.checkNotNullParameter(pkgIdent, "pkgIdent");

		// Load the native library.
		System.loadLibrary("CoreLib-6.2.7.3");

		// Startup logging.
		Logger logger = Logger.INSTANCE;
		// Verbose logging covers the startup steps and is lowered to Error once initialization has
		// passed.
		logger.useNativeLogger(new JniLogger(), TraceLog.LogLevel.Verbose);

		// Pass the package to the native library.
		if (!jniSetPackage(pkgIdent.toString())) {
			return false;
		}

		// Map the country to a supported language (default: English).
		String country = Locale.getDefault().getCountry();
		Intrinsics.checkNotNullExpressionValue(country, "getCountry(...)");
		// Upper-casing with Locale.ROOT keeps the result independent of the device locale's own
		// case rules.
		String upperCase = country.toUpperCase(Locale.ROOT);
		Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase(Locale.ROOT)");
		String lang;
		// The switch dispatches on the string hash and then confirms with equals, so a different
		// code that shares a hash falls back to "en". For example, "ch" becomes "CH", which gives
		// "de", and "US" reaches the default and gives "en".
		switch (upperCase.hashCode()) {
			case 2099:
				if (upperCase.equals("AT")) {
					lang = "de";
					break;
				}
				lang = "en";
				break;
			case 2149:
				if (upperCase.equals("CH")) {
					lang = "de";
					break;
				}
				lang = "en";
				break;
			case 2177:
				if (upperCase.equals("DE")) {
					lang = "de";
					break;
				}
				lang = "en";
				break;
			case 2222:
				if (upperCase.equals("ES")) {
					lang = "es";
					break;
				}
				lang = "en";
				break;
			case 2252:
				if (upperCase.equals("FR")) {
					lang = "fr";
					break;
				}
				lang = "en";
				break;
			case 2347:
				if (upperCase.equals("IT")) {
					lang = "it";
					break;
				}
				lang = "en";
				break;
			case 2429:
				if (upperCase.equals("LI")) {
					lang = "de";
					break;
				}
				lang = "en";
				break;
			default:
				lang = "en";
				break;
		}
		logger.d("country: ".concat(lang));
		logger.setLogLevel(TraceLog.LogLevel.Error);

		jniSetLanguage(lang);
		return true;
	}

	private native boolean jniSetPackage(String ident);

	private native void jniSetLanguage(String lang);

	private LibInit() {

	}
}
