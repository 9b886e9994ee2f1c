/*
 * Defines the public contract of a content provider for GNSS data. It sets the authority and the
 * base content URI. For each data kind, a nested holder carries the column names, a single-item
 * MIME type, the URI path, a projection of all its columns and any fixed value strings. Each
 * holder builds its CONTENT_URI from the outer base URI. Every holder is a singleton with a
 * private constructor, and its getters return the same static objects as its public fields.
 */
package de.eltarix.lib.core.provider;

import android.content.ContentResolver;
import android.net.Uri;

public final class DataContract {

    /**
     * ContentResolver routes URIs carrying this authority to the provider declared with it, and
     * each CONTENT_URI below starts with it.
     */
    public static final String AUTHORITY = "de.eltarix.provider.gnssdata";

    public static final DataContract INSTANCE = new DataContract();

    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public final Uri getCONTENT_URI() {
        return CONTENT_URI;
    }

    /**
     * Defines data to serve GGA content.
     */
    public static final class DataGGA {

        /**
         * Column names of the single GGA row. LATITUDE, LONGITUDE, HEIGHT, HDOP and UTC_TIME reuse
         * texts that other holders also use, so only the URI tells those columns apart.
         */
        public static final String GPS_QUALITY = "gps_quality";
        public static final String LONGITUDE = "longitude";
        public static final String LATITUDE = "latitude";
        public static final String HEIGHT = "height";
        public static final String TRACKED_SATS = "tracked_sats";
        public static final String DGPS_AGE = "dgps_age";
        public static final String DGPS_STATION = "dgps_station";
        public static final String HDOP = "hdop";
        public static final String GEOID_HEIGHT = "geoid_height";
        public static final String UTC_TIME = "utc_time";

        /**
         * CURSOR_ITEM_BASE_TYPE makes this a single-row item type,
         * "vnd.android.cursor.item/de.eltarix.gga".
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/de.eltarix.gga";

        /**
         * Value strings under the GPS_QUALITY_ prefix, each with text equal to its suffix; for
         * example, GPS_QUALITY_RTK_FIXED is "RTK_FIXED", so compare against these constants rather
         * than typed literals.
         */
        public static final String GPS_QUALITY_UNDEFINED = "UNDEFINED";
        public static final String GPS_QUALITY_NO_FIX = "NO_FIX";
        public static final String GPS_QUALITY_GPS_FIX = "GPS_FIX";
        public static final String GPS_QUALITY_PPS_FIX = "PPS_FIX";
        public static final String GPS_QUALITY_DGPS_FIX = "DGPS_FIX";
        public static final String GPS_QUALITY_RTK_FIXED = "RTK_FIXED";
        public static final String GPS_QUALITY_RTK_FLOAT = "RTK_FLOAT";
        public static final String GPS_QUALITY_ESTIMATED = "ESTIMATED";
        public static final String GPS_QUALITY_MANUALMODE = "MANUALMODE";
        public static final String GPS_QUALITY_SIMULATION = "SIMULATION";
        public static final String GPS_QUALITY_ALMANAC = "ALMANAC";

        public static final DataGGA INSTANCE = new DataGGA();

        public static final Uri CONTENT_URI;

        /**
         * Holds all ten GGA column names in one fixed order.
         */
        public static final String[] PROJECTION = {
                DataContract.DataGGA.GPS_QUALITY,
                DataContract.DataGGA.LONGITUDE,
                DataContract.DataGGA.LATITUDE,
                DataContract.DataGGA.HEIGHT,
                DataContract.DataGGA.TRACKED_SATS,
                DataContract.DataGGA.DGPS_AGE,
                DataContract.DataGGA.DGPS_STATION,
                DataContract.DataGGA.HDOP,
                DataContract.DataGGA.GEOID_HEIGHT,
                DataContract.DataGGA.UTC_TIME
        };

        static {
            // Reading DataContract.INSTANCE forces the outer class to initialize first, so its
            // CONTENT_URI is already set when getCONTENT_URI is called here; every holder below
            // relies on the same ordering.
            CONTENT_URI = Uri.withAppendedPath(DataContract.INSTANCE.getCONTENT_URI(), "gga");
        }

        public final Uri getCONTENT_URI() {
            return CONTENT_URI;
        }

        /**
         * Hands out the shared static array itself, the same object as PROJECTION, to every
         * caller.
         */
        public final String[] getPROJECTION() {
            return PROJECTION;
        }

        private DataGGA() {}
    }

    /**
     * Defines data to serve GSA content.
     */
    public static final class DataGSA {

        /**
         * HDOP has the same text "hdop" as DataGGA.HDOP and is distinguished only by this holder's
         * URI ending in gsa.
         */
        public static final String PDOP = "pdop";
        public static final String HDOP = "hdop";
        public static final String VDOP = "vdop";

