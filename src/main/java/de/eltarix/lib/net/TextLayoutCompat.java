/*
 * Static one-call wrappers around StaticLayout.Builder, LayerDrawable and
 * StrictMode.ThreadPolicy.Builder methods, keeping those calls together in one class. Every
 * wrapped method exists only from API level 23 onward, so these helpers must not be reached on
 * older devices. The builder setters change the given builder in place and return nothing, so
 * calls cannot be chained through them.
 */
package de.eltarix.lib.net;

import android.graphics.drawable.LayerDrawable;
import android.os.StrictMode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;

public abstract class TextLayoutCompat {

    public static StaticLayout.Builder createLayoutBuilder(final CharSequence text, final int end,
            final TextPaint pain, final int layWidth) {
        // The text from index 0 up to end is laid out, so end must not exceed text.length().
        return StaticLayout.Builder.obtain(text, 0, end, pain, layWidth);
    }

    public static void setLayerGravityCenter(final LayerDrawable layerDrawable) {
        // Index 1 is the second layer, so the drawable needs at least two layers.
        layerDrawable.setLayerGravity(1, Gravity.CENTER);
    }

    public static void setLayerSizeFirst(final LayerDrawable layerDrawable, final int width, final int height) {
        // This also acts on layer index 1, the second layer.
        layerDrawable.setLayerSize(1, width, height);
    }

    public static void enableResourceMismatchDetection(final StrictMode.ThreadPolicy.Builder builder) {
        builder.detectResourceMismatches();
    }

    public static void setLineSpacing(final StaticLayout.Builder builder, final float add, final float mult) {
        // add is extra spacing in pixels and mult scales line height; add 0 with mult 1.0 keeps
        // the default spacing.
        builder.setLineSpacing(add, mult);
    }

    public static void setMaxLines(final StaticLayout.Builder builder, final int maxLines) {
        builder.setMaxLines(maxLines);
    }

    public static void setAlignment(final StaticLayout.Builder builder, final Layout.Alignment alignment) {
        builder.setAlignment(alignment);
    }

    public static void setEllipsize(final StaticLayout.Builder builder, final TextUtils.TruncateAt truncateAt) {
        builder.setEllipsize(truncateAt);
    }

    public static void setIncludePad(final StaticLayout.Builder builder, final boolean includePad) {
        builder.setIncludePad(includePad);
    }

    public static void setHyphenationFrequency(final StaticLayout.Builder builder, final int hyphenationFrequency) {
        builder.setHyphenationFrequency(hyphenationFrequency);
    }
}
