/*
 * Filters a shared list of File objects in place, dropping each entry an ExclusionStrategy says to
 * skip, either directly through exclude or on a new thread through postExclude. Both passes hold
 * the list's monitor: matches are first collected into a buffer, then removed together only if no
 * interrupt arrived in between. An Execution listener, when set, receives start, then finish with
 * a success flag, or cancel after an interrupt. The strategy and listener are read from fields by
 * the worker, so they should be set before posting.
 */
package com.dorrelor.explorer.tools.excluder;

import com.dorrelor.explorer.strategies.ExclusionStrategy;
import com.dorrelor.utility.interfaces.Execution;

import java.io.File;
import java.util.ArrayList;

public class FileExcluder implements Runnable {

    private ArrayList<File> fileList;
    private ExclusionStrategy exclusionStrategy;
    private Execution executionListener;

    private Thread thread;

    private boolean running;

    public FileExcluder() { }

    public FileExcluder(ArrayList<File> fileList) {
        this.fileList = fileList;
    }

    public void postExclude() {
        // Interrupts any earlier worker first, so it skips removal and reports cancel if it has
        // not yet reached those steps.
        stop();

        try {
            // running becomes true here and false only in stop.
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

    public void setFileList(ArrayList<File> fileList) {
        this.fileList = fileList;
    }

    public void exclude() {
        boolean success = false;

        // With no list, or with an interrupt already pending, nothing is reported to the listener,
        // not even start.
        if (fileList == null)
            return;

        Thread t = Thread.currentThread();

        if (t.isInterrupted())
            return;

        if (!t.isInterrupted() && executionListener != null)
            executionListener.start();

        ArrayList<File> buffer = new ArrayList<>();

        try {
            if (exclusionStrategy != null) {
                if (fileList != null) {
                    synchronized (fileList)
                    {
                        for (File fileItem : fileList) {
                            if (fileItem == null)
                                continue;
                            try {
                                boolean directory = fileItem.isDirectory();
                                // Directories and plain files go to separate strategy checks; an
                                // entry whose check throws is kept.
                                if ((directory && exclusionStrategy.shouldSkipDirectory(fileItem)) || (!directory && exclusionStrategy.shouldSkipFile(fileItem))) {
                                    buffer.add(fileItem);
                                }
                            } catch (Exception evt) {
                            }
                        }
                    }
                }
            }
        } catch (Exception evt) {
        }

        try {
            // Checks both the current thread and the posted worker, since exclude may also be
            // called directly. success is set just before removeAll, so it is true even if removal
            // throws.
            if (!t.isInterrupted() && (thread == null || !thread.isInterrupted()) && buffer.size() > 0) {
                try {
                    success = true;

                    if (fileList != null) {
                        synchronized (fileList) {
                            fileList.removeAll(buffer);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }

        try {
            buffer.clear();
        } catch (Exception ex) {
        }

        // Interrupt status chooses between finish and cancel; a pass with no matches still reports
        // finish(false).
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
