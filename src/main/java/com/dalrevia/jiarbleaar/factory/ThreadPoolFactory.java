package com.dalrevia.jiarbleaar.factory;

/**
 * 线程池工厂
 */
public class ThreadPoolFactory {

    private static volatile ThreadPoolProxy mNormalPool;

    /**
     * One worker runs the tasks in the order they were given.
     */
    public static ThreadPoolProxy getNormalPool() {
        if (mNormalPool == null) {
            synchronized (ThreadPoolFactory.class) {
                if (mNormalPool == null) {
                    mNormalPool = new ThreadPoolProxy(1, 1, 0);
                }
            }
        }
        return mNormalPool;
    }
}
