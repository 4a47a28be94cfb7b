/*
 * Flips an ImageView between two sides with a rotation around its Y axis. setSide records the
 * wanted side in iconSelected. It then either applies the side at once or starts the animator,
 * whose listener swaps the side halfway through. sideShown holds the side on screen, so the two
 * differ during a flip. The hooks are told whether the side change came from the animation.
 */
package com.zenvitec.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Icon with a selected and an unselected side. Changing the side flips the view around its
 * vertical axis; the new side is shown at half turn. Subclasses style the sides in
 * onSelectedSideShown and onUnselectedSideShown.
 */
public class IconButtonView extends ImageView {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private boolean iconSelected;
    private boolean sideShown;
    private boolean noFlip;

    public IconButtonView(Context context) {
        this(context, null);
    }

    public IconButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        animator.setDuration(250);
        animator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            // After showSide, sideShown matches iconSelected, so the swap happens on one frame
            // only.
            if (f >= 0.5f && sideShown != iconSelected)
                showSide(true);
            // The rotation goes from 0 to 90 degrees, then jumps to -90 while the view is edge-on
            // and returns to 0. At f = 0.75 it is -45.
            setRotationY(f < 0.5f ? 180f * f : 180f * f - 180f);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // The rotation is reset on cancel. A side that was not yet swapped stays as it
                // was.
                setRotationY(0f);
            }
        });
    }

    public ValueAnimator getAnimator() {
        return animator;
    }

    public boolean isIconSelected() {
        return iconSelected;
    }

    /**
     * With noFlip, sides change without the flip animation.
     */
    public void setNoFlip(boolean noFlip) {
        this.noFlip = noFlip;
    }

    public void select() {
        select(false);
    }

    public void unselect() {
        unselect(false);
    }

    /**
     * Turns to the selected side; instant skips the animation.
     */
    public void select(boolean instant) {
        setSide(true, instant);
    }

    public void unselect(boolean instant) {
        setSide(false, instant);
    }

    private void setSide(boolean selected, boolean instant) {
        if (animator.isRunning())
            animator.cancel();
        iconSelected = selected;
        // When instant, noFlip or not attached to a window, the side changes at once with no
        // rotation.
        if (instant || noFlip || !isAttachedToWindow()) {
            setRotationY(0f);
            showSide(false);
        } else if (sideShown != selected) {
            animator.start();
        }
    }

    private void showSide(boolean byAnimation) {
        sideShown = iconSelected;
        if (iconSelected)
            onSelectedSideShown(byAnimation);
        else
            onUnselectedSideShown(byAnimation);
    }

    /**
     * By default this only sets the view's selected state.
     */
    protected void onSelectedSideShown(boolean byAnimation) {
        setSelected(true);
    }

    protected void onUnselectedSideShown(boolean byAnimation) {
        setSelected(false);
    }
}
