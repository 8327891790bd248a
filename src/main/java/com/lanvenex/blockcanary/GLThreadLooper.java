/*
 * Singleton relay that forwards frame start and stop calls to one replaceable listener; calls made
 * while no listener is set are silently dropped.
 */
package com.lanvenex.blockcanary;

public class GLThreadLooper {
    public interface LooperListener {
        void start(long frameTimeNanos);
        void stop();
    }

    /**
     * Volatile for the double-checked locking in get, which creates the instance once.
     */
    private static volatile GLThreadLooper mInstance = null;
    private LooperListener mListener;

    private GLThreadLooper() {
    }

    public static GLThreadLooper get() {
        if (mInstance == null) {
            synchronized (GLThreadLooper.class) {
                if (mInstance == null) {
                    mInstance = new GLThreadLooper();
                }
            }
        }
        return mInstance;
    }

    public void start(long frameTimeNanos) {
        if (mListener != null) {
            mListener.start(frameTimeNanos);
        }
    }

    public void stop() {
        if (mListener != null) {
            mListener.stop();
        }
    }

    /**
     * Replaces any earlier listener; passing null turns forwarding off.
     */
    public void setListener(LooperListener listener) {
        mListener = listener;
    }
}
