/*
 * Hands out single-thread executors whose threads are daemons, plus one shared pool that is
 * created lazily. The shared pool is created under the class lock on its first request, so callers
 * that race for it still get the same executor.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池
 */
public class ThreadUtil {
    /**
     * Created on first use and not shut down anywhere in this class; tasks sent to it run one at a
     * time, in submission order.
     */
    private static ExecutorService singleThreadPool;

    /**
     * SDK 共用的单线程池（心跳）
     */
    public static synchronized ExecutorService getSingleThreadPool() {
        if (singleThreadPool == null) {
            singleThreadPool = getSingleThreadPool("SingleThreadPool");
        }
        return singleThreadPool;
    }

    /**
     * 新建一个单线程池，线程名为 name
     */
    public static ThreadPoolExecutor getSingleThreadPool(final String name) {
        // Core and maximum size are both 1 and the queue is unbounded, so extra tasks wait in line
        // instead of being rejected. Daemon threads do not keep the JVM alive on exit.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
