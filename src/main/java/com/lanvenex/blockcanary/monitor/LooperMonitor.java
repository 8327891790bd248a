/*
 * Forwards each line the main looper logs to AbstractMonitor.monitor. The dump hooks it overrides
 * start and stop the stack and CPU samplers held by the BlockCanaryInternals singleton.
 */
package com.lanvenex.blockcanary.monitor;

import android.util.Printer;

import com.lanvenex.blockcanary.BlockCanaryInternals;
import com.lanvenex.blockcanary.stack.StackSampler;

/**
 * The main looper's message-logging Printer: it prints once before and once after each message.
 * Sampling uses the UI stack sampler and CPU sampler from BlockCanaryInternals.
 */
public class LooperMonitor extends AbstractMonitor implements Printer {

    public LooperMonitor(StackSampler stackSampler,
                         BlockListener blockListener,
                         long blockThresholdMillis,
                         boolean stopWhenDebugging) {
        super(stackSampler, blockListener, blockThresholdMillis, stopWhenDebugging);
    }

    @Override
    public void println(String x) {
        // The looper calls this on the main thread around every dispatched message, and the text
        // is passed on unchanged.
        monitor(x);
    }

    @Override
    void startDump() {
        // Each sampler is looked up on the singleton at call time and skipped when null, so a
        // missing sampler does not stop the other from starting or stopping.
        if (BlockCanaryInternals.getInstance().stackSampler != null) {
            BlockCanaryInternals.getInstance().stackSampler.start();
        }
        if (BlockCanaryInternals.getInstance().cpuSampler != null) {
            BlockCanaryInternals.getInstance().cpuSampler.start();
        }
    }

    @Override
    void stopDump() {
        if (BlockCanaryInternals.getInstance().stackSampler != null) {
            BlockCanaryInternals.getInstance().stackSampler.stop();
        }
        if (BlockCanaryInternals.getInstance().cpuSampler != null) {
            BlockCanaryInternals.getInstance().cpuSampler.stop();
        }
    }
}
