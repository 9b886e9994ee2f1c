/*
 * Forwards every frame of a float ValueAnimator to a target, pairing the animated value with a
 * fixed value set at construction.
 */
package app.settings;

import android.animation.ValueAnimator;

public final class AnimationValueListener implements ValueAnimator.AnimatorUpdateListener {
    public final AnimationTarget target;
    public final float value;

    public AnimationValueListener(AnimationTarget animationTarget, float value) {
        this.target = animationTarget;
        this.value = value;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The cast assumes a float animator; any other animated value type throws
        // ClassCastException here.
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.target.applyAnimationValue(floatValue, this.value);
    }
}
