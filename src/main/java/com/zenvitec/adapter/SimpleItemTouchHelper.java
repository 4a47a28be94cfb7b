package com.zenvitec.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * Drag to reorder and swipe for the rows of a SimpleRecyclerFilterAdapter. Attaches itself to the
 * RecyclerView. Positions given to the hooks are positions in the adapter's full list.
 */
public class SimpleItemTouchHelper extends ItemTouchHelper.Callback {
    private final RecyclerView recyclerView;
    private final SimpleRecyclerFilterAdapter<?, ?> adapter;
    private final SimpleSettings settings = new SimpleSettings();

    /**
     * Works on the adapter the RecyclerView has at the time of each gesture.
     */
    public SimpleItemTouchHelper(RecyclerView recyclerView) {
        this(recyclerView, null);
    }

    public SimpleItemTouchHelper(RecyclerView recyclerView, SimpleRecyclerFilterAdapter<?, ?> adapter) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    public SimpleSettings getSettings() {
        return settings;
    }

    /**
     * Called after the two items were swapped in the list; returning false swaps them back.
     */
    protected boolean onMoveItem(RecyclerView.ViewHolder holder, int from, int to) {
        return true;
    }

    protected void onSwipeItem(RecyclerView.ViewHolder holder, int position, int direction) {
    }

    /**
     * Called before a swiped item is removed, while it is still at its position.
     */
    protected void onRemoveItem(RecyclerView.ViewHolder holder, int position, int direction) {
    }

    private SimpleRecyclerFilterAdapter<?, ?> adapter() {
        return adapter != null ? adapter : (SimpleRecyclerFilterAdapter<?, ?>) recyclerView.getAdapter();
    }

    private static <T> int itemPos(SimpleRecyclerFilterAdapter<T, ?> adapter, int adapterPos) {
        T item = adapter.getAtAdapterPos(adapterPos);
        return item != null ? adapter.getItemPos(item) : -1;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(settings.getDragFlags(), settings.getSwipeFlags());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return settings.isLongPressDragEnabled();
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return settings.isItemViewSwipeEnabled();
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        SimpleRecyclerFilterAdapter<?, ?> adapter = adapter();
        int from = itemPos(adapter, viewHolder.getAdapterPosition());
        int to = itemPos(adapter, target.getAdapterPosition());
        if (from < 0 || to < 0)
            return false;

        List<?> list = adapter.getList();
        Collections.swap(list, from, to);
        if (!onMoveItem(viewHolder, from, to)) {
            Collections.swap(list, from, to);
            return false;
        }
        adapter.update();
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        SimpleRecyclerFilterAdapter<?, ?> adapter = adapter();
        int adapterPos = viewHolder.getAdapterPosition();
        int pos = itemPos(adapter, adapterPos);
        onSwipeItem(viewHolder, pos, direction);
        if (settings.isDeleteItemOnSwipe() && pos >= 0) {
            onRemoveItem(viewHolder, pos, direction);
            adapter.remove(pos);
        } else {
            adapter.notifyItemChanged(adapterPos);
        }
    }
}
