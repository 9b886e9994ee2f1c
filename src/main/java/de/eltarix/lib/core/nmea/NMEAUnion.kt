package de.eltarix.lib.core.nmea

import de.eltarix.lib.core.errors.ErrorInfo
import de.eltarix.lib.core.units.Units

/**
 * Common NMEA sentences.
 */
data class NMEAUnion(
    var gga: GGAString? = null,
    var gotGGA: Long = 0,
    var gsa: GSAString? = null,
    var gotGSA: Long = 0,
    var gst: GSTString? = null,
    var gotGST: Long = 0,
    var hdt: HDTString? = null,
    var gotHDT: Long = 0,
    var zda: ZDAString? = null,
    var gotZDA: Long = 0,
    var rmc: RMCString? = null,
    var gotRMC: Long = 0,
    var ptl: PTLString? = null,
    var gotPTL: Long = 0,
    var qsz: QSZString? = null,
    var gotQSZ: Long = 0,
    var rbx: RBXString? = null,
    var gotRBX: Long = 0,
    var gsv: GSVString? = null,
    var gotGSV: Long = 0,
    var ppm: PPMString? = null,
    var gotPPM: Long = 0
) {
    /**
     * Get possible error information from a PTL-GNSS message.
     */
    fun getPTLErrorMsg(): ErrorInfo? {
        // Copied to a local so the mutable property can be smart-cast after the null check.
        val ptl = ptl
        // Returns null only when a PTL sentence exists with error code 0. A missing PTL sentence
        // still yields an ErrorInfo with code 0.
        return if (ptl != null && 0 == ptl.errorCode) null
        else ErrorInfo(ptl?.errorCode ?: 0).apply {
            getLibErrorText(activeLanguage)
        }
    }

    /**
     * Get speed from an recommended minimum.
     * @param unit Target unit.
     * @return Speed in [Units.Velocity] or null if no speed information.
     */
    fun getRMCSpeed(unit: Units.Velocity): Float? {
        // RMC speed is taken as knots and converted to the requested unit.
        return rmc?.speed?.toDouble()?.let {
            Units.convertVelo(Units.Velocity.Knots, it, unit).toFloat()
        }
    }

    /**
     * Get the number of satellites currently involved in the fix, from GGA and GSV combined.
     */
    fun getSatCountInUse(): Short? {
        // With no GSV view count, 199 acts as the cap, so used counts pass almost unclamped.
        val inViewNo: Short = gsv?.viewSatCount ?: 199
        val gsvUsed = gsv?.usedSatCount?.let { minOf(it, inViewNo) }
        // Example: 12 in view and GGA reports 14 used, so 12 is kept.
        val ggaUsed = gga?.usedSatCount?.let { minOf(it, inViewNo) }
        return when {
            gsvUsed == null -> ggaUsed
            ggaUsed == null -> gsvUsed
            else -> maxOf(gsvUsed, ggaUsed)
        }
    }

    /**
     * Reset all sentence flags and data.
     */
    fun reset() {
        gga = null
        gotGGA = 0
        gsa = null
        gotGSA = 0
        gst = null
        gotGST = 0
        hdt = null
        gotHDT = 0
        zda = null
        gotZDA = 0
        rmc = null
        gotRMC = 0
        ptl = null
        gotPTL = 0
        qsz = null
        gotQSZ = 0
        rbx = null
        gotRBX = 0
        gsv = null
        gotGSV = 0
        ppm = null
        gotPPM = 0
    }
}
