/*
 * Wires BlockCanaryInternals into the app as a singleton. install records the context and builds
 * the instance once. start then attaches the main-looper Printer and the GL frame listener that
 * the internals hold.
 */
package com.lanvenex.blockcanary;

import android.content.Context;
import android.os.Looper;

/**
 * Entry point: install once, then start to hand the monitors to the main looper and the GL
 * thread looper.
 */
public final class BlockCanary {

    /**
     * Volatile so the double-checked lock in install never hands out a half-built instance.
     */
    private static volatile BlockCanary sInstance = null;

    private final BlockCanaryInternals mBlockCanaryCore;

    private BlockCanary() {
        mBlockCanaryCore = BlockCanaryInternals.getInstance();
        mBlockCanaryCore.addBlockInterceptor(BlockCanaryInternals.getContext());
    }

    /**
     * The context must be set before the internals are first built, as they read it at once.
     */
    public static BlockCanary install(Context context, BlockCanaryContext blockCanaryContext) {
        // This runs on every call, so a later install replaces the context even though the
        // instance stays the first one built.
        blockCanaryContext.setContext(context.getApplicationContext());
        BlockCanaryInternals.setContext(blockCanaryContext);
        if (sInstance == null) {
            synchronized (BlockCanary.class) {
                if (sInstance == null) {
                    sInstance = new BlockCanary();
                }
            }
        }
        return sInstance;
    }

    public void start() {
        Looper.getMainLooper().setMessageLogging(mBlockCanaryCore.monitor);
        GLThreadLooper.get().setListener(mBlockCanaryCore.ccFrameMonitor);
    }
}
