/*
 * Detects long main-thread messages by timing pairs of monitor() calls on the monitor handler
 * thread. The first call of a pair records the start times, and the second compares the elapsed
 * wall time with the threshold. Blocks go to the listener on the write-log thread. When the
 * context reports debug, startDump and stopDump bracket each message.
 */
package com.lanvenex.blockcanary.monitor;

import android.os.Debug;
import android.os.SystemClock;

import com.lanvenex.blockcanary.BlockCanaryInternals;
import com.lanvenex.blockcanary.stack.StackSampler;
import com.tencent.qqlivetv.capability.thread.HandlerThreadFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractMonitor {

    private long mBlockThresholdMillis = DEFAULT_BLOCK_THRESHOLD_MILLIS;
    private long mStartTimestamp = 0;
    private long mStartThreadTimestamp = 0;
    private StackSampler mStackSampler;
    private BlockListener mBlockListener = null;
    private static final String START_TAG = ">>>>> Dispatching to";
    private static final String END_TAG = "<<<<< Finished to";
    /**
     * True between the start call and the end call of a pair.
     */
    AtomicBoolean mMonitoringStarted = new AtomicBoolean(false);
    private static final int DEFAULT_BLOCK_THRESHOLD_MILLIS = 3000;
    private final boolean mStopWhenDebugging;

    public AbstractMonitor(StackSampler stackSampler,
                           BlockListener blockListener,
                           long blockThresholdMillis,
                           boolean stopWhenDebugging) {
        // Both are required because the posted runnables call them without null checks.
        if (stackSampler == null ||
                blockListener == null) {
            throw new IllegalArgumentException("stackSampler or blockListener should not be null.");
        }
        mStackSampler = stackSampler;
        mBlockListener = blockListener;
        mBlockThresholdMillis = blockThresholdMillis;
        mStopWhenDebugging = stopWhenDebugging;
    }

    /**
     * x对调用者来说没有意义，不需要开发者传，主线程Looper 连续两次回调，一个用于开始一个用于结束
     */
    public void monitor(String x) {
        // The runnable reads the clock, not this call, so the times reflect when the monitor
        // thread runs it. Posts to one handler run in order, which keeps start and end calls
        // paired.
        HandlerThreadFactory.getMonitorThreadHandler().post(mMonitorRunnable);
    }

    protected boolean isBlock(long endTime) {
        // With a threshold of 3000 ms, a message taking 3000 ms counts as a block and one taking
        // 2999 ms does not.
        return endTime - mStartTimestamp >= mBlockThresholdMillis;
    }

    protected void notifyBlockEvent(final long endTime) {
        final long startTime = mStartTimestamp;
        final long startThreadTime = mStartThreadTimestamp;
        // Thread time is read on the thread running this method, which is the monitor thread, the
        // same thread that read the start value.
        final long endThreadTime = SystemClock.currentThreadTimeMillis();
        HandlerThreadFactory.getWriteLogThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Passes -1 as fpsDrop, while the frame monitor passes a count of 0 or more.
                mBlockListener.onBlockEvent(mStackSampler, startTime, endTime,
                        startThreadTime, endThreadTime, -1);
            }
        });
    }

    private Runnable mMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning before any state change leaves the start/end alternation where it was.
            if (mStopWhenDebugging && Debug.isDebuggerConnected()) {
                return;
            }
            if (!mMonitoringStarted.get()) {
                mStartTimestamp = System.currentTimeMillis();
                mStartThreadTimestamp = SystemClock.currentThreadTimeMillis();
                mMonitoringStarted.set(true);
                if (BlockCanaryInternals.getContext().isDebug()) {
                    startDump();
                }
            } else {
                long endTime = System.currentTimeMillis();
                // Cleared before reporting so the next call opens a new pair.
                mMonitoringStarted.set(false);
                if (isBlock(endTime)) {
                    notifyBlockEvent(endTime);
                }
                if (BlockCanaryInternals.getContext().isDebug()) {
                    stopDump();
                }
            }
        }
    };

    abstract void startDump();

    abstract void stopDump();
}
