/*
 * Turns a view's touch stream into overridable move, drag, release and click hooks, and also feeds
 * a GestureDetector and an optional outer listener. onTouch is the entry point: it takes the
 * context from the touched view, then runs onTouchEvent, the detector and the outer listener in
 * that order, each in its own try so that a failure in one stage does not stop the next.
 * longPressed is shared state: the detector's long-press callback sets it, and it stops onClick on
 * the following up or cancel.
 */
package com.dorrelor.utility.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;

public class GestureHelper implements
        View.OnTouchListener,
        GestureDetector.OnGestureListener {

    private Context context;
    private GestureDetector gestureDetector;
    /**
     * touchX and touchY hold the raw screen position of the latest event; downX and downY hold the
     * view-relative point of the last ACTION_DOWN, from which all drag and release deltas are
     * measured.
     */
    private float touchX, touchY, downX, downY;
    private boolean moving, longPressed;

    public GestureHelper() {
        setup(null);
    }

    public GestureHelper(@Nullable Context context) {
        setup(context);
    }

    public void setup(@Nullable Context context) {
        this.context = context;

        // The detector is built once, from the first non-null context; later calls replace the
        // context field but keep the detector, so an instance made without a context gets its
        // detector on the first onTouch with a view.
        if(context != null && gestureDetector == null) {
            gestureDetector = new GestureDetector(context, this);
        }
    }

    public Context getContext() {
        return context;
    }

    private View.OnTouchListener onTouchListener;

    public void setOnTouchListener(@Nullable View.OnTouchListener touchListener) {
        onTouchListener = touchListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v != null)
            setup(v.getContext());

        boolean output = false;

        try {
            if (onTouchEvent(v, event))
                output = true;
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // forwards the event to the gesture callbacks of this instance
            if (gestureDetector != null && gestureDetector.onTouchEvent(event))
                output = true;
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // When an outer listener is set, its return value replaces the or-ed result of the
            // tracker and the detector.
            if(onTouchListener != null)
                output = onTouchListener.onTouch(v, event);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A false here makes the detector report ACTION_DOWN as not consumed, and onTouchEvent
        // also returns false on down, so onTouch returns false for a down unless the outer
        // listener returns true.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        longPressed = true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Tracks the touch sequence: a move beyond the touch slop starts moving (onStartMoving, then
     * onDragBy for each move); up or cancel calls onRelease, then onClick if the finger neither
     * moved nor long pressed. Returns whether the touch is moving.
     */
    public boolean onTouchEvent(View v, MotionEvent event) {
        touchX = event.getRawX();
        touchY = event.getRawY();
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moving = false;
                longPressed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The straight-line distance from the down point is compared with the device's
                // scaled touch slop; for example, down at (100, 100) and a move to (110, 106)
                // gives hypot(10, 6) ≈ 11.7, which starts moving when the slop is 8. With a null
                // view, moving never starts.
                if (!moving && v != null && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                    moving = true;
                    onStartMoving(v, x, y);
                }
                if (moving)
                    onDragBy(v, downX, downY, x - downX, y - downY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel follows the same path as up, with canceled passed to both hooks.
                boolean canceled = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
                boolean released = onRelease(v, canceled, x, y, x - downX, y - downY);
                if (!moving && !longPressed)
                    onClick(v, canceled, x, y);
                return released;
        }
        return moving;
    }

    /**
     * Screen coordinates of the latest touch event.
     */
    public float getTouchX() {
        return touchX;
    }

    public float getTouchY() {
        return touchY;
    }

    protected void onStartMoving(View v, float x, float y) {
    }

    /**
     * deltaX and deltaY are measured from the down point.
     */
    protected void onDragBy(View v, float downX, float downY, float deltaX, float deltaY) {
    }

    /**
     * directionX and directionY are the way moved since the down point.
     */
    protected boolean onRelease(View v, boolean canceled, float x, float y, float directionX, float directionY) {
        return false;
    }

    protected void onClick(View v, boolean canceled, float x, float y) {
    }

}
