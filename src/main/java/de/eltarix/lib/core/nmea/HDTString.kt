/*
 * Holds the heading from an HDT message in degrees, set from native code with an isSet flag and
 * kept in a Bundle under the hdt key only when present.
 */
package de.eltarix.lib.core.nmea

import android.os.Bundle

data class HDTString(
    var heading: Float? = null,     // Degree
) : NMEAString() {

    fun jniSetHeading(value: Float, isSet: Boolean) {
        heading = if (isSet) value else null
    }

    override fun load(
        bundle: Bundle,
        prefix: String?,
    ): Boolean {
        var result = super.load(bundle, prefix)
        heading = getNullableFloat(getBundleKey("hdt", prefix), bundle, Float.MIN_VALUE)
        return result
    }

    override fun save(
        bundle: Bundle,
        prefix: String?,
    ): Bundle {
        super.save(bundle, prefix)
        // A null heading writes no key, so load finds the key missing.
        heading?.let { bundle.putFloat(getBundleKey("hdt", prefix), it) }
        return bundle
    }
}
