/*
 * Holds GST position-error data and copies it to and from an Android Bundle, with each value
 * nullable to mean "not available". That data is UTC time, RMS deviation, error-ellipse axes and
 * orientation, and per-axis standard deviations. The jniSet* methods take a value plus an
 * availability flag and store null when the flag is false. save writes only non-null values under
 * prefixed keys, and load reads the same keys, with the time nested under its own "utc_" key
 * prefix. The companion create builds an instance from an Android Location by turning its accuracy
 * radii into capped per-axis deviations.
 */
package de.eltarix.lib.core.nmea

import android.location.Location
import android.os.Build
import android.os.Bundle

import de.eltarix.lib.utils.time.SimpleTime

import kotlin.math.sqrt

/**
 * Class for storing GST - GPS position deviation
 * Can be written to or retrieved from Bundle objects.
 * DeviationPos  - Position deviation combined from latitude and longitude deviation
 * DeviationLat  - Latitude  error (standard deviation)
 * DeviationLong - Longitude error (standard deviation)
 * DeviationAlt  - Altitude  error (standard deviation)
 */
data class GSTString(
    var utcTime: SimpleTime? = null,
    var deviationRMS: Float? = null,
    var deviationMajor: Float? = null,
    var deviationMinor: Float? = null,
    var deviationLat: Float? = null,
    var deviationLong: Float? = null,
    var deviationAlt: Float? = null,
    var majorDirection: Float? = null
) : NMEAString() {
    /**
     * Combines latitude and longitude error as the square root of their squared sum, so 3 and 4
     * give 5; null unless both are set.
     */
    val deviationPos: Float?
        get() {
            val dLat = deviationLat
            val dLong = deviationLong

            return if (dLat != null && dLong != null) {
                sqrt(dLong * dLong + dLat * dLat)
            } else null
        }

    /**
     * Returns only the superclass load result; the fields read here never change it.
     */
    override fun load(bundle: Bundle, prefix: String?): Boolean {
        val load = super.load(bundle, prefix)
        // The time is kept only when SimpleTime.load reports success; otherwise utcTime is null.
        utcTime = SimpleTime().let {
            if (!it.load(bundle, getBundleKey("utc_", prefix))) null else it
        }
        deviationRMS = getNullableFloat(getBundleKey("devrms", prefix), bundle, Float.MIN_VALUE)
        deviationMajor = getNullableFloat(getBundleKey("devmjr", prefix), bundle, Float.MIN_VALUE)
        deviationMinor = getNullableFloat(getBundleKey("devmin", prefix), bundle, Float.MIN_VALUE)
        deviationLat = getNullableFloat(getBundleKey("devlat", prefix), bundle, Float.MIN_VALUE)
        deviationLong = getNullableFloat(getBundleKey("devlng", prefix), bundle, Float.MIN_VALUE)
        deviationAlt = getNullableFloat(getBundleKey("devalt", prefix), bundle, Float.MIN_VALUE)
        majorDirection = getNullableFloat(getBundleKey("orient", prefix), bundle, Float.MIN_VALUE)
        return load
    }

    override fun save(bundle: Bundle, prefix: String?): Bundle {
        super.save(bundle, prefix)
        utcTime?.save(bundle, getBundleKey("utc_", prefix))
        deviationRMS?.let { bundle.putFloat(getBundleKey("devrms", prefix), it) }
        deviationMajor?.let { bundle.putFloat(getBundleKey("devmjr", prefix), it) }
        deviationMinor?.let { bundle.putFloat(getBundleKey("devmin", prefix), it) }
        deviationLat?.let { bundle.putFloat(getBundleKey("devlat", prefix), it) }
        deviationLong?.let { bundle.putFloat(getBundleKey("devlng", prefix), it) }
        deviationAlt?.let { bundle.putFloat(getBundleKey("devalt", prefix), it) }
        majorDirection?.let { bundle.putFloat(getBundleKey("orient", prefix), it) }
        return bundle
    }

    fun jniSetUtcTime(timeValue: Int, isAvailable: Boolean) {
        utcTime = if (isAvailable) SimpleTime(timeValue) else null
    }

    fun jniSetDevRms(devValue: Float, isAvailable: Boolean) {
        deviationRMS = if (isAvailable) devValue else null
    }

    fun jniSetDevMajor(devValue: Float, isAvailable: Boolean) {
        deviationMajor = if (isAvailable) devValue else null
    }

    fun jniSetDevMinor(devValue: Float, isAvailable: Boolean) {
        deviationMinor = if (isAvailable) devValue else null
    }

    fun jniSetDevLat(devValue: Float, isAvailable: Boolean) {
        deviationLat = if (isAvailable) devValue else null
    }

    fun jniSetDevLong(devValue: Float, isAvailable: Boolean) {
        deviationLong = if (isAvailable) devValue else null
    }

    fun jniSetDevAlt(devValue: Float, isAvailable: Boolean) {
        deviationAlt = if (isAvailable) devValue else null
    }

    fun jniSetMajorDir(dirValue: Float, isAvailable: Boolean) {
        majorDirection = if (isAvailable) dirValue else null
    }

    companion object {
        /**
         * Horizontal accuracy is split evenly over latitude and longitude as accuracy divided by
         * the square root of 2, so deviationPos gives the capped accuracy back. For example, 10 m
         * gives 7.07 on each axis and 10 for the combined value.
         */
        fun create(currentLoc: Location): GSTString {
            // Trim accuracy values to at most 49.9:
            val meterAccuracy = currentLoc.accuracy.coerceAtMost(49.9f)
            val geoInfo = GSTString()
            if (currentLoc.hasAccuracy()) {
                geoInfo.deviationLat = sqrt(meterAccuracy * meterAccuracy / 2f)
                geoInfo.deviationLong = geoInfo.deviationLat
            }
            // hasVerticalAccuracy and verticalAccuracyMeters exist only from API level 26 (Android
            // O), hence the version check before calling them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && currentLoc.hasVerticalAccuracy()) {
                geoInfo.deviationAlt = currentLoc.verticalAccuracyMeters.coerceAtMost(49.9f)
            }
            // Without a vertical accuracy, altitude error is estimated as 1.5 times the horizontal
            // one and capped again: 20 m gives 30, while 40 m gives 60 and is cut to 49.9. If the
            // location has neither accuracy, all three deviations stay null.
            if (geoInfo.deviationAlt == null && currentLoc.hasAccuracy()) {
                geoInfo.deviationAlt = (meterAccuracy * 1.5f).coerceAtMost(49.9f)
            }
            // Sets the inherited nmeaSource to User for every instance built by create.
            geoInfo.nmeaSource = NMEAString.NmeaSource.User

            return geoInfo
        }
    }
}
