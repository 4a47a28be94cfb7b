package com.dorrelor.utility.iterator;

import java.io.Closeable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over at most one element.
 *
 * @param <E> value type of iterator
 */
public class SingleIterator <E> implements Iterator<E>, Closeable {

	protected E mElement;
	/**
	 * This is a separate flag so that null can be a real element.
	 */
	protected boolean mHasNext;

	protected E mLastElement;
	protected boolean mHasLast;

	public SingleIterator () {
		mElement = null;
		mHasNext = false;
		mLastElement = null;
		mHasLast = false;
	}

	public SingleIterator (E element) {
		mElement = element;
		mHasNext = true;
		mLastElement = null;
		mHasLast = false;
	}


	public void setElement (E element) {
		mElement = element;
		mHasNext = true;
	}

	public void setToNoElement () {
		mElement = null;
		mHasNext = false;
	}


	@Override
	public boolean hasNext () {
		return mHasNext;
	}

	@Override
	public E next () {
		if (!mHasNext)
			throw new NoSuchElementException();
		E element = mElement;
		// The element is dropped once delivered, so at most one element is ever returned per
		// setElement.
		mElement = null;
		mHasNext = false;
		mLastElement = element;
		mHasLast = true;
		return element;
	}

	/**
	 * Releases the element last returned by {@link #next()}.
	 * Throws <tt>IllegalStateException</tt> if there is none.
	 *
	 * @return the element last returned by {@link #next()}
	 */
	protected E handleLastElement () {
		// The element can be released only once. A second call throws.
		if (!mHasLast)
			throw new IllegalStateException();
		mHasLast = false;
		E element = mLastElement;
		mLastElement = null;
		return element;
	}


	@Override
	public void remove () {
		// The last element is released before the throw. A repeated remove() therefore throws
		// IllegalStateException instead of UnsupportedOperationException.
		handleLastElement();
		throw new UnsupportedOperationException("remove");
	}

	@Override
	public void close () {
		// After close, both next() and remove() fail until setElement is called.
		mHasNext = false;
		mElement = null;
		mHasLast = false;
		mLastElement = null;
	}

}
