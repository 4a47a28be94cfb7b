/*
 * Base for a one-shot background task that produces an int result code and an optional result
 * value. execute runs onExecute on the calling thread, records the outcome, marks the request
 * ended, wakes threads blocked in waitForResult, runs the finish callbacks, then delivers the code
 * and result to the result listener directly or through a Handler. While running, subclasses
 * report progress with publish, which fans out to registered Update callbacks and remembers the
 * last value for late subscribers. Lifecycle flags are guarded by a private lock, while the update
 * and finish lists use their own monitors.
 */
package com.dorrelor.handler.request;

import android.os.Handler;
import android.os.Looper;

import com.dorrelor.utility.interfaces.Update;
import com.zenvitec.holder.TextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public abstract class Request<T, R> {

    /**
     * Outcome codes are negative and RESULT_NONE is 0; onExecute may return any of them or its own
     * code.
     */
    public static final int RESULT_ABORT = -1;
    public static final int RESULT_ERROR = -2;
    public static final int RESULT_OK = -3;
    public static final int RESULT_NONE = 0;

    public static final long NO_TIMEOUT = -1;

    /**
     * Longest single wait in milliseconds, so waitForResult rechecks the clock and the ended flag
     * at least this often.
     */
    private static final long MAX_DELAY = 50;

    private final Object lock = new Object();
    private Handler handler;
    private OnResultListener<R> onResultListener;

    public final TextHolder taskTitle = new TextHolder("Task");
    public final TextHolder taskText = new TextHolder();
    public final TextHolder taskMessage = new TextHolder();

    private final List<Update> updateList = new ArrayList<>();
    private final List<Runnable> finishList = new ArrayList<>();

    private T value;
    private R result;

    private boolean running;
    private boolean ended;
    private boolean canceled;

    private int resultCode;

    private Throwable throwable;

    /**
     * Replayed to Update callbacks added while the request is running.
     */
    private Float lastProgress;

    public Request(T value){
        this.value = value;
        result = null;
        running = false;
        ended = false;
        canceled = false;
        resultCode = RESULT_NONE;
        throwable = null;
        lastProgress = null;
    }

    public Request() {
        this(null);
    }

    protected final void throwIfNotRunning(){
        synchronized (lock) {
            if (!isRunning())
                throw new IllegalStateException("Not running");
        }
    }

    protected final void throwIfNoResultYet(){
        synchronized (lock) {
            if (!isEnded())
                throw new IllegalStateException("No result yet");
        }
    }

    public final void setValue(T value) {
        synchronized (lock) {
            this.value = value;
        }
    }

    public final boolean isRunning() {
        synchronized (lock) {
            return running && !ended;
        }
    }

    public final boolean isEnded() {
        synchronized (lock) {
            return !running && ended;
        }
    }

    public boolean isCanceled(){
        synchronized (lock) {
            return canceled;
        }
    }

    public final int getResultCode(){
        throwIfNoResultYet();
        return resultCode;
    }

    public final boolean isResultOk(){
        throwIfNoResultYet();
        return resultCode == RESULT_OK;
    }

    public Throwable getThrowable() {
        throwIfNoResultYet();
        return throwable;
    }

    public Float getLastProgress() {
        return lastProgress;
    }

    public final R getResult(){
        throwIfNoResultYet();
        return result;
    }

    /**
     * Only sets the flag and calls onCancel; it does not interrupt onExecute, which must check
     * isCanceled itself. Returns false if the request already ended or was canceled earlier.
     */
    public final boolean cancel(){
        synchronized (lock) {
            if(ended || canceled)
                return false;

            canceled = true;
        }

        try{
            onCancel();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * One-shot: returns false if the request is running, ended, or was canceled before starting.
     */
    public final boolean execute() {
        synchronized (lock) {
            if (running || canceled || ended)
                return false;
            running = true;
            canceled = false;
            ended = false;
        }
        try{
            T value;

            // The input is taken under the lock and cleared, so the request stops holding the
            // value once execution starts.
            synchronized (lock) {
                value = this.value;
                this.value = null;
            }

            resultCode = onExecute(value);
        }catch (Throwable e){
            // A throw after cancel is reported as RESULT_ABORT; any other throw is reported as
            // RESULT_ERROR, and the exception is kept for getThrowable.
            if(!canceled)
                resultCode = RESULT_ERROR;
            else
                resultCode = RESULT_ABORT;

            throwable = e;
        }finally {
            // The ended state is set before the finish callbacks run, so they see isEnded true and
            // can read getResult without an IllegalStateException.
            synchronized (lock) {
                running = false;
                ended = true;
                lock.notifyAll();
            }
            callFinish();

            Runnable resultHandlerTask = () -> {
                try {
                    if (onResultListener != null)
                        onResultListener.onResult(resultCode, result);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            };

            // With no Handler, the listener runs on the executing thread. If posting throws, it is
            // run inline so the listener is still called.
            try{
                if(handler != null)
                    handler.post(resultHandlerTask);
                else
                    resultHandlerTask.run();
            }catch (Throwable e){
                e.printStackTrace();
                resultHandlerTask.run();
            }
        }
        return true;
    }

    private void callFinish(){
        try {
            onFinish();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            synchronized (finishList) {
                // Iterates over a copy so a callback can remove itself, as a detaching dialog
                // does, without breaking the loop.
                for (Runnable runnable : new ArrayList<>(finishList)) {
                    if(runnable == null)
                        continue;
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * This overload clears the task message so text from an earlier step does not remain.
     */
    protected final void publish(Float progress, String taskText){
        this.taskText.text = taskText;
        taskMessage.clearText();

        publish(progress);
    }

    protected final void publish(Float progress, String taskText, String taskMessage){
        this.taskText.text = taskText;
        this.taskMessage.text = taskMessage;

        publish(progress);
    }

    protected final void publish(Float progress){
        synchronized (updateList){
            // Stored under the list's monitor so addUpdateHandler, which holds the same monitor,
            // cannot miss a value between its replay and the loop below.
            lastProgress = progress;

            for(int i=0;i<updateList.size();i++){
                Update update = updateList.get(i);

                if(update == null)
                    continue;

                try{
                    update.update(progress);
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only allowed while running, so it must be called from within onExecute; otherwise it throws
     * IllegalStateException.
     */
    protected final void setResult(R result){
        throwIfNotRunning();
        this.result = result;
    }

    protected abstract int onExecute(T value);
    /**
     * cancel sets the canceled flag before calling this, so the condition holds there and finish
     * callbacks run on cancel as well as after execute. An override that skips super loses that
     * call.
     */
    protected void onCancel() {
        if(ended || canceled)
            callFinish();
    }

    protected void onFinish(){

    }

    /**
     * If no Handler can be made for the looper, the handler stays null and the listener is called
     * on the executing thread.
     */
    public final void setOnResultListener(Looper looper, OnResultListener<R> listener) {
        Handler handler = null;

        try {
            if(looper != null)
                handler = new Handler(looper);
        }catch (Throwable e){

        }

        setOnResultListener(handler, listener);
    }

    public final void setOnResultListener(OnResultListener<R> listener) {
        setOnResultListener((Handler) null, listener);
    }

    public final void setOnResultListener(Handler handler, OnResultListener<R> listener) {
        // Clearing the handler along with the listener avoids posting empty tasks.
        if(listener == null)
            handler = null;

        synchronized (lock) {
            this.handler = handler;
            onResultListener = listener;
        }
    }

    public final void removeAllUpdateHandlers(){
        synchronized (updateList){
            updateList.clear();
        }
    }

    public final boolean removeUpdateHandler(Update update){
        synchronized (updateList){
            if(update != null)
                return updateList.remove(update);
        }
        return false;
    }

    /**
     * Null and duplicate callbacks are rejected with false.
     */
    public final boolean addUpdateHandler(Update update){
        synchronized (updateList){
            if(update != null && !updateList.contains(update)) {
                updateList.add(update);

                if(lastProgress != null && isRunning()){
                    try{
                        update.update(lastProgress);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }

                return true;
            }
        }
        return false;
    }

    public final void removeAllFinishHandlers(){
        synchronized (finishList){
            finishList.clear();
        }
    }

    public final boolean removeFinishHandler(Runnable runnable){
        synchronized (finishList){
            if(runnable != null)
                return finishList.remove(runnable);
        }
        return false;
    }

    public final boolean addFinishHandler(Runnable runnable){
        synchronized (finishList){
            if(runnable != null && !finishList.contains(runnable)) {
                finishList.add(runnable);

                // A callback added after the request ended runs at once, so late subscribers still
                // see completion.
                if(isEnded()){
                    try{
                        runnable.run();
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }

                return true;
            }
        }
        return false;
    }

    public final void waitForResult() throws InterruptedException {
        try {
            // -1 means no timeout, so the TimeoutException is never thrown on this path.
            waitForResult(-1);
        }catch (TimeoutException ignore){
            //Unreachable
        }
    }

    /**
     * max is in milliseconds, and -1 waits until ended. Example with max 200: after 170 ms
     * remaining is 30 and the thread waits 30 ms; at 210 ms remaining is -10 and a
     * TimeoutException is thrown. With no limit, remaining stays -1 and the loop waits in 50 ms
     * slices. execute wakes the waiters with notifyAll when the request ends.
     */
    public final void waitForResult(long max) throws InterruptedException, TimeoutException {
        synchronized (lock) {
            long last = getTime();
            long remaining = -1;

            boolean timeout = false;
            while (!ended) {
                if (last != -1 && max != -1) {
                    long curr = getTime();
                    if (curr != -1) {
                        remaining = (last+max) - curr;
                        if(remaining < 0)
                            timeout = true;
                    }
                }

                if(timeout)
                    break;

                if(remaining < 0) {
                    lock.wait(MAX_DELAY);
                }else if(remaining > 0){
                    lock.wait(Math.min(remaining, MAX_DELAY));
                }
            }

            if(timeout) {
                throw new TimeoutException("Request did not finish in time");
            }
        }
    }

    /**
     * Returns -1 if reading the clock fails, which turns off the timeout calculation in
     * waitForResult.
     */
    private static long getTime(){
        try{
            return System.currentTimeMillis();
        }catch (Throwable e){
            e.printStackTrace();
        }

        return -1;
    }

    public interface OnResultListener<R> {
        void onResult(int resultCode, R result);
    }
}
