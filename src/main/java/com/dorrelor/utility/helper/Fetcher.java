/*
 * Returns the first non-null value from an ordered chain of suppliers, falling back to a default.
 * Suppliers are queried in the order they were added. Null suppliers are skipped, and one that
 * throws is printed and treated as returning null. All methods synchronize on the instance, and
 * all but fetch return it for chaining.
 */
package com.dorrelor.utility.helper;

import com.dorrelor.utility.interfaces.ISupplier;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class Fetcher<T>
{
    private final List<ISupplier<T>> mSuppliers = new LinkedList<>();
    private T mDefault = null;

    public synchronized Fetcher<T> clear()
    {
        mSuppliers.clear();
        mDefault = null;

        return this;
    }

    public synchronized Fetcher<T> add(ISupplier<T> supplier)
    {
        if (supplier == null) return this;

        mSuppliers.add(supplier);

        return this;
    }

    public synchronized Fetcher<T> addAll(Collection<ISupplier<T>> suppliers)
    {
        // Unlike add, addAll does not filter nulls out of the collection; fetch skips them
        // instead.
        if (suppliers == null) return this;

        mSuppliers.addAll(suppliers);

        return this;
    }

    public synchronized Fetcher<T> setDefault(T defaultValue)
    {
        mDefault = defaultValue;

        return this;
    }

    public synchronized T fetch()
    {
        T result = null;
        for (ISupplier<T> supplier: mSuppliers)
        {
            if (supplier == null) continue;

            try
            {
                result = supplier.get();
            } catch (Throwable e) { e.printStackTrace(); }

            if (result != null) break;
        }

        // With a null default, fetch returns null when no supplier produces a value, including
        // when there are no suppliers at all.
        return result == null ? mDefault : result;
    }
}
