/*
 * Holds four shared executors, each created at class load with its own thread-name prefix through
 * SingleThreadFactory, and static methods that submit Runnables to them. executeSingleThread runs
 * tasks one at a time in submission order. The scheduled and fixed pools run up to six tasks at
 * once, and the cached pool adds threads as needed.
 */
package com.tencent.qqlivetv.capability.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    private static final ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor(new SingleThreadFactory(
        "sng-pool"));
    private static final ScheduledExecutorService mScheduledThreadExecutor = Executors.newScheduledThreadPool(6,
        new SingleThreadFactory(
            "schd-pool"));
    private static final ExecutorService mFixedThreadExecutor = Executors.newFixedThreadPool(6, new SingleThreadFactory(
        "fix-pool"));
    private static final ExecutorService mCacheThreadExecutor = Executors.newCachedThreadPool(new SingleThreadFactory(
        "cache-pool"));

    /**
     * Each call builds a separate single-thread executor that the caller owns and must shut down.
     */
    public static Executor newSingleThreadExecutor(String threadName) {
        return Executors.newSingleThreadExecutor(new SingleThreadFactory(threadName));
    }

    public static void executeSingleThread(Runnable r) {
        mSingleThreadExecutor.execute(r);
    }

    /**
     * delay is in milliseconds, so 2000 runs r about two seconds later. After
     * shutdownScheduledThread, the default rejection policy makes this call throw
     * RejectedExecutionException.
     */
    public static void executeScheduledThread(Runnable r, long delay) {
        mScheduledThreadExecutor.schedule(r, delay, TimeUnit.MILLISECONDS);
    }

    public static boolean isScheduledThreadShutdown() {
        return mScheduledThreadExecutor.isShutdown();
    }

    /**
     * Tasks already scheduled with a delay still run after shutdown by default, but new ones are
     * refused.
     */
    public static void shutdownScheduledThread() {
        mScheduledThreadExecutor.shutdown();
    }

    public static void executeFixedThread(Runnable r) {
        mFixedThreadExecutor.execute(r);
    }

    public static void executeCacheThread(Runnable r) {
        mCacheThreadExecutor.execute(r);
    }
}
