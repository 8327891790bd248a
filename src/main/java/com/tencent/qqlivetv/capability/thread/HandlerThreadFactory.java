/*
 * Starts six named background HandlerThreads when this class first loads and gives out a Handler
 * bound to each one's Looper, so callers can post work to a fixed thread chosen by purpose. The
 * static initializer builds all six wrappers before any getter can run, so every getter returns a
 * handler that is ready to use. The "log" thread's handler passes plain messages to
 * CapabilityLog.LogHandlerCallback, which is where CapabilityLog's queued records get printed.
 * Nothing here stops the threads.
 */
package com.tencent.qqlivetv.capability.thread;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.qqlivetv.capability.util.CapabilityLog;

public final class HandlerThreadFactory {

    private HandlerThreadFactory() {
        // Throwing here also blocks instantiation through reflection, not just through ordinary
        // code.
        throw new InstantiationError("Must not instantiate this class");
    }

    private static class HandlerThreadWrapper {
        private Handler handler = null;
        /**
         * With a null callback, the handler only runs posted Runnables.
         */
        public HandlerThreadWrapper(String name, Handler.Callback callback) {
            HandlerThread thread = new HandlerThread("Capability-" + name);
            // start() must come before getLooper(), which blocks until the new thread has prepared
            // its Looper.
            thread.start();
            handler = new Handler(thread.getLooper(), callback);
        }

        public HandlerThreadWrapper(String name) {
            this(name, null);
        }

        public Handler getHandler() {
            return handler;
        }
    }

    private static HandlerThreadWrapper sLoopThread;

    public static Handler getTimerThreadHandler() {
        return sLoopThread.getHandler();
    }

    private static HandlerThreadWrapper sWriteLogThread;

    public static Handler getWriteLogThreadHandler() {
        return sWriteLogThread.getHandler();
    }

    private static HandlerThreadWrapper sMainThread;

    public static Handler getMainThreadHandler() {
        return sMainThread.getHandler();
    }

    private static HandlerThreadWrapper sLogThread;

    public static Handler getLogThreadHandler() {
        return sLogThread.getHandler();
    }

	private static HandlerThreadWrapper sMonitorThread;

    public static Handler getMonitorThreadHandler() {
        return sMonitorThread.getHandler();
    }

    private static HandlerThreadWrapper sTestThread;

    public static Handler getTestThreadHandler() {
        return sTestThread.getHandler();
    }

    static {
        sLoopThread = new HandlerThreadWrapper("loop");
        sWriteLogThread = new HandlerThreadWrapper("writer");
        // This is a background thread named "Capability-main", not the app's UI thread.
        sMainThread = new HandlerThreadWrapper("main");
        sMonitorThread = new HandlerThreadWrapper("monitor");
        // The log thread is the only one given a callback. CapabilityLog.doLog sends Bundle
        // messages without a Runnable, so they arrive in LogHandlerCallback.handleMessage.
        sLogThread = new HandlerThreadWrapper("log", new CapabilityLog.LogHandlerCallback());
        sTestThread = new HandlerThreadWrapper("test");
    }
}
