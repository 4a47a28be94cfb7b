/*
 * Sorts a shared list of FileItem in place, either on the caller's thread through sort() or on a
 * new background thread through postSort(). sort() copies the list under its lock and sorts the
 * copy with the comparator of the SortState looked up for the type, or with the default state when
 * SortStateStorage.get() returns null. It writes the sorted copy back only when the order differs
 * and no interrupt was seen. The Execution listener gets start, then either finish with a changed
 * flag or cancel. Type and list must be set, by a constructor or the setters, before any sort does
 * work.
 */
package com.dorrelor.explorer.tools.sorter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.states.SortState;
import com.dorrelor.explorer.storages.SortStateStorage;
import com.dorrelor.utility.interfaces.Execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileItemSorter implements Runnable
{
    private List<FileItem> fileList;
    private String type;
    private Context context;

    private boolean running;
    private Thread thread;
    private Execution executionListener;



    public FileItemSorter()
    {

    }

    public FileItemSorter(@NonNull String type, @NonNull List<FileItem> fileList)
    {
        this.type = type;
        this.fileList = fileList;
    }

    public FileItemSorter(@NonNull Context context)
    {
        this.context = context;
    }

    public FileItemSorter(@NonNull Context context, @NonNull String type, @NonNull List<FileItem> fileList)
    {
        this.context = context;
        this.type = type;
        this.fileList = fileList;
    }



    /**
     * Stops the previous worker first, so an older sort still running sees an interrupt, skips its
     * write-back and reports cancel instead of overwriting the newer result.
     */
    public void postSort()
    {
        stop();

        try
        {
            running = true;

            thread = new Thread(this);
            thread.start();
        }
        catch(Exception ignored){}
    }

    public void stop()
    {
        try
        {
            // Interrupting only sets a flag, and sort() reads it at its checkpoints, so a
            // comparator already running is not cut short.
            if(thread != null && !thread.isInterrupted())
                thread.interrupt();

            running = false;
        }
        catch(Exception ignored){}
    }

    public boolean isRunning()
    {
        return running;
    }

    @Override
    public void run()
    {
        sort();

        // Clears running only if this thread is still the latest worker, so a superseded thread
        // that ends late cannot mark a newer sort as finished.
        if(thread == Thread.currentThread())
            running = false;
    }

    public void setType(@NonNull String type)
    {
        this.type = type;
    }

    public void setFileList(@NonNull List<FileItem> fileList)
    {
        this.fileList = fileList;
    }

    /**
     * Can also be called directly, in which case it runs on the caller's thread and this.thread
     * may be null or belong to another worker.
     */
    public void sort()
    {
        // Missing type or list is a silent no-op: the listener is not even told start.
        if(type == null || fileList == null)
            return;

        Thread currentThread = Thread.currentThread();

        if(currentThread.isInterrupted())
            return;

        if(!currentThread.isInterrupted() && executionListener != null)
            executionListener.start();

        // The copy is sorted outside the lock, so other code synchronizing on the same list is
        // only blocked for the copy and the write-back.
        List<FileItem> list = new ArrayList<>();
        synchronized(fileList)
        {
            list.addAll(fileList);
        }

        try
        {
            if(SortStateStorage.get() != null)
            {
                SortState sortState = SortState.getByType(context, type);
                if(sortState != null)
                    Collections.sort(list, sortState.getComparator());
            }
            else
                Collections.sort(list, Config.defaultSortState.getComparator());
        }
        catch(Exception ignored){}

        // Stays false when the sort was interrupted or the order was already right, and is passed
        // on to finish.
        boolean changed = false;

        try
        {
            // Checks both the running thread and the stored worker, so a stop() call also vetoes
            // the write-back of a sort started directly on another thread.
            if(!currentThread.isInterrupted() && (this.thread == null || !this.thread.isInterrupted()))
            {
                synchronized(fileList)
                {
                    // List equality is element by element, so an already sorted list is left
                    // untouched: for example [b, a] sorted to [a, b] differs and is written back,
                    // while [a, b] stays as it is and finish(false) follows.
                    if(!list.equals(fileList))
                    {
                        changed = true;

                        fileList.clear();
                        fileList.addAll(list);
                    }
                }
            }

            list.clear();
        }
        catch(Exception ignored){}

        // An interrupt that arrives after the write-back still reports cancel, even though the
        // list may already hold the new order.
        if(!currentThread.isInterrupted())
        {
            if(executionListener != null)
                executionListener.finish(changed);
        }
        else
        {
            if(executionListener != null)
                executionListener.cancel();
        }
    }

    public void setExecutionListener(Execution executionListener)
    {
        this.executionListener = executionListener;
    }

}
