/*
 * Measures the gap between successive frame timestamps, turns it into a dropped-frame count, and
 * reports a block to the listener on the write-log thread when the count reaches the threshold.
 * Subclasses supply startDump and stopDump. The two flags flip on every frame, so startDump runs
 * on the 1st, 3rd, 5th… frames and stopDump on the 2nd, 4th…, which samples every other frame gap.
 */
package com.lanvenex.blockcanary.monitor;

import com.lanvenex.blockcanary.stack.StackSampler;
import com.tencent.qqlivetv.capability.model.CapabilityPolicy;
import com.tencent.qqlivetv.capability.thread.HandlerThreadFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractFrameMonitor {
    private static final String TAG = "AbstractFrameMonitor";

    /**
     * The two flags always flip together; starting at false and true means the first frame starts
     * a dump.
     */
    AtomicBoolean isStartDump = new AtomicBoolean(false);
    AtomicBoolean isStopDump = new AtomicBoolean(true);
    /**
     * The frame times use the caller's clock and unit; the *Timestamp fields hold wall-clock
     * millis, reported as the start and end of a block.
     */
    long lastFrameTime = 0;
    long currentFrameTime = 0;
    long lastTimestamp = 0;
    long currentTimestamp = 0;
    private StackSampler stackSampler;
    private BlockListener blockListener;
    private int droppedCountThreshold;

    AbstractFrameMonitor(StackSampler stackSampler,
                         BlockListener blockListener,
                         int dropFrameThreshold) {
        this.stackSampler = stackSampler;
        this.blockListener = blockListener;
        this.droppedCountThreshold = dropFrameThreshold;
    }

    /**
     * 跟上一帧计算丢帧数
     *
     * @param frameTime 绘制 UI 的时间戳
     * @param timeUnit  frameTime 的单位，因为不同 Vsync 产生的时间戳可能是纳秒或者毫秒
     */
    synchronized void onFrameCalculate(long frameTime, TimeUnit timeUnit) {
        // The wall-clock start is taken once, on the first frame; after that it follows
        // currentTimestamp.
        if (lastTimestamp == 0)
            lastTimestamp = System.currentTimeMillis();
        boolean isStart = isStartDump.get();
        boolean isStop = isStopDump.get();
        /*只在一帧开始，看开启采集信息是否成功*/
        if (!isStart && isStop) {
            startDump();
        }
        /*第一帧，只记录时间戳，等待下一帧计算丢帧*/
        if (lastFrameTime == 0) {
            lastFrameTime = frameTime;
            // Each flag is set to the inverse of the value read at entry, not a fresh read, so
            // every frame toggles start and stop exactly once.
            isStartDump.set(!isStart);
            isStopDump.set(!isStop);
        } else {
            currentFrameTime = frameTime;
            currentTimestamp = System.currentTimeMillis();
            int dropFrameCount = droppedCount(lastFrameTime, currentFrameTime, timeUnit);
            if (isBlock(dropFrameCount)) {
                /*通知丢帧*/
                notifyBlockEvent(dropFrameCount);
            }
            if (isStart && !isStop) {
                stopDump();
            }
            /*计算完成后，赋值 上一帧 为 这一帧*/
            lastFrameTime = currentFrameTime;
            lastTimestamp = currentTimestamp;
            isStartDump.set(!isStart);
            isStopDump.set(!isStop);
        }
    }

    abstract void startDump();

    abstract void stopDump();

    /**
     * A NANOSECONDS gap is truncated to milliseconds; any other unit is taken as milliseconds
     * already. If the frame cost rounds to 17 ms, a 50 ms gap gives 50 / 17 = 2 drops, and a gap
     * of 17 ms or less gives 0.
     */
    private int droppedCount(long lastFrameTime, long currentFrameTime, TimeUnit timeUnit) {
        int dropFrameCount = 0;

        long interval = currentFrameTime - lastFrameTime;
        long timeIntervalMils = interval;
        if (timeUnit == TimeUnit.NANOSECONDS) {
            timeIntervalMils = TimeUnit.MILLISECONDS.convert(interval, timeUnit);
        }
        /*60fps -> 平均一帧为 16.6ms，如果插值大于，比如 packageUI 耗时为 31.5ms，则计算为 丢帧 1*/
        long oneFrameMills = Math.round(CapabilityPolicy.ONE_FRAME_COAST_TIME);
        if (timeIntervalMils > oneFrameMills) {
            dropFrameCount = (int) (timeIntervalMils / oneFrameMills);
        }
        return dropFrameCount;
    }

    /**
     * With a threshold of 0, every frame after the first is reported, even one with no drops.
     */
    private boolean isBlock(int dropFrameCount) {
        return dropFrameCount >= droppedCountThreshold;
    }

    private void notifyBlockEvent(final int dropFrameCount) {
        // Copied before posting because the next frame may overwrite these fields before the
        // runnable runs.
        final long realStartTime = lastTimestamp;
        final long realTimeEnd = currentTimestamp;
        HandlerThreadFactory.getWriteLogThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Thread times are passed as 0 because frame monitoring records only wall-clock
                // bounds.
                if (blockListener != null && stackSampler != null)
                    blockListener.onBlockEvent(stackSampler, realStartTime, realTimeEnd, 0, 0, dropFrameCount);
            }
        });
    }
}
