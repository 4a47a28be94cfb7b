/*
 * Walks a tree kept on one stack and delivers ITEM, START and END entries while tracking the
 * nesting level and the enclosing group item. Callers seed it with add, step with next and read
 * the current entry through type and item. Calling open on the current ITEM pushes an END marker,
 * preceded by the enclosing group when nested, and makes the next entry that item's START.
 * Children added afterwards with addToGroup lie above the marker and are delivered before it. peek
 * pops and caches the upcoming entry and next consumes it.
 */
package com.dorrelor.utility.iterator;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.List;

public class TreeIterator <V> implements Closeable {

	private static final boolean DEFAULT_STEP_IN_DIRECTLY = true;
	private static final boolean DEFAULT_STEP_OUT_DIRECTLY = false;

	/**
	 * Sentinel pushed by open. It is compared by identity, so it cannot clash with any stored
	 * item.
	 */
	private static final Object END = new Object();

	public static enum Type {START, END, ITEM, NONE}


	/**
	 * The last element is the top, since pollLast reads from there. add puts items at the bottom,
	 * after everything already queued, and addToGroup puts them on top.
	 */
	private final ArrayDeque<Object> mStack;

	/**
	 * When true, level and group change in the next call that makes a START or END current. When
	 * false, they change one call later, when that entry is left.
	 */
	private final boolean mStepIn, mStepOut;


	/**
	 * Depth and group as already applied by next. absLevel and absGroup add any step that is still
	 * deferred.
	 */
	private int mLevel;
	private V mGroup;   // parent element from current element

	/**
	 * Entry popped by peek but not yet consumed. A null or NONE type makes peek poll the stack
	 * again.
	 */
	private V mPeekItem;   // peek element of iteration
	private Type mPeekType;

	private V mItem;   // opened element of iteration
	private Type mType;


	public TreeIterator () {
		this(16);
	}

	public TreeIterator (int stackBlockCount) {
		this(stackBlockCount, DEFAULT_STEP_IN_DIRECTLY, DEFAULT_STEP_OUT_DIRECTLY);
	}

	public TreeIterator (int stackBlockCount, boolean stepInDirectly, boolean stepOutDirectly) {
		mStack = new ArrayDeque<Object>(stackBlockCount);

		mStepIn = stepInDirectly;
		mStepOut = stepOutDirectly;

		mLevel = 0;

		mGroup = null;
		mPeekItem = null;
		mPeekType = null;
		mItem = null;
		mType = null;
	}


	/**
	 * mType is null before the first successful next and after close.
	 */
	protected final synchronized void throwIfNoEntry () {
		if (mType == null)
			throw new IllegalStateException("No entry opened");
	}


	public final synchronized void add (V item) {
		mStack.addFirst(item);
	}

	public final synchronized void addToGroup (V item) {
		mStack.addLast(item);
	}

	/**
	 * Pushes in reverse so that items[0] ends on top and the children come out in array order.
	 * Null entries are skipped, and the method then returns false.
	 */
	public final synchronized boolean addToGroup (V[] items) {
		boolean complete = true;
		for (int idx = items.length-1;idx >= 0;idx--) {
			V item = items[idx];
			if (item == null) {
				complete = false;
				continue;
			}
			mStack.addLast(item);
		}
		return complete;
	}

	public final synchronized boolean addToGroup (List<? extends V> items) {
		boolean complete = true;
		for (int idx = items.size()-1;idx >= 0;idx--) {
			V item = items.get(idx);
			if (item == null) {
				complete = false;
				continue;
			}
			mStack.addLast(item);
		}
		return complete;
	}


	public final synchronized boolean hasNext () {
		return (peek() != Type.NONE);
	}

