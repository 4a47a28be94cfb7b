package com.zenvitec.loader;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads lists of T, keyed by K and described by a value V, on a background thread and hands them
 * to the looper thread (the main thread by default). A load starts from the list cached for its
 * key, publishes its progress on request and stores the finished list in the cache map. A new
 * load cancels the one before it.
 *
 * @param <K> key of a list
 * @param <V> value the list is loaded from
 * @param <T> list element
 */
public abstract class ListLoader<K, V, T> {
    private static final String TAG = "ListLoader";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private static final ThreadLocal<ListLoader<?, ?, ?>.Task> THREAD_TASK = new ThreadLocal<>();

    private final IMap<K, T> map;
    private final Handler handler;
    private Task task;
    private boolean started;
    private volatile boolean accessible;
    private int runCount;

    public ListLoader() {
        this(new ListMap<>());
    }

    public ListLoader(IMap<K, T> map) {
        this(map, Looper.getMainLooper());
    }

    public ListLoader(IMap<K, T> map, Looper looper) {
        this.map = map;
        this.handler = new Handler(looper);
    }

    public ListLoader(HashMap<K, List<T>> map) {
        this(new ListMap<>(map));
    }

    public ListLoader(HashMap<K, List<T>> map, Looper looper) {
        this(new ListMap<>(map), looper);
    }

    /**
     * Fills the list of a run. Runs on a background thread; returns whether the load succeeded.
     */
    protected abstract boolean onLoad(Task task, int flags, K listID, V listValue, ListInterface<T> initializer) throws Exception;

    /**
     * Whether the key (listID as modified from the requested key) may be loaded.
     */
    protected abstract boolean isKeyLoadable(int flags, K listID, K key);

    protected abstract boolean isValueLoadable(int flags, K listID, V value);

    protected abstract K onModifyKey(K listID);

    protected abstract V onModifyValue(V listValue);

    protected abstract int onModifyFlags(int listFlags);

    /**
     * Replaces the target's elements by those of the work list (null meaning none); save tells that
     * the target goes into the cache map.
     */
    protected abstract void addElementsToList(List<T> workList, List<T> targetList, boolean save);

