/*
 * Filters a source iterator with an IPredicate and returns only the elements it accepts; a null
 * predicate accepts everything. hasNext does the look-ahead, pulling and dropping rejected
 * elements until one passes, and caches it for next. As a result, the source may already be ahead
 * of what the caller has seen.
 */
package com.dorrelor.utility.iterator;

import com.dorrelor.utility.interfaces.IPredicate;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This iterator skips iteration results which are rejected by the
 * iterator predicate.
 *
 * @see IPredicate
 */
public class SkipIterator<E> implements Iterator<E> {

	private Iterator<E> mIterator;
	private IPredicate<E> mFilter;

	/**
	 * Holds the accepted element found by hasNext. A cached element is still returned if the
	 * filter or the source is replaced before next.
	 */
	private boolean mHasNext;
	private E mElement;
	private boolean mOpen;

	public SkipIterator () {
		mIterator = null;
		mFilter = null;
		mHasNext = false;
		mElement = null;
		mOpen = false;
	}

	public SkipIterator (Iterator<E> iterator) {
		mIterator = iterator;
		mFilter = null;
		mHasNext = false;
		mElement = null;
		mOpen = false;
	}

	public SkipIterator(Iterator<E> iterator, IPredicate<E> filter) {
		mIterator = iterator;
		mFilter = filter;
		mHasNext = false;
		mElement = null;
		mOpen = false;
	}

	public synchronized void setIterator (Iterator<E> iterator) {
		mIterator = iterator;
	}

	public synchronized void setFilter (IPredicate<E> filter) {
		mFilter = filter;
	}

	protected synchronized boolean handleOpen () {
		boolean open = mOpen;
		this.mOpen = false;
		return open;
	}

	@Override
	public synchronized boolean hasNext () {
		if (mIterator == null)
			return false;
		while (!mHasNext && mIterator.hasNext()) {
			mElement = mIterator.next();
			mHasNext = mFilter == null || mFilter.test(mElement);
		}
		if (!mHasNext)
			mElement = null;
		return mHasNext;
	}

	@Override
	public synchronized E next () {
		if (!hasNext())
			throw new NoSuchElementException();
		E out = mElement;
		mHasNext = false;
		mElement = null;
		mOpen = true;
		return out;
	}

	@Override
	public void remove () {
		// remove never deletes anything. Without a preceding next it throws IllegalStateException,
		// otherwise UnsupportedOperationException, and either way it clears the flag.
		if (!handleOpen())
			throw new IllegalStateException();
		throw new UnsupportedOperationException();
	}

}
