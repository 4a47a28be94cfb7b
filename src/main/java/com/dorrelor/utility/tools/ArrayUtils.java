/*
 * Copies, inserts and appends elements between arrays, collections, lists and iterators, and
 * builds typed arrays. Each method first normalizes its index and count arguments, then reads
 * arrays directly, Lists by position, and other collections and iterators by walking past the
 * skipped elements with skip. copy overwrites existing slots and never grows the target, while add
 * inserts or appends and is bounded only by the source. Methods return the number of elements
 * moved, or 0 (null for toArray and array) when an argument is null.
 */
package com.dorrelor.utility.tools;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

// Negative indices and sizes are counted from the end; all ranges are clamped to the available elements.
public final class ArrayUtils {
    /**
     * A negative index counts from one past the end: on 5 elements, -1 gives 5 (nothing left) and
     * -2 gives 4. A negative size drops |size|-1 from the remaining elements: from index 1 of 5,
     * -1 takes all 4 and -2 takes 3.
     */
    @SuppressWarnings("unchecked")
    public static <T, V extends T> T[] toArray(V[] source, int index, int size, Class<T> element) {
        if(source == null || element == null) return null;
        int sourceSize = Math.max(source.length, 0);
        if(index >= 0) index = Math.min(index, sourceSize);
        else index = Math.max(1 + (sourceSize) + index, 0);
        int fetchSize = sourceSize - index;
        if(size >= 0) size = Math.min(size, fetchSize);
        else size = Math.max((fetchSize + 1) + size, 0);
        // The result is sized to the clamped count, so arraycopy never reads past the source.
        T[] target = array(element, size);
        System.arraycopy(source, index, target, 0, size);
        return target;
    }

    /**
     * Same index and size rules as the array overload.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<? extends T> source, int index, int size, Class<T> element) {
        if(source == null || element == null) return null;
        int sourceSize = Math.max(source.size(), 0);
        if(index >= 0) index = Math.min(index, sourceSize);
        else index = Math.max(1 + (sourceSize) + index, 0);
        int fetchSize = sourceSize - index;
        if(size >= 0) size = Math.min(size, fetchSize);
        else size = Math.max((fetchSize + 1) + size, 0);
        T[] target = array(element, size);
        if(source instanceof List) {
            List<? extends T> list = get(source);
            for(int targetIndex = 0; targetIndex < size; ++targetIndex) target[targetIndex] = list.get(index + targetIndex);
        }
        else {
            Iterator<? extends T> iterator = source.iterator();
            // skip positions the iterator at index; clamping keeps index within the collection, so
            // a positive size always finds an element.
            if(size > 0 && skip(iterator, index)) {
                int targetIndex = 0;
                do {
                    target[targetIndex] = iterator.next();
                } while((++targetIndex < size) && iterator.hasNext());
            }
        }
        return target;
    }

    /**
     * Iterators have no known length, so skipSize is just the number of elements dropped and any
     * negative fetchSize reads all remaining elements, gathered in a list first.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Iterator<? extends T> fetcher, int skipSize, int fetchSize, Class<T> element) {
        if(fetcher == null || element == null) return null;
        if(fetchSize < 0) {
            List<T> fetched = new ArrayList<T>();
            add(fetcher, skipSize, fetched, fetchSize);
            return fetched.toArray(array(element, fetched.size()));
        }
        // With a non-negative fetchSize the array always has exactly that length; slots the
        // iterator cannot fill stay null.
        int targetIndex, targetSize = fetchSize;
        T[] target = array(element, targetSize);
        if((targetSize < 0) | (targetSize > 0)) {
            // skip returns false when nothing is left after skipping, and the all-null array is
            // returned.
            if(!skip(fetcher, skipSize)) return target;
            targetIndex = 0;
            do {
                target[targetIndex] = fetcher.next();
            } while(((targetSize < 0) | (++targetIndex < targetSize)) && fetcher.hasNext());
        }
        return target;
    }

    /**
     * The count is bounded by both the source remainder and the room left in the target.
     */
    public static <T> int copy(Collection<? extends T> source, int sourceIndex, T[] target, int targetIndex, int copySize) {
        if(source == null || target == null) return 0;
        int sourceSize = Math.max(source.size(), 0), targetSize = Math.max(target.length, 0);
        if(sourceIndex >= 0) sourceIndex = Math.min(sourceIndex, sourceSize);
        else sourceIndex = Math.max(1 + (sourceSize) + sourceIndex, 0);
        if(targetIndex >= 0) targetIndex = Math.min(targetIndex, targetSize);
        else targetIndex = Math.max(1 + (targetSize) + targetIndex, 0);
        // A negative copySize is applied to both sides before taking the smaller: source of 5 from
        // index 1 and array of 10 from index 0 give 4 for -1 and 3 for -2.
        if(copySize >= 0) copySize = min(copySize, sourceSize - sourceIndex, targetSize - targetIndex);
        else copySize = Math.max(Math.min((sourceSize - sourceIndex + 1) + copySize, (targetSize - targetIndex + 1) + copySize), 0);
        int i = 0;
        if(source instanceof List) {
            List<? extends T> list = get(source);
            for(i = 0; i < copySize; ++i) target[targetIndex + i] = list.get(sourceIndex + i);
        }
        else {
            Iterator<? extends T> iterator = source.iterator();
            if(copySize > 0 && skip(iterator, sourceIndex)) {
                i = 0;
                do {
                    target[targetIndex + i] = iterator.next();
                } while((++i < copySize) && iterator.hasNext());
            }
        }
        // i counts the slots actually written; it stays 0 when copySize is 0.
        return i;
    }

