/*
 * Keeps one value persisted in a file and loads or saves it on background threads. Loading and
 * saving share flags, the value and the set tickets under mLock, while mStreamLock keeps file
 * reads and writes apart. Before a save, the file is renamed to a backup, which is deleted only
 * after the new file is written; a load that finds a leftover backup restores it first. Callers
 * block through the wait methods, which poll mLock in 50 ms slices, or they poll a returned State.
 * Saves run one at a time in the order they were started, using ticket numbers.
 */
package com.dorrelor.utility.storages;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SingleStorage<V> {
    private static final String TAG = "Data-Storage";

    /**
     * The wait loops wake at least this often, so a waiter never sleeps longer than this past a
     * missed notifyAll.
     */
    private static final long WAITING_PERIOD = 50L;
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * mLock guards the flags, the value and the tickets; wait() on it releases the lock so worker
     * threads can progress while callers block inside synchronized methods.
     */
    protected final Object mLock = new Object();
    protected final Object mStreamLock = new Object();

    protected final File mFile, mBackupFile;

    /**
     * mRunning is true while a load or set owns the file, mLoaded once such work has finished, and
     * mSetting while a set is pending or running. mNoData makes getValue throw instead of
     * returning mValue.
     */
    private boolean mRunning, mLoaded, mSetting, mNoData;
    private V mValue;

    // Set threads take turns in the order their sets were started.
    private long mNextSetTicket, mServingSetTicket;

    /**
     * When true, the held value is cleared as a load or set begins, so readers see no data until
     * that work completes instead of the previous value.
     */
    protected boolean mWillChangeOnLoad, mWillChangeOnSet;

    public SingleStorage(File file) {
        this(file, makeBackupFile(file));
    }

    public SingleStorage(File file, File backup) {
        if(file == null) throw new NullPointerException("No file attached");
        if(backup == null) throw new NullPointerException("No backup file attached");

        // The equals check compares paths, so two distinct File objects naming the same path are
        // also rejected.
        if(file == backup || file.equals(backup)) throw new IllegalArgumentException("Backup file is equal to file");

        mFile = file;
        mBackupFile = backup;

        synchronized (mLock) {
            mRunning = false;
            mLoaded = false;
            mSetting = false;

            mNoData = true;

            mValue = null;
        }

        mWillChangeOnLoad = false;
        mWillChangeOnSet = false;

        // Loading begins as soon as the object is built, on its own thread.
        startLoad();
    }

    public final void willChangeOnLoad(boolean willChangeOnLoad) {
        mWillChangeOnLoad = willChangeOnLoad;
    }

    public final void willChangeOnSet(boolean willChangeOnSet) {
        mWillChangeOnSet = willChangeOnSet;
    }

    public final void willChange(boolean willChange) {
        mWillChangeOnLoad = willChange;
        mWillChangeOnSet = willChange;
    }

    protected final void throwIfNoData() throws LoadingException {
        synchronized (mLock) {
            if(mNoData) throw new LoadingException("No data was loaded");
        }
    }

    /**
     * Callers may already hold mLock; each wait releases it so the running worker can finish and
     * notify.
     */
    public final void waitWhileRunning() throws InterruptedException {
        synchronized (mLock) {
            while (mRunning) {
                mLock.wait(WAITING_PERIOD);
            }
        }
    }

    public final void waitWhileSetting() throws InterruptedException {
        synchronized (mLock) {
            while (mRunning || mSetting) {
                mLock.wait(WAITING_PERIOD);
            }
        }
    }

    public final void waitForLoad() throws InterruptedException {
        synchronized (mLock) {
            while(!mLoaded) {
                mLock.wait(WAITING_PERIOD);
            }
        }
    }

    public final void waitForData() throws LoadingException, InterruptedException {
        synchronized (mLock) {
            while(!mLoaded) {
                mLock.wait(WAITING_PERIOD);
            }

            throwIfNoData();
        }
    }

    /**
     * With a null state this waits only for mSetting to clear and never throws LoadingException.
     */
    public final void waitForSet(State state) throws LoadingException, InterruptedException {
        synchronized (mLock) {
            while (mSetting || (state != null && !state.has())) {
                mLock.wait(WAITING_PERIOD);
            }

            if(state != null && !state.get()) {
                throw new LoadingException("No data was set");
            }
        }
    }

    /**
     * A negative patience leaves remaining at Long.MIN_VALUE, so the loop waits without limit and
     * never times out. Example: with patience 120 and 100 ms elapsed, remaining is 20, the wait is
     * min(20, 50) = 20, and the next pass finds remaining <= 0 and breaks to the throw.
     */
    public final void waitForLoad(long patience) throws TimeoutException, InterruptedException {
        synchronized (mLock) {
            long start = getTime(), remaining = Long.MIN_VALUE;
            while(!mLoaded) {
                if(patience >= 0L) {
                    remaining = patience - (getTime() - start);

                    if(remaining <= 0L) {
                        break;
                    }
                }

                long waitingPeriod = Math.max(1L, WAITING_PERIOD);
                if(remaining != Long.MIN_VALUE) {
                    waitingPeriod = Math.min(remaining, waitingPeriod);
                }

                if(waitingPeriod <= 0L) {
                    break;
                }

                mLock.wait(waitingPeriod);
            }

            // Timing out is reported only when the deadline ended the loop; if mLoaded became true
            // first, the last remaining is still positive and no exception is thrown.
            if(remaining != Long.MIN_VALUE && remaining <= 0L) throw new TimeoutException("Timed out");
        }
    }

    public final void waitForData(long patience) throws LoadingException, TimeoutException, InterruptedException {
        synchronized (mLock) {
            long start = getTime(), remaining = Long.MIN_VALUE;
            while (!mLoaded) {
                if(patience >= 0L) {
                    remaining = patience - (getTime() - start);

                    if(remaining <= 0L) {
                        break;
                    }
                }

                long waitingPeriod = Math.max(1L, WAITING_PERIOD);
                if(remaining != Long.MIN_VALUE) {
                    waitingPeriod = Math.min(remaining, waitingPeriod);
                }

                if(waitingPeriod <= 0L) {
                    break;
                }

                mLock.wait(waitingPeriod);
            }

            if(remaining != Long.MIN_VALUE && remaining <= 0L) throw new TimeoutException("Timed out");

            throwIfNoData();
        }
    }

    public final void waitForSet(State state, long patience) throws LoadingException, TimeoutException, InterruptedException {
        synchronized (mLock) {
            long start = getTime(), remaining = Long.MIN_VALUE;
            while (mSetting || (state != null && !state.has())) {
                if(patience >= 0L) {
                    remaining = patience - (getTime() - start);

                    if(remaining <= 0L) {
                        break;
                    }
                }

                long waitingPeriod = Math.max(1L, WAITING_PERIOD);
                if(remaining != Long.MIN_VALUE) {
                    waitingPeriod = Math.min(remaining, waitingPeriod);
                }

                if(waitingPeriod <= 0L) {
                    break;
                }

                mLock.wait(waitingPeriod);
            }

            if(remaining != Long.MIN_VALUE && remaining <= 0L) throw new TimeoutException("Timed out");

            if(state != null && !state.get()) {
                throw new LoadingException("No data was set");
            }
        }
    }

    /**
     * mLoaded is cleared only when no worker is running, so waitForLoad blocks until this new load
     * ends. If work is already running, the flag is left as is.
     */
    private final void startLoad() {
        synchronized (mLock) {
            if(!mRunning) {
                mLoaded = false;
            }

            try {
                new Thread("Data-Storage-Load") {
                    @Override
                    public void run() {
                        loadData();
                    }
                }.start();
            } catch (Throwable t) {
                Log.e(TAG, "Could not start loading procedure", t);

                if(t instanceof OutOfMemoryError) {
                    try {
                        System.gc();
                    } catch (Throwable thr) {
                        //Do nothing
                    }
                }

                // If the thread could not start, mLoaded is set so waiters do not block forever;
                // getValue then throws only if mNoData is set.
                synchronized (mLock) {
                    if (!mRunning) {
                        mLoaded = true;
                        mLock.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Waits until no set is pending and nothing else runs, then claims mRunning for the duration
     * of the read.
     */
    private final void loadData() {
        boolean success = false;

        try {
            synchronized (mLock) {
                waitWhileSetting();
                waitWhileRunning();

                // mLoaded is true here if work that was running when startLoad ran has since
                // finished, so a reload requested during that work is dropped.
                if(mLoaded) return;

                success = true;
                mRunning = true;

                if(mWillChangeOnLoad) {
                    mNoData = true;

                    mValue = null;
                }

                // A leftover backup means the last write did not finish, so restore it
                if(mBackupFile.exists()) {
                    boolean good = true;
                    if (mFile.exists()) {
                        good = mFile.delete();
                    }

                    if (good) {
                        good = mBackupFile.renameTo(mFile);
                    }

                    if (!good) {
                        Log.w(TAG, "Backup file not restored");
                    }
                }

                if(!mRunning) {
                    mLoaded = true;
                    mRunning = false;

                    mLock.notifyAll();
                    return;
                }
            }

            V newValue = null;

            // A missing or unreadable file leaves newValue null, and it is still stored with
            // mNoData cleared, so hasData() is true and the value is null.
            boolean allow = false;
            if(mFile.exists()) {
                if(mFile.canRead()) {
                    allow = true;
                } else {
                    Log.w(TAG, "Attempt to read preferences file " + mFile.getAbsolutePath() + " without permission");
                }
            }

            boolean running;
            synchronized (mLock) {
                running = mRunning;
            }

            if(running) {
                if (allow) {
                    // mStreamLock ensures this read never overlaps a set thread writing the same
                    // file.
                    synchronized (mStreamLock) {
                        InputStream stream = null;

                        try {
                            stream = new FileInputStream(mFile);

                            stream = new BufferedInputStream(stream, BUFFER_SIZE);

                            newValue = read(stream);
                        } finally {
                            closeWithoutFail(stream);
                        }
                    }
                }

                synchronized (mLock) {
                    if (mRunning) {
                        mNoData = false;

                        mValue = newValue;
                    }
                }
            }
        } catch (Throwable t) {
            try {
                if(t instanceof InterruptedException) {
                    Log.e(TAG, "Loading was interrupted", t);
                } else {
                    Log.e(TAG, "Loading failed", t);
                }

                if(t instanceof OutOfMemoryError) {
                    try {
                        System.gc();
                    } catch (Throwable thr) {
                        //Do nothing
                    }
                }

                synchronized (mLock) {
                    // A thread that failed before claiming the run, for example by being
                    // interrupted while waiting, still marks the load finished if nothing else is
                    // running and nothing has loaded, so waiters wake.
                    success = success || (!mLoaded && !mRunning);
                }

                if(success) {
                    // Only with willChangeOnLoad does a failed read clear the value; otherwise the
                    // previous value stays readable.
                    if (mWillChangeOnLoad) {
                        synchronized (mLock) {
                            mNoData = true;
                            mValue = null;
                        }
                    }
                }
            } finally {
                if(success) {
                    synchronized (mLock) {
                        mLoaded = true;
                        mRunning = false;

                        mLock.notifyAll();
                    }
                }
            }

            return;
        }

        synchronized (mLock) {
            mLoaded = true;
            mRunning = false;

            mLock.notifyAll();
        }
    }

    /**
     * The ticket is taken under mLock, and the new thread waits until that ticket is served, so
     * sets apply in the order setValue was called.
     */
    private final State startSet(V value) {
        final V fValue = value;

        final State state = new State(null);

        synchronized (mLock) {
            // mSetting is reset on failure only if this call turned it on; otherwise an earlier
            // set still owns the flag.
            boolean doUnset = !mSetting;

            final long ticket = mNextSetTicket++;

            mSetting = true;
            try {
                new Thread("Data-Storage-Set") {
                    @Override
                    public void run() {
                        try {
                            awaitSetTurn(ticket);
                            setData(fValue, state);
                        } finally {
                            finishSetTurn();
                        }
                    }
                }.start();
            } catch (Throwable t) {
                Log.e(TAG, "Could not start setting procedure", t);

                if(t instanceof OutOfMemoryError) {
                    try {
                        System.gc();
                    } catch (Throwable thr) {
                        //Do nothing
                    }
                }

                if(doUnset) {
                    synchronized (mLock) {
                        mSetting = false;

                        mLock.notifyAll();
                    }
                }

                // Returning the ticket keeps numbering contiguous; otherwise the next set would
                // wait for a ticket that no thread ever finishes.
                mNextSetTicket--;

                state.set(false);
            }
        }

        return state;
    }

    /**
     * Interrupts are held back while waiting, so the turn is never skipped and finishSetTurn does
     * not advance the counter out of order. Restoring the flag afterwards makes the wait in
     * setData throw, so an interrupted set ends as failed.
     */
    private void awaitSetTurn(long ticket) {
        boolean interrupted = false;
        synchronized (mLock) {
            while (ticket != mServingSetTicket) {
                try {
                    mLock.wait(WAITING_PERIOD);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This is called from a finally block, so later tickets proceed even when setData throws.
     */
    private void finishSetTurn() {
        synchronized (mLock) {
            mServingSetTicket++;
            mLock.notifyAll();
        }
    }

    /**
     * Waits for any running load or set, moves the current file to the backup, writes the new
     * file, deletes the backup and only then publishes the value. Any failure sets the State to
     * false and a full run sets it to true.
     */
    private final void setData(V value, State state) {
        boolean success = false, canNowSet = false;

        try {
            synchronized (mLock) {
                waitWhileRunning();

                success = true;
                mRunning = true;
                mSetting = true;

                if(mWillChangeOnSet) {
                    mNoData = true;

                    mValue = null;
                }

                // Keep the current file as backup until the new one is fully written
                if(mFile.exists()) {
                    boolean good = true;
                    if (mBackupFile.exists()) {
                        good = mBackupFile.delete();
                    }

                    // If the rename fails, only a warning is logged, and the write still goes
                    // ahead over the existing file.
                    if (good) {
                        good = mFile.renameTo(mBackupFile);
                    }

                    if (!good) {
                        Log.w(TAG, "No backup was made");
                    }
                }

                if(!mRunning) {
                    mSetting = false;

                    mLoaded = true;
                    mRunning = false;

                    if(state != null) {
                        state.set(false);
                    }

                    mLock.notifyAll();
                    return;
                }
            }

            // From here on the file may be partly written, so the failure path deletes it only
            // after this point. The backup left in place is restored by the next load.
            canNowSet = true;
            synchronized (mStreamLock) {
                OutputStream stream = null;

                try {
                    stream = new FileOutputStream(mFile);
                    stream = new BufferedOutputStream(stream, BUFFER_SIZE);

                    write(stream, value);

                    stream.flush();
                } finally {
                    closeWithoutFail(stream);
                }
            }

            // The backup is removed only after the new file was flushed and closed; if the process
            // stops before this, loadData restores the old file from the backup.
            try {
                if (mBackupFile.exists()) {
                    if (!mBackupFile.delete()) {
                        Log.e(TAG, "Could not clean up backup file");
                    }
                }
            } catch (Throwable t) {
                //Do nothing
            }

            // The in-memory value changes only after the file write succeeded, so memory never
            // holds a value that the file lacks.
            synchronized (mLock) {
                mNoData = false;

                mValue = value;
            }
        } catch (Throwable t) {
            try {
                if(t instanceof InterruptedException) {
                    Log.e(TAG, "Setting was interrupted", t);
                } else {
                    Log.e(TAG, "Setting failed", t);
                }

                if(t instanceof OutOfMemoryError) {
                    try {
                        System.gc();
                    } catch (Throwable thr) {
                        //Do nothing
                    }
                }

                try {
                    if(canNowSet) {
                        if(mFile.exists()) {
                            if (!mFile.delete()) {
                                Log.e(TAG, "Could not clean up partially-written file");
                            }
                        }
                    }
                } catch (Throwable thr) {
                    //Do nothing
                }

                if (success && mWillChangeOnSet) {
                    synchronized (mLock) {
                        mNoData = true;
                        mValue = null;
                    }
                }
            } finally {
                synchronized (mLock) {
                    mSetting = false;

                    // success means this thread claimed mRunning, so only then does it release the
                    // run and mark it finished.
                    if (success) {
                        mLoaded = true;
                        mRunning = false;
                    }

                    if(state != null) {
                        state.set(false);
                    }

                    mLock.notifyAll();
                }
            }

            return;
        }

        synchronized (mLock) {
            mSetting = false;

            // A successful set counts as loaded, so waitForLoad and getValue return the value just
            // written.
            mLoaded = true;
            mRunning = false;

            if(state != null) {
                state.set(true);
            }

            mLock.notifyAll();
        }
    }

    public final void reload() {
        synchronized (mLock) {
            startLoad();
        }
    }

    /**
     * The wait happens inside synchronized(mLock), but wait() releases the lock, so the load
     * thread can still finish.
     */
    public final void reload(boolean blocking) throws InterruptedException {
        synchronized (mLock) {
            startLoad();

            if(blocking) {
                waitForLoad();
            }
        }
    }

    public final void reload(boolean blocking, long patience) throws TimeoutException, InterruptedException {
        synchronized (mLock) {
            startLoad();

            if(blocking) {
                waitForLoad(patience);
            }
        }
    }

    public final boolean isRunning() {
        synchronized (mLock) {
            return mRunning;
        }
    }

    public final boolean isLoaded() {
        synchronized (mLock) {
            return mLoaded;
        }
    }

    public final boolean isSetting() {
        synchronized (mLock) {
            return mSetting;
        }
    }

    public final boolean hasData() {
        synchronized (mLock) {
            return !mNoData;
        }
    }

    /**
     * Blocks until a load or set finishes, then throws LoadingException if that work left no data.
     */
    public final V getValue() throws LoadingException, InterruptedException {
        synchronized (mLock) {
            waitForData();

            return mValue;
        }
    }

    public final V getValue(long patience) throws LoadingException, TimeoutException, InterruptedException {
        synchronized (mLock) {
            waitForData(patience);

            return mValue;
        }
    }

    /**
     * Does not wait; during a load with willChangeOnLoad, or before the first load ends, this
     * throws.
     */
    public final V getValueNow() throws LoadingException {
        synchronized (mLock) {
            throwIfNoData();

            return mValue;
        }
    }

    public final State setValue(V value) {
        synchronized (mLock) {
            return startSet(value);
        }
    }

    /**
     * When waitForResult is false, this returns at once and the caller can poll the State for the
     * outcome.
     */
    public final State setValue(V value, boolean waitForResult) throws LoadingException, InterruptedException {
        synchronized (mLock) {
            State state = startSet(value);

            if(waitForResult) {
                waitForSet(state);
            }

            return state;
        }
    }

    public final State setValue(V value, boolean waitForResult, long patience) throws LoadingException, TimeoutException, InterruptedException {
        synchronized (mLock) {
            State state = startSet(value);

            if(waitForResult) {
                waitForSet(state, patience);
            }

            return state;
        }
    }

    public final void setValueAndWait(V value) throws LoadingException, InterruptedException {
        synchronized (mLock) {
            State state = startSet(value);

            waitForSet(state);
        }
    }

    public final void setValueAndWait(V value, long patience) throws LoadingException, TimeoutException, InterruptedException {
        synchronized (mLock) {
            State state = startSet(value);

            waitForSet(state, patience);
        }
    }

    /**
     * Example: a file at data/prefs.json gets data/prefs.json.bak as its backup.
     */
    protected static File makeBackupFile(File file) {
        if (file == null) {
            throw new NullPointerException("No file attached");
        }

        return new File(file.getPath() + ".bak");
    }

    /**
     * IOExceptions are ignored and any other throwable is printed but not rethrown, so cleanup in
     * finally blocks never masks the original exception.
     */
    protected static void closeWithoutFail(Closeable closeable) {
        try {
            close(closeable);
        } catch (IOException e) {
            //Do nothing
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Unlike closeWithoutFail, runtime exceptions and errors from close still propagate.
     */
    protected static void closeQuietly(Closeable closeable) {
        try {
            close(closeable);
        } catch (IOException e) {
            // ignore
        }
    }

    protected static void close(Closeable closeable) throws IOException {
        if (closeable == null) {
            return;
        }

        closeable.close();
    }

    /**
     * Returns -1 if the clock reads negative or the call throws, so callers always get a number.
     */
    protected static long getTime() {
        long returnTime = -1L;
        try {
            long realTime = System.currentTimeMillis();
            if(realTime >= 0L) {
                returnTime = realTime;
            }
        } catch(Throwable t) {
            //Pass
        }
        return returnTime;
    }

    protected abstract V read(InputStream inputStream) throws Exception;
    protected abstract void write(OutputStream outputStream, V value) throws Exception;

    /**
     * Tri-state outcome of one set: null while pending, true on success and false on failure.
     * has() turns true once it is finished, and get() is false both while pending and on failure.
     */
    public static final class State {
        private Boolean mState;

        private State() {
            mState = null;
        }

        private State(Boolean state) {
            mState = state;
        }

        public final boolean has() {
            synchronized (this) {
                return mState != null;
            }
        }

        public final boolean get() {
            synchronized (this) {
                return mState != null && mState;
            }
        }

        private final void reset() {
            synchronized (this) {
                mState = null;
            }
        }

        private final void set(Boolean state) {
            synchronized (this) {
                mState = state;

                this.notifyAll();
            }
        }
    }

    /**
     * Thrown when a wait finishes but no data was loaded, or when a set reports failure.
     */
    public static class LoadingException extends Exception {
        public LoadingException() {}

        public LoadingException(String message) {
            super(message);
        }

        public LoadingException(String message, Throwable cause) {
            super(message, cause);
        }

        public LoadingException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Thrown by the waits that take a patience value when the deadline passes before the awaited
     * condition holds.
     */
    public static class TimeoutException extends Exception {
        public TimeoutException() {}

        public TimeoutException(String message) {
            super(message);
        }

        public TimeoutException(String message, Throwable cause) {
            super(message, cause);
        }

        public TimeoutException(Throwable cause) {
            super(cause);
        }
    }
}
