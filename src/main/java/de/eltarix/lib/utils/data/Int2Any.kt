/*
 * Pairs an integer key with any value; toString shows only the value.
 */
package de.eltarix.lib.utils.data

data class Int2Any(var key: Int, var value: Any) {
    override fun toString(): String = value.toString()
}
