/*
 * Holds the fields of a GSA sentence: fix selection, fix mode, satellite system, the three
 * dilution-of-precision values and the used satellite numbers. It moves them to and from an
 * Android Bundle. The jniSet* setters turn raw strings, flag-guarded floats and a short array into
 * nullable properties. load reuses the string and array setters, so Bundle data and setter input
 * are parsed the same way. save writes each property only when it is non-null, under keys that
 * getBundleKey builds from a short name and the prefix, and load reads the same keys back.
 */
package de.eltarix.lib.core.nmea

import android.os.Bundle

/**
 * Class for storing GSA - GPS DOP and active satellites
 * Can be written to or retrieved from Bundle objects.
 */
data class GSAString(
    var selection: Selection? = null,
    var fixMode: FixMode? = null,
    /**
     * Combined precision dilution
     */
    var pdop: Float? = null,
    /**
     * Horizontal precision dilution
     */
    var hdop: Float? = null,
    /**
     * Vertical precision dilution
     */
    var vdop: Float? = null,
    var usedSatellites: List<Short>? = null,
    var satSystem: NMEAString.SatSystem? = null
) : NMEAString() {
    enum class Selection {
        Automatic, Manual
    }

    enum class FixMode {
        NoFix, Mode2D, Mode3D
    }

    /**
     * Returns only the superclass load result; a missing or unparsable entry here just leaves its
     * property null and does not change that result.
     */
    override fun load(bundle: Bundle, prefix: String?): Boolean {
        val load = super.load(bundle, prefix)
        jniSetSelection(
            getNullableString(
                getBundleKey(
                    "sel", prefix
                ), bundle
            )
        )
        jniSetFixMode(
            getNullableString(
                getBundleKey(
                    "fix", prefix
                ), bundle
            )
        )
        jniSetSatSystem(
            getNullableString(
                getBundleKey(
                    "sys", prefix
                ), bundle
            )
        )
        pdop = getNullableFloat(getBundleKey("pdop", prefix), bundle, Float.MIN_VALUE)
        hdop = getNullableFloat(getBundleKey("hdop", prefix), bundle, Float.MIN_VALUE)
        vdop = getNullableFloat(getBundleKey("vdop", prefix), bundle, Float.MIN_VALUE)
        // A missing key becomes an empty array, which jniSetUsedSats turns into null, so an absent
        // list and an empty one both load as null.
        jniSetUsedSats(bundle.getShortArray(getBundleKey("used", prefix))
            ?: shortArrayOf())
        return load
    }

    override fun save(bundle: Bundle, prefix: String?): Bundle {
        super.save(bundle, prefix)
        // For Selection and FixMode, toString gives the constant name, which valueOf in the
        // jniSet* parsers accepts again on load.
        selection?.let { bundle.putString(getBundleKey("sel", prefix), it.toString()) }
        fixMode?.let { bundle.putString(getBundleKey("fix", prefix), it.toString()) }
        satSystem?.let { bundle.putString(getBundleKey("sys", prefix), it.toString()) }
        pdop?.let { bundle.putFloat(getBundleKey("pdop", prefix), it) }
        hdop?.let { bundle.putFloat(getBundleKey("hdop", prefix), it) }
        vdop?.let { bundle.putFloat(getBundleKey("vdop", prefix), it) }
        return bundle.also { usedSatellites?.let { sats ->
            bundle.putShortArray(getBundleKey("used", prefix), sats.toShortArray())
        }}
    }

    /**
     * Blank, null or unknown names all give null, because valueOf throws for a name that matches
     * no constant and the catch maps that to null; matching is case-sensitive, so "automatic" also
     * yields null.
     */
    fun jniSetSelection(selectionStr: String?) {
        selection = try {
            if (!selectionStr.isNullOrBlank()) Selection.valueOf(selectionStr)
            else null
        } catch (_: Exception) {
            null
        }
    }

    fun jniSetFixMode(fixModeStr: String?) {
        fixMode = try {
            if (!fixModeStr.isNullOrBlank()) FixMode.valueOf(fixModeStr)
            else null
        } catch (_: Exception) {
            null
        }
    }

    fun jniSetSatSystem(satSystemStr: String?) {
        satSystem = try {
            if (!satSystemStr.isNullOrBlank()) NMEAString.SatSystem.valueOf(satSystemStr)
            else null
        } catch (_: Exception) {
            null
        }
    }

    /** Fix and DOP values */
    fun jniSetHDOP(hdopValue: Float, hdopAvailable: Boolean) {
        hdop = if (hdopAvailable) hdopValue else null
    }

    fun jniSetVDOP(vdopValue: Float, vdopAvailable: Boolean) {
        vdop = if (vdopAvailable) vdopValue else null
    }

    fun jniSetPDOP(pdopValue: Float, pdopAvailable: Boolean) {
        pdop = if (pdopAvailable) pdopValue else null
    }

    /**
     * An empty array is stored as null, so usedSatellites is never an empty list after this call.
     */
    fun jniSetUsedSats(sats: ShortArray) {
        usedSatellites = sats.asList()
        if (usedSatellites?.isEmpty() == true) usedSatellites = null
    }
}