        /**
         * Item type vnd.android.cursor.item/de.eltarix.gsa, built the same way as the GGA type.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/de.eltarix.gsa";

        public static final DataGSA INSTANCE = new DataGSA();

        public static final Uri CONTENT_URI ;
        public static final String[] PROJECTION = {
                DataContract.DataGSA.PDOP,
                DataContract.DataGSA.HDOP,
                DataContract.DataGSA.VDOP
        };

        static {
            CONTENT_URI = Uri.withAppendedPath(DataContract.INSTANCE.getCONTENT_URI(), "gsa");
        }

        public final Uri getCONTENT_URI() {
            return CONTENT_URI;
        }

        public final String[] getPROJECTION() {
            return PROJECTION;
        }

        private DataGSA() {}
    }

    /**
     * Defines data to serve GST content.
     */
    public static final class DataGST {

        /**
         * Constant names differ from their column texts: DEVIATION_POS is "dev_pos" and
         * DEVIATION_ALT is "dev_alt", so queries must go through the constants.
         */
        public static final String DEVIATION_POS = "dev_pos";
        public static final String DEVIATION_ALT = "dev_alt";

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/de.eltarix.gst";

        public static final DataGST INSTANCE = new DataGST();

        public static final Uri CONTENT_URI ;
        public static final String[] PROJECTION = {
                DataContract.DataGST.DEVIATION_POS,
                DataContract.DataGST.DEVIATION_ALT
        };

        static {
            CONTENT_URI = Uri.withAppendedPath(DataContract.INSTANCE.getCONTENT_URI(), "gst");
        }

        public final Uri getCONTENT_URI() {
            return CONTENT_URI;
        }

        public final String[] getPROJECTION() {
            return PROJECTION;
        }

        private DataGST() {}
    }

    /**
     * Defines data to serve PTL content.
     */
    public static final class DataPTL {

        /**
         * HEIGHT repeats the text "height" of DataGGA.HEIGHT, and the two are told apart only by
         * URI.
         */
        public static final String EASTING = "easting";
        public static final String NORTHING = "northing";
        public static final String HEIGHT = "height";
        public static final String RTCM_FIX = "rtcm_fix";
        public static final String TRANS_ERROR = "trans_error";

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/de.eltarix.ptl";

        /**
         * Constants under the RTCM_FIX_ prefix; unlike the GPS_QUALITY_ values, their texts drop
         * the RTCM_ part, so RTCM_FIX_XY is "FIX_XY".
         */
        public static final String RTCM_FIX_OFF = "FIX_OFF";
        public static final String RTCM_FIX_XY = "FIX_XY";
        public static final String RTCM_FIX_XYZ = "FIX_XYZ";
        public static final String RTCM_FIX_Z = "FIX_Z";
        public static final String RTCM_FIX_SYS = "FIX_SYS";

        public static final DataPTL INSTANCE = new DataPTL();

        public static final Uri CONTENT_URI;

        public static final String[] PROJECTION = {
                DataContract.DataPTL.EASTING,
                DataContract.DataPTL.NORTHING,
                DataContract.DataPTL.HEIGHT,
                DataContract.DataPTL.RTCM_FIX,
                DataContract.DataPTL.TRANS_ERROR
        };

        static {
            CONTENT_URI = Uri.withAppendedPath(DataContract.INSTANCE.getCONTENT_URI(), "ptl");
        }

        public final Uri getCONTENT_URI() {
            return CONTENT_URI;
        }

        public final String[] getPROJECTION() {
            return PROJECTION;
        }

        private DataPTL() {}
    }

    /**
     * Defines data to serve RMC content.
     */
    public static final class DataRMC {

        /**
         * UTC_TIME, LATITUDE and LONGITUDE share their texts with DataGGA, so an RMC row is
         * recognised by the rmc URI, not by its column names.
         */
        public static final String UTC_TIME = "utc_time";
        public static final String NAV_STATUS = "nav_status";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String SPEED = "speed";
        public static final String COURSE = "course";
        public static final String VARIATION = "variation";

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/de.eltarix.rmc";

        public static final DataRMC INSTANCE = new DataRMC();

        public static final Uri CONTENT_URI ;
        public static final String[] PROJECTION = {
                DataContract.DataRMC.UTC_TIME,
                DataContract.DataRMC.NAV_STATUS,
                DataContract.DataRMC.LATITUDE,
                DataContract.DataRMC.LONGITUDE,
                DataContract.DataRMC.SPEED,
                DataContract.DataRMC.COURSE,
                DataContract.DataRMC.VARIATION
        };

