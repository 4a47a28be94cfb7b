// Stands in for overscroll-decor's adapter base (me.everything:overscroll-decor-android): tells whether a view is at an end of its scroll range.
package me.everything.android.ui.overscroll.adapters;

import android.view.View;

public abstract class OverScrollDecorAdapter {
    private final View view;

    OverScrollDecorAdapter(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public boolean isInAbsoluteStart(boolean horizontal) {
        return horizontal ? !view.canScrollHorizontally(-1) : !view.canScrollVertically(-1);
    }

    public boolean isInAbsoluteEnd(boolean horizontal) {
        return horizontal ? !view.canScrollHorizontally(1) : !view.canScrollVertically(1);
    }
}
