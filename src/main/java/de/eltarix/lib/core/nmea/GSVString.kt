/*
 * Holds one GSV satellites-in-view message that native code fills through the jni setters and that
 * is copied to and from an Android Bundle. Each jniSet call stores its value, or clears the field
 * to null when isSet is false. Each jniAddSatInfo call appends one satellite. save writes only the
 * non-null fields plus a satellite count and per-index keys, and load reads the same key names
 * back after the base class, so the two methods must stay in step.
 */
package de.eltarix.lib.core.nmea

import android.os.Bundle

data class GSVString(
    var msgCount: Byte? = null,
    var msgNr: Byte? = null,
    var viewSatCount: Short? = null, // total satellites in view
    var usedSatCount: Short? = null, // used satellites
    // sat entry: StrengthInDecibel, ElevationInDegree, AzimuthInDegree
    var satellites: MutableList<SatInfo>? = null
) : NMEAString() {

    /**
     * One satellite entry: talker holds zero to two characters built from the native bytes, and
     * system falls back to Unknown when its name does not match.
     */
    data class SatInfo(
        var system: SatSystem,
        var talker: String,
        var prn: Short,
        var elevation: Byte,
        var azimuth: Short,
        var strength: Byte,
        var inUse: Boolean,
    )

    /**
     * Called once per satellite, and entries keep call order; the list is created on the first
     * call, so it stays null until a satellite arrives.
     */
    fun jniAddSatInfo(system: String?, talker1: Byte, talker2: Byte, prn: Short, elevation: Byte, azimuth: Short, strength: Byte, inUse: Boolean) {
        var talk = ""
        // the second talker char only counts after a first one
        if (talker1 > 0) {
            talk += talker1.toInt().toChar()
            if (talker2 > 0) talk += talker2.toInt().toChar()
        }
        if (satellites == null) satellites = mutableListOf()
        /**
         * A null or unmatched system name makes valueOf throw, so the entry is stored as Unknown
         * instead of failing the call.
         */
        val sys: SatSystem = try {
            SatSystem.valueOf(system ?: "")
        } catch (e: Exception) {
            SatSystem.Unknown
        }
        satellites?.add(SatInfo(sys, talk, prn, elevation, azimuth, strength, inUse))
    }

    /**
     * A false isSet stores null, so save later omits the key.
     */
    fun jniSetMsgCount(value: Byte, isSet: Boolean) {
        msgCount = if (isSet) value else null
    }

    fun jniSetMsgNr(value: Byte, isSet: Boolean) {
        msgNr = if (isSet) value else null
    }

    fun jniSetUsedSats(value: Short, isSet: Boolean) {
        usedSatCount = if (isSet) value else null
    }

    fun jniSetViewSats(value: Short, isSet: Boolean) {
        viewSatCount = if (isSet) value else null
    }

    override fun load(
        bundle: Bundle,
        prefix: String?,
    ): Boolean {
        // The base-class result is returned unchanged; the fields read below do not affect it.
        var result = super.load(bundle, prefix)
        msgCount = getNullableByte(getBundleKey("msgcnt", prefix), bundle, -1)
        msgNr = getNullableByte(getBundleKey("msgnr", prefix), bundle, -1)
        viewSatCount = getNullableShort(getBundleKey("inview", prefix), bundle, -1)
        usedSatCount = getNullableShort(getBundleKey("inuse", prefix), bundle, -1)
        // Cleared first, so a bundle without satellites does not keep a list left from an earlier
        // load or native fill.
        this.satellites = null
        // A missing count reads as -1, and zero also skips the loop, so an empty list that was
        // saved with a count of 0 loads back as null.
        val satcount = bundle.getShort(getBundleKey("sats", prefix), -1)
        if (satcount > 0) {
            this.satellites = mutableListOf()
            // Index i reads key names such as "${i}_prn", matching save; a missing key yields 0,
            // an empty string or false.
            for (i in 0 until satcount) {
                val system = bundle.getString(getBundleKey("${i}_sys", prefix), "")
                val talker = bundle.getString(getBundleKey("${i}_tlk", prefix), "")
                val prn = bundle.getShort(getBundleKey("${i}_prn", prefix), 0)
                val elevation = bundle.getByte(getBundleKey("${i}_ele", prefix), 0)
                val azimuth = bundle.getShort(getBundleKey("${i}_azm", prefix), 0)
                val strength = bundle.getByte(getBundleKey("${i}_stg", prefix), 0)
                val inUse = bundle.getBoolean(getBundleKey("${i}_use", prefix), false)
                val sys: SatSystem = try {
                    SatSystem.valueOf(system)
                } catch (e: Exception) {
                    SatSystem.Unknown
                }
                this.satellites?.add(SatInfo(sys, talker, prn, elevation, azimuth, strength, inUse))
            }
        }
        return result
    }

    override fun save(
        bundle: Bundle,
        prefix: String?,
    ): Bundle {
        // Base fields are written first, then this class adds its own keys to the same bundle.
        super.save(bundle, prefix)
        msgCount?.let { bundle.putByte(getBundleKey("msgcnt", prefix), it) }
        msgNr?.let { bundle.putByte(getBundleKey("msgnr", prefix), it) }
        viewSatCount?.let { bundle.putShort(getBundleKey("inview", prefix), it) }
        usedSatCount?.let { bundle.putShort(getBundleKey("inuse", prefix), it) }
        // The count is written before the entries so load knows how many indices to read; for
        // example, three satellites give sats = 3 and key names from 0_sys to 2_use.
        satellites?.also { sats ->
            bundle.putShort(getBundleKey("sats", prefix), sats.size.toShort())
            for ((i,sat) in sats.withIndex()) {
                bundle.putString(getBundleKey("${i}_sys", prefix), sat.system.toString())
                bundle.putString(getBundleKey("${i}_tlk", prefix), sat.talker)
                bundle.putShort(getBundleKey("${i}_prn", prefix), sat.prn)
                bundle.putByte(getBundleKey("${i}_ele", prefix), sat.elevation)
                bundle.putShort(getBundleKey("${i}_azm", prefix), sat.azimuth)
                bundle.putByte(getBundleKey("${i}_stg", prefix), sat.strength)
                bundle.putBoolean(getBundleKey("${i}_use", prefix), sat.inUse)
            }
        }
        return bundle
    }
}
