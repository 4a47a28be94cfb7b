/*
 * Gives the simple task request a failure report. onExecute keeps the parent's return code, then
 * calls postExecute with the task the parent left in its task field. postExecute shows a result
 * event built from the task's failure list only when the code was -2 and that list has entries.
 * The event replaces any earlier one, which is held in resultEvent until closeResultEvent clears
 * it.
 */
package com.dorrelor.explorer.requests;

import android.content.Context;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.builder.ResultBuilder;
import com.dorrelor.handler.event.Event;
import com.dorrelor.utility.task.Task;

import java.util.Collection;

public abstract class AdvancedSimpleTaskRequest<T extends Task<?, ?>, V> extends SimpleTaskRequest<T, V>{
    /**
     * Set to false to run without raising any result event.
     */
    public boolean showResult = true;

    /**
     * The event from the most recent failed run, or null when none is open.
     */
    private Event resultEvent;

    public AdvancedSimpleTaskRequest(Class<?> contentCls, V tArrayList){
        super(contentCls, tArrayList);
    }

    public AdvancedSimpleTaskRequest(Class<?> contentCls){
        super(contentCls);
    }

    public AdvancedSimpleTaskRequest(V tArrayList){
        super(tArrayList);
    }

    public AdvancedSimpleTaskRequest(){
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
    protected int onExecute(V tArray){
        int r = super.onExecute(tArray);
        try {
            if(task != null){
                // Success means any code other than -2.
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

            // The list is read before the success check, so a task whose failure list cannot be
            // read ends reporting in the outer catch.
            Collection failedList = task.failedList;
            if(success) return;
            if (failedList != null && failedList.size() > 0) {
                closeResultEvent();

                // defContext is the preferred context; the string lookups and the event both use
                // whatever getContext returns.
                Context context = getContext(defContext);

                CharSequence title = "Errors occurred";
                CharSequence content = null;
                // A throw here keeps the fallback title and a null text, and the event is still
                // raised.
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
