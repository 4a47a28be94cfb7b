/*
 * An RTL-aware ViewPager that tells an OnGestureListener when the user swipes past the first or
 * last page. onInterceptTouchEvent records where each gesture goes down. On lift, onTouchEvent
 * compares the horizontal travel with minMove, and if the pager already sits on the edge page in
 * that direction it calls onSwipeOutAtStart or onSwipeOutAtEnd, the two swapped in right-to-left
 * layouts.
 */
package com.dorrelor.general.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.dorrelor.explorer.tools.ViewTools;
import com.zenvitec.tools.Tools;

public class AdvancedViewPager extends RtlViewPager {

    private static final float DEFAULT_MIN_MOVE_DP = 60f;

    private float minMove;

    /**
     * Down position of the current gesture, set only in onInterceptTouchEvent and read on
     * ACTION_UP.
     */
    private float startDragX, startDragY;

    private OnGestureListener onGestureListener;

    /** Konstruktor<br>
     * für Java*/
    public AdvancedViewPager(Context context) {
        super(context);
        initialize(null);
    }

    /** Konstruktor<br>
     * für XML*/
    public AdvancedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        // The horizontal distance a swipe must cover to count, taken from Tools.dpToPx for 60.
        minMove = Tools.dpToPx(DEFAULT_MIN_MOVE_DP);

        startDragX = 0;
        startDragY = 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event == null)
            return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startDragX = x;
                startDragY = y;
                break;
        }
        try {
            return super.onInterceptTouchEvent(event);
        }catch (Exception ignore) {}
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null)
            return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                float diffX = startDragX - x;

                int current = 0, limit = 0;
                try {
                    current = getCurrentItem();
                    limit = (getAdapter() != null ? getAdapter().getCount() : 0);
                }catch (Exception ignore) {}
                boolean rtl = ViewTools.isLayoutRtl(this);

                // Taking the absolute value keeps both threshold tests working should minMove hold
                // a negative value.
                if (minMove < 0)
                    minMove *= -1;

                // Example, left-to-right with 5 pages on page 0: left is true and right false; a
                // drag from x 100 to x 300 gives diffX -200, and with minMove 150 the first branch
                // calls onSwipeOutAtStart. Without an adapter limit is 0, so on page 0 both flags
                // are true.
                boolean left = (!rtl ? current <= 0 : current >= limit-1);
                boolean right = (!rtl ? current >= limit-1 : current <= 0);

                try {
                    if (diffX <= 0 && diffX <= -minMove && left) {
                        if (onGestureListener != null) {
                            if (!rtl)
                                onGestureListener.onSwipeOutAtStart();
                            else
                                onGestureListener.onSwipeOutAtEnd();
                        }
                    }else if (diffX >= 0 && diffX >= minMove && right) {
                        if (onGestureListener != null) {
                            if (!rtl)
                                onGestureListener.onSwipeOutAtEnd();
                            else
                                onGestureListener.onSwipeOutAtStart();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        try {
            super.onTouchEvent(event);
        }catch (Exception ignore) {}
        // true is returned whatever the pager did, so this view keeps receiving the rest of each
        // gesture.
        return true;
    }

    public void setOnGestureListener(OnGestureListener onGestureListener) {
        this.onGestureListener = onGestureListener;
    }

    public interface OnGestureListener {

        void onSwipeOutAtStart();
        void onSwipeOutAtEnd();
    }
}
