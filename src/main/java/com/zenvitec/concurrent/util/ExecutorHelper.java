package com.zenvitec.concurrent.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorHelper {

    private ExecutorHelper() {}

    public static ExecutorService create(int corePoolSize, int maxPoolSize) {
        return create(corePoolSize, maxPoolSize, 60000L);
    }

    /**
     * A thread pool with an unbounded queue: work beyond the core threads waits in the queue.
     */
    public static ExecutorService create(int corePoolSize, int maxPoolSize, long keepAliveMillis) {
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }
}
