/*
 * Runs a task that a subclass builds over a collection of files, with progress reported through a
 * shared update object. onExecute works out the expected file count, using the preset value or
 * countFiles when none was set. It then builds the task with createTask, publishes it through
 * setResult, lets modifyTask adjust it and executes it. The collection, when closeable, and the
 * task are closed on every path, and onFinish closes the task again. The returned code tells
 * callers whether execution failed.
 */
package com.dorrelor.explorer.requests;

import android.content.Context;

import com.dorrelor.handler.request.AdvancedRequest;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.interfaces.Update;
import com.dorrelor.utility.task.Task;

import java.io.Closeable;
import java.io.File;
import java.util.Collection;

public abstract class FileTaskRequest<T extends Task<?, ?>> extends AdvancedRequest<Collection<? extends File>, T> {
    /**
     * Its listener is onUpdate, so progress passed to it during task.execute goes on to publish.
     */
    public Update update;

    protected Context defContext;

    /**
     * Reset to null by init and replaced on each run that reaches createTask.
     */
    protected T task;

    /**
     * Null means unknown, and onExecute then asks countFiles; set through setFiles or
     * setExpectedFileCount.
     */
    protected Long expectedFileCount;

    public FileTaskRequest(Class<?> contentCls){
        super(contentCls);

        init();
    }

    public FileTaskRequest(Collection<? extends File> collection){
        super(collection);

        init();
    }

    public FileTaskRequest(Class<?> contentCls, Collection<? extends File> collection){
        super(collection, contentCls);

        init();
    }

    public FileTaskRequest(){
        init();
    }

    private void init(){
        update = new Update();
        update.setUpdateListener(this::onUpdate);

        task = null;

        expectedFileCount = null;
    }

    public void setDefContext(Context context){
        defContext = context;
    }

    @Override
    public void setContentCls(Class<?> contentCls){
        super.setContentCls(contentCls);
    }

    public void setFiles(Collection<? extends File> collection){
        setValue(collection);
    }

    public void setFiles(Collection<? extends File> collection, Long expectedFileCount){
        setValue(collection);

        this.expectedFileCount = expectedFileCount;
    }

    public void setExpectedFileCount(Long expectedFileCount){
        this.expectedFileCount = expectedFileCount;
    }

    /**
     * Used only when no count was preset; a throw leaves the count null instead of stopping the
     * run.
     */
    protected abstract Long countFiles(Collection<? extends File> filesCollection) throws Exception;

    protected abstract T createTask(Context context, Collection<? extends File> filesCollection, Long expectedFileCount);

    protected void modifyTask(T task){

    }

    @Override
    protected int onExecute(Collection<? extends File> filesCollection) {
        int returnCode;

        // A null or empty collection runs nothing and returns 0.
        if(filesCollection != null && filesCollection.size() > 0) {
            // Copied to a local so that counting and clamping never overwrite the caller's preset
            // value.
            Long expectedFileCount = this.expectedFileCount;
            if(expectedFileCount == null) {
                try {
                    expectedFileCount = countFiles(filesCollection);
                }
                catch (Throwable throwable){
                    throwable.printStackTrace();
                }
            }
            // Negative counts are clamped, so -5 becomes 0, while null is passed on unchanged.
            if(expectedFileCount != null) expectedFileCount = Math.max(expectedFileCount, 0L);

            Context context = null;
            try {
                // A failing lookup leaves context null, and createTask receives that null.
                context = getContext(defContext);
            }
            catch (Throwable ignore){

            }

            try {
                task = createTask(context, filesCollection, expectedFileCount);
                // Thrown inside the try, so the finally still closes the collection before the
                // exception leaves onExecute.
                if (task == null) {
                    throw new NullPointerException("No task created");
                }

                try {
                    setResult(task);
                }
                catch (Throwable throwable){
                    throwable.printStackTrace();
                }

                try {
                    modifyTask(task);
                }
                catch (Throwable throwable){
                    throwable.printStackTrace();
                }

                // Blocks until the task returns; progress arrives through update during this call.
                boolean success = task.execute(update);

                // -2: execution failed, -3: finished while still open, -1: finished and closed
                if (!success) {
                    returnCode = -2;
                } else {
                    returnCode = !task.isClosed() ? -3 : -1;
                }
            }
            finally {
                // Runs on success and on any throw, closing a closeable collection and the task so
                // neither stays open.
                if(filesCollection instanceof Closeable){
                    SessionHelper.closeWithoutFail((Closeable) filesCollection);
                }
                SessionHelper.closeWithoutFail(task);
            }

            return returnCode;
        }

        return 0;
    }

    @Override
    protected void onFinish(){
        SessionHelper.closeWithoutFail(task);
    }

    protected void onUpdate(Float progress){
        publish(progress);
    }
}
