package de.eltarix.lib.core.coord

import java.util.Locale
import kotlin.math.PI

/** Angles in degree, gon and rad with a geodetic angle system. */
class Angle @JvmOverloads constructor(value: Double = 0.0, system: System = System.Rad) {

    // types
    enum class System {
        Rad,  // radiant 0 to 2*pi
        Deg,  // degree 0 to 360
        Gon,  // gon or grad or gradian 0 to 400, 0-100 Quadrant 1, 100-200 Q.2, 200-300 Q.3 and 300-400 Q.4
        /**
         * Example: Gon 0 is Geo 100, Gon 100 is Geo 0.
         */
        Geo   // geodetic gon, counted as 100 - Gon
    }

    enum class CompassDir { North, NorthEast, East, SouthEast, South, SouthWest, West, NorthWest }

    enum class FmtUnit { Degree, DegMin, DegMinSec }

    enum class FmtSign { Unset, Latitude, Longitude }

    // private properties
    private var m_Angle: Double = 0.0
    private var m_System: System = System.Rad

    // degree split into degrees, minutes and seconds
    data class Degree(var negative: Boolean = false, var degrees: Int =0, var minutes: Int =0, var seconds: Double = 0.0)

    // Some getters for converted values
    val rad: Double
        get() = get(System.Rad)

    val deg: Double
        get() = get(System.Deg)

    /** Return the degree with splitted values of degrees, minutes and seconds. */
    val degDegree: Degree
        get() {
            var deg = get(System.Deg)
            // The sign is kept apart and the split works on the absolute value.
            val negative = if (deg<0) { deg *= (-1); true } else false
            var d = deg.toInt()
            var fraction = deg
            // Leaves only the fractional degree. Example: 48.5125 gives 48 and 0.5125, so 30
            // minutes and 45 seconds.
            if (d>0) fraction %= d
            fraction *= 60
            var min = fraction.toInt()
            if (min>0) fraction %= min
            fraction *= 60
            // Seconds within 1e-10 of 60 carry into the minute, and from 60 minutes into the
            // degree.
            return if ((60-fraction) <= 1e-10) { // rounding error
                min++
                if (min>=60) { d++; min -= 60}
                Degree(negative, d, min, 0.0)
            } else {
                // Near-zero seconds are snapped to 0.
                if (fraction<=1e-10) fraction = 0.0
                Degree(negative, d, min, fraction)
            }
        }

    /** Get the formatted angle: degree, min, sec with number of decimals. */
    fun getFormatted(fmtUnit: FmtUnit, decimals: Int, fmtSign: FmtSign) : String {
        // Locale.US keeps the decimal point a '.'.
        val deg = get(System.Deg)
        val symbol: String = when (fmtSign) {
            // With a direction letter the number is shown unsigned and the letter carries the
            // sign.
            FmtSign.Latitude -> { if (deg <0) "S" else "N"}
            FmtSign.Longitude -> { if (deg <0) "W" else "E" }
            FmtSign.Unset -> ""
        }
        return when(fmtUnit) {
            FmtUnit.Degree -> {
                String.format(
                    Locale.US, "%.${decimals}f°${symbol}",
                // Exclude "-" when a direction letter is shown
                    if ((deg < 0) && symbol.isNotEmpty()) -deg else deg
                )
            }
            FmtUnit.DegMin -> {
                val dd = degDegree
                // Seconds are folded into decimal minutes. Example: 48.5125 with 2 decimals and
                // Latitude gives "48°30.75'N".
                String.format(Locale.US, "%s%d°%.${decimals}f'${symbol}",
                    if (dd.negative && symbol.isEmpty()) "-" else "",
                    dd.degrees,
                    dd.minutes + dd.seconds / 60)
            }
            FmtUnit.DegMinSec -> {
                val dd = degDegree
                String.format(Locale.US, "%s%d°%02d'%.${decimals}f\"${symbol}",
                    if (dd.negative && symbol.isEmpty()) "-" else "",
                    dd.degrees,
                    dd.minutes, dd.seconds)
            }
        }
    }

    val gon: Double
        get() = get(System.Gon)

    // public methods

    /** Create a copy of this instance. */
    fun clone() = Angle(m_Angle, m_System)

    /** Return the current angle in the given angle system. */
    fun get(system: System) : Double {
        if (system != m_System) {
            // per1 is the fraction of a half turn. Example: Deg 90 gives 0.5, so Gon 100, Rad PI/2
            // and Geo 0.
            val per1 = when(m_System) { // Calculate percentage of current amount
                System.Rad -> m_Angle / PI
                System.Deg -> m_Angle / 180.0
                System.Gon -> m_Angle / 200.0
                System.Geo -> ( 100.0 - m_Angle ) / 200.0
            }
            return when(system) {
                System.Rad -> per1 * PI
                System.Deg -> per1 * 180.0
                System.Gon -> per1 * 200.0
                System.Geo -> 100.0 - per1 * 200.0
            }
        } else { // same system, only value
            // The stored value is returned as is, which may be negative.
            return m_Angle
        }
    }

    /** Get the compass sector. */
    fun getCompass(useCardinal: Boolean = true) : CompassDir {
        // Normalizing rewrites the stored angle, so a negative value stays positive afterwards.
        normalize()
        return when {
            // Sectors are 45 degrees wide around each direction, and a boundary belongs to the
            // lower sector. Without useCardinal, 0 is East and angles run counterclockwise, so 90
            // is North.
            deg <= 22.5 -> {
                if (useCardinal) CompassDir.North else CompassDir.East
            }
            deg <= 67.5 -> {
                CompassDir.NorthEast
            }
            deg <= 112.5 -> {
                if (useCardinal) CompassDir.East else CompassDir.North
            }
            deg <= 157.5 -> {
                if (useCardinal) CompassDir.SouthEast else CompassDir.NorthWest
            }
            deg <= 202.5 -> {
                if (useCardinal) CompassDir.South else CompassDir.West
            }
            deg <= 247.5 -> {
                CompassDir.SouthWest
            }
            deg <= 292.5 -> {
                if (useCardinal) CompassDir.West else CompassDir.South
            }
            deg <= 337.5 -> {
                if (useCardinal) CompassDir.NorthWest else CompassDir.SouthEast
            }
            else -> {
                if (useCardinal) CompassDir.North else CompassDir.East
            }
        }
    }

    /** Set the value in the given system, reduced to one full turn. */
    fun set(value: Double, system: System) {
        m_System = system
        val range = when(m_System) {
            System.Rad -> 2*PI
            System.Deg -> 360.0
            System.Gon -> 400.0
            System.Geo -> 400.0
        }
        // Kotlin's % keeps the sign of the dividend: Deg 370 becomes 10, -30 stays -30, and 360
        // becomes 0.
        m_Angle = value % range // value reduced to less than one full turn
     }

    // private methods
    private fun normalize() {
        val range: Double = when(m_System) {
            System.Rad -> 2*PI
            System.Deg -> 360.0
            System.Gon -> 400.0
            System.Geo -> 400.0
        }
        while (m_Angle < 0) m_Angle += range // Modulo kind of
        // The result lies in 0 to range with range itself kept. Example: Deg -90 becomes 270.
        while (m_Angle > range) m_Angle -= range // value normalized to 0 to range
    }

    // constructor
    init {
        set(value, system)
    }
}
