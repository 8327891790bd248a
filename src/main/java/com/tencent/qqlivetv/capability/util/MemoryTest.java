/*
 * A singleton that drives a repeating memory-load cycle on HandlerThreadFactory's test thread.
 * start sets isRunning and posts mIncrementRunnable, which calls
 * ThreadProfiler.doMemoryTestImpl(1, 1) and raises mCount every 2 s until it reaches 300. It then
 * waits 300 s and switches to mDiminishedRunnable, which calls doMemoryTestImpl(0, 0) and lowers
 * mCount every 2 s down to 0, waits 300 s and switches back. The Callback hears ACTION_INCREMENT
 * or ACTION_DIMINISHED as each phase starts and ACTION_STOP at each peak and trough.
 * addMemoryBlock and deleteMemoryBlock handle a separate batch counted by mBlockCount. Every step
 * is posted to the one test thread, so no two of them run at once.
 */
package com.tencent.qqlivetv.capability.util;

import android.os.SystemClock;

import com.tencent.droidthreadprofiler.ThreadProfiler;
import com.tencent.qqlivetv.capability.thread.HandlerThreadFactory;

/**
 * memory test interface
 */
public class MemoryTest {

    public static final String TAG = "MemoryTest";

    /**
     * MEM_TEST_MAX_COUNT is the peak step count. The two delays are in seconds and are multiplied
     * by 1000, so one full ramp takes 300 × 2 = 600 s, followed by a 300 s pause.
     */
    private static final int MEM_TEST_MAX_COUNT = 300;
    private static final int MEM_TEST_MAX_SIZE = MEM_TEST_MAX_COUNT;
    private static final int MEM_TEST_SCHEDULED_DELAY_FOR_NEXT_TIME = 300;
    private static final int MEM_TEST_SCHEDULED_DELAY = 2;

    public static final int ACTION_STOP = 0;
    public static final int ACTION_INCREMENT = 1;
    public static final int ACTION_DIMINISHED = 2;

    public interface Callback {
        void callback(int action);
    }

    private static MemoryTest mInstance = null;

    private Callback mCallback;
    /**
     * The number of ramp steps currently applied, kept between 0 and 300 by the runnables.
     */
    private volatile int mCount = 0;
    /**
     * Declared volatile because start and stop write it on the caller's thread while the runnables
     * read it on the test thread.
     */
    private volatile boolean isRunning = false;
    /**
     * Only read and written inside runnables on the test thread.
     */
    private int mBlockCount = 0;

    private MemoryTest() {
        ThreadProfiler.doMemoryTestBlockInitImpl(MEM_TEST_MAX_SIZE);
    }

