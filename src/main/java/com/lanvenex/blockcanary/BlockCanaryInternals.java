/*
 * Builds the block-monitoring pipeline once, as a lazily created singleton: a UI-thread stack
 * sampler, a second sampler given no thread, and a CPU sampler, all configured from the static
 * context. One shared listener turns each block event into a BlockInfo with timings, dropped-frame
 * count, CPU rate and sampled stacks, writes it to the log in debug mode, then passes it to every
 * registered interceptor. That listener is handed to both the LooperMonitor and the
 * CCFrameMonitor. setContext must run before getInstance, because the constructor reads the
 * context and would otherwise call methods on null. Static helpers resolve the log directory and
 * list its .log files.
 */
package com.lanvenex.blockcanary;

import android.os.Looper;

import com.lanvenex.blockcanary.internal.BlockInfo;
import com.lanvenex.blockcanary.log.LogWriter;
import com.lanvenex.blockcanary.monitor.BlockListener;
import com.lanvenex.blockcanary.monitor.CCFrameMonitor;
import com.lanvenex.blockcanary.monitor.LooperMonitor;
import com.lanvenex.blockcanary.stack.CpuSampler;
import com.lanvenex.blockcanary.stack.StackSampler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class BlockCanaryInternals {

    private static final String TAG = "CapabilityBlock";

    /**
     * Volatile so that the double-checked read in getInstance sees a fully constructed object.
     */
    private static volatile BlockCanaryInternals sInstance = null;

    private static BlockCanaryContext sContext = null;

    /**
     * Interceptors are called in the order they were added, and duplicates are called once per
     * addition.
     */
    private List<BlockInterceptor> mInterceptorChain = new LinkedList<>();

    public LooperMonitor monitor;

    public CCFrameMonitor ccFrameMonitor;

    public StackSampler stackSampler;

    public StackSampler glStackSampler;

    public CpuSampler cpuSampler;

    public BlockCanaryInternals() {
        stackSampler = new StackSampler(
                Looper.getMainLooper().getThread(),
                getContext().provideDumpInterval(),
                getContext().provideDumpDelay(),
                "ui_thread");

        glStackSampler = new StackSampler(
                null,
                getContext().provideGLDumpInterval(),
                getContext().provideGLDumpDelay(),
                "gl_thread");

        cpuSampler = new CpuSampler(getContext().provideDumpInterval(),
                getContext().provideDumpDelay());

        BlockListener blockListener = new BlockListener() {

            @Override
            public void onBlockEvent(StackSampler stackSampler, long realStartTime, long realTimeEnd,
                                     long threadStartTime, long threadTimeEnd, int droppedCount) {
                BlockInfo blockInfo = BlockInfo.newInstance()
                        .setMainThreadTimeCost(realStartTime, realTimeEnd, threadStartTime, threadTimeEnd)
                        .setFPSDroppedCount(droppedCount)
                        .setRecentCpuRate(cpuSampler.getCpuRateInfo());

                // Taken from whichever sampler raised the event, so one listener can label both UI
                // and GL blocks.
                blockInfo.threadType = stackSampler.mThreadType;

                // Only the block's own start and end times are passed, so the sampler decides
                // which stored entries fall in that span.
                ArrayList<String> threadStackEntries = stackSampler.getThreadStackEntries(realStartTime, realTimeEnd);

                // An empty result leaves the stack entries unset on the BlockInfo.
                if (!threadStackEntries.isEmpty()) {
                    blockInfo.setThreadStackEntries(threadStackEntries);
                }

                // Runs after every field is set and before logging or interceptors, so both see
                // the same finished info.
                blockInfo.flushString();

                if (getContext().isDebug()) {
                    LogWriter.writeBlockLog(blockInfo.toString());
                }

                if (mInterceptorChain.size() != 0) {
                    for (BlockInterceptor interceptor : mInterceptorChain) {
                        // Every interceptor gets the same BlockInfo instance, so changes made by
                        // one are visible to those after it.
                        interceptor.onBlock(getContext().provideContext(), blockInfo);
                    }
                }
            }
        };

        int blockThreshold = getContext().provideBlockThreshold();
        boolean stopWhenDebugging = getContext().stopWhenDebugging();
        setMonitor(new LooperMonitor(stackSampler, blockListener, blockThreshold, stopWhenDebugging));
        setCCFrameMonitor(new CCFrameMonitor(glStackSampler, blockListener,
                getContext().providePolicy().SMALL_BLOCK_FOR_FPS_COUNT));

        // Because the constructor runs once per singleton, obsolete logs are cleaned once when
        // monitoring is first set up.
        LogWriter.cleanObsolete();
    }

    public static BlockCanaryInternals getInstance() {
        // The first check skips locking once the instance exists; the second stops two racing
        // threads from both constructing it.
        if (sInstance == null) {
            synchronized (BlockCanaryInternals.class) {
                if (sInstance == null) {
                    sInstance = new BlockCanaryInternals();
                }
            }
        }
        return sInstance;
    }

    public static void setContext(BlockCanaryContext context) {
        sContext = context;
    }

    public static BlockCanaryContext getContext() {
        return sContext;
    }

    public void addBlockInterceptor(BlockInterceptor blockInterceptor) {
        mInterceptorChain.add(blockInterceptor);
    }

    private void setCCFrameMonitor(CCFrameMonitor monitor) {
        ccFrameMonitor = monitor;
    }

    private void setMonitor(LooperMonitor looperPrinter) {
        monitor = looperPrinter;
    }

    public static String getPath() {
        return getContext().providePath();
    }

    /**
     * The directory is created when missing, but the File is returned even if creation failed.
     */
    public static File detectedBlockDirectory() {
        File directory = new File(getPath());
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Returns null when the directory is missing or is not a directory; otherwise an array,
     * possibly empty.
     */
    public static File[] getLogFiles() {
        File directory = detectedBlockDirectory();
        File[] results = null;
        if (directory.exists() && directory.isDirectory()) {
            results = directory.listFiles(new BlockLogFileFilter());
        }
        return results;

    }

    private static class BlockLogFileFilter implements FilenameFilter {

        private String TYPE = ".log";

        @Override
        public boolean accept(File dir, String filename) {
            // The match is case-sensitive: "a.log" passes, "a.LOG" does not.
            return filename.endsWith(TYPE);
        }
    }
}
