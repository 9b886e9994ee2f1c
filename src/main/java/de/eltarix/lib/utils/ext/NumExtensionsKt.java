package de.eltarix.lib.utils.ext;

/**
 * Number extension functions.
 */
public final class NumExtensionsKt {

    /**
     * Compares this value with the specified value for precisely equal within epsilon value bounds.
     */
    public static final boolean equalsDelta(double $this$equalsDelta, double value, double epsilon) {
        // The == test makes equal infinities match; their difference is NaN, which fails the
        // bound.
        return $this$equalsDelta == value || Math.abs($this$equalsDelta - value) <= epsilon;
    }
}
