/*
 * Pinch gestures zoom the first child and one-finger drags pan it while it is zoomed.
 * dispatchTouchEvent passes every event to the ScaleGestureDetector first, then follows one
 * tracked pointer through lastX/lastY for panning. Both the scale callback and the pan go through
 * apply, which writes the shared scale and a clamped translation to the child.
 */
package com.dorrelor.utility.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Pinch-zooms its child between 1x and 4x and, while zoomed, pans it by dragging within its
 * bounds. While zoomed the parent (a pager) may not take the touches.
 */
public class ZoomLayout extends FrameLayout {

    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    /**
     * Kept within [1, MAX_SCALE]; panning and blocking the parent both depend on it being above 1.
     */
    private float scale = 1f;
    private float lastX, lastY;
    /**
     * Pointer whose moves pan the child; lastX/lastY hold its last position in this view's
     * coordinates.
     */
    private int pointerId = MotionEvent.INVALID_POINTER_ID;

    public ZoomLayout(Context context) {
        this(context, null);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                View child = getChildAt(0);
                if (child == null)
                    return false;
                // Example: at scale 3.5 a factor of 1.5 gives 5.25, which is clamped to 4, so
                // factor becomes 4/3.5 ≈ 1.14.
                float newScale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
                float factor = newScale / scale;
                scale = newScale;
                // Keeps the point under the fingers in place.
                float px = detector.getFocusX() - getWidth() / 2f, py = detector.getFocusY() - getHeight() / 2f;
                // Scaling pivots on the child's centre by default, so the focus is taken relative
                // to the centre. With translation 0, focus 100 px right of centre and factor 2, tx
                // = (0 − 100) × 2 + 100 = −100.
                apply(child, (child.getTranslationX() - px) * factor + px, (child.getTranslationY() - py) * factor + py);
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs first so that isInProgress already reflects this event when ACTION_MOVE checks it.
        scaleDetector.onTouchEvent(event);
        View child = getChildAt(0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == pointerId) {
                    // If the tracked finger lifts, tracking moves to the other remaining index and
                    // lastX/lastY reset to it, so the next move does not jump.
                    int index = event.getActionIndex() == 0 ? 1 : 0;
                    pointerId = event.getPointerId(index);
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(pointerId);
                if (index < 0 || child == null)
                    break;
                float x = event.getX(index), y = event.getY(index);
                // lastX/lastY are updated even when not panning, so a drag that starts after a
                // pinch starts from the current point.
                if (scale > 1f && !scaleDetector.isInProgress())
                    apply(child, child.getTranslationX() + x - lastX, child.getTranslationY() + y - lastY);
                lastX = x;
                lastY = y;
                break;
        }
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        // Claiming ACTION_DOWN keeps the rest of the gesture coming here even if no child consumes
        // it.
        return super.dispatchTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /** Scales the child and clamps the translation so it never leaves a gap at its edges. */
    private void apply(View child, float tx, float ty) {
        child.setScaleX(scale);
        child.setScaleY(scale);
        // The allowed shift is half the extra size, for example width 400 at scale 2 gives ±200.
        float maxX = child.getWidth() * (scale - 1f) / 2f, maxY = child.getHeight() * (scale - 1f) / 2f;
        child.setTranslationX(Math.max(-maxX, Math.min(tx, maxX)));
        child.setTranslationY(Math.max(-maxY, Math.min(ty, maxY)));
    }
}
