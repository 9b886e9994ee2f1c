package de.eltarix.lib.core.lic;

import kotlin.jvm.internal.Intrinsics;

/**
 * Native methods for handling licensing.
 **/
public final class LicStatus {

    public static final LicStatus INSTANCE = new LicStatus();

    /** Private constructor */

    private LicStatus() { }

    /**
     * Every licence check is answered by the native library. Nothing is cached here, so each call
     * crosses JNI.
     */
    private native boolean jniIsDemoMode();
    private native boolean jniIsFullMode();
    private native boolean jniIsProMode();
    private native boolean jniIsInvalid();
    private native boolean jniIsLocked();
    private native boolean jniIsSignedUp();
    private native boolean jniIsValidLic();
    private native boolean jniIsSkuMode(String feature);
    private native String jniGetInAppBillingId(String appId);

    /**
     * Get the base App-Id for in-app-billing licenses.
     *
     * @param appId The app to get the id for
     * @return The in-app-billing id
     */
    public String getInAppBillingId(Licence.LicApp appId) {
        Intrinsics.checkNotNullParameter(appId, "appId");

        // The lookup key is the string form of appId, so that form must match what the native side
        // expects.
        return jniGetInAppBillingId(appId.toString());
    }

    /**
     * Returns status of Demo version
     */
    public boolean isDemoMode() {
        return jniIsDemoMode();
    }

    /**
     * Check if valid full version is installed.
     */
    public boolean isFullMode() {
        return jniIsFullMode();
    }

    /**
     * True if either the full licence or the given feature licence is valid. The non-short-circuit
     * | means the feature check runs even when full mode is already true.
     */
    public boolean isFullOrSku(Licence.SkuFeature skuFeat) {
        Intrinsics.checkNotNullParameter(skuFeat, "feature");
        return (isFullMode() | jniIsSkuMode(skuFeat.toString()));
    }

    /**
     * Check if valid professional-license is available.
     */
    public boolean isProMode() {
        return jniIsProMode();
    }
    
    /**
     * Check for invalid state.
     */
    public boolean isInvalid() {
        return jniIsInvalid();
    }

    /**
     * Check if the App is in locked state.
     */
    public boolean isLocked() {
        return jniIsLocked();
    }

    /**
     * Check if the App is in sign-up state.
     */
    public boolean isSignedUp() {
        return jniIsSignedUp();
    }

    /**
     * Check if a valid license is available.
     */
    public boolean isValidLic() {
        return jniIsValidLic();
    }

    /**
     * Check if valid feature-license is available.
     */
    public boolean isSkuMode(Licence.SkuFeature feature) {
        Intrinsics.checkNotNullParameter(feature, "feature");
        // As with the billing id, the feature is passed in its string form.
        return jniIsSkuMode(feature.toString());
    }
}