    /**
     * Writes with List.set, which needs existing positions; clamping keeps targetIndex plus the
     * count within the list's current size.
     */
    public static <T, V extends T> int copy(V[] source, int sourceIndex, List<T> target, int targetIndex, int copySize) {
        if(source == null || target == null) return 0;
        int sourceSize = Math.max(source.length, 0), targetSize = Math.max(target.size(), 0);
        if(sourceIndex >= 0) sourceIndex = Math.min(sourceIndex, sourceSize);
        else sourceIndex = Math.max(1 + (sourceSize) + sourceIndex, 0);
        if(targetIndex >= 0) targetIndex = Math.min(targetIndex, targetSize);
        else targetIndex = Math.max(1 + (targetSize) + targetIndex, 0);
        if(copySize >= 0) copySize = min(copySize, sourceSize - sourceIndex, targetSize - targetIndex);
        else copySize = Math.max(Math.min((sourceSize - sourceIndex + 1) + copySize, (targetSize - targetIndex + 1) + copySize), 0);
        int i;
        for(i = 0; i < copySize; ++i) target.set(targetIndex + i, source[sourceIndex + i]);
        return i;
    }

    /**
     * Reads the source like the collection toArray and writes with set like the array-to-list
     * copy.
     */
    public static <T> int copy(Collection<? extends T> source, int sourceIndex, List<T> target, int targetIndex, int copySize) {
        if(source == null || target == null) return 0;
        int sourceSize = Math.max(source.size(), 0), targetSize = Math.max(target.size(), 0);
        if(sourceIndex >= 0) sourceIndex = Math.min(sourceIndex, sourceSize);
        else sourceIndex = Math.max(1 + (sourceSize) + sourceIndex, 0);
        if(targetIndex >= 0) targetIndex = Math.min(targetIndex, targetSize);
        else targetIndex = Math.max(1 + (targetSize) + targetIndex, 0);
        if(copySize >= 0) copySize = min(copySize, sourceSize - sourceIndex, targetSize - targetIndex);
        else copySize = Math.max(Math.min((sourceSize - sourceIndex + 1) + copySize, (targetSize - targetIndex + 1) + copySize), 0);
        int i = 0;
        if(source instanceof List) {
            List<? extends T> list = get(source);
            for(i = 0; i < copySize; ++i) target.set(targetIndex + i, list.get(sourceIndex + i));
        }
        else {
            Iterator<? extends T> iterator = source.iterator();
            if(copySize > 0 && skip(iterator, sourceIndex)) {
                i = 0;
                do {
                    target.set(targetIndex + i, iterator.next());
                } while((++i < copySize) && iterator.hasNext());
            }
        }
        return i;
    }

    /**
     * Source and target may be the same array, since arraycopy copies overlapping ranges as if
     * through a temporary array.
     */
    public static <T, V extends T> int copy(V[] source, int sourceIndex, T[] target, int targetIndex, int copySize) {
        if(source == null || target == null) return 0;
        int sourceSize = Math.max(source.length, 0), targetSize = Math.max(target.length, 0);
        if(sourceIndex >= 0) sourceIndex = Math.min(sourceIndex, sourceSize);
        else sourceIndex = Math.max(1 + (sourceSize) + sourceIndex, 0);
        if(targetIndex >= 0) targetIndex = Math.min(targetIndex, targetSize);
        else targetIndex = Math.max(1 + (targetSize) + targetIndex, 0);
        if(copySize >= 0) copySize = min(copySize, sourceSize - sourceIndex, targetSize - targetIndex);
        else copySize = Math.max(Math.min((sourceSize - sourceIndex + 1) + copySize, (targetSize - targetIndex + 1) + copySize), 0);
        System.arraycopy(source, sourceIndex, target, targetIndex, copySize);
        return copySize;
    }

