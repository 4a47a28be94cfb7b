package com.zenvitec.ids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Pools of int ids. A pool hands out the lowest free id, so removed ids are reused. The static
 * methods work on pools registered by name.
 */
public final class ID {

    private static final Map<String, Pool<Object>> POOLS = new HashMap<>();
    private static final Map<String, Class<?>> TYPES = new HashMap<>();

    private ID() {}

    /**
     * Ids start at first. A limit above 0 caps how many ids can be taken at once; 0 means no cap.
     */
    public static synchronized <T> void registerPool(String name, Class<T> argType, int first, int limit) {
        POOLS.put(name, new Pool<>(first, limit));
        TYPES.put(name, argType);
    }

    public static synchronized boolean hasPool(String name) {
        return POOLS.containsKey(name);
    }

    /**
     * Returns -1 when the pool has no free id; the arg must be of the pool's registered type.
     */
    public static synchronized int next(String name, Object arg) {
        Pool<Object> pool = POOLS.get(name);
        if (pool == null)
            throw new IllegalStateException("No pool registered as " + name);
        return pool.next(TYPES.get(name).cast(arg));
    }

    public static synchronized boolean has(String name, int id) {
        Pool<Object> pool = POOLS.get(name);
        return pool != null && pool.hasId(id);
    }

    public static synchronized void remove(String name, int id) {
        Pool<Object> pool = POOLS.get(name);
        if (pool != null)
            pool.remove(id);
    }

    /**
     * Frees the id, runs its listener and returns the arg it held (null for an unknown id).
     */
    public static synchronized Object removeAndInvoke(String name, int id) {
        Pool<Object> pool = POOLS.get(name);
        return pool != null ? pool.removeAndInvoke(id) : null;
    }

    public static class Pool<T> {

        public interface Listener<T> {
            void onInvoke(int id, T arg);
        }

        private final TreeMap<Integer, Entry<T>> entries = new TreeMap<>();
        private final int first;
        private final int limit;

        public Pool() {
            this(0, 0);
        }

        private Pool(int first, int limit) {
            this.first = first;
            this.limit = limit;
        }

        public synchronized int next() {
            return next(null, null);
        }

        public synchronized int next(T arg) {
            return next(arg, null);
        }

        /**
         * Takes the lowest id not in use; -1 when the limit is reached.
         */
        public synchronized int next(T arg, Listener<T> listener) {
            int id = first;
            for (int used : entries.keySet()) {
                if (used != id)
                    break;
                id++;
            }
            if (limit > 0 && id - first >= limit)
                return -1;
            Entry<T> entry = new Entry<>();
            entry.setArg(arg);
            entry.setListener(listener);
            entries.put(id, entry);
            return id;
        }

        /**
         * Null for unknown ids and for entries marked empty.
         */
        public synchronized T get(int id) {
            Entry<T> entry = entries.get(id);
            return entry != null && !entry.isEmpty() ? entry.getArg() : null;
        }

        public synchronized Entry<T> getEntry(int id) {
            return entries.get(id);
        }

        public synchronized boolean hasId(int id) {
            return entries.containsKey(id);
        }

        public synchronized Entry<T> removeEntry(int id) {
            return entries.remove(id);
        }

        public synchronized T remove(int id) {
            Entry<T> entry = entries.remove(id);
            return entry != null ? entry.getArg() : null;
        }

        public synchronized T removeAndInvoke(int id) {
            Entry<T> entry = entries.remove(id);
            if (entry == null)
                return null;
            entry.invoke(id);
            return entry.getArg();
        }

        /**
         * Iterates over a copy, so ids can be removed while iterating.
         */
        public synchronized Iterator<Integer> getIdIterator() {
            return new ArrayList<>(entries.keySet()).iterator();
        }

        public static class Entry<T> {

            private T arg;
            private boolean empty;
            private Listener<T> listener;

            public T getArg() {
                return arg;
            }

            public void setArg(T arg) {
                this.arg = arg;
            }

            /**
             * An empty entry keeps its id reserved without holding a value.
             */
            public boolean isEmpty() {
                return empty;
            }

            public void setEmpty(boolean empty) {
                this.empty = empty;
            }

            public void setListener(Listener<T> listener) {
                this.listener = listener;
            }

            public void invoke(int id) {
                Listener<T> listener = this.listener;
                if (listener != null)
                    listener.onInvoke(id, arg);
            }
        }
    }
}
