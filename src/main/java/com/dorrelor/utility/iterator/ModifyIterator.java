/*
 * Passes each value of a source iterator through an IFunction and returns the result, forwarding
 * hasNext and remove to the source. The source and the function can be replaced through the
 * setters at any time, and a null source reports no elements.
 */
package com.dorrelor.utility.iterator;

import com.dorrelor.utility.interfaces.IFunction;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This iterator uses the {@link IFunction} interface for modifying
 * the value of a root iterator.
 */
public class ModifyIterator<V, E> implements Iterator<E> {

	private Iterator<V> mIterator;
	private IFunction<V, E> mModifier;

	/**
	 * True after next and cleared by remove, so remove reaches the source at most once per
	 * returned element.
	 */
	private boolean mOpen;

	public ModifyIterator () {
		mIterator = null;
		mModifier = null;
		mOpen = false;
	}

	public ModifyIterator (Iterator<V> iterator) {
		mIterator = iterator;
		mModifier = null;
		mOpen = false;
	}

	public ModifyIterator (Iterator<V> iterator, IFunction<V, E> modifier) {
		mIterator = iterator;
		mModifier = modifier;
		mOpen = false;
	}

	public synchronized void setIterator (Iterator<V> iterator) {
		mIterator = iterator;
	}

	public synchronized void setModifier (IFunction<V, E> modifier) {
		mModifier = modifier;
	}

	@Override
	public synchronized boolean hasNext () {
		if (mIterator == null)
			return false;
		return mIterator.hasNext();
	}

	@Override
	public synchronized E next () {
		if (!hasNext())
			throw new NoSuchElementException();
		V value = mIterator.next();
		mOpen = true;
		// The source value has already been consumed at this point, so without a modifier the
		// caller receives null.
		if (mModifier == null)
			return null;
		return mModifier.apply(value);
	}

	@Override
	public synchronized void remove () {
		if (!mOpen)
			throw new IllegalStateException();
		mOpen = false;
		if (mIterator == null)
			return;
		mIterator.remove();
	}

}
