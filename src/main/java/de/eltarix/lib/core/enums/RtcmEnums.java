package de.eltarix.lib.core.enums;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

/**
 * Wrapper for native RTCM enums
 */
public final class RtcmEnums {

    public static final RtcmEnums INSTANCE = new RtcmEnums();

    public enum FixMode {
        Off,
        XYZ,
        XY,
        Z,
        System;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() { return entries; }
    }

    public enum TransMode {
        Off,
        RtcmFix,
        RtcmSys,
        UserFix,
        UserSys;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() { return entries; }
    }

    private RtcmEnums() {
        // Private constructor
    }

    /**
     * Converts native 'FixMode' enum value into Java.
     *
     * @param nativeType The native value to convert
     * @return Matching Java value
     */
    public static FixMode fromNativeFixMode(int nativeType) {
        // Native 0 and any unknown value fall back to Off.
        return switch(nativeType) {
            case 1 -> FixMode.XYZ;
            case 2 -> FixMode.XY;
            case 3 -> FixMode.Z;
            case 4 -> FixMode.System;
            default -> FixMode.Off;
        };
    }

    /**
     * Get 'FixMode' value by its name.
     *
     * @param fixMode Name of corresponding 'FixMode' enum value
     * @return Corresponding 'FixMode' enum value on success, 'null' otherwise
     */
    public static FixMode jniGetFixMode(String fixMode) {
        // Stays null for a null name, for a name the check below rejects, or for a name that
        // matches no constant. valueOf matches exactly and is case-sensitive, so "xy" gives null,
        // not XY.
        FixMode modeEnum = null;
        if ((fixMode != null) && !StringsKt.isBlank(fixMode)) {
            try {
                modeEnum = FixMode.valueOf(fixMode);
            } catch (Exception exc) {
                // Suppress exception and return null
            }
        }
        return modeEnum;
    }

    /**
     * Convert to native 'FixMode' enum value.
     *
     * @param fixMode The value to convert
     * @return Matching native value
     */
    public static int toNativeFixMode(FixMode fixMode) {
        Intrinsics.checkNotNullParameter(fixMode, "fixMode");

        // Native numbering follows declaration order, Off = 0 through System = 4. Keep it in step
        // with fromNativeFixMode.
        return switch(fixMode) {
            case Off -> 0;
            case XYZ -> 1;
            case XY -> 2;
            case Z -> 3;
            case System -> 4;
        };
    }

    /**
     * Convert to native 'TransMode' enum value.
     *
     * @param transMode The value to convert
     * @return Matching native value
     */
    public static int toNativeTransMode(TransMode transMode) {
        Intrinsics.checkNotNullParameter(transMode, "transMode");

        // Native numbering follows declaration order, Off = 0 through UserSys = 4.
        return switch(transMode) {
            case Off -> 0;
            case RtcmFix -> 1;
            case RtcmSys -> 2;
            case UserFix -> 3;
            case UserSys -> 4;
        };
    }
}
