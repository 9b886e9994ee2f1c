package com.google.android.gms.internal.measurement;

import java.util.List;

/**
 * Colour stops of a gradient read by ColorDialogHelper.parseFromXml: m holds the colours (int[]),
 * n their offsets (float[]).
 */
public final class q4_2 {
    public final Object m;
    public final Object n;

    public q4_2(List<Integer> colors, List<Float> offsets) {
        final int[] colorArray = new int[colors.size()];
        final float[] offsetArray = new float[offsets.size()];
        for (int i = 0; i < colorArray.length; i++) {
            colorArray[i] = colors.get(i);
            offsetArray[i] = offsets.get(i);
        }
        this.m = colorArray;
        this.n = offsetArray;
    }

    public q4_2(int startColor, int endColor) {
        this.m = new int[]{startColor, endColor};
        this.n = new float[]{0.0f, 1.0f};
    }

    public q4_2(int startColor, int centerColor, int endColor) {
        this.m = new int[]{startColor, centerColor, endColor};
        this.n = new float[]{0.0f, 0.5f, 1.0f};
    }
}
