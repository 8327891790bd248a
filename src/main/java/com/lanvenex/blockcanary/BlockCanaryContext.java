/*
 * Abstract configuration that the monitors and samplers read through BlockCanaryInternals.
 * Subclasses supply every threshold, interval and path, while install fills the context field.
 */
package com.lanvenex.blockcanary;

import android.content.Context;

import com.tencent.qqlivetv.capability.model.CapabilityPolicy;

/**
 * What the monitors read from the app: thresholds, intervals, paths and the policy. The app
 * extends it and hands it to BlockCanary.install, which sets the application context and adds it
 * as the block interceptor.
 */
public abstract class BlockCanaryContext implements BlockInterceptor {

    /**
     * Only the package-private setter writes this, and it stays null until install runs.
     */
    private Context mContext;

    void setContext(Context context) {
        mContext = context;
    }

    public Context provideContext() {
        return mContext;
    }

    /**
     * Monitoring pauses while a debugger is attached, as breakpoints would show as blocks.
     */
    public boolean stopWhenDebugging() {
        // Override to return false to keep sampling while a debugger is attached.
        return true;
    }

    public abstract String provideQualifier();

    public abstract int provideBlockThreshold();

    public abstract int provideDumpInterval();

    public abstract long provideDumpDelay();

    public abstract int provideGLBlockThreshold();

    public abstract int provideGLDumpInterval();

    public abstract long provideGLDumpDelay();

    public abstract String providePath();

    public abstract boolean displayNotification();

    public abstract boolean isDebug();

    /**
     * May return null; StackSampler then skips that sample.
     */
    public abstract Thread provideGLThread();

    public abstract boolean isMainProcess();

    public abstract CapabilityPolicy providePolicy();
}