    protected static boolean has(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Starts loading the list for the key. The listener hears of the run on the looper thread.
     * Returns false when the key or value is not loadable; the listener then gets
     * onListLoadingStarted(false, ...).
     */
    public synchronized boolean load(K key, V value, int flags, Comparator<T> comparator, OnLoadingListener<K, V, T> listener) {
        cancel();
        final K listID = onModifyKey(key);
        final V listValue = onModifyValue(value);
        final int mode = onModifyFlags(flags);
        final Task run = new Task(listID, listValue, mode, ++runCount, comparator, listener);
        task = run;
        started = true;

        if (!isKeyLoadable(mode, listID, key) || !isValueLoadable(mode, listID, listValue)) {
            run.finished = true;
            post(run, () -> onListLoadingStarted(false, mode, listID, listValue));
            return false;
        }

        List<T> cached = map.contains(listID) ? map.getKey(listID) : null;
        addElementsToList(cached, run.work, false);
        if (comparator != null)
            Collections.sort(run.work, comparator);
        addElementsToList(run.work, run.published, false);
        post(run, () -> {
            onListLoadingStarted(true, mode, listID, listValue);
            if (run.listener != null)
                run.listener.onListLoading(listID, listValue, run.published);
        });
        EXECUTOR.execute(run);
        return true;
    }

    /**
     * Stops the running load; its results are dropped.
     */
    public synchronized void cancel() {
        if (task != null)
            task.cancelled = true;
    }

    /**
     * The run of the calling load thread, else the latest run.
     */
    public Task getTask() {
        Task own = ownTask();
        return own != null ? own : task;
    }

    @SuppressWarnings("unchecked")
    private Task ownTask() {
        ListLoader<?, ?, ?>.Task own = THREAD_TASK.get();
        return own != null && own.loader() == this ? (Task) own : null;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Whether the latest run is still going. On the thread of an older run this is false.
     */
    public synchronized boolean isLoading() {
        Task run = getTask();
        return run != null && run == task && !run.cancelled && !run.finished;
    }

    public boolean isAccessible() {
        return accessible;
    }

    /**
     * Lets threads other than the load thread publish the running load.
     */
    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    /**
     * The cached list of a key, or null.
     */
    public List<T> getList(K key, boolean copy) {
        List<T> list = map.contains(key) ? map.getKey(key) : null;
        return copy && list != null ? new ArrayList<>(list) : list;
    }

    /**
     * Hands the running load's list to the looper thread, at most once per interval (ms). copy
     * brings the published list up to date with the work list; notify calls onListChanged.
     * Returns whether a publication was posted.
     */
    public boolean publish(long interval, final boolean copy, final boolean notify) {
        final Task run = getTask();
        synchronized (this) {
            if (run == null || run != task || run.cancelled || run.finished)
                return false;
        }
        if (Thread.currentThread() != run.thread && !accessible)
            return false;
        long now = SystemClock.uptimeMillis();
        synchronized (run) {
            if (run.lastPublish != 0 && now - run.lastPublish < interval)
                return false;
            run.lastPublish = now;
        }
        post(run, () -> {
            if (copy)
                addElementsToList(run.work, run.published, false);
            if (notify)
                onListChanged(run.listID, run.listValue, run.published);
        });
        return true;
    }

    private void post(final Task run, final Runnable action) {
        handler.post(() -> {
            if (run == task && !run.cancelled)
                action.run();
        });
    }

    private void finish(final Task run, final boolean success) {
        synchronized (this) {
            if (run != task || run.cancelled)
                return;
            run.finished = true;
        }
        if (success) {
            List<T> store = new ArrayList<>();
            addElementsToList(run.work, store, true);
            map.putKey(run.listID, store);
        }
        post(run, () -> {
            addElementsToList(run.work, run.published, false);
            onListLoaded(success, run.flags, run.runID, run.listID, run.listValue, run.published);
        });
    }

    private OnLoadingListener<K, V, T> listener() {
        Task run = task;
        return run != null ? run.listener : null;
    }

    /**
     * Looper thread; started is false when the load was refused.
     */
    protected void onListLoadingStarted(boolean started, int flags, K listID, V listValue) {
        OnLoadingListener<K, V, T> listener = listener();
        if (listener != null)
            listener.onListLoadingStarted(started, flags, listID, listValue);
    }

    protected void onListChanged(K listID, V listValue, List<T> list) {
        OnLoadingListener<K, V, T> listener = listener();
        if (listener != null)
            listener.onListChanged(listID, listValue, list);
    }

    protected void onListLoaded(boolean success, int flags, int runID, K listID, V listValue, List<T> list) {
        OnLoadingListener<K, V, T> listener = listener();
        if (listener != null)
            listener.onListLoaded(success, flags, runID, listID, listValue, list);
    }

    /**
     * One load run.
     */
    public class Task implements Runnable {
        private final K listID;
        private final V listValue;
        private final int flags;
        private final int runID;
        private final OnLoadingListener<K, V, T> listener;
        private final List<T> work = new ArrayList<>();
        private final List<T> published = new ArrayList<>();
        private final ListInterface<T> initializer;
        private volatile boolean cancelled;
        private volatile boolean finished;
        private volatile Thread thread;
        private long lastPublish;

        private Task(K listID, V listValue, int flags, int runID, Comparator<T> comparator, OnLoadingListener<K, V, T> listener) {
            this.listID = listID;
            this.listValue = listValue;
            this.flags = flags;
            this.runID = runID;
            this.listener = listener;
            this.initializer = new ListInterface<T>(work) {
                @Override
                protected void onInvokeInterface() {
                    if (cancelled || Task.this != task)
                        throw new CancellationException();
                }
            };
            this.initializer.comparator = comparator;
        }

        private ListLoader<K, V, T> loader() {
            return ListLoader.this;
        }

        public int getFlags() {
            return flags;
        }

        @Override
        public void run() {
            thread = Thread.currentThread();
            THREAD_TASK.set(this);
            boolean success;
            try {
                success = onLoad(this, flags, listID, listValue, initializer);
            } catch (Exception e) {
                if (!(e instanceof CancellationException))
                    Log.w(TAG, "Loading " + listID + " failed", e);
                success = false;
            } finally {
                THREAD_TASK.remove();
            }
            finish(this, success);
        }
    }

    /**
     * Access to a list for a load: reads, replacements and insertions in comparator order, each
     * announced through onInvokeInterface() first.
     */
    public abstract static class ListInterface<T> {
        private final List<T> list;
        private Comparator<T> comparator;

        public ListInterface(List<T> list) {
            this.list = list;
        }

        protected abstract void onInvokeInterface();

        public List<T> getList() {
            return list;
        }

        public Comparator<T> getComparator() {
            return comparator;
        }

        /**
         * Inserts in comparator order; without a comparator, or when ordering fails, the item is
         * appended only if force is set.
         */
        public void addSorted(T item, boolean force) {
            onInvokeInterface();
            synchronized (list) {
                if (comparator != null) {
                    try {
                        int index = Collections.binarySearch(list, item, comparator);
                        list.add(index < 0 ? ~index : index, item);
                        return;
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Sorted insertion failed", e);
                    }
                }
                if (force)
                    list.add(item);
            }
        }

        public T get(int index) {
            onInvokeInterface();
            synchronized (list) {
                return list.get(index);
            }
        }

        public void set(int index, T item) {
            onInvokeInterface();
            synchronized (list) {
                list.set(index, item);
            }
        }

        public boolean contains(T item) {
            onInvokeInterface();
            synchronized (list) {
                return list.contains(item);
            }
        }

        public int indexOf(Object item) {
            onInvokeInterface();
            synchronized (list) {
                return list.indexOf(item);
            }
        }

        public void retainAll(Collection<?> items) {
            onInvokeInterface();
            synchronized (list) {
                list.retainAll(items);
            }
        }

        public void clear() {
            onInvokeInterface();
            synchronized (list) {
                list.clear();
            }
        }

        public int size() {
            onInvokeInterface();
            synchronized (list) {
                return list.size();
            }
        }
    }

    /**
     * Cache of loaded lists by key.
     */
    public interface IMap<K, T> {
        boolean contains(K key);

        List<T> getKey(K key);

        List<T> putKey(K key, List<T> list);

        List<T> removeKey(K key);

        void clear();

        /**
         * Replaces the map's content by the cached lists.
         */
        void applyTo(Map<K, List<T>> map);
    }

    /**
     * IMap over a plain map.
     */
    public static class ListMap<K, T> implements IMap<K, T> {
        private final Map<K, List<T>> lists;

        public ListMap() {
            this(new HashMap<>());
        }

        public ListMap(Map<K, List<T>> lists) {
            this.lists = lists;
        }

        @Override
        public synchronized boolean contains(K key) {
            return lists.containsKey(key);
        }

        @Override
        public synchronized List<T> getKey(K key) {
            return lists.get(key);
        }

        @Override
        public synchronized List<T> putKey(K key, List<T> list) {
            return lists.put(key, list);
        }

        @Override
        public synchronized List<T> removeKey(K key) {
            return lists.remove(key);
        }

        @Override
        public synchronized void clear() {
            lists.clear();
        }

        @Override
        public synchronized void applyTo(Map<K, List<T>> map) {
            map.clear();
            map.putAll(lists);
        }
    }

    /**
     * Hears of the runs of one load call, on the looper thread.
     */
    public interface OnLoadingListener<K, V, T> {
        void onListLoadingStarted(boolean isStart, int reason, K listID, V listValue);

        void onListLoading(K listID, V listValue, List<T> list);

        void onListChanged(K listID, V listValue, List<T> list);

        void onListLoaded(boolean success, int flags, int runID, K listID, V listValue, List<T> list);
    }
}
