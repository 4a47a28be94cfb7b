/*
 * Runs one unit of work on an input value and reports its outcome. execute refuses to start
 * without input or while already running, takes a per-run snapshot of the counters and the update
 * callback, and then calls prepareTask, handleTask and handleResult in that order. Any throwable
 * from the work is logged and turns the result into false. The finally block always clears the
 * per-run state, marks the task as not running, and closes and drops an input that is Closeable.
 * While running, subclasses report progress with publish or publishRel, adjust the count helpers,
 * and report each value through publishFinishedValue or publishFailedValue; close may be called
 * from another thread at any time.
 */
package com.dorrelor.utility.task;

import android.util.Log;

import com.dorrelor.utility.flags.Result;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.interfaces.Update;
import com.dorrelor.utility.tools.ProgressTools;
import com.dorrelor.utility.tools.SimpleLock;

import java.io.Closeable;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Task<T, V> implements Runnable, Closeable {

    private static final String TAG = "Task";

    protected final SimpleLock lock = new SimpleLock();


    /**
     * Per-run mirror of the closed flag: it is created at the start of execute and set back to
     * null in finally, and close and updateState copy the flag into it only while it exists.
     */
    protected AtomicBoolean mClosed;

    protected Update mUpdate;

    /**
     * Is 0 at the start of a run only when an expected count was set, and null otherwise, so
     * setCount, incCount and decCount do nothing for runs without an expected count.
     */
    protected Long mCount;
    protected Long mExpectedCount;


    /**
     * The value that execute snapshots into mExpectedCount. Changing it during a run therefore
     * only affects the next run.
     */
    private Long expectedCount;
    private T input;

    /**
     * Both lists stay null unless a caller assigns them, and onValueFinished and onValueFailed
     * then skip storing holders. Each add synchronizes on the collection itself.
     */
    public Collection<ResultHolder> successList;
    public Collection<ResultHolder> failedList;

    /**
     * Volatile, so that isRunning, isClosed and close see the current value across threads without
     * holding the monitor.
     */
    private volatile boolean running = false;
    private volatile boolean closed = false;

    public Task(){}

    public Task(T input, Long expectedCount){
        this();
        this.input = input;
        this.expectedCount = expectedCount;
    }

    /*-----------------------------------------------------------
    |                          Input                            |
    -----------------------------------------------------------*/
    public final synchronized void setInput(T input){
        setInput(input, null);
    }

    /**
     * Rejected while running because execute reads input after the start. The one-argument
     * overload passes null, which clears any previous expected count.
     */
    public final synchronized void setInput(T input, Long expectedCount){
        if(running)
            throw new IllegalStateException("Cannot change input value while running");

        this.input = input;
        this.expectedCount = expectedCount;
    }

    public final T getInput() {
        return input;
    }

    protected final Long getExpectedCount() {
        return expectedCount;
    }

    /*-----------------------------------------------------------
    |                      Getter / Setter                      |
    -----------------------------------------------------------*/
    public final synchronized void setExpectedCount(Long expectedCount) {
        this.expectedCount = expectedCount;
    }

    /*-----------------------------------------------------------
    |                           State                           |
    -----------------------------------------------------------*/
    public final boolean isRunning() {
        return running;
    }

    public final boolean isClosed() {
        return closed;
    }

    protected final void throwIfNotRunning(){
        if(!running)
            throw new IllegalStateException("Not running");
    }

    protected final void throwIfClosed(){
        if(closed)
            throw new IllegalStateException("Closed");
    }

    /*-----------------------------------------------------------
    |                          Methods                          |
    -----------------------------------------------------------*/
    @Override
    public void close() {
        // The flag is set before the lock is released. The mirror mClosed is updated only while a
        // run has created it.
        closed = true;
        lock.unlock();

        try{
            if(mClosed != null)
                mClosed.set(true);
        }catch (Throwable ignored){ ignored.printStackTrace(); }
    }

    @Override
    public void run() {
        execute(null);
    }

    public boolean execute() {
        return execute(null);
    }

    /**
     * The input check happens outside the monitor, but the check of running and the setting of it
     * share one synchronized block, so that two threads cannot both start a run.
     */
    public boolean execute(Update update){
        if(input == null)
            throw new IllegalStateException("No input value defined");

        synchronized (this){
            if(running)
                throw new IllegalStateException("Is already running");

            running = true;

            // Example: with expectedCount 10, a run starts with mCount 0 and mExpectedCount 10;
            // with null, both stay null.
            mCount = (expectedCount != null) ? 0L : null;
            mExpectedCount = expectedCount;

            this.mUpdate = update;
        }

        //Check State
        try{
            mClosed = new AtomicBoolean(closed);
        }catch (Throwable ignored){ ignored.printStackTrace(); }

        boolean result;

        try{
            // Closed before start: skip the task and its result handling
            if(closed)
                return true;

            // If prepareTask throws, handleTask is skipped and the result is false.
            try{
                prepareTask(input);
                result = handleTask(input);
            }catch (Exception e){
                Log.e(TAG, "Task failed", e);
                result = false;
            }catch (OutOfMemoryError e){
                Log.e(TAG, "Task failed due to no more memory", e);
                // gc is only a request; an error from it is ignored so the run can still finish
                // and return false.
                try{ System.gc(); }catch (Throwable ignored){}
                result = false;
            }catch (Throwable throwable){
                Log.wtf(TAG, "Task failed", throwable);
                result = false;
            }

            try{
                // Runs after failures as well, so a subclass can clean up or override the result;
                // an error here forces false.
                result = handleResult(result);
            }catch (Throwable throwable){
                Log.wtf(TAG, "An error occurred while processing the result", throwable);
                result = false;
            }
        }finally {
            mClosed = null;

            mCount = null;
            mExpectedCount = null;

            this.mUpdate = null;

            running = false;

            // After a run with Closeable input the input becomes null, so the next execute throws
            // "No input value defined" until setInput is called again.
            if(input instanceof Closeable){
                SessionHelper.closeWithoutFail((Closeable)input);
                input = null;
            }
        }

        return result;
    }

    protected boolean handleResult(boolean result){
        return result;
    }

    protected abstract boolean handleTask(T in) throws Throwable;

    protected void prepareTask(T in) throws Throwable {}

    /*-----------------------------------------------------------
    |                  Task function management                  |
    -----------------------------------------------------------*/
    protected final void updateState(){
        try{
            if(mClosed != null)
                mClosed.set(closed);
        }catch (Throwable ignored){ ignored.printStackTrace(); }
    }

    protected final Long getCount() {
        return mCount;
    }

    /**
     * Negative values are clamped, so setCount(-5) stores 0. Nothing happens when the current run
     * has no expected count.
     */
    protected final void setCount(long count) {
        try{
            if(mCount != null)
                mCount = Math.max(count, 0L);
        }catch (Throwable ignored){}
    }

    /**
     * Never drops below 0; at 0 a decrement is ignored.
     */
    protected final void decCount(){
        try{
            if(mCount != null && mCount > 0)
                mCount--;
        }catch (Throwable ignored){}
    }

    protected final void incCount(){
        try{
            //noinspection ConstantConditions
            if(mCount != null)
                mCount++;
        }catch (Throwable ignored){}
    }

    protected final boolean publish(){
        return this.publish(null);
    }

    /**
     * Returns false when no run is active or no callback was given, and also when the callback
     * throws; otherwise it returns the callback's own answer.
     */
    protected final boolean publish(Float progress){
        if (!running)
            return false;

        if(mUpdate == null)
            return false;

        try{
            return mUpdate.update(progress);
        }catch (Throwable ignored){
            ignored.printStackTrace();
            return false;
        }
    }

    /**
     * Converts a progress value for the current item with ProgressTools.calc using mCount and
     * mExpectedCount before passing it on. A null progress is passed through unchanged.
     */
    protected final boolean publishRel(Float progress){
        if (!running)
            return false;

        if(mUpdate == null)
            return false;

        try{
            if(progress != null && mCount != null && mExpectedCount != null)
                progress = (float)ProgressTools.calc(mCount, mExpectedCount, progress);

            else if(progress != null && mCount != null)
                progress = (float)ProgressTools.calc(mCount, mCount, progress);

            return mUpdate.update(progress);
        }catch (Throwable ignored){
            ignored.printStackTrace();
            return false;
        }
    }

    protected final void publishFinishedValue(V value, int resultCode){
        try{
            onValueFinished(value, resultCode);
        }catch (Throwable throwable){
            Log.wtf(TAG, "An error occurred while processing a successful value", throwable);
        }
    }

    /**
     * If the handler throws, the error is logged and true is returned.
     */
    protected final boolean publishFailedValue(V value, int resultCode, Throwable throwable){
        try{
            return onValueFailed(value, resultCode, throwable);
        }catch (Throwable error){
            Log.wtf(TAG, "An error occurred while processing a failed value", error);

            return true;
        }
    }

    protected void onValueFinished(V value, int resultCode){
        if(value == null) return;

        if(this.successList != null){
            synchronized (this.successList){
                this.successList.add(new ResultHolder(value, resultCode));
            }
        }
    }

    protected boolean onValueFailed(V value, int resultCode, Throwable throwable){
        // The return value is false once the task is closed, whether or not the value was stored.
        if(value == null) return !closed;

        if(this.failedList != null){
            synchronized (this.failedList){
                this.failedList.add(new ResultHolder(value, resultCode, throwable));
            }
        }

        return !closed;
    }

    /*-----------------------------------------------------------
    |                        Sub-Classes                        |
    -----------------------------------------------------------*/
    public class ResultHolder{

        public final V value;
        public final int resultCode;
        public final Throwable throwable;

        public ResultHolder(V value, int resultCode){
            this(value, resultCode, null);
        }

        /**
         * A null value is rejected. The throwable is discarded whenever Result.isSuccess accepts
         * the code, so only failed holders keep a cause.
         */
        public ResultHolder(V value, int resultCode, Throwable throwable){
            if(value == null)
                throw new NullPointerException("No value attached");

            if(Result.isSuccess(resultCode))
                throwable = null;

            this.value = value;
            this.resultCode = resultCode;
            this.throwable = throwable;
        }

        public final boolean isSuccess(){
            return Result.isSuccess(resultCode);
        }

        public final boolean isFailed(){
            return Result.isFailed(resultCode);
        }
    }
}
