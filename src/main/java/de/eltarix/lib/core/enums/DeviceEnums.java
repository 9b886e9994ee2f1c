package de.eltarix.lib.core.enums;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * Wrapper for native device enums
 */
public final class DeviceEnums {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final DeviceEnums INSTANCE = new DeviceEnums();

    /**
     * Device data sources; native values are 0 (Offline) up to 8 (SendEcho)
     * in declaration order.
     */
    public enum Source {
        Offline,
        ComPort,
        File,
        USB,
        BtClassic,
        BtLowEnergy,
        TcpIp,
        OnBoardGPS,
        SendEcho;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() { return entries; }
    }

    private DeviceEnums() {
        // Private constructor
    }

    /**
     * Convert native value to ENUM class.
     *
     * @param nativeType The native value to convert
     * @return Matching ENUM value
     */
    public static Source fromNativeEnum(int nativeType) {

        // Every value outside 1..8, including 0 and negative values, maps to Offline, so an
        // unknown native source never throws.
        return switch (nativeType) {
            case 1 -> Source.ComPort;
            case 2 -> Source.File;
            case 3 -> Source.USB;
            case 4 -> Source.BtClassic;
            case 5 -> Source.BtLowEnergy;
            case 6 -> Source.TcpIp;
            case 7 -> Source.OnBoardGPS;
            case 8 -> Source.SendEcho;
            default -> Source.Offline;
        };
    }

    /**
     * Convert to native enum value.
     *
     * @param devSource The value to convert
     * @return Matching native value
     */
    public static int toNativeEnum(Source devSource) {
        Intrinsics.checkNotNullParameter(devSource, "devSource");

        // Must stay the exact inverse of fromNativeEnum. The switch has no default, so adding a
        // Source constant without a case here fails to compile.
        return switch (devSource) {
            case Offline -> 0;
            case ComPort -> 1;
            case File -> 2;
            case USB -> 3;
            case BtClassic -> 4;
            case BtLowEnergy -> 5;
            case TcpIp -> 6;
            case OnBoardGPS -> 7;
            case SendEcho -> 8;
        };
    }
}
