package com.dorrelor.utility.collection;

import java.util.ArrayDeque;

/**
 * Deque holding at most bound elements: adding to one end drops elements from the other end.
 */
public class BoundDeque<E> extends ArrayDeque<E> {

    private final int bound;

    public BoundDeque(int bound) {
        super(Math.max(bound, 0));
        this.bound = Math.max(bound, 0);
    }

    @Override
    public void addLast(E e) {
        super.addLast(e);
        while (size() > bound) pollFirst();
    }

    @Override
    public void addFirst(E e) {
        super.addFirst(e);
        while (size() > bound) pollLast();
    }
}
