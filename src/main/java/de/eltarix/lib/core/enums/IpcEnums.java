/*
 * Converts IPC groups between the Group enum and native integer codes, and holds the sub-group
 * constants for each group. Every sub-group constant is a distinct power of two within its group,
 * so a set of them can be OR-ed into one mask and tested with AND. The same values repeat across
 * groups: 1 is SUB_STATUS_INPUT_OPENED under Status but SUB_RAW_COM_PORT under RawData. A
 * sub-group mask therefore only means something together with the Group it belongs to.
 */
package de.eltarix.lib.core.enums;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * Wrapper for native IPC enums.
 **/
public final class IpcEnums {

    /**
     * IPC groups
     */
    public enum Group {
        /**
         * Declaration order matches native codes 0 to 5 in both conversions below, with Invalid as
         * 0 and as the fallback for unknown codes.
         */
        Invalid,
        Status,
        RawData,
        NMEA,
        RTCM,
        Command;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() { return entries; }
    }

    // Sub-grp None / All
    public static final long SUB_GRP_NONE = 0L;
    /**
     * 4294967295 is 2^32 − 1, all 32 low bits set, so it covers every flag below, the highest
     * being 32768 (bit 15); a long keeps this unsigned 32-bit value positive.
     */
    public static final long SUB_GRP_ALL = 4294967295L;

    // Sub-grp Status
    public static final long SUB_STATUS_INPUT_OPENED = 1L;
    public static final long SUB_STATUS_INPUT_CLOSED = 2L;
    public static final long SUB_STATUS_INPUT_FAILED_DEPRECATED = 4L;
    public static final long SUB_STATUS_NTRIP_OPENED = 8L;
    public static final long SUB_STATUS_NTRIP_CLOSED = 16L;
    public static final long SUB_STATUS_NTRIP_FAILED = 32L;
    public static final long SUB_STATUS_DATA_MISSING = 64L;
    public static final long SUB_STATUS_RTCM_REFSYS = 128L;
    public static final long SUB_STATUS_DEV_BAUDRATES = 256L;
    public static final long SUB_STATUS_NMEA_MISSING = 512L;

    // Sub-grp RawData
    public static final long SUB_RAW_COM_PORT = 1L;
    public static final long SUB_RAW_FILE = 2L;
    public static final long SUB_RAW_USB = 4L;
    public static final long SUB_RAW_BT_CLASSIC = 8L;
    public static final long SUB_RAW_TCPIP = 16L;
    public static final long SUB_RAW_ONBOARD = 32L;
    public static final long SUB_RAW_SEND_ECHO = 64L;
    public static final long SUB_RAW_FORMATTED = 128L;
    public static final long SUB_RAW_BT_LOWENERGY = 256L;

    // Sub-grp NMEA
    public static final long SUB_NMEA_NMEA = 1L;
    public static final long SUB_NMEA_GGA = 2L;
    public static final long SUB_NMEA_GLL_DEPRECATED = 4L;
    public static final long SUB_NMEA_GSA = 8L;
    public static final long SUB_NMEA_GSV = 16L;
    public static final long SUB_GSV_CYCLE = 32L;
    public static final long SUB_NMEA_GST = 64L;
    public static final long SUB_NMEA_ZDA = 128L;
    public static final long SUB_NMEA_RMC = 256L;
    public static final long SUB_NMEA_HDT = 512L;
    public static final long SUB_NMEA_PTL = 1024L;
    public static final long SUB_NMEA_NOV = 2048L;
    public static final long SUB_NMEA_UBX = 4096L;
    public static final long SUB_NMEA_QSZ = 8192L;
    public static final long SUB_NMEA_PPM = 16384L;
    public static final long SUB_NMEA_RBX = 32768L;

    // Sub-grp RTCM
    public static final long SUB_RTCM_RAW_DATA = 1L;
    public static final long SUB_RTCM_MSG_LIST = 2L;

    // Sub-grp Command
    public static final long SUB_CMD_SENT = 1L;
    public static final long SUB_CMD_ACK = 2L;
    public static final long SUB_CMD_NAK = 4L;
    public static final long SUB_CMD_BOARD_DETECTED = 8L;

    /**
     * The conversions below are instance methods, so callers reach them through this single
     * instance.
     */
    public static final IpcEnums INSTANCE = new IpcEnums();

    private IpcEnums() {
        // Private constructor
    }

    /**
     * Converts native enum value to app group enum value.
     *
     * @param nativeType The native value to convert
     * @return Matching app group value
     */
    public Group fromNativeEnum(int nativeType) {
        // Any code outside 1 to 5, including 0 and negatives, falls to Invalid rather than
        // throwing; for example 7 gives Invalid.
        return switch(nativeType) {
            case 1 -> Group.Status;
            case 2 -> Group.RawData;
            case 3 -> Group.NMEA;
            case 4 -> Group.RTCM;
            case 5 -> Group.Command;
            default -> Group.Invalid;
        };
    }

    /**
     * Converts app IPC group enum value to native value
     *
     * @param group IPC group value to convert
     * @return Matching native IPC group value
     */
    public int toNativeEnum(Group group) {
        // Rejects null with an exception naming 'group' before the switch is reached.
        Intrinsics.checkNotNullParameter(group, "group");

        // Round trip holds for 0 to 5: toNativeEnum(fromNativeEnum(3)) is 3, while an unknown code
        // such as 9 comes back as 0.
        return switch (group) {
            case Invalid -> 0;
            case Status -> 1;
            case RawData -> 2;
            case NMEA -> 3;
            case RTCM -> 4;
            case Command -> 5;
        };
    }
}
