/*
 * Builds two lookup tables indexed by enum ordinal, one for PowerSupply and one for TiltStatus.
 * Each listed constant gets a small case number starting at 1, and unlisted constants keep 0.
 */
package status.ui;

import de.eltarix.lib.core.nmea.PPMString;

/**
 * Switch tables for the {@link PPMString} power supply and tilt status enums.
 */
public abstract class PpmStringSwitchMaps {
    public static final int[] $SwitchMap$de$eltarix$lib$core$nmea$PPMString$PowerSupply;
    public static final int[] $SwitchMap$de$eltarix$lib$core$nmea$PPMString$TiltStatus;

    static {
        int[] powerSupplyMap = new int[PPMString.PowerSupply.values().length];
        // Each entry is set in its own try, so a constant missing at run time raises a
        // NoSuchFieldError that is swallowed. That slot then stays 0 instead of class
        // initialization failing.
        try {
            powerSupplyMap[PPMString.PowerSupply.Invalid.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            powerSupplyMap[PPMString.PowerSupply.Battery.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$de$eltarix$lib$core$nmea$PPMString$PowerSupply = powerSupplyMap;
        int[] tiltStatusMap = new int[PPMString.TiltStatus.values().length];
        try {
            tiltStatusMap[PPMString.TiltStatus.PowerOn.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            tiltStatusMap[PPMString.TiltStatus.Initialize.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            tiltStatusMap[PPMString.TiltStatus.Active.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$de$eltarix$lib$core$nmea$PPMString$TiltStatus = tiltStatusMap;
    }
}
