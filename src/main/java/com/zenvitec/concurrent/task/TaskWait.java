package com.zenvitec.concurrent.task;

import java.util.concurrent.TimeUnit;

public final class TaskWait {

    private TaskWait() {}

    /**
     * Waits until the task is done. Returns true if the timeout ran out first, false once the task
     * is done (or for a null task).
     */
    public static boolean awaitCompletion(Task task, long timeout, TimeUnit unit) throws InterruptedException {
        if (task == null)
            return false;
        long end = System.nanoTime() + unit.toNanos(timeout);
        synchronized (task) {
            while (!task.isDone()) {
                long left = end - System.nanoTime();
                if (left <= 0)
                    return true;
                TimeUnit.NANOSECONDS.timedWait(task, left);
            }
        }
        return false;
    }
}
