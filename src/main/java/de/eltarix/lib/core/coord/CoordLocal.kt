package de.eltarix.lib.core.coord

import android.os.Bundle
import de.eltarix.lib.core.units.Units
import de.eltarix.lib.utils.ext.equalsDelta
import java.util.Locale

/**
 * Local cartesian 2.5D coordinate (easting, northing, altitude) with an error code.
 */
data class CoordLocal @JvmOverloads constructor(var easting: Double = 0.0, var northing: Double = 0.0, var altitude : Double = 0.0, var errorCode : Int = 0) {

    enum class Attribute {
        Easting,
        Northing,
        Altitude
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CoordLocal) return false
        // Equal means the same errorCode and all three components within 1e-6 of each other as
        // judged by equalsDelta.
        return (errorCode == other.errorCode) && easting.equalsDelta(other.easting, 1e-6) && northing.equalsDelta(other.northing, 1e-6) && altitude.equalsDelta(other.altitude, 1e-6)
    }

    /**
     * This override of the default method is far away from the original usage of hashCode. But you shouldn't use this object as key, so...
     * @return returns a simple hash code composed of the error code and the bit representation of the double attributes (see equals method)
     */
    override fun hashCode(): Int {
        var result = errorCode
        result = 31 * result + easting.hashCode()
        result = 31 * result + northing.hashCode()
        result = 31 * result + altitude.hashCode()
        return result
    }

    override fun toString(): String {
        // Locale.US keeps a dot as the decimal separator on any device locale, with three decimals
        // per component.
        var out = String.format(Locale.US, "CoordLocal(%.3f,%.3f,%.3f)", easting, northing, altitude)
        // The error code is appended only when nonzero, in hex: 255 prints as " [0xFF]".
        if (errorCode != 0) out += String.format(" [0x%X]", errorCode)
        return out
    }

    /**
     * Copies from the given another object of CoordLocal into this.
     */
    fun assign(coord: CoordLocal) {
        // Overwrites every field, including errorCode, from the given coordinate.
        this.errorCode = coord.errorCode
        this.northing = coord.northing
        this.easting = coord.easting
        this.altitude = coord.altitude
    }

    /**
     * Returns a copy of this coordinate
     * @return A new object with same local coordinates
     */
    fun clone() : CoordLocal {
        return CoordLocal(easting, northing, altitude, errorCode)
    }

    /**
     * decimals goes straight into the format pattern, so it must be zero or more. For example, 2
     * with metres builds "%.2fm".
     */
    fun getFormatted(attrib: Attribute, fmtUnit: Units.Length, decimals: Int): String {
        var flatDistance = when (attrib) {
            Attribute.Easting -> easting
            Attribute.Northing -> northing
            Attribute.Altitude -> altitude
        }
        var unitText = "m"
        // Only Foot and FootUS are converted. Any other unit prints the stored value unchanged
        // with an "m" suffix, so a new unit needs its own branch here.
        when(fmtUnit) {
            Units.Length.Foot -> { flatDistance = Units.meterToUnit(Units.Length.Foot, flatDistance); unitText = "ft" }
            Units.Length.FootUS -> { flatDistance = Units.meterToUnit(Units.Length.FootUS, flatDistance); unitText = "ft" }
            else -> {}
        }
        return String.format(Locale.US, "%.${decimals}f$unitText", flatDistance)
    }

    fun load(bundle: Bundle, prefix : String? = null, defaultValue: Double = 0.0) : Boolean {
        // Keys are "err", "est", "nor" and "alt", prefixed when a prefix is given ("p1" gives
        // "p1est"). They must match the keys written by save.
        this.errorCode = bundle.getInt(if (prefix == null) "err" else prefix + "err", 0)
        this.easting = bundle.getDouble(if (prefix == null) "est" else prefix + "est", defaultValue)
        this.northing = bundle.getDouble(if (prefix == null) "nor" else prefix + "nor", defaultValue)
        this.altitude = bundle.getDouble(if (prefix == null) "alt" else prefix + "alt", defaultValue)
        // The result depends only on the error key. Missing doubles fall back to defaultValue
        // without making the load fail.
        return bundle.containsKey(if (prefix == null) "err" else prefix + "err")
    }

    fun save(bundle: Bundle, prefix : String? = null) {
        bundle.putInt(if (prefix == null) "err" else prefix + "err", this.errorCode)
        bundle.putDouble(if (prefix == null) "est" else prefix + "est", this.easting)
        bundle.putDouble(if (prefix == null) "nor" else prefix + "nor", this.northing)
        bundle.putDouble(if (prefix == null) "alt" else prefix + "alt", this.altitude)
    }

    /**
     * Sets local coordinates and errorCode all at once
     * @param easting s. class member
     * @param northing s. class member
     * @param altitude s. class member
     * @param errorCode s. class member
     */
    fun set(easting: Double, northing: Double, altitude: Double, errorCode: Int) {
        this.errorCode = errorCode
        this.northing = northing
        this.easting = easting
        this.altitude = altitude
    }
}
