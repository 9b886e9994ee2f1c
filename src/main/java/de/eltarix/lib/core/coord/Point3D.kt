package de.eltarix.lib.core.coord

import android.os.Bundle
import de.eltarix.lib.utils.ext.equalsDelta
import java.util.Locale

/**
 * Plain 3D point without an error code. Equality allows a tolerance of 1e-9 per axis.
 */
data class Point3D(
    var x: Double = 0.0,
    var y: Double = 0.0,
    var z: Double = 0.0
) {

    override fun equals(other: Any?): Boolean {
        // The type check comes first, but the result is the same as with the identity check first.
        if (other !is Point3D) return false
        if (this === other) return true
        return this.x.equalsDelta(other.x,1e-9) && this.y.equalsDelta(other.y,1e-9) && this.z.equalsDelta(other.z,1e-9)
    }

    /**
     * This override of the default method is far away from the original usage of hashCode. But you shouldn't use this object as key, so...
     * @return returns a simple hash code composed of the bit representation of the double attributes (see equals method)
     */
    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + z.hashCode()
        return result
    }

    override fun toString(): String {
        return String.format(Locale.US, "Point3D(%.3f,%.3f,%.3f)", this.x, this.y, this.z)
    }

    fun set(x: Double, y: Double, z: Double) {
        this.x = x
        this.y = y
        this.z = z
    }

    fun set(src: Point3D) {
        this.x = src.x
        this.y = src.y
        this.z = src.z
    }

    fun clone() : Point3D {
        return Point3D(x, y, z)
    }

    /**
     * No validity result is returned. A missing key silently yields defaultValue, so absence
     * cannot be told apart from a saved default.
     */
    fun load(bundle: Bundle, prefix : String? = null, defaultValue: Double = 0.0) {
        // Keys are "x", "y" and "z", prefixed when a prefix is given, matching save.
        this.x = bundle.getDouble(if (prefix == null) "x" else prefix + "x", defaultValue)
        this.y = bundle.getDouble(if (prefix == null) "y" else prefix + "y", defaultValue)
        this.z = bundle.getDouble(if (prefix == null) "z" else prefix + "z", defaultValue)
    }

    fun save(bundle: Bundle, prefix : String? = null) {
        bundle.putDouble(if (prefix == null) "x" else prefix + "x", this.x)
        bundle.putDouble(if (prefix == null) "y" else prefix + "y", this.y)
        bundle.putDouble(if (prefix == null) "z" else prefix + "z", this.z)
    }
}