	public final synchronized boolean next () {
		if (peek() == Type.NONE)
			return false;
		if (mStepIn) {
			// stepping into groups
			if (mPeekType == Type.START) {
				V peekItem = mPeekItem;
				int lvl = mLevel;
				if (peekItem == null || lvl < 0)
					throw new IllegalStateException();
				mLevel = lvl + 1;
				mGroup = peekItem;
			}
		} else {
			// not stepping into groups
			if (mType == Type.START) {
				V item = mItem;
				int lvl = mLevel;
				if (item == null || lvl < 0)
					throw new IllegalStateException();
				mLevel = lvl + 1;
				mGroup = item;
			}
		}
		if (mStepOut) {
			// stepping out of groups
			if (mPeekType == Type.END) {
				V peekItem = mPeekItem;
				int lvl = mLevel;
				// At level 1 the END carries no outer group, so a null item is allowed only there.
				if ((peekItem == null && lvl > 1) || lvl <= 0)
					throw new IllegalStateException();
				mLevel = lvl - 1;
				mGroup = peekItem;
			}
		} else {
			// not stepping out of groups
			if (mType == Type.END) {
				V item = mItem;
				int lvl = mLevel;
				if ((item == null && lvl > 1) || lvl <= 0)
					throw new IllegalStateException();
				mLevel = lvl - 1;
				mGroup = item;
			}
		}
		// The peeked entry becomes current, and the cache is cleared so the following peek pops a
		// fresh one.
		mItem = mPeekItem;
		mType = mPeekType;
		mPeekItem = null;
		mPeekType = null;
		return true;
	}


	/**
	 * Gibt das Level zurück, in dem sich die Iteration befindet.
	 * Dabei steht 0 bedeutet, dass sich die Schleife aussen befindet.
	 * Ein Level 1 bedeutet eine "Subgruppe" bzw. ein innerhalb <tt>START</tt> und <tt>END</tt>
	 * platziertes Element.<br>
	 * Ein negatives Level ist illegal.
	 *
	 * @return Level der <b>Subgruppe</b>, in der sich die Schleife aktuell befindet
	 */
	public final synchronized int absLevel (boolean considerNextEntry) {
		// With considerNextEntry the result is the level after the upcoming entry is consumed,
		// whatever the step flags are. Example: a current ITEM at level 1 with END next gives 1
		// for false and 0 for true.
		boolean nextEntry = (considerNextEntry && peek() != Type.NONE);
		int lvl = mLevel;
		// Stepping Levels
		if (!mStepIn && mType == Type.START) {
			lvl++;
		}
		if (!mStepOut && mType == Type.END) {
			lvl--;
		}
		if (nextEntry) {
			// with next entry
			if (mPeekType == Type.START) {
				lvl++;
			}
			if (mPeekType == Type.END) {
				lvl--;
			}
		}
		if (lvl < 0)
			throw new IllegalStateException();
		return lvl;
	}

	/**
	 * Gibt das übergeordnete Elements der aktuellen
	 * Subgruppe zurück. Da das Level-0-Element kein
	 * übergeordnetes Element hat, wird in diesem Fall
	 * null zurückgeliefert.
	 *
	 * @return Übergeordnetes Element oder null
	 */
	public final synchronized V absGroup (boolean considerNextEntry) {
		boolean nextEntry = (considerNextEntry && peek() != Type.NONE);
		int lvl = mLevel;
		V returnValue = mGroup;
		// Stepping Levels
		if (!mStepIn && mType == Type.START) {
			returnValue = mItem;
			if (returnValue == null)
				throw new IllegalStateException();
			lvl++;
		}
		if (!mStepOut && mType == Type.END) {
			returnValue = mItem;
			if (returnValue == null && mLevel > 1)
				throw new IllegalStateException();
			lvl--;
		}
		if (nextEntry) {
			// with next entry
			if (mPeekType == Type.START) {
				returnValue = mPeekItem;
				if (returnValue == null)
					throw new IllegalStateException();
				lvl++;
			}
			if (mPeekType == Type.END) {
				returnValue = mPeekItem;
				if (returnValue == null && lvl > 1)
					throw new IllegalStateException();
				lvl--;
			}
		}
		if (lvl < 0)
			throw new IllegalStateException();
		return returnValue;
	}


	/**
	 * Returns raw mLevel, or with considerNextEntry the value next will leave in mLevel under the
	 * configured flags.
	 */
	public final synchronized int level (boolean considerNextEntry) {
		boolean nextEntry = (considerNextEntry && peek() != Type.NONE);
		int lvl = mLevel;
		// Stepping Levels
		if (nextEntry) {
			// with next entry
			if (mStepIn ? (mPeekType == Type.START) : (mType == Type.START)) {
				lvl++;
			}
			if (mStepOut ? (mPeekType == Type.END) : (mType == Type.END)) {
				lvl--;
			}
		}
		if (lvl < 0)
			throw new IllegalStateException();
		return lvl;
	}