    /**
     * Inserts at targetIndex and shifts later elements right, so only the source limits the count.
     * On a 3-element list, targetIndex -1 gives 3 (append) and -2 gives 2 (before the last
     * element).
     */
    public static <T, V extends T> int add(V[] source, int sourceIndex, List<T> target, int targetIndex, int addSize) {
        if(source == null || target == null) return 0;
        int sourceSize = Math.max(source.length, 0), targetSize = Math.max(target.size(), 0);
        if(sourceIndex >= 0) sourceIndex = Math.min(sourceIndex, sourceSize);
        else sourceIndex = Math.max(1 + (sourceSize) + sourceIndex, 0);
        if(targetIndex >= 0) targetIndex = Math.min(targetIndex, targetSize);
        else targetIndex = Math.max(1 + (targetSize) + targetIndex, 0);
        int fetchSize = sourceSize - sourceIndex;
        if(addSize >= 0) addSize = Math.min(addSize, fetchSize);
        else addSize = Math.max((fetchSize + 1) + addSize, 0);
        int i;
        // Each insert lands one slot after the previous one, so source order is kept.
        for(i = 0; i < addSize; ++i) target.add(targetIndex + i, source[sourceIndex + i]);
        return i;
    }

    /**
     * Positional read from a List source, iterator walk otherwise; each element goes one slot
     * further on.
     */
    public static <T> int add(Collection<? extends T> source, int sourceIndex, List<T> target, int targetIndex, int addSize) {
        if(source == null || target == null) return 0;
        int sourceSize = Math.max(source.size(), 0), targetSize = Math.max(target.size(), 0);
        if(sourceIndex >= 0) sourceIndex = Math.min(sourceIndex, sourceSize);
        else sourceIndex = Math.max(1 + (sourceSize) + sourceIndex, 0);
        if(targetIndex >= 0) targetIndex = Math.min(targetIndex, targetSize);
        else targetIndex = Math.max(1 + (targetSize) + targetIndex, 0);
        int fetchSize = sourceSize - sourceIndex;
        if(addSize >= 0) addSize = Math.min(addSize, fetchSize);
        else addSize = Math.max((fetchSize + 1) + addSize, 0);
        int i = 0;
        if(source instanceof List) {
            List<? extends T> list = get(source);
            for(i = 0; i < addSize; ++i) target.add(targetIndex + i, list.get(sourceIndex + i));
        }
        else {
            Iterator<? extends T> iterator = source.iterator();
            if(addSize > 0 && skip(iterator, sourceIndex)) {
                i = 0;
                do {
                    target.add(targetIndex + i, iterator.next());
                } while((++i < addSize) && iterator.hasNext());
            }
        }
        return i;
    }

    /**
     * Appends with Collection.add and counts each call, so a set that rejects a duplicate still
     * adds it to the returned count.
     */
    public static <T, V extends T> int add(V[] source, int sourceIndex, Collection<T> target, int addSize) {
        if(source == null || target == null) return 0;
        int sourceSize = Math.max(source.length, 0);
        if(sourceIndex >= 0) sourceIndex = Math.min(sourceIndex, sourceSize);
        else sourceIndex = Math.max(1 + (sourceSize) + sourceIndex, 0);
        int fetchSize = sourceSize - sourceIndex;
        if(addSize >= 0) addSize = Math.min(addSize, fetchSize);
        else addSize = Math.max((fetchSize + 1) + addSize, 0);
        int i;
        for(i = 0; i < addSize; ++i) target.add(source[sourceIndex + i]);
        return i;
    }

    public static <T> int add(Collection<? extends T> source, int sourceIndex, Collection<T> target, int addSize) {
        if(source == null || target == null) return 0;
        int sourceSize = Math.max(source.size(), 0);
        if(sourceIndex >= 0) sourceIndex = Math.min(sourceIndex, sourceSize);
        else sourceIndex = Math.max(1 + (sourceSize) + sourceIndex, 0);
        int fetchSize = sourceSize - sourceIndex;
        if(addSize >= 0) addSize = Math.min(addSize, fetchSize);
        else addSize = Math.max((fetchSize + 1) + addSize, 0);
        int i = 0;
        if(source instanceof List) {
            List<? extends T> list = get(source);
            for(i = 0; i < addSize; ++i) target.add(list.get(sourceIndex + i));
        }
        else {
            Iterator<? extends T> iterator = source.iterator();
            if(addSize > 0 && skip(iterator, sourceIndex)) {
                i = 0;
                do {
                    target.add(iterator.next());
                } while((++i < addSize) && iterator.hasNext());
            }
        }
        return i;
    }

