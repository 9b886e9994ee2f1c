/*
 * Computes one default set of viewing-condition values at class load, from ColorSupport's white
 * point, its XYZ-to-RGB matrix and its background luminance, and holds them in final fields. The
 * static block works out the white's RGB, a clamped adaptation degree, per-channel discount
 * factors, a luminance adaptation, background-dependent factors and the white's achromatic
 * response. It then passes all of them to the constructor.
 */
package app.color;

import app.util.ColorSupport;

public final class ViewingConditions {

    /**
     * Built once in the static block, from ColorSupport values read at class load.
     */
    public static final ViewingConditions DEFAULT;

    public final float backgroundRatio;

    public final float whiteAchromaticResponse;

    public final float backgroundBrightnessFactor;
    public final float backgroundChromaticFactor;

    public final float surround;

    public final float chromaticInductionFactor;
    public final float[] discountFactors;

    public final float luminanceAdaptation;

    public final float luminanceAdaptationRoot;
    public final float baseExponent;

    // Default conditions derived from the mid-gray background luminance
    static {
        // Multiplying the white point by each row of xyzToRgb gives the white's red, green and
        // blue values, redWhite, greenWhite and blueWhite.
        float[] whitePoint = ColorSupport.whitePoint;
        float adaptingLuminance = (float) (ColorSupport.backgroundY() * 63.66197723675813 / 100.0);
        float[][] matrix = ColorSupport.xyzToRgb;
        float whiteX = whitePoint[0];
        float[] row0 = matrix[0];
        float red0 = row0[0] * whiteX;
        float whiteY = whitePoint[1];
        float red1 = row0[1] * whiteY + red0;
        float whiteZ = whitePoint[2];
        float redWhite = row0[2] * whiteZ + red1;
        float[] row1 = matrix[1];
        float green0 = row1[0] * whiteX;
        float green1 = row1[1] * whiteY + green0;
        float greenWhite = row1[2] * whiteZ + green1;
        float[] row2 = matrix[2];
        float blue0 = whiteX * row2[0];
        float blue1 = whiteY * row2[1] + blue0;
        float blueWhite = whiteZ * row2[2] + blue1;
        float surroundBase;
        float surroundOffset;
        // The condition compares two constants and is always true, so surround comes to
        // 0.100000046 + 0.59, about 0.69.
        if (1.0f >= 0.9) {
            surroundBase = 0.100000046f;
            surroundOffset = 0.59f;
        } else {
            surroundBase = 0.12999998f;
            surroundOffset = 0.525f;
        }
        float surround = surroundBase + surroundOffset;
        // The adaptation degree is clamped to the range 0 to 1 before it is used.
        float degree = (1.0f - (float) Math.exp((-adaptingLuminance - 42.0f) / 92.0f) * 0.2777778f) * 1.0f;
        double degreeValue = degree;
        if (degreeValue > 1.0) {
            degree = 1.0f;
        } else if (degreeValue < 0.0) {
            degree = 0.0f;
        }
        // Each factor blends 100 divided by that channel's white value with 1, weighted by degree:
        // degree 1 gives 100/white and degree 0 gives 1.
        float[] discountFactors = {100.0f / redWhite * degree + 1.0f - degree, 100.0f / greenWhite * degree + 1.0f - degree, 100.0f / blueWhite * degree + 1.0f - degree};
        // With k = 1/(5L+1), luminanceAdaptation adds k⁴·L to 0.1·(1−k⁴)²·cbrt(5L). For example, L
        // = 0 gives k = 1 and a result of 0.
        float k = 1.0f / (5.0f * adaptingLuminance + 1.0f);
        float k4 = k * k * k * k;
        float k4Complement = 1.0f - k4;
        float luminanceAdaptation = 0.1f * k4Complement * k4Complement * (float) Math.cbrt(adaptingLuminance * 5.0) + k4 * adaptingLuminance;
        float backgroundRatio = ColorSupport.backgroundY() / whitePoint[1];
        double ratioValue = backgroundRatio;
        float baseExponent = (float) Math.sqrt(ratioValue) + 1.48f;
        // One background factor is passed as both the brightness factor and the chromatic factor.
        float backgroundFactor = 0.725f / (float) Math.pow(ratioValue, 0.2);
        float[] adaptedResponses = new float[3];
        // Each channel's discounted and adapted white value is raised to the power 0.42. The
        // responses r are then compressed as 400r/(r+27.13), weighted 2, 1 and 0.05, and scaled by
        // the background factor to give whiteAchromaticResponse.
        adaptedResponses[0] = (float) Math.pow(discountFactors[0] * luminanceAdaptation * redWhite / 100.0, 0.42);
        adaptedResponses[1] = (float) Math.pow(discountFactors[1] * luminanceAdaptation * greenWhite / 100.0, 0.42);
        float blueResponse = (float) Math.pow(discountFactors[2] * luminanceAdaptation * blueWhite / 100.0, 0.42);
        adaptedResponses[2] = blueResponse;
        float redResponse = adaptedResponses[0];
        float greenResponse = adaptedResponses[1];
        // The chromatic induction factor is fixed at 1.0, and luminanceAdaptationRoot is the
        // fourth root of luminanceAdaptation.
        DEFAULT = new ViewingConditions(backgroundRatio,
                (400.0f * blueResponse / (blueResponse + 27.13f) * 0.05f
                + (redResponse * 400.0f / (redResponse + 27.13f) * 2.0f + greenResponse * 400.0f / (greenResponse + 27.13f))) * backgroundFactor,
                backgroundFactor, backgroundFactor, surround, 1.0f,
                discountFactors, luminanceAdaptation, (float) Math.pow(luminanceAdaptation, 0.25), baseExponent);
    }

    /**
     * Stores each value as given, including the caller's discountFactors array itself, so later
     * writes to that array show through this instance.
     */
    public ViewingConditions(float backgroundRatio, float whiteAchromaticResponse, float backgroundBrightnessFactor, float backgroundChromaticFactor, float surround, float chromaticInductionFactor, float[] discountFactors, float luminanceAdaptation, float luminanceAdaptationRoot, float baseExponent) {
        this.backgroundRatio = backgroundRatio;
        this.whiteAchromaticResponse = whiteAchromaticResponse;
        this.backgroundBrightnessFactor = backgroundBrightnessFactor;
        this.backgroundChromaticFactor = backgroundChromaticFactor;
        this.surround = surround;
        this.chromaticInductionFactor = chromaticInductionFactor;
        this.discountFactors = discountFactors;
        this.luminanceAdaptation = luminanceAdaptation;
        this.luminanceAdaptationRoot = luminanceAdaptationRoot;
        this.baseExponent = baseExponent;
    }
}
