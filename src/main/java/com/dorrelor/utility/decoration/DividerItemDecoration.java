package com.dorrelor.utility.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A basic divider item decoration.
 *
 * The {@link DividerItemDecoration} can be used to show your own
 * divider drawable at the position of each RecyclerView item
 * on it's vertical or horizontal layout.
 *
 * Select the orientation first and then add the decoration
 * to your RecyclerView element to enable it.
 * You can change the used drawable at any time.
 *
 * Just use the following to select your orientation:
 * {@code
 *     use {@link #VERTICAL} to set/use for orientation vertical
 *     use {@link #HORIZONTAL} to set/use for orientation horizontal
 * }
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The theme may not define a list divider. Then the divider stays null and drawing and offsets
     * are skipped.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    /**
     * These equal the LinearLayout values, so LinearLayoutManager orientations can be passed
     * directly.
     */
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private Drawable divider;
    private int orientation;
    private boolean showForLast;
    private Rect insets;

    /**
     * Create the decoration with the theme's list divider
     * and given orientation.
     *
     * @param context context to get the theme from
     * @param orientation to set the orientation
     */
    public DividerItemDecoration(Context context, int orientation) {
        this(context, orientation, true);
    }

    /**
     * Create the decoration with the theme's list divider
     * and given orientation.
     *
     * @param context context to get the theme from
     * @param orientation to set the orientation
     * @param showForLast show divider for last too
     */
    public DividerItemDecoration(Context context, int orientation, boolean showForLast) {
        // The typed array is recycled right after reading the single attribute.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        this.divider = a.getDrawable(0);
        a.recycle();
        // Goes through the setter so the constructor also rejects unknown orientations.
        setOrientation(orientation);
        setShowForLast(showForLast);
    }

    /**
     * Set the orientation of the listing.
     *
     * @param orientation the orientation of the listing
     */
    public void setOrientation(int orientation) {
        if (orientation != VERTICAL && orientation != HORIZONTAL) {
            throw new IllegalArgumentException("Invalid orientation");
        }
        this.orientation = orientation;
    }

    /**
     * Set a drawable to be used as divider.
     *
     * @param divider the drawable to be used
     */
    public void setDrawable(Drawable divider) {
        // Null is rejected here, although the constructor can still leave the divider null when
        // the theme has none.
        if (divider == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        this.divider = divider;
    }

    /**
     * Set whenever the decoration shall be drawn for the last item too or not.
     *
     * @param showForLast show/hide divider for last item
     */
    public void setShowForLast(boolean showForLast) {
        this.showForLast = showForLast;
    }

    /**
     * Set the bounds of the drawing inside the whole element.
     *
     * @param insets the used insets
     */
    public void setInsets(Rect insets) {
        // The Rect is stored by reference, so the two inset setters below write into the caller's
        // object.
        this.insets = insets;
    }

    /**
     * Set the vertical insets (left and right) of the drawing
     * for the decoration.
     *
     * @param left insets on the left
     * @param right insets on the right
     *
     * @see #setInsets(Rect)
     */
    public void setVerticalInsets(int left, int right) {
        // Created lazily so one pair of sides can be set while the other pair stays 0.
        if (insets == null) {
            insets = new Rect();
        }
        insets.left = left;
        insets.right = right;
    }

    /**
     * Set the horizontal insets (top and bottom) of the drawing
     * for the decoration.
     *
     * @param top insets on the top
     * @param bottom insets on the bottom
     *
     * @see #setInsets(Rect)
     */
    public void setHorizontalInsets(int top, int bottom) {
        if (insets == null) {
            insets = new Rect();
        }
        insets.top = top;
        insets.bottom = bottom;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // setOrientation only admits the two values, so anything not vertical is horizontal.
        if (orientation == VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Draw the divider for the vertical orientation.
     *
     * @param c the canvas to draw on
     * @param parent the parent listing
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        if (divider == null || parent == null) {
            //Stop on critical issues
            return;
        }

        final int insetsLeft, insetsRight;

        if (insets != null) {
            insetsLeft = insets.left;
            insetsRight = insets.right;
        } else {
            insetsLeft = 0;
            insetsRight = 0;
        }

        // Example: width 1080, padding 16 on each side, insets 8 on each side gives left 24 and
        // right 1056.
        final int left = parent.getPaddingLeft() + insetsLeft;
        final int right = parent.getWidth() - parent.getPaddingRight() - insetsRight;

        //Don't draw if right is less than left
        if (right - left <= 0) {
            return;
        }

        // The child count covers only the views currently attached, not the adapter's full item
        // count.
        final int childCount = parent.getChildCount();
        //Skip the adapter's last item because the last has no divider behind it
        // With no children the loop is skipped.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!showForLast && isLastItem(parent, child)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just below the child's bottom margin and is as tall as its
            // intrinsic height, the same space getItemOffsets reserves.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Draw the divider for the horizontal orientation.
     *
     * @param c the canvas to draw on
     * @param parent the parent listing
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        if (divider == null || parent == null) {
            //Stop on critical issues
            return;
        }

        final int insetsTop, insetsBottom;

        if (insets != null) {
            insetsTop = insets.top;
            insetsBottom = insets.bottom;
        } else {
            insetsTop = 0;
            insetsBottom = 0;
        }

        final int top = parent.getPaddingTop() + insetsTop;
        final int bottom = parent.getHeight() - parent.getPaddingBottom() - insetsBottom;

        //Don't draw if bottom is less than top
        if (bottom - top <= 0) {
            return;
        }

        final int childCount = parent.getChildCount();
        //Skip the adapter's last item because the last has no divider behind it
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!showForLast && isLastItem(parent, child)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Same as the vertical case, turned sideways: the divider starts after the right
            // margin and is as wide as its intrinsic width.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (divider == null || parent == null) {
            //Stop on critical issues
            return;
        }
        if (!showForLast) {
            //Check if current item is the last one if decoration shall not be shown for last ones
            final int itemCount = state.getItemCount();
            int pos = parent.getChildAdapterPosition(view);
            if (pos >= itemCount - 1) {
                return;
            }
        }

        if (orientation == VERTICAL) {
            // The reserved space sits on the same side onDraw paints: bottom for vertical lists,
            // right for horizontal ones.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    private boolean isLastItem(RecyclerView parent, View child) {
        final RecyclerView.Adapter<?> adapter = parent.getAdapter();
        return adapter != null
                && parent.getChildAdapterPosition(child) == adapter.getItemCount() - 1;
    }

}
