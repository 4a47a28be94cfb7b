/*
 * Runs one handler against one value on a background thread it creates itself, and manages the
 * value's lifetime. The value is either given directly or produced by a Fetcher on the worker
 * thread. run() then passes it to the Handler with a shared AtomicBoolean that stop() clears, so a
 * long-running handler should poll it. Afterwards the fetcher and value are closed if they are
 * Closeable and their flags allow it. close() does the same when no run is active. A handler must
 * be set before start(), otherwise the worker exits at once.
 */
package com.dorrelor.utility.threads;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ValueThread<V>
        implements Closeable
{
    private Thread mThread;
    private Fetcher<V> mFetcher;
    private V mValue;
    private Handler<V> mHandler;
    /**
     * Both flags default to true. Set them to false to keep a Closeable fetcher or value open
     * after a run and after close().
     */
    protected boolean mWillCloseFetcher = true;
    protected boolean mWillCloseValue = true;
    private boolean mRunning = false;
    private boolean mClosed = false;
    /**
     * Handed to the handler as its stop signal. It is true only from the start of a run until
     * stop(), interrupt() or the end of that run.
     */
    private final AtomicBoolean mKeepRunning = new AtomicBoolean(false);


    public ValueThread(Fetcher<V> fetcher, Handler<V> handler) {
        this(fetcher);
        mHandler = handler;
    }

    public ValueThread(V value, Handler<V> handler) {
        this(value);
        mHandler = handler;
    }

    public ValueThread(Fetcher<V> fetcher) {
        mFetcher = fetcher;
    }

    public ValueThread(V value) {
        mValue = value;
    }

    protected void throwIfClosed() throws IOException {
        if(mClosed) throw new IOException("Already closed");
    }

    public boolean isRunning() {
        return mRunning;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void setFetcher(Fetcher<V> fetcher) throws IOException {
        throwIfClosed();
        mFetcher = fetcher;
    }

    public void setValue(V value) throws IOException {
        throwIfClosed();
        mValue = value;
    }

    public void setHandler(Handler<V> handler) {
        mHandler = handler;
    }

    public void setWillCloseFetcher(boolean willCloseFetcher) {
        mWillCloseFetcher = willCloseFetcher;
    }

    public void setWillCloseValue(boolean willCloseValue) {
        mWillCloseValue = willCloseValue;
    }

    public void start() {
        synchronized(this){
            // Does nothing once running or closed. If the thread cannot be created or started, the
            // failure is printed and interrupt() resets the flags and drops the thread reference.
            if(mRunning || mClosed) return;
            try{
                mThread = new Thread(this::run);
                mThread.start();
            }catch(Throwable t){
                t.printStackTrace();
                interrupt();
                mThread = null;
            }
        }
    }

    /**
     * Only signals: it clears the running state and the handler's flag without waiting for or
     * interrupting the worker.
     */
    public void stop() {
        synchronized(this){
            mRunning = false;
            try {
                mKeepRunning.set(false);
            }catch(Throwable ignore){}
        }
    }

    /**
     * Adds Thread.interrupt() to stop() so a handler blocked in an interruptible call also wakes
     * up.
     */
    public void interrupt() {
        synchronized(this){
            stop();
            try {
                if(mThread != null) mThread.interrupt();
            }catch(Throwable t){
                t.printStackTrace();
            }
            mThread = null;
        }
    }

    private void run() {
        Handler<V> handler = mHandler;
        // Without a handler the worker returns before marking itself running, leaving the fetcher
        // and value untouched and open.
        if(handler == null) return;



        // ================================================================================================================= START RUNNING

        synchronized(this){
            // Checked again under the lock, so a second worker or an earlier close() makes this
            // run return without touching anything.
            if(mRunning || mClosed) return;
            mRunning = true;
            try {
                mKeepRunning.set(true);
            }catch(Throwable ignore){}
        }



        // ================================================================================================================= DEFINE VALUE
        Fetcher<V> fetcher = mFetcher;
        V value = mValue;
        // A stored value takes priority, and the fetcher is asked only when none is set. A fetch
        // failure is reported with a null value and handling false, and value stays null.
        if(value == null && fetcher != null) {
            try {
                value = fetcher.fetch();
            }catch(Throwable t){
                try {
                    handler.error(null, this, false, t);
                }catch(Throwable ignore){}
            }
        }
        if(value == null){
            synchronized(this){
                mRunning = false;
                try {
                    mKeepRunning.set(false);
                }catch(Throwable ignore){}
            }

            try {
                if (mWillCloseFetcher && fetcher instanceof Closeable) ((Closeable) fetcher).close();
            }catch(Throwable e){
                e.printStackTrace();
            }

            try{
                if (mWillCloseValue && value instanceof Closeable) ((Closeable) value).close();
            }catch(Throwable e){
                e.printStackTrace();
            }
            // Fields are cleared only if they still hold the objects used in this run, so a
            // fetcher or value set meanwhile is kept.
            if(mFetcher == fetcher) mFetcher = null;
            if(mValue == value) mValue = null;
            return;
        }



        try {
            // ================================================================================================================= HANDLE
            if(mValue == null) mValue = value;

            boolean canHandle;
            synchronized (this) {
                // If stop() or close() was called before this point, the handler is skipped but
                // cleanup still runs.
                canHandle = mRunning && !mClosed;
            }

            if (canHandle) handler.handle(value, this, mKeepRunning);

        }catch(Throwable t) {
            try {
                handler.error(value, this, true, t);
            }catch(Throwable ignore){}
        }



        synchronized(this){
            mRunning = false;
            try {
                mKeepRunning.set(false);
            }catch(Throwable ignore){}
        }

        try {
            if (mWillCloseFetcher && fetcher instanceof Closeable) ((Closeable) fetcher).close();
        }catch(Throwable e){
            e.printStackTrace();
        }

        try{
            if (mWillCloseValue && value instanceof Closeable) ((Closeable) value).close();
        }catch(Throwable e){
            e.printStackTrace();
        }
        if(mFetcher == fetcher) mFetcher = null;
        if(mValue == value) mValue = null;
    }

    @Override
    public void close() throws IOException {
        try {
            // During a run, the worker's own cleanup closes the fetcher and value from its local
            // copies. Only an idle instance closes them here.
            if (!mRunning) {
                Fetcher<V> fetcher = mFetcher;
                V value = mValue;
                // Both closes are attempted. An IOException is rethrown afterwards, and one from
                // the value replaces one from the fetcher.
                IOException exception = null;
                try {
                    if (mWillCloseFetcher && fetcher instanceof Closeable) ((Closeable) fetcher).close();
                } catch (IOException e) {
                    exception = e;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                try {
                    if (mWillCloseValue && value instanceof Closeable) ((Closeable) value).close();
                } catch (IOException e) {
                    exception = e;
                }
                if (exception != null) throw exception;
            }
        }finally{
            // Always runs: once marked closed, start() becomes a no-op and setFetcher/setValue
            // throw, and any worker is signalled and interrupted.
            mClosed = true;
            stop();
            mFetcher = null;
            mValue = null;
            interrupt();
            mThread = null;
        }
    }




    public interface Fetcher<V>{
        V fetch() throws IOException;
    }

    public interface Handler<V> {
        void handle(V value, ValueThread<V> valueThread, AtomicBoolean keepRunning) throws Throwable;

        /**
         * handling is false, with value null, when the failure came from the fetcher. It is true
         * when the failure came from handle().
         */
        default void error(V value, ValueThread<V> valueThread, boolean handling, Throwable e){
            e.printStackTrace();
        }
    }
}
