package com.dorrelor.utility.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Use {@link ItemOffsetDecoration} to add a offset/margin
 * around a RecyclerView item.
 *
 * Just create an instance with the required attributes to define
 * the created offset and add it to your RecyclerView to change
 * the spacing around each item positioned at the view.
 *
 * You can set the offset and the flags for the offset calculation.
 * By default all directions (top, bottom, left and right) will be
 * the offset size.
 *
 * @see #ItemOffsetDecoration(int offset, int type)
 *
 * Just use the following to define your alignment:
 * {@code
 *     use {@link #ALL} to change the offset of all directions
 *     use {@link #LEFT_RIGHT} to change the offset of left and right directions only
 *     use {@link #TOP_BOTTOM} to change the offset of top and bottom directions only
 * }
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    /**
     * Any other type leaves the zero offsets set by the superclass.
     */
    public static final int ALL = 0;
    public static final int LEFT_RIGHT = 1;
    public static final int TOP_BOTTOM = 2;

    private int itemOffset;
    private int type = ALL;

    public ItemOffsetDecoration(int offset) {
        this(offset, ALL);
    }

    /**
     * Creates the decoration with the given offset
     * and direction flags.
     *
     * @param offset the offset which shall be added
     * @param type the style which shall be used for the offset
     */
    public ItemOffsetDecoration(int offset, int type) {
        itemOffset = offset;
        this.type = type;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Each item gets the offset on every chosen side, so with offset 10 neighbours end up 20
        // apart while the list edges get 10.
        switch (type) {
            case LEFT_RIGHT:
                outRect.set(itemOffset, 0, itemOffset, 0);
                break;
            case TOP_BOTTOM:
                outRect.set(0, itemOffset, 0, itemOffset);
                break;
            case ALL:
                outRect.set(itemOffset, itemOffset, itemOffset, itemOffset);
                break;
        }
    }

}
