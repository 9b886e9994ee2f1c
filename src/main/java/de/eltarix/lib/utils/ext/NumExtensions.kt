package de.eltarix.lib.utils.ext

/**
 * Compares this value with the specified value for precisely equal within epsilon value bounds.
 */
fun Double.equalsDelta(value: Double, epsilon: Double): Boolean = NumExtensionsKt.equalsDelta(this, value, epsilon)