    /**
     * The first call creates the instance, which runs doMemoryTestBlockInitImpl(300) a single
     * time.
     */
    public static MemoryTest getInstance() {
        if (mInstance == null) {
            synchronized (MemoryTest.class) {
                if (mInstance == null) {
                    mInstance = new MemoryTest();
                }
            }
        }
        return mInstance;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * A blockCount of zero or less does nothing. A second call overwrites mBlockCount, so
     * deleteMemoryBlock then makes only that many (0, 0) calls.
     */
    public void addMemoryBlock(final int blockCount) {
        HandlerThreadFactory.getTestThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (blockCount > 0) {
                    CapabilityLog.i(TAG, "addMemoryBlock");
                    mBlockCount = blockCount;
                    for (int i = 0; i < mBlockCount; i++) {
                        ThreadProfiler.doMemoryTestImpl(1, 1);
                    }

                }
            }
        });
    }

    public void deleteMemoryBlock() {
        HandlerThreadFactory.getTestThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mBlockCount > 0) {
                    CapabilityLog.i(TAG, "deleteMemoryBlock");
                    for (int i = 0; i < mBlockCount; i++) {
                        ThreadProfiler.doMemoryTestImpl(0, 0);
                    }
                    mBlockCount = 0;
                }
            }
        });
    }

    /**
     * A start after stop begins from mCount 0, because stop's reset runnable is already ahead of
     * it in the same queue.
     */
    public void start() {
        CapabilityLog.i(TAG, "memory test start");
        isRunning = true;
        doIncrement();
    }

    public void stop() {
        CapabilityLog.i(TAG, "memory test stop");
        isRunning = false;
        // Removing both runnables and any pending phase switch halts the active ramp. The ramp's
        // blocks are then freed on the test thread and mCount is reset to 0, so the next start
        // grows from empty.
        HandlerThreadFactory.getTestThreadHandler().removeCallbacks(mIncrementRunnable);
        HandlerThreadFactory.getTestThreadHandler().removeCallbacks(mDiminishedRunnable);
        // This removes the pending phase switches, which were posted with MemoryTest.this as their
        // token.
        HandlerThreadFactory.getTestThreadHandler().removeCallbacksAndMessages(this);
        HandlerThreadFactory.getTestThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                for (; mCount > 0; mCount--) {
                    ThreadProfiler.doMemoryTestImpl(0, 0);
                }
            }
        });
    }

    /**
     * The callback runs on whichever thread calls this method, before the runnable is queued.
     */
    private void doIncrement() {
        if (mCallback != null) {
            mCallback.callback(ACTION_INCREMENT);
        }
        HandlerThreadFactory.getTestThreadHandler().post(mIncrementRunnable);
    }

    private void doDiminished() {
        if (mCallback != null) {
            mCallback.callback(ACTION_DIMINISHED);
        }
        HandlerThreadFactory.getTestThreadHandler().post(mDiminishedRunnable);
    }

    private Runnable mIncrementRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRunning) {
                // At 300, any queued increments are dropped and the switch to the falling phase is
                // posted with this as its token, so stop can cancel it. uptimeMillis does not
                // advance in deep sleep, so the pause can last longer in wall-clock time.
                if (mCount >= MEM_TEST_MAX_COUNT) {
                    if (mCallback != null) {
                        mCallback.callback(ACTION_STOP);
                    }
                    HandlerThreadFactory.getTestThreadHandler().removeCallbacks(mIncrementRunnable);
                    HandlerThreadFactory.getTestThreadHandler().postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            doDiminished();
                        }
                    }, MemoryTest.this, SystemClock.uptimeMillis() + MEM_TEST_SCHEDULED_DELAY_FOR_NEXT_TIME * 1000);
                } else {
                    // Starting from 0, 150 runs, about 300 s, bring mCount to 150.
                    mCount++;
                    ThreadProfiler.doMemoryTestImpl(1, 1);
                    HandlerThreadFactory.getTestThreadHandler().postDelayed(mIncrementRunnable, MEM_TEST_SCHEDULED_DELAY
                            * 1000);
                }
            }
        }
    };

    private Runnable mDiminishedRunnable = new Runnable() {
        @Override
        public void run() {
            // Once isRunning is false, the runnable returns without reposting itself, which ends
            // the chain.
            if (isRunning) {
                // At 0, any queued decrements are dropped and the switch back to increments is
                // posted 300 s later under the same token.
                if (mCount <= 0) {
                    if (mCallback != null) {
                        mCallback.callback(ACTION_STOP);
                    }
                    HandlerThreadFactory.getTestThreadHandler().removeCallbacks(mDiminishedRunnable);
                    HandlerThreadFactory.getTestThreadHandler().postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            doIncrement();
                        }
                    }, MemoryTest.this, SystemClock.uptimeMillis() + MEM_TEST_SCHEDULED_DELAY_FOR_NEXT_TIME * 1000);
                } else {
                    mCount--;
                    ThreadProfiler.doMemoryTestImpl(0, 0);
                    HandlerThreadFactory.getTestThreadHandler().postDelayed(mDiminishedRunnable, MEM_TEST_SCHEDULED_DELAY
                            * 1000);
                }
            }
        }
    };
}
