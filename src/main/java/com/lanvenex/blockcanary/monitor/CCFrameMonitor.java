/*
 * Feeds frame timestamps from the GL thread looper into the drop-frame calculation while
 * monitoring is on, and starts or stops the GL stack and CPU samplers around alternate frames.
 * start turns monitoring on and processes its own frame. stop turns it off and resets all frame
 * state, so the next start is handled as a first frame.
 */
package com.lanvenex.blockcanary.monitor;

import com.lanvenex.blockcanary.BlockCanaryInternals;
import com.lanvenex.blockcanary.GLThreadLooper;
import com.lanvenex.blockcanary.stack.StackSampler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CCFrameMonitor extends AbstractFrameMonitor implements GLThreadLooper.LooperListener {

    private static final String TAG = "CCFrameMonitor";
    private AtomicBoolean isMonitoring = new AtomicBoolean(false);

    public CCFrameMonitor(StackSampler stackSampler,
                          BlockListener blockListener,
                          int dropFrameThreshold) {
        super(stackSampler, blockListener, dropFrameThreshold);

    }

    /**
     * Frames that arrive while monitoring is off are ignored and do not advance lastFrameTime.
     */
    public void doFrame(long frameTimeNanos) {
        /*正在监控，每次 Vsync 都会回调该方法*/
        if (isMonitoring.get())
            onFrameCalculate(frameTimeNanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public void startDump() {
        // Either sampler may be absent; each one is started only if it is present.
        if(BlockCanaryInternals.getInstance().glStackSampler != null) {
            BlockCanaryInternals.getInstance().glStackSampler.start();
        }
        if (BlockCanaryInternals.getInstance().cpuSampler != null) {
            BlockCanaryInternals.getInstance().cpuSampler.start();
        }
    }

    @Override
    public void stopDump() {
        if (BlockCanaryInternals.getInstance().glStackSampler != null) {
            BlockCanaryInternals.getInstance().glStackSampler.stop();
        }
        if (BlockCanaryInternals.getInstance().cpuSampler != null) {
            BlockCanaryInternals.getInstance().cpuSampler.stop();
        }
    }

    @Override
    public void start(long frameTime) {
        if (!isMonitoring.get())
            isMonitoring.set(true);
        // The start frame itself is processed, so it becomes the first frame and only records its
        // time.
        doFrame(frameTime);
    }

    @Override
    public void stop() {
        isMonitoring.set(false);
        // A dump started on the last frame would otherwise never be stopped.
        if (isStartDump.get() && !isStopDump.get()) {
            stopDump();
        }
        // Zeroing lastFrameTime makes the next frame only record its time, so the gap while
        // stopped is never counted as dropped frames.
        lastFrameTime = 0;
        currentFrameTime = 0;
        lastTimestamp = 0;
        currentTimestamp = 0;
        // Restores the initial flag values, so the next first frame starts a dump.
        isStartDump.set(false);
        isStopDump.set(true);
    }

}
