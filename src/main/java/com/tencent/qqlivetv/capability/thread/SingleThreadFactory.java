/*
 * Creates plain threads named after the given name and a per-factory counter.
 */
package com.tencent.qqlivetv.capability.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after the factory, e.g. "sng-pool-1", "sng-pool-2".
 */
public class SingleThreadFactory implements ThreadFactory {

    private final String mName;
    private final AtomicInteger mCount = new AtomicInteger();

    public SingleThreadFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet numbers from 1 and never repeats across concurrent calls; each thread
        // takes its daemon flag and priority from the calling thread.
        return new Thread(r, mName + "-" + mCount.incrementAndGet());
    }
}
