/*
 * Lazy filtering iterator: hasNext advances index until include accepts an element and caches it
 * in next, and next hands that element out and clears the cache.
 */
package com.zenvitec.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the indices 0..getCount()-1 and returns only the elements include accepts.
 */
public abstract class FilterIterator<T> implements Iterator<T> {

    private int index;
    private T next;
    private boolean hasNext;

    protected abstract int getCount();

    protected abstract T get(int index);

    protected abstract boolean include(int position, T object);

    @Override
    public boolean hasNext() {
        // getCount is read again on each pass; repeated hasNext calls without next do not advance.
        while (!hasNext && index < getCount()) {
            T object = get(index);
            hasNext = include(index++, object);
            if (hasNext)
                next = object;
        }
        return hasNext;
    }

    @Override
    public T next() {
        if (!hasNext())
            throw new NoSuchElementException();
        hasNext = false;
        T object = next;
        next = null;
        return object;
    }
}