	/**
	 * Predicts the value of mGroup after the next call to next, using the same rules next applies.
	 */
	public final synchronized V group (boolean considerNextEntry) {
		boolean nextEntry = (considerNextEntry && peek() != Type.NONE);
		int lvl = mLevel;
		V returnValue = mGroup;
		if (nextEntry) {
			// with next entry
			if (mStepIn && mPeekType == Type.START) {
				returnValue = mPeekItem;
				if (returnValue == null)
					throw new IllegalStateException();
				lvl++;
			} else if (!mStepIn && mType == Type.START) {
				returnValue = mItem;
				if (returnValue == null)
					throw new IllegalStateException();
				lvl++;
			}
			if (mStepOut && mPeekType == Type.END) {
				returnValue = mPeekItem;
				if (returnValue == null && lvl > 1)
					throw new IllegalStateException();
				lvl--;
			} else if (!mStepOut && mType == Type.END) {
				returnValue = mItem;
				if (returnValue == null && lvl > 1)
					throw new IllegalStateException();
				lvl--;
			}
		}
		if (lvl < 0)
			throw new IllegalStateException();
		return returnValue;
	}


	/**
	 * Returns null for START, END and NONE alike, so null does not by itself mean the end.
	 */
	public final synchronized V peekItem () {
		if (peek() == Type.ITEM)
			return mPeekItem;
		return null;
	}

	/**
	 * lvl is the depth that the stack top belongs to, and an empty stack is legal only at depth 0.
	 * Above depth 1, an END is followed by the outer group that open pushed, which becomes the
	 * END's item. Because NONE is recomputed on each call, items added later are still found.
	 */
	public final synchronized Type peek () {
		if (mPeekType == null || mPeekType == Type.NONE) {
			int lvl = absLevel(false);
			Object obj = mStack.pollLast();
			if (obj == null) {
				if (lvl == 0) {
					mPeekItem = null;
					mPeekType = Type.NONE;
				} else
					throw new IllegalStateException();
			} else if (obj == END) {
				if (lvl <= 0)
					throw new IllegalStateException();
				if (lvl > 1) {
					Object next = mStack.pollLast();
					if (next == null)
						throw new IllegalStateException();
					mPeekItem = (V) next;
				} else {
					mPeekItem = null;
				}
				mPeekType = Type.END;
			} else {
				mPeekItem = (V) obj;
				mPeekType = Type.ITEM;
			}
		}
		return mPeekType;
	}


	/**
	 * START and END entries also set mItem, but only an ITEM is returned; the other types give
	 * null.
	 */
	public final synchronized V item () {
		throwIfNoEntry();
		if (mType == Type.ITEM)
			return mItem;
		return null;
	}

	public final synchronized Type type () {
		throwIfNoEntry();
		return mType;
	}


	/**
	 * Returns false if the item is already open, meaning its START is the peeked entry. Throws if
	 * peek has already cached a different entry, because the marker must sit below it.
	 */
	public final synchronized boolean open () {
		throwIfNoEntry();
		if (mType != Type.ITEM)
			throw new IllegalStateException("Entry cannot be opened");
		if (mItem == null)
			throw new IllegalStateException();
		if (mPeekType == Type.START)
			return false;
		if (mPeekType != null && mPeekType != Type.NONE)
			throw new IllegalStateException("Next entry has already been determined");
		// Pushes the enclosing group and an END marker onto the stack.
		if (mLevel > 0) {
			V group = mGroup;
			if (group == null)
				throw new IllegalStateException();
			// This group is popped together with END in peek and becomes mGroup again once the
			// nested group is left.
			mStack.addLast(group);
		}
		mStack.addLast(END);
		mPeekType = Type.START;
		mPeekItem = mItem;
		return true;
	}


	/**
	 * Drops every queued entry and resets to a fresh state, so type and item throw until next
	 * succeeds again.
	 */
	@Override
	public synchronized void close () {
		mStack.clear();

		mLevel = 0;

		mGroup = null;
		mPeekItem = null;
		mPeekType = null;
		mItem = null;
		mType = null;
	}

}
