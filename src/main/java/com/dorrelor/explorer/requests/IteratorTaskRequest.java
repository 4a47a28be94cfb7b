/*
 * Runs a subclass-built task over an iterator of arbitrary items and reports its progress.
 * onExecute clamps the optional expected count, creates the task with createTask, publishes it
 * through setResult, lets modifyTask adjust it and executes it with the shared update object.
 * There is no counting step, so an unset count reaches the task as null. Only a null iterator
 * skips the run; an iterator with no items still builds and runs a task.
 */
package com.dorrelor.explorer.requests;

import android.content.Context;

import com.dorrelor.handler.request.AdvancedRequest;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.interfaces.Update;
import com.dorrelor.utility.task.Task;

import java.io.Closeable;
import java.util.Iterator;

public abstract class IteratorTaskRequest<T extends Task<?, ?>, V> extends AdvancedRequest<Iterator<? extends V>, T> {
    public Update update;

    protected Context defContext;

    protected T task;

    /**
     * Null means the total is unknown; set through setIterator or setExpectedCount.
     */
    protected Long expectedCount;

    public IteratorTaskRequest(Class<?> contentCls){
        super(contentCls);

        init();
    }

    public IteratorTaskRequest(Iterator<? extends V> iterator){
        super(iterator);

        init();
    }

    public IteratorTaskRequest(Class<?> contentCls, Iterator<? extends V> iterator){
        super(iterator, contentCls);

        init();
    }

    public IteratorTaskRequest(){
        init();
    }

    private void init(){
        update = new Update();
        update.setUpdateListener(this::onUpdate);

        task = null;

        expectedCount = null;
    }

    public void setDefContext(Context context){
        defContext = context;
    }

    @Override
    public void setContentCls(Class<?> contentCls){
        super.setContentCls(contentCls);
    }

    public void setIterator(Iterator<? extends V> iterator){
        setValue(iterator);
    }

    public void setIterator(Iterator<? extends V> iterator, Long expectedCount){
        setValue(iterator);

        this.expectedCount = expectedCount;
    }

    public void setExpectedCount(Long expectedCount){
        this.expectedCount = expectedCount;
    }

    protected abstract T createTask(Context context, Iterator<? extends V> iterator, Long expectedCount);

    protected void modifyTask(T task){

    }

    @Override
    protected int onExecute(Iterator<? extends V> iteratorIterator) {
        int returnCode;

        // A null iterator runs nothing and returns 0, leaving task as it was.
        if(iteratorIterator != null) {
            Context context = null;
            try {
                context = getContext(defContext);
            }
            catch (Throwable ignore){

            }

            Long expectedCount = this.expectedCount;
            // Clamping happens on a local copy, so -3 becomes 0 for the task while the field keeps
            // -3.
            if(expectedCount != null) expectedCount = Math.max(expectedCount, 0L);

            try {
                task = createTask(context, iteratorIterator, expectedCount);
                // The exception escapes onExecute after the finally has closed the iterator.
                if (task == null) {
                    throw new NullPointerException("No task created");
                }

                try {
                    // A failure while publishing the task is printed, and execution still goes
                    // ahead.
                    setResult(task);
                }
                catch (Throwable throwable){
                    throwable.printStackTrace();
                }

                try {
                    // Called after setResult and just before execute, so changes here apply to the
                    // run.
                    modifyTask(task);
                }
                catch (Throwable throwable){
                    throwable.printStackTrace();
                }

                boolean success = task.execute(update);

                // -2: execution failed, -3: finished while still open, -1: finished and closed
                if (!success) {
                    returnCode = -2;
                } else {
                    returnCode = !task.isClosed() ? -3 : -1;
                }
            }
            finally {
                // A closeable iterator is closed here even if execution threw, and the task is
                // closed after it.
                if(iteratorIterator instanceof Closeable){
                    SessionHelper.closeWithoutFail((Closeable) iteratorIterator);
                }
                SessionHelper.closeWithoutFail(task);
            }

            return returnCode;
        }

        return 0;
    }

    @Override
    protected void onFinish(){
        // Closes the task again after the run, using closeWithoutFail as onExecute does.
        SessionHelper.closeWithoutFail(task);
    }

    protected void onUpdate(Float progress){
        publish(progress);
    }
}
