/*
 * Turns a finger held near a view's edges into repeated scrolling. onTouch starts scrolling at
 * once or after the long-press timeout, and while it lasts each move goes through follow, which
 * asks edgeScroll for per-frame amounts. While an amount is nonzero, the frame runnable reposts
 * itself on the main-thread handler, scrolls the adapter and adds to the totals; onStartMoving and
 * onStopMoving mark the start and end of each such movement. stopScroll runs on up, on cancel or
 * when scrolling is disabled; it ends the loop and gives the adapter its own scrolling back.
 */
package com.zenvitec.helper;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Edge scrolling for a view: while scrolling is started (on touch down, or after a long press with
 * scrollOnLongClick), the view's own scrolling is switched off and a finger within scrollOffset of
 * an edge scrolls it every frame, the deeper the faster (distance * scrollFactor, at most
 * maxScroll per frame; a negative maximum means no limit).
 */
public class ScrollHelper implements View.OnTouchListener {

    public interface ScrollAdapter {
        void onScrollBy(float x, float y);
        void setScrollingEnabled(boolean enabled);
    }

    private final ScrollAdapter view;
    /**
     * Runs both the delayed long press and the frame loop on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View attachedView;
    private boolean scrollEnabled;
    private boolean scrollOnLongClick;
    private boolean scrolling;
    /**
     * True while the frame loop runs, that is while an edge amount is nonzero.
     */
    private boolean moving;
    private int fps = 60;
    private float maxScrollX = -1;
    private float maxScrollY = -1;
    private float scrollFactor = 1;
    private float scrollOffset;
    private float scrollX, scrollY, amountX, amountY;
    private float downX, downY;

    private final Runnable longClick = this::startScroll;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Guard that ends the loop without scrolling when movement is over.
            if (!moving)
                return;
            onScrollBy(view, scrollX, scrollY);
            amountX += scrollX;
            amountY += scrollY;
            // At 60 fps the delay is 1000 / 60 = 16 ms; setFps keeps fps at least 1, so this never
            // divides by zero.
            handler.postDelayed(this, 1000L / fps);
        }
    };

    public ScrollHelper(ScrollAdapter view) {
        this.view = view;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
        // Disabling drops a pending long press and ends any scroll in progress.
        if (!scrollEnabled) {
            handler.removeCallbacks(longClick);
            stopScroll();
        }
    }

    public void setScrollOnLongClick(boolean scrollOnLongClick) {
        this.scrollOnLongClick = scrollOnLongClick;
    }

    public void setFps(int fps) {
        this.fps = Math.max(1, fps);
    }

    public void setMaxScrollX(float maxScrollX) {
        this.maxScrollX = maxScrollX;
    }

    public void setMaxScrollY(float maxScrollY) {
        this.maxScrollY = maxScrollY;
    }

    public void setScrollFactor(float scrollFactor) {
        this.scrollFactor = scrollFactor;
    }

    public void setScrollOffset(float scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!scrollEnabled || event == null)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                attachedView = v;
                downX = event.getX();
                downY = event.getY();
                // With scrollOnLongClick, scrolling starts only if the finger stays within the
                // touch slop for the long-press timeout.
                if (scrollOnLongClick)
                    handler.postDelayed(longClick, ViewConfiguration.getLongPressTimeout());
                else
                    startScroll();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrolling)
                    follow(v, event.getX(), event.getY());
                else if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop())
                    handler.removeCallbacks(longClick);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longClick);
                stopScroll();
                break;
        }
        // Never consumes the event, so the view's normal touch handling still runs.
        return false;
    }

    /**
     * Turns the view's own scrolling off until stopScroll.
     */
    public synchronized void startScroll() {
        if (scrolling)
            return;
        scrolling = true;
        view.setScrollingEnabled(false);
    }

    public synchronized void stopScroll() {
        // Reports the last per-frame amounts, which can be nonzero here, unlike the report from
        // follow.
        if (moving) {
            moving = false;
            handler.removeCallbacks(frame);
            onStopMoving(attachedView, Math.abs(amountX) > Math.abs(amountY), scrollX, scrollY, amountX, amountY);
        }
        if (!scrolling)
            return;
        scrolling = false;
        view.setScrollingEnabled(true);
    }

    /**
     * Called every frame while moving; scrolls the view by the current amounts.
     */
    public void onScrollBy(ScrollAdapter view, float x, float y) {
        view.onScrollBy(x, y);
    }

    /**
     * An override that skips super keeps adding to the previous movement's totals.
     */
    protected void onStartMoving(View attachedView, float scrollX, float scrollY) {
        amountX = 0;
        amountY = 0;
    }

    /**
     * scrollX/scrollY are the last per-frame amounts, amountX/amountY the totals scrolled;
     * horizontal tells whether the scrolling went mostly sideways.
     */
    protected void onStopMoving(View attachedView, boolean horizontal, float scrollX, float scrollY, float amountX, float amountY) {
        this.scrollX = 0;
        this.scrollY = 0;
    }

    private void follow(View v, float x, float y) {
        scrollX = edgeScroll(x, v.getWidth(), maxScrollX);
        scrollY = edgeScroll(y, v.getHeight(), maxScrollY);
        // The loop starts on the first nonzero amount and stops once both are zero again.
        if (!moving && (scrollX != 0 || scrollY != 0)) {
            moving = true;
            onStartMoving(v, scrollX, scrollY);
            handler.post(frame);
        } else if (moving && scrollX == 0 && scrollY == 0) {
            moving = false;
            handler.removeCallbacks(frame);
            onStopMoving(v, Math.abs(amountX) > Math.abs(amountY), 0, 0, amountX, amountY);
        }
    }

    private float edgeScroll(float position, int size, float max) {
        // With scrollOffset 50 and size 400, position 20 gives depth -30 and position 390 gives
        // 40; with the default offset 0, only positions outside the view scroll.
        float depth = position < scrollOffset ? position - scrollOffset
                : position > size - scrollOffset ? position - (size - scrollOffset) : 0;
        float scroll = depth * scrollFactor;
        // A max of 10 clamps -30 to -10 and 40 to 10; a negative max leaves the scaled depth as it
        // is.
        return max < 0 ? scroll : Math.max(-max, Math.min(max, scroll));
    }
}
