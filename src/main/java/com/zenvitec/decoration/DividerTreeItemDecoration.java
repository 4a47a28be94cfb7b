/*
 * Reserves space for a divider in getItemOffsets and paints it in onDraw, for rows of a
 * SimpleTreeAdapter. Both passes ask hasDivider for each row, so offsets and drawing use the same
 * rule: adapter type, first and last position, and tree level. Any orientation other than
 * LinearLayout.VERTICAL is treated as horizontal.
 */
package com.zenvitec.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvitec.struct.Tree;
import com.zenvitec.struct.adapter.SimpleTreeAdapter;

/**
 * The theme's list divider between the rows of a SimpleTreeAdapter, only at rows of chosen tree
 * levels. The divider sits after such a row, or before it when showAfter is off.
 */
public class DividerTreeItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private final Drawable divider;
    private final int orientation;
    private boolean showAfter = true;
    private boolean showForFirst = true;
    private boolean showForLast = true;
    /**
     * Null means every level. Otherwise a row qualifies only if its level is listed, so {1} leaves
     * out the grandchildren of the root.
     */
    private int[] levels;
    private final Rect insets = new Rect();

    /**
     * The divider comes from the context theme's listDivider attribute and may be null, in which
     * case no row gets offsets or a divider. The TypedArray is recycled once it has been read.
     */
    public DividerTreeItemDecoration(Context context, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        this.divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
    }

    public void setShowAfter(boolean showAfter) {
        this.showAfter = showAfter;
    }

    public void setShowForFirst(boolean showForFirst) {
        this.showForFirst = showForFirst;
    }

    public void setShowForLast(boolean showForLast) {
        this.showForLast = showForLast;
    }

    /**
     * Tree levels whose rows get a divider (1 = children of the root); null means every level.
     */
    public void setShowForLevels(int[] levels) {
        this.levels = levels;
    }

    /**
     * Insets of the divider from the start and end of the list, for vertical lists.
     */
    public void setVerticalInsets(int left, int right) {
        insets.left = left;
        insets.right = right;
    }

    private boolean hasDivider(RecyclerView parent, View child) {
        if (divider == null || !(parent.getAdapter() instanceof SimpleTreeAdapter))
            return false;
        SimpleTreeAdapter<?> adapter = (SimpleTreeAdapter<?>) parent.getAdapter();
        int pos = parent.getChildAdapterPosition(child);
        // A row the adapter maps to no node gets no divider.
        Tree.Item node = adapter.getAtAdapterPos(pos);
        if (node == null)
            return false;
        if (pos == 0 && !showForFirst)
            return false;
        // First and last are judged by adapter position, so a one-row list needs both flags on to
        // show its divider.
        if (pos == adapter.getItemCount() - 1 && !showForLast)
            return false;
        if (levels == null)
            return true;
        int level = Tree.getLevel(node);
        for (int l : levels)
            if (l == level)
                return true;
        return false;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Cleared first so rows without a divider get zero offsets, whatever the Rect held before.
        outRect.setEmpty();
        if (!hasDivider(parent, view))
            return;
        boolean vertical = orientation == LinearLayout.VERTICAL;
        // The gap equals the divider's intrinsic thickness, on the side where onDraw paints it; a
        // 2px-high divider with showAfter gives bottom = 2.
        int size = vertical ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        if (vertical) {
            if (showAfter) outRect.bottom = size;
            else outRect.top = size;
        } else {
            if (showAfter) outRect.right = size;
            else outRect.left = size;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        boolean vertical = orientation == LinearLayout.VERTICAL;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent, child))
                continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (vertical) {
                // Horizontal insets apply only to vertical lists; the divider spans the parent's
                // width inside its padding.
                int left = parent.getPaddingLeft() + insets.left;
                int right = parent.getWidth() - parent.getPaddingRight() - insets.right;
                // The divider fills the reserved gap outside the child's margin. With showAfter
                // off, a child top of 100, a top margin of 4 and a height of 2 give bounds 94 to
                // 96.
                int top = showAfter ? child.getBottom() + params.bottomMargin
                        : child.getTop() - params.topMargin - divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            } else {
                int top = parent.getPaddingTop();
                int bottom = parent.getHeight() - parent.getPaddingBottom();
                int left = showAfter ? child.getRight() + params.rightMargin
                        : child.getLeft() - params.leftMargin - divider.getIntrinsicWidth();
                divider.setBounds(left, top, left + divider.getIntrinsicWidth(), bottom);
            }
            divider.draw(c);
        }
    }
}
