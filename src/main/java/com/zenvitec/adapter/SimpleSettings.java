package com.zenvitec.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * Which drag and swipe gestures a SimpleItemTouchHelper allows. Read on every gesture, so changes
 * apply at once.
 */
public class SimpleSettings {
    private boolean itemViewSwipeEnabled = true;
    private boolean longPressDragEnabled = true;
    private boolean deleteItemOnSwipe;
    private int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    private int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;

    public boolean isItemViewSwipeEnabled() {
        return itemViewSwipeEnabled;
    }

    public void setItemViewSwipeEnabled(boolean itemViewSwipeEnabled) {
        this.itemViewSwipeEnabled = itemViewSwipeEnabled;
    }

    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    public void setLongPressDragEnabled(boolean longPressDragEnabled) {
        this.longPressDragEnabled = longPressDragEnabled;
    }

    public boolean isDeleteItemOnSwipe() {
        return deleteItemOnSwipe;
    }

    /**
     * With this on, a swiped item is removed from the adapter's list.
     */
    public void setDeleteItemOnSwipe(boolean deleteItemOnSwipe) {
        this.deleteItemOnSwipe = deleteItemOnSwipe;
    }

    public int getDragFlags() {
        return dragFlags;
    }

    public void setDragFlags(int dragFlags) {
        this.dragFlags = dragFlags;
    }

    public int getSwipeFlags() {
        return swipeFlags;
    }

    public void setSwipeFlags(int swipeFlags) {
        this.swipeFlags = swipeFlags;
    }
}