    /**
     * Only the target bounds the count; if the iterator runs out first, fewer slots are written
     * and the return value says how many.
     */
    public static <T> int copy(Iterator<? extends T> fetcher, int skipSize, T[] target, int targetIndex, int copySize) {
        if(fetcher == null || target == null) return 0;
        int targetSize = Math.max(target.length, 0);
        if(targetIndex >= 0) targetIndex = Math.min(targetIndex, targetSize);
        else targetIndex = Math.max(1 + (targetSize) + targetIndex, 0);
        if(copySize >= 0) copySize = min(copySize, targetSize - targetIndex);
        else copySize = Math.max((targetSize - targetIndex + 1) + copySize, 0);
        int i = 0;
        if(copySize > 0 && skip(fetcher, skipSize)) {
            i = 0;
            do {
                target[targetIndex + i] = fetcher.next();
            } while((++i < copySize) && fetcher.hasNext());
        }
        return i;
    }

    /**
     * Uses set, so it overwrites existing positions and never grows the list.
     */
    public static <T> int copy(Iterator<? extends T> fetcher, int skipSize, List<T> target, int targetIndex, int copySize) {
        if(fetcher == null || target == null) return 0;
        int targetSize = Math.max(target.size(), 0);
        if(targetIndex >= 0) targetIndex = Math.min(targetIndex, targetSize);
        else targetIndex = Math.max(1 + (targetSize) + targetIndex, 0);
        if(copySize >= 0) copySize = min(copySize, targetSize - targetIndex);
        else copySize = Math.max((targetSize - targetIndex + 1) + copySize, 0);
        int i = 0;
        if(copySize > 0 && skip(fetcher, skipSize)) {
            i = 0;
            do {
                target.set(targetIndex + i, fetcher.next());
            } while((++i < copySize) && fetcher.hasNext());
        }
        return i;
    }

    public static <T> int add(Iterator<? extends T> fetcher, int skipSize, List<T> target, int targetIndex, int addSize) {
        if(fetcher == null || target == null) return 0;
        int targetSize = Math.max(target.size(), 0);
        if(targetIndex >= 0) targetIndex = Math.min(targetIndex, targetSize);
        else targetIndex = Math.max(1 + (targetSize) + targetIndex, 0);
        // An addSize of 0 returns at once without touching the iterator; any negative addSize
        // drains it completely.
        if(!((addSize < 0) | (addSize > 0)) || !skip(fetcher, skipSize)) return 0;
        int i = 0;
        do {
            target.add(targetIndex + i, fetcher.next());
        } while(((addSize < 0) | (++i < addSize)) && fetcher.hasNext());
        return i;
    }

    /**
     * Same rules as the list overload, but elements are appended with Collection.add.
     */
    public static <T> int add(Iterator<? extends T> fetcher, int skipSize, Collection<T> target, int addSize) {
        if(fetcher == null || target == null) return 0;
        if(!((addSize < 0) | (addSize > 0)) || !skip(fetcher, skipSize)) return 0;
        int i = 0;
        do {
            target.add(fetcher.next());
        } while(((addSize < 0) | (++i < addSize)) && fetcher.hasNext());
        return i;
    }

    /**
     * An unchecked cast: callers here use it only after an instanceof List check, and any other
     * collection throws ClassCastException.
     */
    public static <T> List<T> get(final Collection<T> list) {
        @SuppressWarnings("unchecked")
        List<T> result = (List<T>) list;
        return result;
    }

    /**
     * Advances past up to size elements and reports whether one remains. On a 3-element iterator,
     * skip(it, 2) returns true with one left and skip(it, 3) returns false; a zero or negative
     * size skips nothing.
     */
    public static boolean skip(Iterator<?> iterator, int size) {
        if(iterator == null) return false;
        int i = 0;
        while(true) {
            boolean hasNext = iterator.hasNext();
            if(!hasNext || i >= size) return hasNext;
            iterator.next();
            ++i;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] array(Class<T> componentType, int size) {
        if(componentType == null) return null;
        // void.class has no array type, so null is returned; a negative size throws
        // NegativeArraySizeException.
        if(componentType != void.class) return (T[]) Array.newInstance(componentType, size);
        else return null;
    }

    /**
     * One length per dimension: sizes 2 and 3 give a 2-by-3 array, and null or empty sizes give
     * null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] array(Class<T> componentType, int... sizes) {
        if(componentType == null || sizes == null || sizes.length <= 0) return null;
        if(componentType != void.class) return (T[]) Array.newInstance(componentType, sizes);
        else return null;
    }

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private ArrayUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Smallest of its arguments; the copy methods pass two or three values, and a call with none
     * throws.
     */
    private static int min(int... values) {
        int length = values.length;
        if(length <= 0) throw new IllegalArgumentException();
        int lowest = values[0];
        for(int i = 1; i < length; ++i) {
            int value = values[i];
            if(value < lowest) lowest = value;
        }
        return lowest;
    }
}
