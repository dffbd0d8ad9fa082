/*
 * Wraps a ThreadPoolExecutor built from the given sizes and a keep-alive in milliseconds, and lets
 * callers only submit tasks.
 */
package com.dalrevia.jiarbleaar.factory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池代理
 */
public class ThreadPoolProxy {

    private final ThreadPoolExecutor mExecutor;

    public ThreadPoolProxy(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
        // The queue is unbounded, so extra tasks wait in it instead of being rejected, and no
        // thread beyond corePoolSize is ever started.
        mExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }
}
