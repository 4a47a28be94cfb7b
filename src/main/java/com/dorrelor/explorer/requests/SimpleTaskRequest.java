/*
 * Runs a Task as the work of a request and reports its progress and outcome. onExecute resolves a
 * context, asks the subclass's createTask for a task, stores it as the result, lets modifyTask
 * adjust it, then runs it with the shared Update object. Every constructor calls init, so progress
 * values reach publish through onUpdate before any execution starts. Whatever happens, the input
 * value (if Closeable) and the task are closed in the finally block. A successful run returns -1
 * when the task reports itself closed and -3 otherwise; a failed run returns -2.
 */
package com.dorrelor.explorer.requests;

import android.content.Context;

import com.dorrelor.handler.request.AdvancedRequest;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.interfaces.Update;
import com.dorrelor.utility.task.Task;

import java.io.Closeable;

public abstract class SimpleTaskRequest<T extends Task<?, ?>, V> extends AdvancedRequest<V, T> {
    protected T task;

    protected Context defContext;

    public Update update;

    public SimpleTaskRequest(){
        super();

        init();
    }

    public SimpleTaskRequest(Class<?> contentCls){
        super(contentCls);

        init();
    }

    public SimpleTaskRequest(V content){
        super(content);

        init();
    }

    public SimpleTaskRequest(Class<?> contentCls, V content){
        super(content, contentCls);

        init();
    }

    private void init(){
        update = new Update();

        update.setUpdateListener(this::onUpdate);

        task = null;
    }

    public void setDefContext(Context context){
        defContext = context;
    }

    @Override
    public void setContentCls(Class<?> cls) {
        super.setContentCls(cls);
    }

    @Override
    protected int onExecute(V v) {
        // A failure to resolve the context is swallowed, so createTask may receive null and must
        // cope with it.
        Context context = null;
        try{
            context = getContext(defContext);
        }catch (Throwable e){
            //ignored
        }

        try{
            task = createTask(context, v);

            // Throwing here still runs the finally block, so a Closeable input is closed even when
            // no task exists.
            if(task == null) throw new NullPointerException("No task created");

            try{
                // Failures in setResult or modifyTask are only printed and do not stop the task
                // from executing.
                setResult(task);
            }catch (Throwable e){
                e.printStackTrace();
            }

            try{
                modifyTask(task);
            }catch (Throwable e){
                e.printStackTrace();
            }

            boolean taskState = task.execute(update);
            if(taskState){
                if(task.isClosed()){
                    return -1;
                }
            }

            return taskState ? -3 : -2;

        }finally {
            if(v instanceof Closeable){
                SessionHelper.closeWithoutFail((Closeable) v);
            }

            // The task is closed here and again in onFinish, so closing it must tolerate repeated
            // calls.
            SessionHelper.closeWithoutFail(task);
        }
    }

    @Override
    protected void onFinish() {
        SessionHelper.closeWithoutFail(task);
    }

    protected void onUpdate(Float value){
        publish(value);
    }

    protected abstract T createTask(Context context, V v);

    protected void modifyTask(T task){ }
}
