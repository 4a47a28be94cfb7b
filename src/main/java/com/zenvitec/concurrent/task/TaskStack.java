package com.zenvitec.concurrent.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the tasks it created until they are finished, so a newer task can supersede the older
 * ones with cancelAll().next(). The last task created is the primary task.
 */
public abstract class TaskStack {

    private final List<Task> tasks = new ArrayList<>();
    private Task primary;
    private boolean closed;

    protected abstract void runInBackground(Runnable work);

    /**
     * Runs results in the order they are handed in.
     */
    protected abstract void runOnResultThread(Runnable result);

    public synchronized Task next() {
        if (closed)
            throw new IllegalStateException("TaskStack is closed");
        primary = new Task(this);
        tasks.add(primary);
        return primary;
    }

    /**
     * Creates the next task and starts it from the result thread, so the caller can still set its
     * mExec.
     */
    public Task execute() {
        Task task = next();
        runOnResultThread(task::execute);
        return task;
    }

    public TaskStack cancelAll() {
        List<Task> list;
        synchronized (this) {
            list = new ArrayList<>(tasks);
        }
        for (Task task : list)
            task.cancel();
        return this;
    }

    public synchronized Task getPrimaryTask() {
        return primary;
    }

    /**
     * Cancels every task; next() refuses afterwards.
     */
    public void close() {
        synchronized (this) {
            closed = true;
        }
        cancelAll();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    synchronized void remove(Task task) {
        tasks.remove(task);
    }
}
