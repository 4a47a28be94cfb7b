/*
 * Deletes files and directory trees as a ListTask. A directory that still has entries is queued
 * again together with its children, and a file or an empty directory is deleted directly.
 * mLastPath remembers the last directory that was expanded, so a directory that is met again still
 * non-empty fails instead of being expanded without end.
 */
package com.dorrelor.utility.task.file;

import com.dorrelor.utility.flags.ErrorResult;
import com.dorrelor.utility.helper.FileHelper;
import com.dorrelor.utility.task.TaskException;
import com.dorrelor.utility.task.task.ListTask;

import java.io.File;
import java.util.Collection;

public class FileDeleteTask extends ListTask<File> {

    private String mLastPath;

    public FileDeleteTask() {
        super();
    }

    public FileDeleteTask(Collection<? extends File> input, Long expectedCount) {
        super(input, expectedCount);
    }

    @Override
    protected int handle(File entry) throws Throwable {
        mHandled = null;
        boolean success = true;

        File[] files = listFiles(entry);

        if(files != null && files.length > 0){
            String base = FileHelper.formatPath(entry.getPath(), false);

            String lastPath = mLastPath;

            // Example: /a was expanded and mLastPath holds its formatted path; if /a comes back
            // and still lists entries, its base is a prefix of mLastPath and NOT_REMOVED is
            // thrown.
            if(lastPath != null && lastPath.startsWith(base)){
                mHandled = null;
                throw new TaskException(ErrorResult.NOT_REMOVED, "Unable to remove folder");
            }

            addNext(entry);
            mHandled = false;
            mLastPath = base;

            addNext(files);

        }else{
            publishRel(0f);

            // A failed delete counts as success if the entry no longer exists afterwards.
            if(!delete(entry) && exists(entry))
                success = false;

            if(!success)
                throw new TaskException(ErrorResult.NOT_REMOVED, "Unable to remove file / folder");

            publishRel(1f);
            mHandled = true;
        }

        return Integer.MIN_VALUE;
    }

    /**
     * These hooks route all file system access so that subclasses can replace it.
     */
    protected File[] listFiles(File file){
        return file.listFiles();
    }

    protected boolean delete(File file){
        return file.delete();
    }

    protected boolean exists(File file){
        return file.exists();
    }
}
