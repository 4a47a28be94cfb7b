/*
 * Resolves the app's main Looper and a Handler bound to it, caches both in static fields, and
 * posts Runnables to that thread. getMainLooper tries the Context, then Looper.getMainLooper, then
 * the cached looper, and accepts a looper only while its thread is alive and not interrupted.
 * getMainHandler reuses the cached Handler when its thread matches the main looper's, and
 * otherwise builds and caches a new one. The run methods post through that handler and catch what
 * the Runnable throws, so it is printed instead of reaching the looper. All cache access goes
 * through synchronized static methods.
 */
package com.dorrelor.utility.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ContextHelper
{
    private static Looper recentLooper = null;
    private static Handler recentHandler = null;

    /**
     * Drops both caches so the next call resolves the looper and handler afresh.
     */
    public static synchronized void clean()
    {
        recentLooper = null;
        recentHandler = null;
    }

    public static synchronized Looper getMainLooper(Context context)
    {
        Looper mainLooper = null;

        if (context != null)
            try
            {
                mainLooper = context.getMainLooper();
            } catch (Throwable ignored) {}

        if (mainLooper == null)
            try
            {
                mainLooper = Looper.getMainLooper();
            } catch (Throwable ignored) {}

        if (mainLooper != null)
            try
            {
                Thread lThread = mainLooper.getThread();

                // A live looper found here also refreshes the cache that serves as the last resort
                // below.
                if (lThread != null && lThread.isAlive() && !lThread.isInterrupted()) recentLooper = mainLooper;
                else mainLooper = null;
            } catch (Throwable ignored) { mainLooper = null; }

        // Reached only when neither source gave a usable looper. A cached looper whose thread has
        // died or been interrupted is discarded.
        if (mainLooper == null && recentLooper != null)
            try
            {
                Thread lThread = recentLooper.getThread();

                if (lThread != null && lThread.isAlive() && !lThread.isInterrupted()) mainLooper = recentLooper;
                else recentLooper = null;
            } catch (Throwable ignored)
            {
                recentLooper = null;
            }

        return  mainLooper;
    }

    public static synchronized Handler getMainHandler(Context context)
    {
        Looper mainLooper = getMainLooper(context);
        Thread lThread;

        // The cached handler is kept only if its thread is alive and, when a main looper is known,
        // is that same thread. Otherwise it is cleared and rebuilt below.
        if (recentHandler != null)
            try
            {
                lThread = null;

                Looper looper = recentHandler.getLooper();
                if (looper != null)
                    lThread = looper.getThread();

                if (lThread != null && lThread.isAlive() && !lThread.isInterrupted())
                {
                    if (mainLooper != null)
                    {
                        Thread mainThread = mainLooper.getThread();
                        if (mainThread != null && lThread != mainThread && lThread.getId() != mainThread.getId())
                            recentHandler = null;
                    }
                }
                else recentHandler = null;
            } catch (Throwable ignored) { recentHandler = null; }

        // With no main looper and no usable cached handler, the method returns null.
        if (recentHandler == null && mainLooper != null)
        {
            Handler mainHandler;
            try
            {
                mainHandler = new Handler(mainLooper);
            } catch (Throwable lThrowable)
            {
                return null;
            }

            try
            {
                recentHandler = mainHandler;
            } catch (Throwable ignored) {}

            return mainHandler;
        }

        return  recentHandler;
    }

    /**
     * Returns true once post returns without throwing; the boolean that post itself returns is not
     * checked. False means there was no runnable or no handler.
     */
    public static boolean runOnMain(Context context, Runnable runnable)
    {
        if (runnable == null) return false;

        Handler handler = getMainHandler(context);
        if (handler == null) return false;

        try
        {
            handler.post(() -> {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    public static boolean runOnMainDelayed(Context context, final Runnable runnable, long delayMillis)
    {
        if (runnable == null) return false;

        Handler handler = getMainHandler(context);
        if (handler == null) return false;

        try
        {
            // Negative delays are clamped to zero, so a delay of -50 queues the Runnable with no
            // delay.
            handler.postDelayed(() -> {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }, Math.max(delayMillis, 0));
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /**
     * Unlike runOnMain, this falls back to running the Runnable inline on the calling thread when
     * no handler exists or posting throws. It therefore returns true for any non-null Runnable.
     */
    public static boolean tryOnMain(Context context, final Runnable runnable)
    {
        if (runnable == null) return false;

        Handler handler = getMainHandler(context);
        if (handler != null)
            try
            {
                handler.post(() -> {
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
                return true;
            } catch (Throwable ignored) { }

        try
        {
            runnable.run();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private ContextHelper()
    {
        throw new UnsupportedOperationException();
    }
}
