/*
 * Schedules named groups of Runnables on a Handler, keyed by a string id. execMap holds each id's
 * stored Runnables, and execRunningMap holds the single invoker posted for that id, so at most one
 * invoker per id waits on the handler at a time. exec stores a Runnable and posts an invoker if
 * none is pending; when the invoker fires, it removes its running entry and runs the stored list
 * through runExecs. Every method that takes both locks takes execMap before execRunningMap, and
 * the invoker releases execRunningMap before runExecs locks execMap, keeping that order. A null id
 * always throws IllegalArgumentException.
 */
package com.dorrelor.utility.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public final class ExecHelper
{
    // Per id, the Runnables stored by exec and addExec, which runExecs runs in insertion order.
    private final Map<String, List<Runnable>> execMap;
    // Per id, the invoker posted to the handler that has not yet fired or been cancelled.
    private final Map<String, Runnable> execRunningMap;
    private final Handler handler;

    public static ExecHelper create()
    {
        return new ExecHelper();
    }

    public static ExecHelper create(Handler customHandler)
    {
        return new ExecHelper(customHandler);
    }

    public static ExecHelper create(Looper customLooper)
    {
        // If the Handler cannot be built, the constructor's main-looper default is used instead.
        Handler customHandler = null;
        try {
            if (customLooper != null) customHandler = new Handler(customLooper);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ExecHelper(customHandler);
    }

    public ExecHelper()
    {
        this(null);
    }

    public ExecHelper(Handler customHandler)
    {
        if (customHandler == null)
        {
            try
            {
                Looper customLooper = Looper.getMainLooper();
                if (customLooper != null) customHandler = new Handler(customLooper);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // As a last resort, new Handler() binds to the calling thread's Looper and throws if
            // that thread has none.
            if (customHandler == null) customHandler = new Handler();
        }
        handler = customHandler;

        this.execRunningMap = new HashMap<>();
        this.execMap = new HashMap<>();
    }

    private void throwIfNoId(String id)
    {
        if (id == null) throw new IllegalArgumentException("No valid id attached");
    }

    public void removeAllExecs()
    {
        try
        {
            synchronized (execMap)
            {
                synchronized (execRunningMap)
                {
                    execRunningMap.clear();
                    // removeCallbacksAndMessages(null) drops everything posted through this
                    // Handler, so with a shared custom Handler it also cancels posts made by other
                    // code.
                    try{ handler.removeCallbacksAndMessages(null); } catch (Throwable e) { e.printStackTrace(); }
                }

                execMap.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean removeExec(String id)
    {
        throwIfNoId(id);

        try
        {
            synchronized (execMap)
            {
                synchronized (execRunningMap)
                {
                    // Both the pending invoker and the stored list are removed, but the result
                    // reports only whether a non-empty list existed.
                    Runnable current = execRunningMap.remove(id);
                    if (current != null) { try{ handler.removeCallbacks(current); } catch (Throwable e) { e.printStackTrace(); } }
                }

                List<Runnable> list = execMap.remove(id);
                return list != null && list.size() > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean hasExec(String id)
    {
        throwIfNoId(id);

        try
        {
            synchronized (execMap)
            {
                List<Runnable> list = execMap.get(id);
                return list != null && list.size() > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void stopAllRunningExecs()
    {
        try
        {
            synchronized (execRunningMap)
            {
                // Only pending invokers are cancelled. Stored lists stay and can be run again
                // through execExisting.
                execRunningMap.clear();

                try
                {
                    handler.removeCallbacksAndMessages(null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean stopRunningExec(String id)
    {
        throwIfNoId(id);

        try
        {
            synchronized (execRunningMap)
            {
                // Returns true only when an invoker was pending. The stored list is left in place.
                Runnable current = execRunningMap.remove(id);
                if (current != null) { try{ handler.removeCallbacks(current); } catch (Throwable e) { e.printStackTrace(); } }

                return current != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean isExecRunning(String id)
    {
        throwIfNoId(id);

        try
        {
            synchronized (execRunningMap)
            {
                return execRunningMap.get(id) != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean execExisting(String id)
    {
        // A delay of -1 selects handler.post instead of postDelayed. execExisting posts only when
        // the id already has stored Runnables.
        return exec(id, false, -1, null,false);
    }

    public boolean execExisting(String id, long delayMillis)
    {
        return exec(id, false, delayMillis, null,false);
    }

    public boolean execExisting(String id, boolean allowQueueing, long delayMillis)
    {
        return exec(id, allowQueueing, delayMillis, null,false);
    }

    public boolean exec(String id, boolean allowQueueing, Runnable exec)
    {
        return exec(id, allowQueueing, -1, exec,false);
    }

    public boolean exec(String id, boolean allowQueueing, long delayMillis, Runnable exec)
    {
        return exec(id, allowQueueing,delayMillis, exec, false);
    }

    public boolean exec(String id, boolean allowQueueing, Runnable exec, boolean allowMultipleExecs)
    {
        return exec(id, allowQueueing, -1, exec, allowMultipleExecs);
    }

    // allowQueueing becomes the invoker's remove flag. When true, the list is dropped after
    // running. When false, it is kept for reruns. Returns true when exec was stored, or when a null
    // exec finds runnables stored, false when refused, even if an invoker is pending.
    public boolean exec(String id, boolean allowQueueing, long delayMillis, Runnable exec, boolean allowMultipleExecs)
    {
        throwIfNoId(id);

        boolean queued;
        try
        {
            synchronized (execMap)
            {
                List<Runnable> list = execMap.get(id);
                if (list != null && list.size() > 0)
                {
                    // With a list already stored, a new Runnable is appended only if
                    // allowMultipleExecs is true. A null exec counts as success and just
                    // reschedules the existing list.
                    queued = allowMultipleExecs || exec == null;
                    if (queued && exec != null) list.add(exec);
                }
                else
                {
                    if (exec == null) return false;
                    queued = true;

                    list = new ArrayList<>();
                    list.add(exec);
                    execMap.put(id, list);
                }

                synchronized (execRunningMap)
                {
                    // A pending invoker is not reposted, so the first call's delay stands. For
                    // example, exec("a", false, 100, r1, false) followed by exec("a", false, 0,
                    // r2, true) before it fires stores [r1, r2], and both run together after the
                    // original 100 ms.
                    Runnable current = execRunningMap.get(id);
                    if (current != null) return queued;

                    // The invoker captures allowQueueing from this call only, and later calls
                    // cannot change it while it is pending.
                    current = getExecInvoker(id, true, allowQueueing);
                    execRunningMap.put(id, current);

                    // If posting throws, the running entry is removed so a later exec can post
                    // again. The stored Runnable stays.
                    try
                    {
                        if (delayMillis >= 0) handler.postDelayed(current, delayMillis);
                        else handler.post(current);
                    } catch (Throwable e) { execRunningMap.remove(id); throw e; }

                    return queued;
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        return false;
    }

    public boolean addExec(String id, Runnable exec)
    {
        return addExec(id, exec, false);
    }

    // Stores the Runnable without scheduling anything; it runs only when a later exec,
    // execExisting or runExecs handles this id. Returns false for a null exec, or when a list
    // exists and allowMultipleExecs is false.
    public boolean addExec(String id, Runnable exec, boolean allowMultipleExecs)
    {
        throwIfNoId(id);

        try
        {
            synchronized (execMap)
            {
                List<Runnable> list = execMap.get(id);
                if (list != null && list.size() > 0)
                {
                    if (!allowMultipleExecs || exec == null) return false;
                    else list.add(exec);
                }
                else if (exec != null)
                {
                    list = new ArrayList<>();
                    list.add(exec);
                    execMap.put(id, list);
                }
                else return false;
            }

            return true;
        } catch (Exception e) { e.printStackTrace(); }

        return false;
    }

    private Runnable getExecInvoker(String id, boolean removeFromRunning, boolean remove)
    {
        throwIfNoId(id);

        // Posted to the handler by exec. It checks that its running entry is still present before
        // running anything.
        return () -> {
            if (removeFromRunning)
            {
                try
                {
                    synchronized (execRunningMap)
                    {
                        // A missing entry means the invoker was cancelled through one of the stop
                        // or remove methods, so nothing runs.
                        if (execRunningMap.remove(id) == null)
                            return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            }

            // runExecs is called after the execRunningMap lock is released, so a Runnable that
            // calls exec for the same id posts a fresh invoker.
            try
            {
                runExecs(id, remove);
            } catch (Throwable e) {
                try {
                    System.gc();
                } catch (Throwable ex) { }

                e.printStackTrace();
            }
        };
    }

    // Runs the id's Runnables synchronously on the calling thread while holding the execMap lock,
    // so other threads calling exec, addExec, hasExec or removeExec wait until it finishes. With
    // remove true, the list is taken out first and runs once. An exception from one Runnable is
    // printed and the rest still run. Returns true when a non-empty list was found.
    public boolean runExecs(String id, boolean remove)
    {
        throwIfNoId(id);

        try
        {
            synchronized (execMap)
            {
                List<Runnable> list;
                if (remove) list = execMap.remove(id);
                else list = execMap.get(id);

                if (list != null && list.size() > 0)
                {
                    for (Runnable exec : list)
                    {
                        if (exec == null) continue;

                        try{ exec.run(); }
                        catch (Exception e) { e.printStackTrace(); }
                    }

                    return true;
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        return false;
    }
}
