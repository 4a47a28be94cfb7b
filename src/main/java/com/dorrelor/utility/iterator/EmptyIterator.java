/*
 * Iterator over nothing: hasNext always returns false and next always throws
 * NoSuchElementException.
 */
package com.dorrelor.utility.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class EmptyIterator<E> implements Iterator<E> {

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public E next() {
        throw new NoSuchElementException();
    }
}
