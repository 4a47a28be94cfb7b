/*
 * Animates an ARGB color from the last reached value toward a target, easing fast-out-slow-in and
 * passing every frame's color to a Listener. Each update stores the current color, so a new
 * animateTo first cancels the running animation and continues from wherever the color stopped.
 * Listener.finish is called from both the cancel and end callbacks, and exceptions, including a
 * missing listener, are swallowed.
 */
package com.zenvitec.animator;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Simple Color Animator
 *
 *
 * Animates a color value
 *
 */

public class SimpleColorAnimator implements ValueAnimator.AnimatorUpdateListener {

    public interface Listener {
        void finish();
        void update(int value);
    }

    private ValueAnimator animator;
    private int value;
    private int duration;
    private Listener listener;

    /**
     * Initialize animator
     */
    public SimpleColorAnimator(int duration) {
        this.duration = duration;
        // Defaults to opaque black: the alpha byte is ff and the RGB bytes are zero.
        this.value = 0xff000000;
    }

    /**
     * Initialize animator
     */
    public SimpleColorAnimator(int duration, int initialValue) {
        this.duration = duration;
        this.value = initialValue;
    }

    /**
     * Set animation duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Returns whether we're animating now or not
     */
    public boolean isAnimating() {

        try {

            // Only the most recent animator is checked; before the first animateTo this is null
            // and the method reports false.
            if( animator != null )
                return animator.isRunning();

        } catch ( Exception ex ) { }

        return false;

    }

    /**
     * Animates to specified value
     */
    public void animateTo(int destinationValue) {

        // Check
        if( this.value == destinationValue && !isAnimating() )
            return;

        try {

            // Remove animator
            abort();

            // Initialize animator
            this.animator = ValueAnimator.ofObject(new ArgbEvaluator(), this.value, destinationValue);
            // On API 21 and above, ofArgb replaces the evaluator-based animator built just above;
            // both interpolate between the same two colors.
            if (Build.VERSION.SDK_INT >= 21) {
                this.animator = ValueAnimator.ofArgb(this.value, destinationValue);
            }

            // set interpolator, listener, update listener, duration, etc..
            this.animator.setInterpolator(new FastOutSlowInInterpolator());

            // Ending or cancelling this animator, including through abort from a later animateTo,
            // reaches listener.finish.
            this.animator.addListener(animListener);
            this.animator.addUpdateListener(this);
            this.animator.setDuration(duration);

            // Run the thing please
            this.animator.start();

        } catch (Exception ex) { }

    }

    /**
     * Animation listener
     */
    private Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {}
        @Override
        public void onAnimationRepeat(Animator animator) {}
        @Override
        public void onAnimationCancel(Animator animator) { try { listener.finish(); } catch ( Exception ex ) { } }
        @Override
        public void onAnimationEnd(Animator animator) { try { listener.finish(); } catch ( Exception ex ) { } }
    };

    /**
     * On animation update
     */
    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Keeping the mid-flight value lets retargeting resume smoothly: if black to white is
        // interrupted halfway, the next animation starts from that gray.
        try { this.value = (int)valueAnimator.getAnimatedValue(); } catch (Exception ex) { }
        try { this.listener.update(this.value); } catch (Exception ex) { }
    }

    /**
     * Abort current animation
     */
    public void abort() {
        // Cancel runs the cancel and end callbacks, so listener.finish can be called twice.
        try { if( this.animator != null ) this.animator.cancel(); } catch (Exception ex) { }
    }

    /**
     * Sets listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
