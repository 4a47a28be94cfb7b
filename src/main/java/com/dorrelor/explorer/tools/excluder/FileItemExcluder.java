/*
 * Does the same job as the File-based excluder but for FileItem lists. Skipped entries are removed
 * in a single pass through the list's iterator while the list's monitor is held. postExclude runs
 * the pass on a new thread after interrupting the previous one, and the optional Execution
 * listener gets start, then finish or cancel.
 */
package com.dorrelor.explorer.tools.excluder;

import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.strategies.ExclusionStrategy;
import com.dorrelor.utility.interfaces.Execution;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileItemExcluder implements Runnable {

    private List<FileItem> fileList;
    private ExclusionStrategy exclusionStrategy;
    private Execution executionListener;

    private Thread thread;

    private boolean running;

    public FileItemExcluder() { }

    public FileItemExcluder(ArrayList<FileItem> fileList) {
        this.fileList = fileList;
    }

    public void postExclude() {
        // The loop in exclude never checks for interruption, so interrupting an old worker only
        // turns its final report into cancel.
        stop();

        try {
            running = true;
            thread = new Thread(this);
            thread.start();
        } catch (Exception ex) { }
    }

    public void stop()
    {
        try
        {
            if(thread != null)
                if(!thread.isInterrupted())
                    thread.interrupt();

            running = false;
        }
        catch(Exception ex) { }
    }

    public boolean isRunning()
    {
        return running;
    }

    @Override
    public void run() {
        exclude();
    }

    public void setFileList(List<FileItem> fileList) {
        this.fileList = fileList;
    }

    public void exclude() {
        boolean success = false;

        if (fileList == null)
            return;

        Thread t = Thread.currentThread();

        if (t.isInterrupted())
            return;

        if (!t.isInterrupted() && executionListener != null)
            executionListener.start();

        try {
            if (exclusionStrategy != null) {
                if (fileList != null) {
                    synchronized (fileList)
                    {
                        Iterator<FileItem> iterator = fileList.iterator();
                        while(iterator.hasNext())
                        {
                            FileItem fileItem = iterator.next();
                            if (fileItem == null)
                                continue;
                            try {
                                boolean directory = fileItem.isDirectory();
                                if ((directory && exclusionStrategy.shouldSkipDirectory(fileItem)) || (!directory && exclusionStrategy.shouldSkipFile(fileItem))) {
                                    // If the list's iterator does not support remove, the
                                    // exception is caught per item and the entry stays in the
                                    // list.
                                    iterator.remove();
                                    // success becomes true on the first removal and stays true.
                                    success = true;
                                }
                            } catch (Exception evt) {
                            }
                        }
                    }
                }
            }
        } catch (Exception evt) {
        }

        // Removals already made are kept even when the listener is told cancel.
        if (!t.isInterrupted() && executionListener != null)
            executionListener.finish(success);
        else if (executionListener != null)
            executionListener.cancel();
    }

    public void setExecutionListener(Execution executionListener) {
        this.executionListener = executionListener;
    }

    public void setExclusionStrategy(ExclusionStrategy exclusionStrategy) {
        this.exclusionStrategy = exclusionStrategy;
    }
}
