/*
 * Adds failure reporting on top of the file-collection task request. After the parent's onExecute
 * has run the task, postExecute reads the task's failure list. When the run failed and that list
 * has entries, it closes any event still held in resultEvent and raises a new result event that
 * lists the failures. Throwables from reporting are printed and swallowed, so the caller always
 * receives the parent's return code unchanged.
 */
package com.dorrelor.explorer.requests;

import android.content.Context;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.builder.ResultBuilder;
import com.dorrelor.handler.event.Event;
import com.dorrelor.utility.task.Task;

import java.io.File;
import java.util.Collection;

public abstract class AdvancedFileTaskRequest<T extends Task<?, ?>> extends FileTaskRequest<T>{
    /**
     * Turning this off suppresses the result event but leaves execution and the return code as
     * they are.
     */
    public boolean showResult = true;

    /**
     * Only one result event is kept per request; each new failed run closes the previous one
     * first.
     */
    private Event resultEvent;

    public AdvancedFileTaskRequest(Class<?> contentCls, Collection<? extends File> fileCollection){
        super(contentCls, fileCollection);
    }

    public AdvancedFileTaskRequest(Class<?> contentCls){
        super(contentCls);
    }

    public AdvancedFileTaskRequest(Collection<? extends File> fileCollection){
        super(fileCollection);
    }

    public AdvancedFileTaskRequest(){
        super();
    }

    public void closeResultEvent(){
        try {
            if(resultEvent != null) resultEvent.close();
        }
        catch (Throwable throwable){
            throwable.printStackTrace();
        }
        resultEvent = null;
    }

    @Override
    protected int onExecute(Collection<? extends File> filesCollection){
        int r = super.onExecute(filesCollection);
        try {
            if(task != null){
                // The return code -2 is the only failure; a run that skipped an empty collection
                // returns 0 and counts as success.
                boolean success = r != -2;
                postExecute(task, success);
            }
        }
        catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return r;
    }

    protected void postExecute(T task, boolean success){
        try {
            if(!showResult) return;

            Collection failedList = task.failedList;
            if(success) return;
            // Success is checked before the list, so even a non-empty failure list shows nothing
            // after a successful run.
            if (failedList != null && failedList.size() > 0) {
                closeResultEvent();

                Context context = getContext(defContext);

                CharSequence title = "Errors occurred";
                CharSequence content = null;
                // The string lookups have their own try, so a missing resource still shows the
                // event, using the literal title and no text.
                try {
                    title = context.getText(R.string.action_file_result_error_title);
                    content = context.getText(R.string.action_file_result_error_text);
                }
                catch (Throwable throwable){
                    throwable.printStackTrace();
                }

                resultEvent = new ResultBuilder()
                        .setEventTitle(title)
                        .setEventText(content)
                        .setDialogTitle(title)
                        .setContentCls(contentCls)
                        .setResults(failedList)
                        .runEventAndGet(context);
            }
        }
        catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }
}
