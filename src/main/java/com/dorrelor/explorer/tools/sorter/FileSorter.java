/*
 * Sorts a shared ArrayList of File objects in place, either synchronously through sort() or on a
 * new background thread through postSort(). The working copy is taken under the list's lock,
 * sorted with the comparator of the SortState chosen for the type, or with the default state when
 * no SortStateStorage exists, and copied back only if its order changed. Interrupts from stop() or
 * a newer postSort() turn the result into a cancel callback with no write-back. The Execution
 * listener is told start, then finish(changed) or cancel.
 */
package com.dorrelor.explorer.tools.sorter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.states.SortState;
import com.dorrelor.explorer.storages.SortStateStorage;
import com.dorrelor.utility.interfaces.Execution;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileSorter implements Runnable
{
    private Context context;
    private ArrayList<File> fileList;
    private String type;

    private boolean running;
    private Thread thread;
    private Execution executionListener;



    public FileSorter()
    {

    }

    public FileSorter(@NonNull String type, @NonNull ArrayList<File> fileList)
    {
        this.type = type;
        this.fileList = fileList;
    }

    public FileSorter(@NonNull Context context)
    {
        this.context = context;
    }

    public FileSorter(@NonNull Context context, @NonNull String type, @NonNull ArrayList<File> fileList)
    {
        this.context = context;
        this.type = type;
        this.fileList = fileList;
    }



    /**
     * Each call replaces the worker. The earlier thread is interrupted, so its pending result is
     * dropped, not merged.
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
            if(thread != null && !thread.isInterrupted())
                thread.interrupt();

            // Reported state only; a worker already past its last interrupt check can still write
            // back and call finish.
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

        // The identity check keeps an outdated worker from resetting the flag that belongs to the
        // thread postSort() started after it.
        if(thread == Thread.currentThread())
            running = false;
    }

    public void setType(@NonNull String type)
    {
        this.type = type;
    }

    public void setFileList(@NonNull ArrayList<File> fileList)
    {
        this.fileList = fileList;
    }

    public void sort()
    {
        // Without both a type and a list nothing happens and no callback is made.
        if(type == null || fileList == null)
            return;

        Thread currentThread = Thread.currentThread();

        if(currentThread.isInterrupted())
            return;

        if(!currentThread.isInterrupted() && executionListener != null)
            executionListener.start();

        ArrayList<File> list = new ArrayList<>();
        // Only the copy runs under the lock, and the long sort works on the private list.
        synchronized(fileList)
        {
            list.addAll(fileList);
        }

        try
        {
            // A failed lookup or a comparator exception is swallowed, leaving the copy unsorted,
            // so the equality test below finds no change.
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

        boolean changed = false;

        try
        {
            // Same test as "not interrupted on either thread": the stored worker counts only when
            // one exists.
            if(!currentThread.isInterrupted() && !(this.thread != null && this.thread.isInterrupted()))
            {
                synchronized(fileList)
                {
                    // The list is replaced only when the order differs. For example [c, a] becomes
                    // [a, c] and changed is true, while an already ordered list keeps its contents
                    // and yields finish(false).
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

        // The interrupt state read here decides between finish and cancel, so exactly one of them
        // follows each start.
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
