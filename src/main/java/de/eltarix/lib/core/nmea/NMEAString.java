/*
 * Holds one NMEA sentence as text with its validity flag, checksum, error code and source, and
 * copies these into and out of an Android Bundle under keys that an optional prefix namespaces.
 * Native code fills an instance through the jni* setters, passing the source as an int and a
 * location as plain numbers. The Native singleton tests whether a native bitmask includes a given
 * NmeaType. The getNullable* helpers turn absent or default-valued Bundle entries into null.
 */
package de.eltarix.lib.core.nmea;

import android.os.Bundle;

import de.eltarix.lib.core.coord.CoordWGS84;
import de.eltarix.lib.tracelog.Logger;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

public class NMEAString {

    public static final Native Native = new Native();

    public NMEAString() {
        this(null, false, (short) 0, 0, NmeaSource.Ascii);
    }

    public NMEAString(String nmeaData, boolean valid, short checkSum, int errorCode, NmeaSource nmeaSource) {
        this.nmeaData = nmeaData;
        this.valid = valid;
        this.checkSum = checkSum;
        this.errorCode = errorCode;
        this.nmeaSource = nmeaSource;
    }

    /**
     * Prefix "gps." with key "nmea" gives "gps.nmea", and a null prefix leaves the key as is, so
     * distinct prefixes let several instances share one Bundle.
     */
    public final String getBundleKey(String key, String prefix) {
        return prefix != null ? prefix.concat(key) : key;
    }

    /**
     * Overwrites every field from the Bundle, using the constructor defaults for missing keys.
     * Returns true only if the "valid" key exists; save always writes it, so false means nothing
     * was saved under this prefix.
     */
    public boolean load(Bundle bundle, String prefix) {
        nmeaData = getNullableString(getBundleKey("nmea", prefix), bundle);
        valid = bundle.getBoolean(getBundleKey("valid", prefix), false);
        checkSum = bundle.getShort(getBundleKey("cksum", prefix), (short) 0);
        errorCode = bundle.getInt(getBundleKey("error", prefix), 0);
        NmeaSource source;
        // A missing key yields the empty default, which matches no constant, so valueOf throws and
        // the source becomes Ascii, as it does for any unknown name.
        try {
            source = NmeaSource.valueOf(bundle.getString(getBundleKey("nmsrc", prefix), ""));
        } catch (Exception ex) {
            source = NmeaSource.Ascii;
        }
        nmeaSource = source;
        return bundle.containsKey(getBundleKey("valid", prefix));
    }

    /**
     * The source is stored by its enum name and parsed back by load with valueOf, so a renamed
     * NmeaSource constant loads as Ascii. Returns the given Bundle for chaining.
     */
    public Bundle save(Bundle bundle, String prefix) {
        String data = this.nmeaData;
        if (data != null) {
            // only store existing data
            bundle.putString(getBundleKey("nmea", prefix), data);
        }
        bundle.putBoolean(getBundleKey("valid", prefix), valid);
        bundle.putShort(getBundleKey("cksum", prefix), checkSum);
        bundle.putInt(getBundleKey("error", prefix), errorCode);
        bundle.putString(getBundleKey("nmsrc", prefix), nmeaSource.toString());

        return bundle;
    }

    public final String getNmeaData() {
        return nmeaData;
    }

    public final void setNmeaData(String nmeaData) {
        this.nmeaData = nmeaData;
    }

    public final boolean getValid() {
        return valid;
    }

    public final void setValid(boolean valid) {
        this.valid = valid;
    }

    public final short getCheckSum() {
        return checkSum;
    }

