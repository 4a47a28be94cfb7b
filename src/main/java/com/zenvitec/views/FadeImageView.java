/*
 * Cross-fades an ImageView. animateTo keeps the outgoing drawable and its image matrix, then shows
 * the new drawable at alpha 0. The animator raises that alpha while onDraw paints the old drawable
 * underneath with the inverse alpha. When the animation ends, dropPrevious releases the old
 * drawable and, if setImageBitmap asked for it, recycles its bitmap.
 */
package com.zenvitec.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that cross-fades from the image it shows to a new one.
 */
public class FadeImageView extends ImageView {
    /**
     * For an animated value f, the new image gets alpha round(255 f) and the old one round(255 (1
     * - f)). At f = 0.5 both are at 128.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private Drawable previous;
    private final Matrix previousMatrix = new Matrix();
    /**
     * Set by each setImageBitmap call and cleared again by every dropPrevious.
     */
    private boolean recyclePrevious;

    public FadeImageView(Context context) {
        this(context, null);
    }

    public FadeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FadeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            setImageAlpha(Math.round(255 * (float) animation.getAnimatedValue()));
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dropPrevious();
                setImageAlpha(255);
            }
        });
    }

    public ValueAnimator getAnimator() {
        return animator;
    }

    public void setDuration(int duration) {
        animator.setDuration(duration);
    }

    /**
     * Fades to the drawable; null fades the image out.
     */
    public void animateTo(Drawable drawable) {
        // Cancelling a running animation triggers onAnimationEnd, so an earlier old drawable is
        // dropped before a new one is kept.
        animator.cancel();
        previous = getDrawable();
        // Copied because setImageDrawable recomputes the image matrix for the new drawable.
        previousMatrix.set(getImageMatrix());
        setImageDrawable(drawable);
        setImageAlpha(0);
        animator.start();
    }

    /**
     * Shows the bitmap, faded in with animate. With recycle the bitmap shown before is recycled
     * once it is gone.
     */
    public void setImageBitmap(Bitmap bitmap, boolean recycle, boolean animate) {
        Drawable drawable = bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null;
        animator.cancel();
        // Set after the cancel, so the drop caused by that cancel uses the earlier flag, and the
        // flag then applies to this image.
        recyclePrevious = recycle;
        if (animate) {
            animateTo(drawable);
        } else {
            previous = getDrawable();
            setImageDrawable(drawable);
            dropPrevious();
        }
    }

    private void dropPrevious() {
        // Recycling is skipped when the old drawable is the one still shown.
        if (recyclePrevious && previous instanceof BitmapDrawable && previous != getDrawable())
            ((BitmapDrawable) previous).getBitmap().recycle();
        previous = null;
        recyclePrevious = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (previous != null && animator.isRunning()) {
            int save = canvas.save();
            // The padding offset followed by the saved matrix draws the old image where it was
            // shown.
            canvas.translate(getPaddingLeft(), getPaddingTop());
            canvas.concat(previousMatrix);
            previous.setAlpha(Math.round(255 * (1f - (float) animator.getAnimatedValue())));
            previous.draw(canvas);
            previous.setAlpha(255);
            canvas.restoreToCount(save);
        }
        // The new drawable is drawn over the old one, with the image alpha set by the update
        // listener.
        super.onDraw(canvas);
    }
}