        static {
            CONTENT_URI = Uri.withAppendedPath(DataContract.INSTANCE.getCONTENT_URI(), "rmc");
        }

        public final Uri getCONTENT_URI() {
            return CONTENT_URI;
        }

        public final String[] getPROJECTION() {
            return PROJECTION;
        }

        private DataRMC() {}
    }

    /**
     * Defines data to serve PPMS4 content.
     */
    public static final class DataPPMS4 {

        /**
         * Ten column names, listed in the same order in PROJECTION below.
         */
        public static final String AVAILABLE = "available";
        public static final String VERSION = "version";
        public static final String INPUT = "input";
        public static final String CPU_LOAD = "cpu_load";
        public static final String TEMPERATURE = "temperature";
        public static final String BATTERY_CAPA = "battery_capa";
        public static final String POWER_SUPPLY = "power_supply";
        public static final String TILT_STATUS = "tilt_status";
        public static final String HW_VERSION = "hw_version";
        public static final String FW_VERSION = "fw_version";

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/de.eltarix.ppms4";

        /**
         * TLS_INVALID and PWS_INVALID below share the text "INVALID", so that value alone cannot
         * tell which of the two groups it came from.
         */
        public static final String TLS_INVALID = "INVALID";
        public static final String TLS_INITIALIZE = "INITIALIZE";
        public static final String TLS_OFF = "OFF";
        public static final String TLS_POWERON = "POWERON";
        public static final String TLS_ACTIVE = "ACTIVE";

        public static final String PWS_INVALID = "INVALID";
        public static final String PWS_BATTERY = "BATTERY";
        public static final String PWS_EXTERN = "EXTERN";
        public static final String PWS_USB = "USB";
        public static final String PWS_ETHERNET = "ETHERNET";

        public static final DataPPMS4 INSTANCE = new DataPPMS4();

        public static final Uri CONTENT_URI;
        public static final String[] PROJECTION = {
                DataContract.DataPPMS4.AVAILABLE,
                DataContract.DataPPMS4.VERSION,
                DataContract.DataPPMS4.INPUT,
                DataContract.DataPPMS4.CPU_LOAD,
                DataContract.DataPPMS4.TEMPERATURE,
                DataContract.DataPPMS4.BATTERY_CAPA,
                DataContract.DataPPMS4.POWER_SUPPLY,
                DataContract.DataPPMS4.TILT_STATUS,
                DataContract.DataPPMS4.HW_VERSION,
                DataContract.DataPPMS4.FW_VERSION
        };

        static {
            CONTENT_URI = Uri.withAppendedPath(DataContract.INSTANCE.getCONTENT_URI(), "ppms4");
        }

        public final Uri getCONTENT_URI() {
            return CONTENT_URI;
        }

        public final String[] getPROJECTION() {
            return PROJECTION;
        }

        private DataPPMS4() {}
    }

    /**
     * Defines data to serve Status content.
     */
    public static final class DataStatus {

        /**
         * Four status column names, listed in the same order in PROJECTION below.
         */
        public static final String INPUT_TYPE = "input_type";
        public static final String DEV_CONNECTED = "dev_connected";
        public static final String NTRIP_CONNECTED = "ntrip_connected";
        public static final String PROCESSING_RTCM = "processing_rtcm";

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/de.eltarix.status";

        /**
         * Seven value strings whose text equals the constant name, so GPS_USB is "GPS_USB".
         */
        public static final String GPS_SIMULATION = "GPS_SIMULATION";
        public static final String GPS_ONBOARD = "GPS_ONBOARD";
        public static final String GPS_USB = "GPS_USB";
        public static final String GPS_BLUETOOTH = "GPS_BLUETOOTH";
        public static final String GPS_TCPIP = "GPS_TCPIP";
        public static final String GPS_SERIAL = "GPS_SERIAL";
        public static final String GPS_OFFLINE = "GPS_OFFLINE";

        public static final DataStatus INSTANCE = new DataStatus();

        public static final Uri CONTENT_URI ;
        public static final String[] PROJECTION = {
                DataContract.DataStatus.INPUT_TYPE,
                DataContract.DataStatus.DEV_CONNECTED,
                DataContract.DataStatus.NTRIP_CONNECTED,
                DataContract.DataStatus.PROCESSING_RTCM
        };

        static {
            CONTENT_URI = Uri.withAppendedPath(DataContract.INSTANCE.getCONTENT_URI(), "status");
        }

        public final Uri getCONTENT_URI() {
            return CONTENT_URI;
        }

        public final String[] getPROJECTION() {
            return PROJECTION;
        }

        private DataStatus() {}
    }

    private DataContract() {
        // Prevent instantiation of this class
    }
}
