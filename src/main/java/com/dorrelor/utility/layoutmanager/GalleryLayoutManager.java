/*
 * Lays RecyclerView children out in a single row or column, each centred across the other axis,
 * and keeps an anchor (the item nearest the centre and its offset from it) so that every layout
 * pass rebuilds around that anchor. onLayoutChildren places the anchor and fill adds neighbours
 * outward until the span is covered, recycling children that have left it; scrolling shifts the
 * children, refills and derives the anchor again. The LinearSnapHelper attached with the view
 * settles flings on the nearest item, and select reports that item to the listener once per
 * change.
 */
package com.dorrelor.utility.layoutmanager;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays items out in one row (or column) around the centre of the RecyclerView, so the first and
 * the last item can be centred too. A scroll always settles with an item in the centre; that item
 * is the selected one.
 */
public class GalleryLayoutManager extends RecyclerView.LayoutManager implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    /**
     * Every size, start and centre helper below measures along the axis this picks, comparing it
     * with RecyclerView.HORIZONTAL.
     */
    private final int orientation;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private RecyclerView recyclerView;

    /** Adapter position of the item nearest the centre, and its centre's distance from it. */
    private int anchorPosition;
    /**
     * anchorOffset is negative when the anchor's middle lies before the centre; fill rewrites it
     * and anchorPosition after every pass.
     */
    private int anchorOffset;
    /**
     * NO_POSITION means nothing has been reported yet, which makes the next onLayoutChildren call
     * select.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    private boolean callbackInFling;
    private ItemTransformer itemTransformer;
    private OnItemSelectedListener onItemSelectedListener;

    /**
     * Registered while attached; reaching IDLE, for example after the snap helper's settle scroll,
     * reports the item then nearest the centre.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
                select();
        }
    };

    public GalleryLayoutManager(int orientation) {
        this.orientation = orientation;
    }

    /** true reports every item passing the centre while scrolling, false only the one it settles on. */
    public void setCallbackInFling(boolean callbackInFling) {
        this.callbackInFling = callbackInFling;
    }

    public void setItemTransformer(ItemTransformer itemTransformer) {
        this.itemTransformer = itemTransformer;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
        // Clears any existing fling listener first, because LinearSnapHelper.attachToRecyclerView
        // throws IllegalStateException when the view already has a different one.
        view.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(view);
        view.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeOnScrollListener(scrollListener);
        // Attaching null removes the snap helper's own listeners, so a later attach to another
        // view starts clean.
        snapHelper.attachToRecyclerView(null);
        recyclerView = null;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == RecyclerView.HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == RecyclerView.VERTICAL;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Each layout starts from scratch: all views go to scrap, only the anchor is placed
        // directly, and fill brings the rest back.
        detachAndScrapAttachedViews(recycler);
        // With no items the anchor resets to position 0 with no offset, so the next non-empty
        // layout starts with the first item centred.
        if (state.getItemCount() == 0) {
            anchorPosition = 0;
            anchorOffset = 0;
            return;
        }
        // Clamps because the item count may have shrunk or scrollToPosition may have stored any
        // value; anchorPosition 9 with 5 items becomes 4.
        anchorPosition = Math.max(0, Math.min(anchorPosition, state.getItemCount() - 1));
        View anchor = recycler.getViewForPosition(anchorPosition);
        addView(anchor);
        measureChildWithMargins(anchor, 0, 0);
        // Puts the anchor's middle anchorOffset away from the centre: with centre 540, offset 0
        // and size 200, start is 440 and the item spans 440..640.
        int start = center() + anchorOffset - size(anchor) / 2;
        layout(anchor, start);
        fill(recycler, state);
        transform();
        // Relayouts do not fire the listener again unless nothing has been reported yet, which is
        // the state scrollToPosition sets.
        if (selectedPosition == RecyclerView.NO_POSITION)
            select();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    /** Moves the children by delta, limited so that neither end goes past the centre. */
    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || delta == 0)
            return 0;
        View first = getChildAt(0), last = getChildAt(getChildCount() - 1);
        // At an end, delta is cut so that item's middle stops at the centre: middle 500, centre
        // 540 and delta -100 give -40. If item 0 already sits after the centre, the min with 0
        // stops any backward move.
        if (delta < 0 && getPosition(first) == 0)
            delta = Math.max(delta, Math.min(0, middle(first) - center()));
        else if (delta > 0 && getPosition(last) == state.getItemCount() - 1)
            delta = Math.min(delta, Math.max(0, middle(last) - center()));
        // Children move against delta: a positive delta, toward later items, shifts the views
        // toward the start.
        if (orientation == RecyclerView.HORIZONTAL)
            offsetChildrenHorizontal(-delta);
        else
            offsetChildrenVertical(-delta);
        fill(recycler, state);
        transform();
        if (callbackInFling)
            select();
        // RecyclerView takes the returned, possibly reduced, delta as the consumed distance, and a
        // shortfall ends a fling at either end.
        return delta;
    }

    /** Recycles children outside the visible range and adds the missing ones at both ends. */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // end is the whole width or height, not the padded span, so views under the padding still
        // count as visible.
        int end = orientation == RecyclerView.HORIZONTAL ? getWidth() : getHeight();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // Keeps at least one child, so the loops below always have a first and last view to
            // extend from; walking backward keeps removals from shifting indices not yet visited.
            if (getChildCount() > 1 && (decoratedEnd(child) < 0 || decoratedStart(child) > end))
                removeAndRecycleView(child, recycler);
        }
        View first = getChildAt(0);
        // Adds earlier items flush before the first child while its start is still past 0, but
        // stops at position 0 even if a gap remains, which is what lets item 0 sit centred.
        for (int pos = getPosition(first) - 1; pos >= 0 && decoratedStart(first) > 0; pos--) {
            View view = recycler.getViewForPosition(pos);
            addView(view, 0);
            measureChildWithMargins(view, 0, 0);
            layout(view, decoratedStart(first) - size(view));
            first = view;
        }
        View last = getChildAt(getChildCount() - 1);
        // Mirrors the loop above toward the end, appending until the last child reaches end or the
        // items run out.
        for (int pos = getPosition(last) + 1; pos < state.getItemCount() && decoratedEnd(last) < end; pos++) {
            View view = recycler.getViewForPosition(pos);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            layout(view, decoratedEnd(last));
            last = view;
        }
        // Storing the nearest item and its offset after every fill lets the next onLayoutChildren
        // restore the same centred item.
        View anchor = nearest();
        anchorPosition = getPosition(anchor);
        anchorOffset = middle(anchor) - center();
    }

    private void layout(View view, int start) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        int w = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
        int h = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
        if (orientation == RecyclerView.HORIZONTAL) {
            // Centres the item across the row: a height of 300, no padding and an item 100 high
            // give top 100.
            int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
            layoutDecoratedWithMargins(view, start, top, start + w, top + h);
        } else {
            int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - w) / 2;
            layoutDecoratedWithMargins(view, left, start, left + w, start + h);
        }
    }

    /** Hands each child its distance from the centre in item sizes (0 = centred). */
    private void transform() {
        if (itemTransformer == null)
            return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An item 200 wide whose middle lies 300 after the centre gets 1.5; Math.max keeps a
            // zero-sized child from dividing by zero.
            itemTransformer.transformItem(this, child, (middle(child) - center()) / (float) Math.max(1, size(child)));
        }
    }

    private void select() {
        if (getChildCount() == 0)
            return;
        // On a tie the earlier child wins, since nearest replaces its pick only on a strictly
        // smaller distance.
        View view = nearest();
        int position = getPosition(view);
        // Only changes are reported, so repeated idle or scroll calls on the same centred item
        // stay silent.
        if (position == selectedPosition)
            return;
        selectedPosition = position;
        if (onItemSelectedListener != null)
            onItemSelectedListener.onItemSelected(recyclerView, view, position);
    }

    private View nearest() {
        View nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(middle(child) - center());
            if (distance < best) {
                best = distance;
                nearest = child;
            }
        }
        return nearest;
    }

    private int center() {
        // Middle of the padded area: width 1080 with 40 padding on each side gives 40 + 500 = 540.
        return orientation == RecyclerView.HORIZONTAL
                ? getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
                : getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    }

    private int size(View view) {
        // Spans decorations plus margins along the scroll axis, the same extent decoratedStart and
        // decoratedEnd measure.
        return orientation == RecyclerView.HORIZONTAL ? getDecoratedMeasuredWidth(view) + margins(view, true) : getDecoratedMeasuredHeight(view) + margins(view, false);
    }

    private int margins(View view, boolean horizontal) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return horizontal ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
    }

    private int decoratedStart(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return orientation == RecyclerView.HORIZONTAL ? getDecoratedLeft(view) - lp.leftMargin : getDecoratedTop(view) - lp.topMargin;
    }

    private int decoratedEnd(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return orientation == RecyclerView.HORIZONTAL ? getDecoratedRight(view) + lp.rightMargin : getDecoratedBottom(view) + lp.bottomMargin;
    }

    private int middle(View view) {
        // Integer midpoint, rounded down for an odd span.
        return (decoratedStart(view) + decoratedEnd(view)) / 2;
    }

    /** Centres position at the next layout, which reports it as selected even if it already was. */
    @Override
    public void scrollToPosition(int position) {
        // The position is not checked here; onLayoutChildren clamps it into the item range.
        anchorPosition = position;
        anchorOffset = 0;
        selectedPosition = RecyclerView.NO_POSITION;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Moves the target's centre onto the box centre instead of aligning an edge: box
                // 0..1080 and view 100..300 give 540 - 200 = 340.
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0)
            return null;
        // Gives a direction only, -1 for a target before the first attached child and +1
        // otherwise; the scroller follows it until the target is laid out, then calculateDtToFit
        // centres it.
        float direction = targetPosition < getPosition(getChildAt(0)) ? -1f : 1f;
        return orientation == RecyclerView.HORIZONTAL ? new PointF(direction, 0f) : new PointF(0f, direction);
    }

    public interface ItemTransformer {
        /**
         * Called by transform for each attached child after every layout and scroll step; fraction
         * is 0 for a centred item and negative before the centre.
         */
        void transformItem(GalleryLayoutManager layoutManager, View item, float fraction);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(RecyclerView recyclerView, View item, int position);
    }
}
