/*
 * Renames a sequence of RenameItem objects as an IteratorTask, with one handle call per item.
 * handle resets the base-class removal flags and reports progress 0, then 1 after a successful
 * rename. It returns Integer.MIN_VALUE when the rename succeeds and throws a TaskException with
 * code 0 when it fails. getCreator supplies the RequestHelper hooks that title the request, show
 * the current item's previous name as progress text and build the task from an iterator and a
 * count.
 */
package com.dorrelor.explorer.tasks;

import android.content.Context;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.file.tools.RenameItem;
import com.dorrelor.explorer.helper.RequestHelper;
import com.dorrelor.handler.request.Request;
import com.dorrelor.utility.task.TaskException;
import com.dorrelor.utility.task.task.IteratorTask;

import java.util.Iterator;

public class RenameFileTask extends IteratorTask<RenameItem>
{
    public RenameFileTask(Iterator<? extends RenameItem> list, Long totalCount) {
        super(list, totalCount);
    }
    public RenameFileTask() {
        super();
    }


    @Override
    protected int handle(RenameItem item) throws Throwable
    {
        // The flags are set on every item, so values left by a previous item never carry over.
        mRemove = false;
        mRemoveOnSuccess = false;
        mApplyRemoveResult = true;

        publishRel(0F);
        if(item.rename()) {
            publishRel(1F);
            return Integer.MIN_VALUE;
        }
        else
            throw new TaskException(0, "Unable to rename file");
    }

    public static RequestHelper.IteratorTaskCreator<RenameFileTask, RenameItem> getCreator()
    {
        return new RequestHelper.IteratorTaskCreator<RenameFileTask, RenameItem>() {
            @Override
            public void setupRequest(Request<Iterator<? extends RenameItem>, RenameFileTask> request) {
                request.taskTitle.textRes = R.string.action_file_rename_title;
            }

            @Override
            public void updateRequest(Request<Iterator<? extends RenameItem>, RenameFileTask> request, Float progress, RenameFileTask task) {
                RenameItem item = task.getValue();
                // The task may have no current value yet, so "Unknown" is shown in its place.
                String name = item != null ? item.getPrevName() : "Unknown";

                request.taskText.setTextRes(R.string.action_file_rename_text).getSuffix().setText(name);
            }

            @Override
            public RenameFileTask createTask(Context context, Iterator<? extends RenameItem> iterator, Long totalCount) {
                return new RenameFileTask(iterator, totalCount);
            }
        };
    }
}
