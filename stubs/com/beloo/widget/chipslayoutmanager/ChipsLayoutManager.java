// Stands in for ChipsLayoutManager (com.beloo.widget:ChipsLayoutManager): lays chips out in wrapping rows (or columns) and scrolls them.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.layouter.breaker.IRowBreaker;

import java.util.ArrayList;
import java.util.List;

/** Lays out every item at once, which suits short lists of chips. */
public class ChipsLayoutManager extends RecyclerView.LayoutManager {
    private static final int VERTICAL = 2;
    private static final int STRATEGY_DEFAULT = 1;

    private int gravity;
    private boolean scrollingEnabled = true;
    // HORIZONTAL (1) fills rows left to right and wraps downwards; VERTICAL (2) fills columns and wraps rightwards.
    private int orientation = 1;
    // STRATEGY_DEFAULT packs a row at its start; any other strategy centres it.
    private int rowStrategy = STRATEGY_DEFAULT;
    private boolean strategyOnLastRow;
    private IRowBreaker rowBreaker;
    private int offset, extent;

    public static Builder newBuilder(Context context) {
        return new ChipsLayoutManager().new Builder();
    }

    public class Builder {
        public Builder setChildGravity(int childGravity) {
            gravity = childGravity;
            return this;
        }

        public Builder setScrollingEnabled(boolean enabled) {
            scrollingEnabled = enabled;
            return this;
        }

        public Builder setOrientation(int rowOrientation) {
            orientation = rowOrientation;
            return this;
        }

        public Builder setRowStrategy(int strategy) {
            rowStrategy = strategy;
            return this;
        }

        public Builder withLastRow(boolean withLastRow) {
            strategyOnLastRow = withLastRow;
            return this;
        }

        public Builder setRowBreaker(IRowBreaker breaker) {
            rowBreaker = breaker;
            return this;
        }

        public ChipsLayoutManager build() {
            return ChipsLayoutManager.this;
        }
    }

    private boolean rows() {
        return orientation != VERTICAL;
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
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        boolean rows = rows();
        int space = rows ? getWidth() - getPaddingLeft() - getPaddingRight() : getHeight() - getPaddingTop() - getPaddingBottom();
        if ((rows ? getWidthMode() : getHeightMode()) == View.MeasureSpec.UNSPECIFIED)
            space = Integer.MAX_VALUE;
        List<View> line = new ArrayList<>();
        int used = 0, across = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int size = size(view, rows);
            if (!line.isEmpty() && used + size > space) {
                across += placeLine(line, used, space, across, false);
                used = 0;
            }
            line.add(view);
            used += size;
            if (rowBreaker != null && rowBreaker.isItemBreakRow(i)) {
                across += placeLine(line, used, space, across, i == state.getItemCount() - 1);
                used = 0;
            }
        }
        across += placeLine(line, used, space, across, true);
        extent = across;
        int kept = offset;
        offset = 0;
        scrollBy(kept);
    }

    private int size(View view, boolean along) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return along ? getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin
                : getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin;
    }

    /** Places one row (or column) and returns its thickness. */
    private int placeLine(List<View> line, int used, int space, int across, boolean last) {
        boolean rows = rows();
        int thickness = 0;
        for (View view : line)
            thickness = Math.max(thickness, size(view, !rows));
        // Every strategy other than STRATEGY_DEFAULT only moves the packed line by half its
        // leftover space, and the chips keep their measured sizes. The library's fill strategies
        // work differently: STRATEGY_FILL_VIEW stretches the chips across the row, and
        // STRATEGY_FILL_SPACE spreads the leftover space between them. For example, on a 300 px
        // row holding 200 px of chips, this stub starts every chip 50 px further along under any
        // of those strategies.
        int along = rowStrategy != STRATEGY_DEFAULT && (!last || strategyOnLastRow) && space != Integer.MAX_VALUE ? (space - used) / 2 : 0;
        // The line's own axis is given exactly by the cell; an axis the gravity leaves open keeps the child at its start.
        int childGravity = gravity | ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0 ? Gravity.TOP : 0)
                | ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0 ? Gravity.LEFT : 0);
        Rect cell = new Rect(), out = new Rect();
        for (View view : line) {
            int width = size(view, true), height = size(view, false);
            if (rows)
                cell.set(getPaddingLeft() + along, getPaddingTop() + across, getPaddingLeft() + along + width, getPaddingTop() + across + thickness);
            else
                cell.set(getPaddingLeft() + across, getPaddingTop() + along, getPaddingLeft() + across + thickness, getPaddingTop() + along + height);
            Gravity.apply(childGravity, width, height, cell, out, getLayoutDirection());
            layoutDecoratedWithMargins(view, out.left, out.top, out.right, out.bottom);
            along += rows ? width : height;
        }
        line.clear();
        return thickness;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled && rows();
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollingEnabled && !rows();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx);
    }

    private int visible() {
        return rows() ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int scrollBy(int delta) {
        int next = Math.max(0, Math.min(offset + delta, extent - visible()));
        delta = next - offset;
        offset = next;
        if (rows())
            offsetChildrenVertical(-delta);
        else
            offsetChildrenHorizontal(-delta);
        return delta;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return offset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return visible();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return rows() ? extent : 0;
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return offset;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return visible();
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return rows() ? 0 : extent;
    }
}
