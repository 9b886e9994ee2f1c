/*
 * Builds, once when the class is initialised, int tables that map an enum constant's ordinal to a
 * case number used by switch statements. Entries left unset stay 0, which matches no case. For
 * example, MockAltitude.Ellipsoidal's slot holds 2. The FixMode table marks only Off, with 1, and
 * is kept in $SwitchMap$w5$b_2. The MockAltitude table marks Orthometric, Ellipsoidal and
 * LocalHeight with 1, 2 and 3.
 */
package app.prefs;

import de.eltarix.lib.core.enums.RtcmEnums;
import de.eltarix.lib.core.mock.MockProvider;

/**
 * Ordinal lookup tables used by enum switches.
 */
public abstract class EnumSwitchMaps {
	public static final int[] $SwitchMap$w5$b_2;
	public static final int[] $SwitchMap$de$eltarix$lib$core$mock$MockProvider$MockAltitude;

	static {
		int[] sourceMap = new int[InputSource.values().length];
		try {
			sourceMap[1] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			InputSource source = InputSource.Unknown;
			sourceMap[3] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			InputSource source = InputSource.Unknown;
			sourceMap[4] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			InputSource source = InputSource.Unknown;
			sourceMap[5] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			InputSource source = InputSource.Unknown;
			sourceMap[6] = 5;
		} catch (NoSuchFieldError e) {
		}
		int[] fixModeMap = new int[RtcmEnums.FixMode.values().length];
		// Each lookup sits in its own try, so a constant missing from the runtime enum, which
		// raises NoSuchFieldError, leaves only that slot at 0 and the rest of the table is still
		// built.
		try {
			fixModeMap[RtcmEnums.FixMode.Off.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		$SwitchMap$w5$b_2 = fixModeMap;
		int[] altitudeMap = new int[MockProvider.MockAltitude.values().length];
		try {
			altitudeMap[MockProvider.MockAltitude.Orthometric.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			altitudeMap[MockProvider.MockAltitude.Ellipsoidal.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			altitudeMap[MockProvider.MockAltitude.LocalHeight.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		$SwitchMap$de$eltarix$lib$core$mock$MockProvider$MockAltitude = altitudeMap;
	}
}
