package com.zenvitec.concurrent.task;

/**
 * A cancellable unit of work created by a TaskStack. mExec runs in the background and may return
 * a result Runnable, which the stack runs on its result thread unless the task was cancelled by
 * then. Cancelling is cooperative: running work checks isCanceled().
 */
public class Task {

    public interface Exec {
        Runnable run(Task task) throws Exception;
    }

    public volatile Exec mExec;

    private final TaskStack stack;
    private volatile boolean started;
    private volatile boolean canceled;
    private volatile boolean done;

    Task(TaskStack stack) {
        this.stack = stack;
    }

    /**
     * Returns false if the task already started, was cancelled, has no mExec, or its stack could not
     * run it.
     */
    public boolean execute() {
        synchronized (this) {
            if (started || canceled || mExec == null)
                return false;
            started = true;
        }
        try {
            stack.runInBackground(this::run);
            return true;
        } catch (RuntimeException e) {
            finish(null);
            return false;
        }
    }

    public void cancel() {
        boolean unstarted;
        synchronized (this) {
            canceled = true;
            unstarted = !started;
            if (unstarted) {
                done = true;
                notifyAll();
            }
        }
        if (unstarted)
            stack.remove(this);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * True once the background work ended or the task was cancelled before it started.
     */
    public boolean isDone() {
        return done;
    }

    private void run() {
        Runnable result = null;
        try {
            if (!canceled)
                result = mExec.run(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish(result);
    }

    private void finish(Runnable result) {
        synchronized (this) {
            done = true;
            notifyAll();
        }
        if (result == null) {
            stack.remove(this);
            return;
        }
        stack.runOnResultThread(() -> {
            try {
                if (!canceled)
                    result.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                stack.remove(this);
            }
        });
    }
}
