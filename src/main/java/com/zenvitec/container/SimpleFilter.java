package com.zenvitec.container;

import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;

import java.util.List;

/**
 * Decides which items of a SimpleRecyclerFilterAdapter are shown. A filter serves the adapter it
 * was last set on.
 */
public abstract class SimpleFilter<T, E> {
    private SimpleRecyclerFilterAdapter<T, E> adapter;

    public abstract boolean filter(T item);

    /**
     * Called by the adapter when the filter is set on it or taken off (null).
     */
    public void attach(SimpleRecyclerFilterAdapter<T, E> adapter) {
        this.adapter = adapter;
    }

    /**
     * The full, unfiltered list of the adapter, or null while the filter is not set on one.
     */
    public List<T> getList() {
        return adapter != null ? adapter.getList() : null;
    }

    /**
     * Filters the adapter's list again and redraws every row.
     */
    public void reload() {
        if (adapter != null)
            adapter.reload();
    }

    /**
     * Filters the adapter's list again and animates only the rows that changed.
     */
    public void update() {
        if (adapter != null)
            adapter.update();
    }
}
