/*
 * Schedules Runnables on an Android Handler and hands back integer task IDs that can be used to
 * stop them later. Each task is wrapped in a single-use Executable and registered in an ID.Pool
 * under the ID the pool returns. The wrapper frees its own ID as it starts. stop removes the pool
 * entry, cancels the wrapper and removes its pending callbacks from the handler. Public methods
 * synchronize on the executor, and -1 marks a rejected or failed post.
 */
package com.dorrelor.utility.interfaces;

import android.os.Handler;
import android.os.Looper;

import com.zenvitec.ids.ID;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class Executor {

    private final Handler handler;
    private final ID.Pool<Executable> taskPool;

    /**
     * Uses the calling thread's looper, else the main looper, and throws IllegalStateException
     * when no handler can be built.
     */
    public Executor(){
        Handler h = null;

        try {

            Looper looper = Looper.myLooper();
            if(looper == null){ looper = Looper.getMainLooper(); }
            if(looper != null){ h = new Handler(looper); }

        }catch (Exception e){ e.printStackTrace(); }

        if(h == null){
            throw new IllegalStateException("Unable to create handler");
        }else {
            this.handler = h;
            this.taskPool = new ID.Pool<>();
        }
    }
    public Executor(Handler handler){
        if(handler == null){
            throw new NullPointerException("No handler attached");
        }else {
            this.handler = handler;
            this.taskPool = new ID.Pool<>();
        }
    }

    public final Handler getHandler() {
        return handler;
    }

    public final synchronized boolean stop(int taskID){
        boolean success = true;
        // Removing the entry first means a second stop for the same ID returns false.
        Executable executable = taskPool.remove(taskID);    //free executable

        // Canceling the wrapper forwards to the task only when it was posted as cancelable and the
        // task is itself an Executable.
        if(executable != null){ executable.cancel(); }else{ success = false; }    //cancel task

        if(success) {
            try {
                synchronized (handler) {
                    // Drops the queued wrapper so it never runs.
                    handler.removeCallbacks(executable);
                }
            }catch (Exception e){ success = false; e.printStackTrace(); }
        }

        return success;
    }

    public final synchronized boolean stopAll(){
        boolean success = true;

        Iterator idIterator = taskPool.getIdIterator();
        // The result is true only if every stop succeeded; &= keeps the loop going after a
        // failure, so each remaining task is still stopped.
        while(idIterator.hasNext()){ success &= stop((Integer) idIterator.next()); }

        return success;
    }

    protected final synchronized int addTask(Runnable task, boolean cancelable){
        int taskID = -1;

        if(task != null) {

            // The holder lets the anonymous wrapper learn its own ID, which exists only once the
            // pool assigns it below.
            final AtomicInteger atomicID = new AtomicInteger(-1);
            final Runnable taskCopy = task;

            // singleUse true makes sure a wrapper that is somehow posted twice still runs the task
            // once.
            Executable executable = new Executable(true){
                @Override
                protected void onCanceled() {
                    if(cancelable && taskCopy instanceof Executable){
                        ((Executable) taskCopy).cancel();
                    }
                }

                @Override
                protected boolean onExecuted() {
                    // Frees the pool slot before the task runs, so a later stop for this ID
                    // returns false.
                    int taskID = atomicID.get();
                    if(taskID != -1){
                        stop(taskID);
                    }

                    boolean success = true;
                    // Executable tasks report their own success; plain Runnables always count as
                    // success.
                    if(taskCopy instanceof Executable){ success = ((Executable) taskCopy).execute(); }else{ taskCopy.run(); }

                    return success;
                }
            };

            taskID = taskPool.next(executable);
            atomicID.set(taskID);

        }

        return taskID;
    }

    public final synchronized int post(Runnable task){ return post(task, false); }
    public final synchronized int post(Runnable task, boolean cancelable){
        int taskID = -1;
        if(task == null){ return taskID; }

        try {
            taskID = addTask(task, cancelable);

            // The wrapper is fetched back from the pool because addTask returns only the ID.
            Executable executable = (taskID != -1)? taskPool.get(taskID) : null;
            if(executable != null) {
                handler.post(executable);
            }
        }catch (Exception e){ taskID = -1; e.printStackTrace(); }

        return taskID;
    }

    public final synchronized int postDelayed(Runnable task, long uptime){ return postDelayed(task, uptime, false); }
    public final synchronized int postDelayed(Runnable task, long uptime, boolean cancelable){
        int taskID = -1;
        if(task == null){ return taskID; }

        try {
            taskID = addTask(task, cancelable);

            Executable executable = (taskID != -1)? taskPool.get(taskID) : null;
            if(executable != null) {
                // Handler.postDelayed treats this value as a delay in milliseconds from now.
                handler.postDelayed(executable, uptime);
            }
        }catch (Exception e){ taskID = -1; e.printStackTrace(); }

        return taskID;
    }

    public final synchronized int postAtTime(Runnable task, long uptime){ return postAtTime(task, uptime, false); }
    public final synchronized int postAtTime(Runnable task, long uptime, boolean cancelable){
        int taskID = -1;
        if(task == null){ return taskID; }

        try {
            taskID = addTask(task, cancelable);

            Executable executable = (taskID != -1)? taskPool.get(taskID) : null;
            if(executable != null) {
                // Handler.postAtTime treats this value as an absolute time on the uptimeMillis
                // clock.
                handler.postAtTime(executable, uptime);
            }
        }catch (Exception e){ taskID = -1; e.printStackTrace(); }

        return taskID;
    }

}
