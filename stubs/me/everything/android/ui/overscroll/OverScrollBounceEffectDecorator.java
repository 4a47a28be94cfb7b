// Stands in for overscroll-decor's bounce decorator (me.everything:overscroll-decor-android): drags a view past its scroll ends, then bounces it back.
package me.everything.android.ui.overscroll;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import me.everything.android.ui.overscroll.adapters.OverScrollDecorAdapter;

public abstract class OverScrollBounceEffectDecorator implements View.OnTouchListener {
    private static final float DRAG_RESISTANCE = 3f;
    private static final long BOUNCE_BACK_MS = 400;

    private final OverScrollDecorAdapter adapter;
    private final boolean horizontal;
    private boolean tracking;
    private float last;

    OverScrollBounceEffectDecorator(OverScrollDecorAdapter adapter, boolean horizontal) {
        this.adapter = adapter;
        this.horizontal = horizontal;
        adapter.getView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        adapter.getView().setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        // Raw coordinates, since the view itself moves while it is dragged.
        float position = horizontal ? event.getRawX() : event.getRawY();
        float offset = horizontal ? v.getTranslationX() : v.getTranslationY();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            tracking = false;
            if (offset != 0)
                (horizontal ? v.animate().translationX(0) : v.animate().translationY(0))
                        .setDuration(BOUNCE_BACK_MS).setInterpolator(new DecelerateInterpolator()).start();
            return false;
        }
        if (action != MotionEvent.ACTION_MOVE || !tracking) {
            // A list sees no down event when a child took it, so the first move starts tracking too.
            v.animate().cancel();
            tracking = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
            last = position;
            return false;
        }
        float delta = position - last;
        last = position;
        if (offset == 0 && !(delta > 0 && adapter.isInAbsoluteStart(horizontal)) && !(delta < 0 && adapter.isInAbsoluteEnd(horizontal)))
            return false;
        float next = offset + delta / DRAG_RESISTANCE;
        if (offset != 0 && Math.signum(next) != Math.signum(offset))
            next = 0;
        if (horizontal)
            v.setTranslationX(next);
        else
            v.setTranslationY(next);
        return true;
    }
}
