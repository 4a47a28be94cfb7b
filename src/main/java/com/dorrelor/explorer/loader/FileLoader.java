/*
 * Loads directory listings into lists of FileItem keyed by a string ID, and can optionally walk
 * every nested directory below a path. onLoad turns the list value into a File and reports it to
 * the update listener. It then either calls the abstract load for one directory or calls
 * loadIncludeSubFiles. loadIncludeSubFiles groups the items already in the work list by parent
 * path and loads the top directory. It then hands each result to a worker that adds the item to
 * the work list and loads its children, either on the calling thread or on a static Tasker shared
 * by all instances. Items not met during that pass are then dropped from the work list.
 */
package com.dorrelor.explorer.loader;

import android.content.Context;
import android.os.Looper;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.interfaces.Executable;
import com.dorrelor.explorer.tools.FileTools;
import com.dorrelor.utility.interfaces.Applicable;
import com.dorrelor.utility.tools.Tasker;
import com.zenvitec.Logger;
import com.zenvitec.loader.ListLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FileLoader extends ListLoader<String, String, FileItem> implements Applicable {
    /**
     * Flag to load all sub files of a directory as well
     * */
    public static final int FLAG_INCLUDE_SUB_FILES = (1 << 14);

    public static final int FLAG_DO_NOT_SAVE = (1 << 15);

    private static final boolean USE_THREADS = true;
    /**
     * Passed to setByExecutionCount when beginTask finds the shared Tasker has no executor.
     */
    private static final int EXECUTION_COUNT = 70;
    /**
     * Timeout in milliseconds for each worker run inside tasker.execute.
     */
    private static final long WORKER_TIMEOUT = 5000L;
    private static final long UPDATE_INTERVAL_NORMAL_OPERATION = 200L;
    /**
     * publishUpdate uses 5000 ms while the running task carries FLAG_INCLUDE_SUB_FILES and 200 ms
     * otherwise.
     */
    private static final long UPDATE_INTERVAL_HEAVY_OPERATION = 5000L;
    private static final int MAX_OPERATIONS = 3;

    private static final String TAG = Logger.tagOf(FileLoader.class);
    /**
     * Static, so every FileLoader shares one executor; taskerCount counts the recursive loads
     * using it so that it is shut down only when the last one ends.
     */
    private static final Tasker tasker = new Tasker();
    private static final AtomicInteger taskerCount = new AtomicInteger(0);

    /**
     * Must be paired with endTask; creates the executor lazily, so the first recursive load after
     * a shutdown gets a fresh one.
     */
    protected static final void beginTask() {
        synchronized (tasker) {
            if(!tasker.hasExecutor())
                tasker.setByExecutionCount(USE_THREADS, EXECUTION_COUNT);

            int count = taskerCount.addAndGet(1);
            // A negative result can only come from integer overflow, so the counter is reset
            // rather than left wrapped.
            if(count < 0) {
                taskerCount.set(0);
            }
        }
    }
    /**
     * Example: two overlapping recursive loads raise the count to 2; the first endTask leaves 1
     * and keeps the executor, and the second reaches 0 and shuts it down.
     */
    protected static final void endTask() {
        synchronized (tasker) {
            int count = taskerCount.addAndGet(-1);
            // An endTask without a matching beginTask would go below zero; clamping keeps the next
            // beginTask starting at 1.
            if(count < 0) {
                taskerCount.set(0);
            }

            if(count <= 0) {
                if(tasker.hasExecutor()) {
                    tasker.shutdown();
                }
            }
        }
    }

    /**
     * Needed by loadDescription to resolve string resources; setContext never replaces it with
     * null.
     */
    private Context context;
    /**
     * Percentage kept in 0..100 by setProgress, pushed to the listener on every list change and
     * reset to 0 when a list finishes loading.
     */
    protected int progress;

    private final Object loadingLock = new Object();
    /**
     * True while nested directories are being loaded, which stops onPathUpdated so the listener
     * only sees the top-level path.
     */
    private boolean changedPathLoading;

    protected OnUpdateListener onUpdateListener;

    /**
     * Single-entry cache for getActionFor: the path last asked for and the action resolved for it,
     * which may be null.
     */
    private String lastActionPath;
    private Executable lastAction;

    /**
     * onPathUpdated is called through setUpdatedPath and onProgressUpdated from onListChanged,
     * both with listener exceptions printed instead of thrown.
     */
    public interface OnUpdateListener {
        void onPathUpdated(File path);
        void onProgressUpdated(int progress);
    }


    public FileLoader() {
        super();
    }

    public FileLoader(Context context) {
        this.context = context;
    }

    public FileLoader(HashMap<String, List<FileItem>> init) {
        super(init);
    }

    public FileLoader(HashMap<String, List<FileItem>> init, Looper looper) {
        super(init, looper);
    }

    public FileLoader(HashMap<String, List<FileItem>> init, Context context) {
        super(init);
        this.context = context;
    }

    public FileLoader(HashMap<String, List<FileItem>> init, Looper looper, Context context) {
        super(init, looper);
        this.context = context;
    }

    public FileLoader(IMap<String, FileItem> implementation) {
        super(implementation);
    }

    public FileLoader(IMap<String, FileItem> implementation, Looper looper) {
        super(implementation, looper);
    }

    public FileLoader(IMap<String, FileItem> implementation, Context context) {
        super(implementation);
        this.context = context;
    }

    public FileLoader(IMap<String, FileItem> implementation, Looper looper, Context context) {
        super(implementation, looper);
        this.context = context;
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        if(context != null)
            this.context = context;
    }

    public final boolean isChangedPathLoading() {
        return changedPathLoading;
    }

    protected final void setChangedPathLoading(boolean changedPathLoading) {
        this.changedPathLoading = changedPathLoading;
    }

    public final void setOnUpdateListener(OnUpdateListener onUpdateListener) {
        this.onUpdateListener = onUpdateListener;
    }

    /**
     * Listener failures are caught so a faulty listener cannot abort a running load.
     */
    protected final void setUpdatedPath(File path) {
        try {
            if (!changedPathLoading && onUpdateListener != null) {
                onUpdateListener.onPathUpdated(path);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void applyTo(Object obj) {
        if(!(obj instanceof FileLoader))
            return;

        FileLoader target = (FileLoader)obj;
        target.context = context;
        target.lastActionPath = lastActionPath;
        target.lastAction = null;
        try {
            target.lastAction = (Executable) Applicable.copy(lastAction, true);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Delegates to the base cancel and prints rather than throws any exception.
     */
    public void cancelLoad() {
        try {
            super.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void releaseLoad() {
        // Nothing to do here
    }

    @Override
    protected void addElementsToList(List<FileItem> workList, List<FileItem> targetList, boolean save) {
        if(targetList == null)
            return;

        synchronized (targetList) {
            targetList.clear();
            if (workList != null) {
                synchronized (workList) {
                    if(!save) {
                        targetList.addAll(workList);
                    } else {
                        FileItem[] copies = new FileItem[workList.size()];
                        for (int i = 0; i < copies.length; i++) {
                            try {
                                copies[i] = getStorableItem(workList.get(i));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        targetList.addAll(Arrays.asList(copies));
                    }
                }
            }
        }
    }

    /**
     * This hook and the four that follow accept every key and value and pass IDs, values and flags
     * through unchanged; subclasses override them to filter or rewrite.
     */
    @Override
    protected boolean isValueLoadable(int flags, String listID, String value) {
        return true;
    }

    @Override
    protected boolean isKeyLoadable(int flags, String listID, String key) {
        return true;
    }

    @Override
    protected String onModifyKey(String listID) {
        return listID;
    }

    @Override
    protected String onModifyValue(String listValue) {
        return listValue;
    }

    @Override
    protected int onModifyFlags(int listFlags) {
        return listFlags;
    }

    /**
     * Gives the saved form of an item, here copy(false); null stays null.
     */
    protected FileItem getStorableItem(FileItem workItem) {
        return workItem != null ? workItem.copy(false) : null;
    }

    @Override
    protected void onListLoadingStarted(boolean changed, int flags, String key, String value) {
        if(changed) {
            if(value != null) {
                try {
                    setUpdatedPath(new File(value));
                } catch (Exception ex) {
                }
            }
        }

        super.onListLoadingStarted(changed, flags, key, value);
    }

    @Override
    protected void onListChanged(String listID, String listValue, List<FileItem> workList)
    {
        try {
            if(onUpdateListener != null)
                onUpdateListener.onProgressUpdated(progress);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onListChanged(listID, listValue, workList);
    }

    @Override
    protected void onListLoaded(boolean myChanges, int flags, int runID, String listID, String listValue, List<FileItem> workList) {
        setProgress(0);
        super.onListLoaded(myChanges, flags, runID, listID, listValue, workList);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Uses float division: 3 of 8 gives 37.5, truncated to 37. With max 0, a positive current
     * gives Infinity, cast to Integer.MAX_VALUE and clamped to 100; 0 of 0 gives NaN, cast to 0.
     */
    protected void setProgress(int current, int max) {
        setProgress((int) ((float) current / max * 100.0F));
    }

    /**
     * Example: 150 is stored as 100 and -5 as 0.
     */
    protected void setProgress(int progress) {
        this.progress = progress;
        if(progress < 0)
            this.progress = 0;
        if(this.progress > 100)
            this.progress = 100;
    }

    @Override
    protected final boolean onLoad(Task task, int flags,
                         String listID, String listValue,
                         ListInterface<FileItem> initializer) throws Exception {
        if(!isCancelled()) {
            if(listValue != null && initializer != null) {
                File file = null;
                try {
                    file = getFile(listValue);
                } catch (Exception ex) {
                    return false;
                }
                if(file != null) {
                    setUpdatedPath(file);

                    if(has(flags, FLAG_INCLUDE_SUB_FILES)) {
                        return loadIncludeSubFiles(task, flags, listID, file, initializer);
                    } else {
                        synchronized (loadingLock) {
                            setChangedPathLoading(false);
                            return load(task, flags, listID, file, false, initializer);
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * A loader that has started but is no longer loading is treated as cancelled; both states come
     * from ListLoader.
     */
    public boolean isCancelled() {
        return isStarted() && !isLoading();
    }

    protected File getFile(String path) {
        if (path != null) {
            try {
                return new File(path);
            } catch (Exception ex) {
                return null;
            }
        } else
            return null;
    }

    protected boolean loadIncludeSubFiles(final Task task, final int flags, final String listID, final File path, final ListInterface<FileItem> initializer) throws Exception {
        // b collects the success of every load in this walk, and exception records whether any
        // load threw, so the method can throw once at the end.
        final AtomicBoolean b = new AtomicBoolean(true);
        final AtomicBoolean exception = new AtomicBoolean(false);

        if(isCancelled())
            return false;

        if(path != null && initializer != null) {
            final List<FileItem> workList = initializer.getList();
            final Comparator<FileItem> workComparator = initializer.getComparator();

            if(workList == null)
                return true;

            // Indexes the existing items by parent path, so each directory's load starts with its
            // previously known children; for example /a/x and /a/y both go under "/a", and items
            // without a parent go under the null key that HashMap allows.
            final Map<String, List<FileItem>> dataMap = new HashMap<>();

            synchronized (workList) {
                for(FileItem item : workList) {
                    if(item == null)
                        continue;

                    String parent = null;
                    try {
                        // Falls back to the item's own parent when an overriding getParent throws.
                        parent = getParent(item);
                    } catch (Exception ex) {
                        parent = item.getParent();
                        Logger.w(TAG, "Error while getting parent file", ex);
                    }

                    List<FileItem> list = null;
                    try {
                        list = dataMap.get(parent);
                    } catch (Exception ex) {}

                    if(list == null) {
                        dataMap.put(
                            parent,
                            list = new ArrayList<>()
                        );
                    }

                    list.add(item);
                }
            }

            final Stack<FileItem> keepList = new Stack<>();
            final Stack<FileItem> fileList = new Stack<>();

            try {
                // A private list seeded with the top directory's known children; its ListInterface
                // does nothing on invoke, so load fills this list without touching the shared work
                // list.
                List<FileItem> procList = new ArrayList<>();
                ListInterface<FileItem> procListInterface = new ListInterface<FileItem>(procList) {
                    @Override
                    protected void onInvokeInterface() {}
                };

                List<FileItem> itemList = null;

                final String path1 = path.getPath();
                if (path1 != null)
                    itemList = dataMap.get(path1);

                if (itemList != null)
                    procList.addAll(itemList);

                try {
                    // The top-level load runs with changedPathLoading off, so its path still
                    // reaches the listener.
                    setChangedPathLoading(false);
                    b.set(b.get() & load(task, flags, listID, path, true, procListInterface));
                } catch (Exception ex) {
                    Logger.w(TAG, "Error while loading sub files", ex);
                    exception.set(true);
                }

                // The top directory's results become the stack the worker consumes.
                if (procList.size() > 0) {
                    fileList.addAll(procList);
                    procList.clear();
                }
            } catch (Exception ex) {}

            if(isCancelled()) {
                return false;
            }

            // For each item, handle marks it as seen in keepList, puts it into the work list,
            // publishes an update and, for a directory, loads its children into a fresh list that
            // is returned; otherwise it returns null.
            Tasker.Worker worker = new Tasker.Worker<FileItem>() {
                @Override
                protected Collection<FileItem> handle(FileItem subFile) {
                    if(subFile == null) {
                        return null;
                    }

                    try {
                        synchronized (keepList) {
                            keepList.add(subFile);
                        }

                        synchronized (workList) {
                            // Matching relies on FileItem.equals: a new item is inserted in
                            // comparator order (or appended when there is no comparator, since
                            // forceAdding is true), and an existing one is replaced by the fresh
                            // object.
                            int index = workList.indexOf(subFile);
                            if (index == -1) {
                                addSorted(workList, subFile, workComparator, true);
                            } else if (index >= 0 && index < workList.size()) {
                                workList.set(index, subFile);
                            } else
                                workList.add(subFile);
                        }

                        publishUpdate();
                        boolean subLoad;
                        try {
                            subLoad = hasSubFiles(subFile);
                        } catch (Exception ex) {
                            subLoad = false;
                            Logger.w(TAG, "Error while checking file for sub files", ex);
                        }

                        if (subLoad) {
                            List<FileItem> procList = new ArrayList<>();
                            ListInterface<FileItem> procListInterface = new ListInterface<FileItem>(procList) {
                                @Override
                                protected void onInvokeInterface() {}
                            };

                            List<FileItem> itemList = null;
                            final String subLoadPath = subFile.getPath();
                            if (subLoadPath != null)
                                itemList = dataMap.get(subLoadPath);

                            if (itemList != null)
                                procList.addAll(itemList);

                            try {
                                setChangedPathLoading(true);
                                // load is always called, because the argument is evaluated first;
                                // compareAndSet only lets a false result stick, so once b is false
                                // it stays false.
                                b.compareAndSet(true, load(task, flags, listID, subFile, true, procListInterface));
                            } catch (Exception ex) {
                                Logger.w(TAG, "Error while loading sub files", ex);
                                exception.set(true);
                            }

                            return procList;
                        } else
                            return null;
                    } catch (Exception ex) {
                        // Ordinary exceptions go back to the caller of handle. Any other Throwable
                        // empties all three lists, requests a garbage collection and yields null,
                        // so the later retainAll leaves an empty work list.
                        throw ex;
                    } catch (Throwable th) {
                        th.printStackTrace();

                        try {
                            synchronized (workList) {
                                workList.clear();
                            }

                            synchronized (keepList) {
                                keepList.clear();
                            }

                            synchronized (fileList) {
                                fileList.clear();
                            }
                        } catch (Throwable ignored)

                        {}

                        try {System.gc();} catch (Throwable ignored) {}

                        return null;
                    }
                }
            };

            // A loader that is not thread proof drains the stack on the calling thread with
            // changedPathLoading set, restoring it even if a worker throws.
            if(!isThreadProof()) {
                try {
                    setChangedPathLoading(true);
                    while (fileList.size() > 0)
                        worker.handleStack(fileList);
                } finally {
                    setChangedPathLoading(false);
                }
            } else {
                try {
                    // endTask in the finally block keeps the shared task count balanced even when
                    // execute throws.
                    beginTask();
                    setChangedPathLoading(true);

                    Tasker.CancellationSignal cancellationSignal = new Tasker.CancellationSignal() {
                        private long lastCheck = -1;
                        private boolean lastResult = false;
                        @Override
                        public boolean isCanceled() {
                            long c = System.currentTimeMillis();

                            // Only re-check the cancellation state every 30 ms
                            if(lastCheck == -1 || lastCheck + 30 < c) {
                                lastCheck = c;
                                lastResult = isCancelled();
                            }

                            return lastResult;
                        }
                    };

                    // Accessibility is switched on for the parallel run only when it was off, and
                    // switched back afterwards.
                    boolean h = !isAccessible();

                    if (h) setAccessible(true);

                    // The executor's overall result is folded into b in the same sticky way as the
                    // single loads.
                    b.compareAndSet(true, tasker.execute(fileList, MAX_OPERATIONS, worker, WORKER_TIMEOUT, TimeUnit.MILLISECONDS, cancellationSignal));

                    if (h) setAccessible(false);

                } finally {
                    setChangedPathLoading(false);
                    endTask();
                }
            }

            if(isCancelled()) {
                return false;
            }

            // Keeps only the items handled in this pass, so entries for files that no longer exist
            // leave the work list; a failure here is ignored and the list is left as it was.
            try {
                synchronized (workList) {
                    synchronized (keepList) {
                        workList.retainAll(keepList);
                    }
                }
            } catch (Exception ex) {
            }

            // A thrown load takes precedence over a false result: any exception becomes a
            // RuntimeException, and otherwise b decides.
            if(exception.get()) {
                throw new RuntimeException("An error occurred while loading");
            } else if(!b.get() || exception.get()) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Fills the initializer's list with the contents of path; forSubLoad is true when called from
     * the recursive walk, and false signals failure.
     */
    protected abstract boolean load(Task task, int flags, String listID, File path, boolean forSubLoad, ListInterface<FileItem> initializer) throws Exception;

    /**
     * Parent path used as the grouping key in loadIncludeSubFiles; null for a null item or a root.
     */
    protected String getParent(File item) {
        String r = null;
        if(item != null)
            r = item.getParent();

        return r;
    }

    /**
     * Decides whether the worker descends into an item; by default only directories.
     */
    protected boolean hasSubFiles(File item) {
        return item != null && item.isDirectory();
    }

    /**
     * Returning false makes loadIncludeSubFiles process every item serially on the calling thread
     * instead of on the shared Tasker.
     */
    protected boolean isThreadProof() {
        return true;
    }

    /**
     * Throttles publishing through the base class; a task with FLAG_INCLUDE_SUB_FILES publishes at
     * most every 5000 ms.
     */
    protected boolean publishUpdate() {
        final Task task = getTask();
        final int taskFlags = task != null ? task.getFlags() : 0;

        return publish(
            task != null && has(taskFlags, FLAG_INCLUDE_SUB_FILES) ?
                UPDATE_INTERVAL_HEAVY_OPERATION :
                UPDATE_INTERVAL_NORMAL_OPERATION,
            true,
            true
        );
    }

    protected void loadDescription(FileItem item) {
        loadDescription(item, true);
    }

    /**
     * Writes only when there is no description or keepExisting is false. Files get their size, and
     * directories get a count text: 0 gives the "empty" string, 1 gives "1 " plus the singular
     * word, and 5 gives "5 " plus the plural; negative counts are treated as 0. Any exception,
     * such as a null context, is swallowed.
     */
    protected void loadDescription(FileItem item, boolean keepExisting) {
        try {
            if(item.getDescription() == null || !(item.getDescription().length() > 0) || !keepExisting) {
                if(!item.isDirectory()) {
                    item.setDescriptionToSize();
                } else {
                    int count = item.getItemCount();
                    if(count < 0)
                        count = 0;

                    item.setDescription(
                        (count == 0) ? context.getString(R.string.empty) :
                        (count == 1) ? Integer.toString(count) + " " + context.getString(R.string.element) :
                        Integer.toString(count) + " " + context.getString(R.string.elements));
                }
            } else {
                // Description already present
            }
        } catch (Exception ex) { }
    }

    /**
     * Any failure, including a null path, reports the path as not loadable.
     */
    public final boolean canLoad(String path) {
        File file;
        try {
            file = getFile(path);
        } catch (Exception ex) {
            return false;
        }
        if(file == null)
            return false;

        try {
            return canLoadFile(file);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * By default only directories are loadable.
     */
    protected boolean canLoadFile(File file) {
        try {
            return file != null && file.isDirectory();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Clears the cache so the next getActionFor resolves its path again.
     */
    public final void invalidateAction() {
        lastActionPath = null;
        lastAction = null;
    }

    /**
     * Serves the cached action when FileTools.compare matches the cached path; otherwise it
     * resolves through getAction and caches the result. Null results are cached too, so a path
     * without an action is not resolved again until another path is asked for or invalidateAction
     * runs.
     */
    public final Executable getActionFor(String path) {
        if(path == null)
            return null;

        if(lastActionPath != null && FileTools.compare(lastActionPath, path))
            return lastAction;

        File path_ = null;
        try {
            path_ = getFile(path);
            if(path_ == null)
                return null;
        } catch (Exception ex) {
            return null;
        }
        Executable returnAction = null;
        try {
            returnAction = getAction(path_);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        lastActionPath = path;
        lastAction = returnAction;

        return returnAction;
    }

    /**
     * Default hooks with no action, default path or start path; subclasses supply real ones.
     */
    protected Executable getAction(File path) { return null; }
    public File getDefaultPath() {
        return null;
    }
    public File getPathStart(File file) { return null; }

    /**
     * The target must already be sorted by the comparator. binarySearch gives a match index or a
     * negative value such as -3, and ~(-3) is 2, the insertion point. With no comparator, a null
     * item, or a failed insert, the item is appended only if forceAdding is set. The method
     * returns false for a null target or an unforced call without a comparator.
     */
    public static final <V> boolean addSorted(List<V> target, V workItem, Comparator<V> workComparator, boolean forceAdding) {
        if(target == null)
            return false;

        if(workComparator == null && !forceAdding)
            return false;

        synchronized (target) {
            if(workComparator != null && workItem != null) {
                try {
                    int index = Collections.binarySearch(target, workItem, workComparator);
                    if (index < 0)
                        index = ~index;

                    target.add(index, workItem);
                    return true;
                } catch (Exception ex) {
                    Logger.w(TAG, "List modification failed", ex);
                }
            }

            if(forceAdding) {
                try {
                    return target.add(workItem);
                } catch (Exception ex) {
                    Logger.w(TAG, "List modification failed", ex);
                }
            }
        }

        return false;
    }
}
