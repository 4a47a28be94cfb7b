/*
 * Adds failure reporting to the iterator task request. onExecute lets the parent build and run the
 * task, then gives that task to postExecute when it exists. postExecute raises a result event
 * listing the task's failed entries, but only for a run that returned -2 and whose failure list is
 * non-empty. The event is kept in resultEvent until the next failed run or closeResultEvent closes
 * it. Any throwable raised while reporting is printed and swallowed.
 */
package com.dorrelor.explorer.requests;

import android.content.Context;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.builder.ResultBuilder;
import com.dorrelor.handler.event.Event;
import com.dorrelor.utility.task.Task;

import java.util.Collection;
import java.util.Iterator;

public abstract class AdvancedIteratorTaskRequest<T extends Task<?, ?>, V> extends IteratorTaskRequest<T, V>{
    /**
     * Checked first in postExecute; false skips all reporting.
     */
    public boolean showResult = true;

    /**
     * Kept so that closeResultEvent, or the next failure report, can dismiss it.
     */
    private Event resultEvent;

    public AdvancedIteratorTaskRequest(Class<?> contentCls, Iterator<? extends V> iterator){
        super(contentCls, iterator);
    }

    public AdvancedIteratorTaskRequest(Class<?> contentCls){
        super(contentCls);
    }

    public AdvancedIteratorTaskRequest(Iterator<? extends V> iterator){
        super(iterator);
    }

    public AdvancedIteratorTaskRequest(){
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
    protected int onExecute(Iterator<? extends V> iterator){
        int r = super.onExecute(iterator);
        try {
            // The task is left null when the parent skipped the run for a null iterator, and then
            // no report is attempted.
            if(task != null){
                // Example: a return of -3 (finished but still open) gives success true, so no
                // event is shown.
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
            if (failedList != null && failedList.size() > 0) {
                // Closing the old event first keeps at most one result event open for this
                // request.
                closeResultEvent();

                Context context = getContext(defContext);

                CharSequence title = "Errors occurred";
                CharSequence content = null;
                try {
                    title = context.getText(R.string.action_file_result_error_title);
                    content = context.getText(R.string.action_file_result_error_text);
                }
                catch (Throwable throwable){
                    throwable.printStackTrace();
                }

                // The same text is used for the event title and the dialog title, and the failed
                // entries become the listed results.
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
