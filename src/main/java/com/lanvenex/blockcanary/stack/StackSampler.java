/*
 * Records a thread's stack text at each sample into a time-keyed map of at most 100 entries.
 * getThreadStackEntries hands back the entries taken inside a block window.
 */
package com.lanvenex.blockcanary.stack;

import com.lanvenex.blockcanary.BlockCanaryInternals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes the stack of one thread, keyed by System.currentTimeMillis(). Built with a null thread,
 * it samples the GL thread the context provides at each sample.
 */
public class StackSampler extends AbstractSampler {

    private static final int DEFAULT_MAX_ENTRY_COUNT = 100;

    private final LinkedHashMap<Long, String> mStackMap = new LinkedHashMap<>();
    /**
     * Fixed at construction; when it is null, doSample asks the context every time, so a GL thread
     * set after start is still picked up.
     */
    private final Thread mCurrentThread;

    public final String mThreadType;

    public StackSampler(Thread thread, int sampleInterval, long sampleDelay, String threadType) {
        super(sampleInterval, sampleDelay);
        mCurrentThread = thread;
        mThreadType = threadType;
    }

    /**
     * Entries taken strictly between start and end, each headed by its time.
     */
    public ArrayList<String> getThreadStackEntries(long startTime, long endTime) {
        ArrayList<String> result = new ArrayList<>();
        synchronized (mStackMap) {
            for (Map.Entry<Long, String> entry : mStackMap.entrySet()) {
                // The bounds are strict: for a window of 1000 to 1600, samples stamped exactly
                // 1000 or 1600 are left out.
                if (startTime < entry.getKey() && entry.getKey() < endTime) {
                    result.add(TIME_FORMATTER.format(entry.getKey()) + SEPARATOR + entry.getValue());
                }
            }
        }
        return result;
    }

    @Override
    void doSample() {
        Thread thread = mCurrentThread != null ? mCurrentThread : BlockCanaryInternals.getContext().provideGLThread();
        // With no GL thread yet, no entry is recorded for this tick.
        if (thread == null) {
            return;
        }
        StringBuilder stackTrace = new StringBuilder();
        // Each frame goes on its own CRLF-ended line, in the order getStackTrace returns them,
        // innermost call first.
        for (StackTraceElement element : thread.getStackTrace()) {
            stackTrace.append(element.toString()).append(SEPARATOR);
        }
        record(mStackMap, DEFAULT_MAX_ENTRY_COUNT, stackTrace.toString());
    }
}
