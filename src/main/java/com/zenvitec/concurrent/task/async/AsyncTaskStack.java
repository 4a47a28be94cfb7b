package com.zenvitec.concurrent.task.async;

import android.os.Handler;
import android.os.Looper;

import com.zenvitec.concurrent.task.TaskStack;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Runs task work on an executor and task results on a handler's thread.
 */
public class AsyncTaskStack extends TaskStack {

    private final Executor executor;
    private final Handler handler;

    public AsyncTaskStack(Executor executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    /**
     * Results go to the main thread, or with mainThread false to the calling thread's looper (the
     * main looper if it has none).
     */
    public static AsyncTaskStack with(ExecutorService executor, boolean mainThread) {
        Looper looper = mainThread ? null : Looper.myLooper();
        return new AsyncTaskStack(executor, new Handler(looper != null ? looper : Looper.getMainLooper()));
    }

    @Override
    protected void runInBackground(Runnable work) {
        executor.execute(work);
    }

    @Override
    protected void runOnResultThread(Runnable result) {
        handler.post(result);
    }
}
