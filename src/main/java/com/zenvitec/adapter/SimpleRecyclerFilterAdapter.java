package com.zenvitec.adapter;

import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvitec.container.SimpleFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Adapter that shows the items of its list that pass a SimpleFilter. Adapter positions count shown
 * items only; list positions ("item positions") count the whole list. Changes to the list show up
 * after reload() (all rows redrawn) or update() (only changed rows, animated).
 */
public abstract class SimpleRecyclerFilterAdapter<T, E> extends SimpleRecyclerAdapter<T, E> {
    private SimpleFilter<T, E> filter;
    private List<T> shown = new ArrayList<>();
    private int[] shownIndex = new int[0];

    public SimpleRecyclerFilterAdapter() {
        this(null);
    }

    public SimpleRecyclerFilterAdapter(List<T> list) {
        super(list);
        refilter();
    }

    public void setList(List<T> list) {
        setList(list, true);
    }

    /**
     * Takes the list itself, not a copy. With update the shown rows follow at once (see update()).
     */
    public void setList(List<T> list, boolean update) {
        replaceList(list);
        if (update)
            update();
    }

    public void setFilter(SimpleFilter<T, E> filter) {
        setFilter(filter, true);
    }

    public synchronized void setFilter(SimpleFilter<T, E> filter, boolean reload) {
        if (this.filter != null && this.filter != filter)
            this.filter.attach(null);
        this.filter = filter;
        if (filter != null)
            filter.attach(this);
        if (reload)
            reload();
    }

    public SimpleFilter<T, E> getFilter() {
        return filter;
    }

    private void refilter() {
        renewProvider();
        List<T> list = getList();
        List<T> items = new ArrayList<>();
        int[] index = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            T item = list.get(i);
            if (filter == null || filter.filter(item)) {
                index[items.size()] = i;
                items.add(item);
            }
        }
        shown = items;
        shownIndex = Arrays.copyOf(index, items.size());
    }

    /**
     * Filters the list again and redraws all rows.
     */
    public synchronized void reload() {
        refilter();
        notifyDataSetChanged();
    }

    /**
     * Filters the list again and tells the RecyclerView only what changed: rows of items that are
     * gone, new or moved (items compared by equals) and rows whose item was replaced by another
     * instance or changed position. Rows still showing the same instance in place are not rebound.
     */
    public synchronized void update() {
        final List<T> before = shown;
        refilter();
        final List<T> after = shown;
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return before.size();
            }

            @Override
            public int getNewListSize() {
                return after.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPos, int newPos) {
                return Objects.equals(before.get(oldPos), after.get(newPos));
            }

            @Override
            public boolean areContentsTheSame(int oldPos, int newPos) {
                return before.get(oldPos) == after.get(newPos) && oldPos == newPos;
            }
        }).dispatchUpdatesTo(this);
    }

    /**
     * Runs the action once the RecyclerView has laid out the pending changes, or at once when
     * nothing is pending.
     */
    public void runAfterUpdate(final Runnable action) {
        final RecyclerView view = getRecyclerView();
        if (view == null || !view.isAttachedToWindow() || !(view.hasPendingAdapterUpdates() || view.isLayoutRequested())) {
            action.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                action.run();
            }
        });
    }

    /**
     * The list item at itemPos, null outside the list.
     */
    public T get(int itemPos) {
        List<T> list = getList();
        return itemPos >= 0 && itemPos < list.size() ? list.get(itemPos) : null;
    }

    public int getListSize() {
        return getList().size();
    }

    public int getItemPos(T item) {
        return getList().indexOf(item);
    }

    /**
     * The shown item at an adapter position, null outside the shown range.
     */
    public T getAtAdapterPos(int adapterPos) {
        return adapterPos >= 0 && adapterPos < shown.size() ? shown.get(adapterPos) : null;
    }

    /**
     * The adapter position of an item, -1 when it is not shown.
     */
    public int getAdapterItemPos(T item) {
        return shown.indexOf(item);
    }

    public void add(T item) {
        getList().add(item);
        update();
    }

    public void remove(T item) {
        getList().remove(item);
        update();
    }

    public void remove(int itemPos) {
        getList().remove(itemPos);
        update();
    }

    public void clear() {
        getList().clear();
        update();
    }

    public void scrollToPosition(int adapterPos) {
        RecyclerView view = getRecyclerView();
        if (view != null && adapterPos >= 0)
            view.scrollToPosition(adapterPos);
    }

    public void scrollToPosition(T item) {
        scrollToPosition(item, false);
    }

    public void scrollToPosition(T item, boolean smooth) {
        RecyclerView view = getRecyclerView();
        int pos = getAdapterItemPos(item);
        if (view == null || pos < 0)
            return;
        if (smooth)
            view.smoothScrollToPosition(pos);
        else
            view.scrollToPosition(pos);
    }

    /**
     * Gives another adapter this adapter's provider and filter, and with items also its list.
     */
    public void applyTo(SimpleRecyclerFilterAdapter<T, E> adapter, boolean items) {
        adapter.setProvider(getProvider());
        if (items)
            adapter.setList(getList(), false);
        adapter.setFilter(filter, true);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        T item = shown.get(position);
        bindView(holder, item, provide(item, shownIndex[position]), position);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
