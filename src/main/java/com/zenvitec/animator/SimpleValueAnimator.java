/*
 * Animates an int from its current value to a target over a set duration with a fast-out-slow-in
 * curve, reporting each frame and the end to one Listener. The field value always holds the last
 * animated frame, so each animateTo starts where the previous animation stood, even if it is
 * stopped partway.
 */
package com.zenvitec.animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Animates an int value (the int counterpart of SimpleColorAnimator).
 */
public class SimpleValueAnimator implements ValueAnimator.AnimatorUpdateListener {

    public interface Listener {
        void finish();
        void update(int value);
    }

    private ValueAnimator animator;
    private int value;
    private int duration;
    private Listener listener;

    public SimpleValueAnimator(int duration) {
        this(duration, 0);
    }

    public SimpleValueAnimator(int duration, int initialValue) {
        this.duration = duration;
        this.value = initialValue;
    }

    /**
     * Read by the next animateTo.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * A running animation is cancelled first, so the new one starts from the value shown now.
     */
    public void animateTo(int destinationValue) {
        // When the value is already at the target and nothing is running, no animation starts and
        // finish() is not called. While an animation runs, the new target still replaces it, even
        // if it equals the current frame.
        if (value == destinationValue && (animator == null || !animator.isRunning()))
            return;
        // Cancelling also fires onAnimationEnd, so the listener gets finish() for the old run.
        // Example: at 60 on the way from 0 to 100, animateTo(20) cancels and then animates from 60
        // to 20.
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofInt(value, destinationValue);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addUpdateListener(this);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null)
                    listener.finish();
            }
        });
        animator.setDuration(duration);
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        value = (int) valueAnimator.getAnimatedValue();
        if (listener != null)
            listener.update(value);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
