/*
 * Replaces the base class's constant duration scale of 1 with one that grows linearly with the
 * fraction.
 */
package app.settings;

import android.view.animation.LinearInterpolator;

import interpolation.Interpolators;

public final class ReducedMotionSettings extends SettingsConfig {
    public ReducedMotionSettings() {
        super(0);
    }

    @Override // app.settings.SettingsConfig
    public final float getDurationScale(float fraction, float target) {
        LinearInterpolator linearInterpolator = Interpolators.LINEAR;
        // Maps 0 to 0.4 and 1 to 1.0; for example 0.5 gives 0.7, and the target argument is not
        // used.
        return (fraction * 0.6f) + 0.4f;
    }
}
