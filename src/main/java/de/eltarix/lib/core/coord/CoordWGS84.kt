package de.eltarix.lib.core.coord

import android.os.Bundle
import de.eltarix.lib.utils.ext.equalsDelta
import java.util.Locale

/**
 * Geographic coordinate based on the WGS84 datum. Angular values are stored as radian.
 * @param latitude the angle on earth's surface orthogonal to the equator.
 * @param longitude the angle on earth's surface parallel to the equator.
 * @param altitude the optional altitude
 */
data class CoordWGS84 @JvmOverloads constructor(var latitude: Double = 0.0, var longitude: Double = 0.0,var altitude : Double? = null, var errorCode : Int = 0) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CoordWGS84) return false
        if (errorCode != other.errorCode) return false
        // Angles are radians, so 1e-12 is a very tight tolerance. Altitude is compared with the
        // same tolerance below.
        if (!latitude.equalsDelta(other.latitude, 1e-12)) return false
        if (!longitude.equalsDelta(other.longitude, 1e-12)) return false
        // Two missing altitudes count as equal, but a missing one never equals a present one.
        if (altitude == null && other.altitude == null) return true
        if (altitude == null || other.altitude == null) return false
        return altitude!!.equalsDelta(other.altitude!!, 1e-12)
    }

    /**
     * This override of the default method is far away from the original usage of hashCode. But you shouldn't use this object as key, so...
     * @return returns a simple hash code composed of the error code and the bit representation of the double attributes (s. equals method)
     */
    override fun hashCode(): Int {
        var result = errorCode
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        // A null altitude contributes 0 to the hash.
        result = 31 * result + (altitude?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Angles are printed in degrees
        var out = if (altitude == null) String.format(Locale.US, "CoordWGS84(%.6f°,%.6f°,NULL)", Angle(latitude).deg, Angle(longitude).deg)
        else String.format(Locale.US, "CoordWGS84(%.6f°,%.6f°,%.3fm)", Angle(latitude).deg, Angle(longitude).deg, altitude)
        // The error code is appended only when nonzero, in hex: 255 prints as " [0xFF]".
        if (errorCode != 0) out += String.format(" [0x%X]", errorCode)
        return out
    }

    /**
     * Copies from the given another object of CoordWGS84 into this.
     */
    fun assign(coord: CoordWGS84) {
        this.errorCode = coord.errorCode
        this.longitude = coord.longitude
        this.latitude = coord.latitude
        this.altitude = coord.altitude
    }

    /**
     * Returns a copy of this coordinate
     * @return A new object with same geographic and altitude coordinates
     */
    fun clone() : CoordWGS84 {
        return CoordWGS84(latitude, longitude, altitude, errorCode)
    }

    fun load(bundle: Bundle, prefix : String? = null) : Boolean {
        this.errorCode = bundle.getInt(if (prefix == null) "err" else prefix + "err", 0)
        // Validity depends only on the error key being present, not on phi, lam or alt.
        val valid = bundle.containsKey(if (prefix == null) "err" else prefix + "err")
        // A missing alt key restores altitude as null rather than 0.0, so an optional altitude
        // survives a save/load round trip.
        this.altitude = if (bundle.containsKey(if (prefix == null) "alt" else prefix + "alt")) bundle.getDouble(if (prefix == null) "alt" else prefix + "alt", 0.0) else null
        // Latitude and longitude are stored under "phi" and "lam", in radians, and default to 0.0
        // when absent.
        this.latitude = bundle.getDouble(if (prefix == null) "phi" else prefix + "phi", 0.0)
        this.longitude = bundle.getDouble(if (prefix == null) "lam" else prefix + "lam", 0.0)
        return valid
    }

    fun save(bundle: Bundle, prefix : String? = null) {
        bundle.putInt(if (prefix == null) "err" else prefix + "err", this.errorCode)
        bundle.putDouble(if (prefix == null) "phi" else prefix + "phi", this.latitude)
        bundle.putDouble(if (prefix == null) "lam" else prefix + "lam", this.longitude)
        // Altitude is written only when present, so load can tell "no altitude" from 0.0.
        if (this.altitude != null) bundle.putDouble(if (prefix == null) "alt" else prefix + "alt", this.altitude!!)
    }

    /**
     * Sets geographic and altitude coordinate and errorCode all at once
     * @param latitude s. class member
     * @param longitude s. class member
     * @param altitude s. class member
     * @param errorCode s. class member
     */
    fun set(latitude: Double, longitude: Double, altitude: Double, errorCode: Int) {
        // This always leaves altitude non-null. Clearing it means setting the property to null.
        this.errorCode = errorCode
        this.longitude = longitude
        this.latitude = latitude
        this.altitude = altitude
    }
}
