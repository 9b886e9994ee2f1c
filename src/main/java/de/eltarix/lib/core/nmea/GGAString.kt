/*
 * Holds the fields of one GGA position fix, each nullable so that an absent or invalid value stays
 * distinct from zero. Native code fills it through the jniSet methods, which take a value plus a
 * validity flag and store null when the flag is false. The record is saved to and restored from an
 * Android Bundle under keys built by getBundleKey from a short tag and an optional prefix, after
 * the base class handles its own part. Companion functions turn a quality value into a drawable id
 * or a short label for display.
 */
package de.eltarix.lib.core.nmea

import android.os.Bundle

import de.eltarix.lib.core.R
import de.eltarix.lib.core.coord.CoordWGS84
import de.eltarix.lib.utils.time.SimpleTime

data class GGAString(var position: CoordWGS84? = null,
                     var utcTime: SimpleTime? = null,
                     var gpsQuality: Quality? = null,
                     var usedSatCount: Short? = null,
                     var dgpsStation: Short? = null,
                     var hdop: Float? = null,
                     var dgpsAge: Float? = null,
                     var geoidHeight: Float? = null): NMEAString()
{
/**********************************************************************************************************************\
 ** Members                                                                                                            *
\**********************************************************************************************************************/
    /**
     *   Definition of the GPS quality IDs
     */
    enum class Quality {
        /**
         * Constants are looked up by exact name in jniSetGpsQuality and saved by name in save, so
         * renaming one breaks older bundles and any string passed in with the old name; every when
         * below has no else branch, so adding one needs a branch in each.
         */
        NoFix,
        GpsFix,
        DGpsFix,
        PpsFix,
        RtkFixed,
        RtkFloat,
        Estimated,
        Manualmode,
        Simulation,
        Waas
    }

    /**
     * Each setter below stores null when valid is false, e.g. jniSetHdop(1.2f, false) leaves hdop
     * null rather than 1.2.
     */
    fun jniSetDGPSAge(value: Float, valid: Boolean) { dgpsAge = if (valid) value else null }
    fun jniSetDGPSRef(value: Short, valid: Boolean) { dgpsStation = if (valid) value else null }
    fun jniSetGeoidAlt(value: Float, valid: Boolean) { geoidHeight = if (valid) value else null }
    fun jniSetGpsQuality(value: String?) {
        // valueOf needs the exact constant name, so "GpsFix" yields GpsFix while "gpsfix", an
        // unknown name, a blank string or null all yield null; the catch turns a failed lookup
        // into null.
        val qlt: Quality? = try { if (value.isNullOrBlank()) null else Quality.valueOf(value)  } catch (_: Exception) { null }
        gpsQuality = qlt
    }
    fun jniSetHdop(value: Float, valid: Boolean) { hdop = if (valid) value else null }
    override fun jniSetLocation(value: CoordWGS84?) { position = value }
    fun jniSetUsedSats(value: Short, valid: Boolean) { usedSatCount = if (valid) value else null }
    /**
     * The raw int is handed to the SimpleTime constructor unchanged.
     */
    fun jniSetUtcTime(value: Int, valid: Boolean) { utcTime = if (valid) SimpleTime(value) else null }

    override fun load(aBundle: Bundle, aPrefix: String?): Boolean {
        // The base class result is what this method returns; the fields read below do not change
        // it.
        val rv= super.load(aBundle, aPrefix)
        var aObj= CoordWGS84()
        // A fresh object is loaded each time and kept only if its load reports success, otherwise
        // the field becomes null.
        position = if (aObj.load(aBundle, getBundleKey("pos_", aPrefix))) aObj else null
        var aTim = SimpleTime()
        utcTime = if (aTim.load(aBundle, getBundleKey("utc_", aPrefix))) aTim else null
        usedSatCount = getNullableShort(getBundleKey("used", aPrefix), aBundle, -1)
        dgpsStation = getNullableShort(getBundleKey("stnr", aPrefix), aBundle, -1)
        hdop = getNullableFloat(getBundleKey("hdop", aPrefix), aBundle, Float.MIN_VALUE)
        dgpsAge = getNullableFloat(getBundleKey("age", aPrefix), aBundle, Float.MIN_VALUE)
        geoidHeight = getNullableFloat(getBundleKey("geoz", aPrefix), aBundle, Float.MIN_VALUE)
        // Reuses the setter, so a stored name that no longer matches a constant reads back as
        // null.
        jniSetGpsQuality(getNullableString(getBundleKey("qual", aPrefix),aBundle))
        return rv
    }
    override fun save(aBundle: Bundle, aPrefix: String?): Bundle {
        // Only non-null fields are written, so a null field leaves its key absent from the bundle.
        super.save(aBundle, aPrefix)
        position?.save(aBundle,getBundleKey("pos_", aPrefix))
        utcTime?.save(aBundle,getBundleKey("utc_", aPrefix))
        // Stored as the constant name, which load feeds back through valueOf.
        gpsQuality?.let { aBundle.putString(getBundleKey("qual", aPrefix), it.toString()) }
        usedSatCount?.let { aBundle.putShort(getBundleKey("used", aPrefix), it) }
        dgpsStation?.let { aBundle.putShort(getBundleKey("stnr", aPrefix), it) }
        hdop?.let { aBundle.putFloat(getBundleKey("hdop", aPrefix), it) }
        dgpsAge?.let { aBundle.putFloat(getBundleKey("age", aPrefix), it) }
        geoidHeight?.let { aBundle.putFloat(getBundleKey("geoz", aPrefix), it) }
        return aBundle
    }

    companion object{
/**********************************************************************************************************************\
 ** Other ...                                                                                                          *
\**********************************************************************************************************************/
        fun getQualityIcon(aQuality: Quality?): Int {
            // With no else branch, a new Quality constant fails to compile until it is mapped
            // here.
            return when (aQuality) {
                Quality.GpsFix      -> R.drawable.ic_gnss_gps
                Quality.DGpsFix,
                Quality.PpsFix,
                Quality.Waas        -> R.drawable.ic_gnss_dgps
                Quality.RtkFixed    -> R.drawable.ic_gnss_rtkfix
                Quality.RtkFloat    -> R.drawable.ic_gnss_rtkfloat
                // Return to our "NoFix" in other cases ...
                Quality.Simulation,
                Quality.Manualmode,
                Quality.Estimated,
                null,
                Quality.NoFix       -> R.drawable.ic_gnss_nofix
            }
        }
        /**
         * This mapping differs from getQualityIcon: RtkFloat shares the DGPS icon, GpsFix takes
         * the auto icon, and RtkFixed takes the RTK float icon.
         */
        fun getQualityIconPPM(aQuality: Quality?): Int {
            return when (aQuality) {
                Quality.GpsFix      -> R.drawable.ic_gnss_auto
                Quality.DGpsFix,
                Quality.PpsFix,
                Quality.RtkFloat,
                Quality.Waas         -> R.drawable.ic_gnss_dgps
                Quality.RtkFixed    -> R.drawable.ic_gnss_rtkfloat
                                                                                      // Return to our "NoFix"
                Quality.Simulation,
                Quality.Manualmode,
                Quality.Estimated,
                null,
                Quality.NoFix       -> R.drawable.ic_gnss_nofix
            }
        }
        /**
         * Only GpsFix depends on aForGPGGA, giving "Autonom" when true and "GPS" when false; NoFix
         * and null both give a dash.
         */
        fun getQualityText(aQuality: Quality?, aForGPGGA: Boolean): String {
            return when (aQuality) {
                Quality.NoFix       -> "—"
                Quality.GpsFix      -> if(aForGPGGA) "Autonom" else "GPS"
                Quality.DGpsFix     -> "DGPS"
                Quality.PpsFix      -> "PPS"
                Quality.RtkFixed    -> "FIXED"
                Quality.RtkFloat    -> "FLOAT"
                Quality.Estimated   -> "ESTIM"
                Quality.Manualmode  -> "MANU"
                Quality.Simulation  -> "SIMU"
                Quality.Waas        -> "WAAS"
                null                -> "—"
            }
        }
    }
}
