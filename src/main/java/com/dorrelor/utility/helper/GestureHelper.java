package com.dorrelor.utility.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Passes each touch to the overridable onTouchEvent hook, then to a GestureDetector that calls
 * this instance's gesture callbacks, then to an optional external listener.
 */
public class GestureHelper implements
        View.OnTouchListener,
        GestureDetector.OnGestureListener {

    private Context context;
    private GestureDetector gestureDetector;

    public GestureHelper() {
        setup(null);
    }

    public GestureHelper(@Nullable Context context) {
        setup(context);
    }

    public void setup(@Nullable Context context) {
        this.context = context;

        // The detector is built only once, from the first non-null context. Later contexts replace
        // the stored context but not the detector.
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
        // Lets an instance created without a context get its detector on the first touch.
        if(v != null)
            setup(v.getContext());

        boolean output = false;

        try {
            if (onTouchEvent(v, event))
                output = true;
        }catch (Exception e) {
        }

        try {
            // forwards the event to the gesture callbacks of this instance
            if (gestureDetector != null && gestureDetector.onTouchEvent(event))
                output = true;
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // When a listener is set, its return value replaces the result from the hook and the
            // detector instead of being combined with them.
            if(onTouchListener != null)
                output = onTouchListener.onTouch(v, event);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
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

    public boolean onTouchEvent(View v, MotionEvent event) {
        return false;
    }

}
