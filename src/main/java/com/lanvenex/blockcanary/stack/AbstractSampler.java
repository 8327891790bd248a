/*
 * Drives periodic sampling on the shared timer-thread handler. start posts one runnable after the
 * delay. The runnable samples and re-posts itself at the interval while the flag is set, and stop
 * clears the flag and drops any pending post. Subclasses keep recent results in bounded maps
 * through record.
 */
package com.lanvenex.blockcanary.stack;

import com.tencent.qqlivetv.capability.thread.HandlerThreadFactory;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Samples on the timer thread: first after the delay, then every interval until stop().
 */
abstract class AbstractSampler {

    static final String SEPARATOR = "\r\n";
    static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Shared between the callers of start and stop and the timer thread, hence atomic.
     */
    private final AtomicBoolean mShouldSample = new AtomicBoolean(false);
    private final long mSampleInterval;
    private final long mSampleDelay;

    AbstractSampler(long sampleInterval, long sampleDelay) {
        mSampleInterval = sampleInterval;
        mSampleDelay = sampleDelay;
    }

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            doSample();
            // Checked after sampling, so a stop that arrives during doSample still ends the loop
            // without another post.
            if (mShouldSample.get()) {
                HandlerThreadFactory.getTimerThreadHandler().postDelayed(mRunnable, mSampleInterval);
            }
        }
    };

    public void start() {
        // A second start while running is ignored, so the loop is never posted twice.
        if (mShouldSample.getAndSet(true)) {
            return;
        }
        // Drops a post left over from an earlier run before scheduling the first sample.
        HandlerThreadFactory.getTimerThreadHandler().removeCallbacks(mRunnable);
        HandlerThreadFactory.getTimerThreadHandler().postDelayed(mRunnable, mSampleDelay);
    }

    public void stop() {
        mShouldSample.set(false);
        HandlerThreadFactory.getTimerThreadHandler().removeCallbacks(mRunnable);
    }

    abstract void doSample();

    /**
     * Keeps the entry under the current time, dropping the eldest once maxCount are held.
     */
    static void record(LinkedHashMap<Long, String> entries, int maxCount, String entry) {
        synchronized (entries) {
            if (entries.size() >= maxCount) {
                Iterator<Long> eldest = entries.keySet().iterator();
                eldest.next();
                eldest.remove();
            }
            // Keys are milliseconds, so two samples in the same millisecond share one key and the
            // later text replaces the earlier one.
            entries.put(System.currentTimeMillis(), entry);
        }
    }
}