    public final void setCheckSum(short checkSum) {
        this.checkSum = checkSum;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public final NmeaSource getNmeaSource() {
        return nmeaSource;
    }

    public final void setNmeaSource(NmeaSource nmeaSource) {
        this.nmeaSource = nmeaSource;
    }

    // --------------------------------------------------------------------------------------------
    // Private class internals
    // --------------------------------------------------------------------------------------------
    private String nmeaData;
    private boolean valid;
    private short checkSum;
    private int errorCode;
    private NmeaSource nmeaSource;

    /**
     * Trims the stored text and returns null if the key is absent or nothing remains, so "  $GPGGA
     * " gives "$GPGGA" and "   " gives null.
     */
    public final String getNullableString(String key, Bundle bundle) {
        String value;
        if (bundle.containsKey(key)) {
            value = StringsKt.trim((CharSequence) bundle.getString(key, "")).toString();
        } else {
            value = null;
        }
        return (value != null && value.length() != 0) ? value : null;
    }

    /**
     * Returns null when the key is absent or the stored value equals defaultValue, so a stored 0
     * with default 0 reads as null; the short and byte versions below keep the same rule.
     */
    public final Integer getNullableInt(String key, Bundle bundle, int defaultValue) {
        Integer value;
        if (bundle.containsKey(key)) {
            value = bundle.getInt(key, defaultValue);
        } else {
            value = null;
        }
        return (value == null || value.intValue() != defaultValue) ? value : null;
    }

    public final Short getNullableShort(String key, Bundle bundle, short defaultValue) {
        Short value;
        if (bundle.containsKey(key)) {
            value = bundle.getShort(key, defaultValue);
        } else {
            value = null;
        }
        return (value != null && value.shortValue() == defaultValue) ? null : value;
    }

    public final Byte getNullableByte(String key, Bundle bundle, byte defaultValue) {
        Byte value;
        if (bundle.containsKey(key)) {
            value = bundle.getByte(key, defaultValue);
        } else {
            value = null;
        }
        return (value != null && value.byteValue() == defaultValue) ? null : value;
    }

    /**
     * Unlike the other helpers, treats every value at or below defaultValue as absent: with
     * default 0f, 2.5f is returned but 0f and -1f give null. A stored NaN fails the <= test and is
     * returned.
     */
    public final Float getNullableFloat(String key, Bundle bundle, float defaultValue) {
        Float value;
        if (bundle.containsKey(key)) {
            value = bundle.getFloat(key, defaultValue);
        } else {
            value = null;
        }
        return (value != null && !(value.floatValue() <= defaultValue)) ? value : null;
    }

    // --------------------------------------------------------------------------------------------
    // JNI support definitions and methods
    // --------------------------------------------------------------------------------------------

    public enum NmeaType {
        Nmea,
        Gga,
        Gsa,
        Gsv,
        Gst,
        Zda,
        Rmc,
        Hdt,
        Ptl,
        Nov,
        Ubx,
        Qsz,
        Rbx,
        PmS4
    }

    public enum NmeaSource {
        User,
        Ascii,
        Binary
    }

    public enum SatSystem {
        Unknown,
        Gps,
        Glonass,
        Sbas,
        Galileo,
        Beidou,
        Qzss,
        Irnss
    }

    /**
     * 0 maps to User, 2 to Binary, and 1 or any other value to Ascii, the same fallback load uses.
     */
    public final void jniSetNmeaSource(int intValue) {
        switch (intValue) {
            case 0:
                nmeaSource = NmeaSource.User;
                break;
            case 2:
                nmeaSource = NmeaSource.Binary;
                break;
            default:
                nmeaSource = NmeaSource.Ascii;
                break;
        }
    }

    /**
     * Not final, so a subclass can override it to receive positions; here the value is only
     * logged. It gets null when the four-value overload is called with valid false.
     */
    public void jniSetLocation(CoordWGS84 wgs) {
        Logger.INSTANCE.v("Not implemented: " + wgs);
    }

    /**
     * Builds a CoordWGS84 only when valid is true and otherwise passes null, so the overridable
     * overload sees either a full coordinate or nothing.
     */
    public final void jniSetLocation(double latitude, double longitude, double height, boolean valid) {
        if (valid) {
            jniSetLocation(new CoordWGS84(latitude, longitude, height));
        } else {
            jniSetLocation(null);
        }
    }

    public static final class Native {
        private Native() {}

        /**
         * Each type sits one bit above its enum ordinal: Gga maps to 2, giving bitmask 4, so a
         * mask of 6 (binary 110) contains Nmea and Gga. Bit 0 is never tested.
         */
        public final boolean maskContainsType(int mask, NmeaType nmeaType) {
            int natBinaryVal = toNativeOrdinal(nmeaType);
            int bitmask = 1 << natBinaryVal;
            return (mask & bitmask) != 0;
        }

        /* bit position of the type within the native type mask */
        private final int toNativeOrdinal(NmeaType nmeaType) {
            // The default is reached only if NmeaType gains a constant with no case here; a null
            // type throws NullPointerException at the switch instead.
            switch (nmeaType) {
                case Nmea:
                    return 1;
                case Gga:
                    return 2;
                case Gsa:
                    return 3;
                case Gsv:
                    return 4;
                case Gst:
                    return 5;
                case Zda:
                    return 6;
                case Rmc:
                    return 7;
                case Hdt:
                    return 8;
                case Ptl:
                    return 9;
                case Nov:
                    return 10;
                case Ubx:
                    return 11;
                case Qsz:
                    return 12;
                case Rbx:
                    return 13;
                case PmS4:
                    return 14;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }
}
