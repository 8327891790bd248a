/*
 * A logging front end whose v/d/i/w/e calls never print on the calling thread. doLog packs the
 * tag, level, message, throwable and caller frame into a Bundle and sends it to the log thread
 * from HandlerThreadFactory. That thread's LogHandlerCallback unpacks the Bundle and calls
 * doLogWithILog. doLogWithILog forwards to a sink set through setILog if there is one; otherwise
 * it prints through android.util.Log with a file:method:line prefix. All records pass through one
 * handler queue, so they are printed in the order they reach it.
 */
package com.tencent.qqlivetv.capability.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.qqlivetv.capability.thread.HandlerThreadFactory;

/**
 * capability log encapsulate
 */
public final class CapabilityLog {

    public static final String DEFAULT_TAG = "CapabilityLog";

    /**
     * OPEN is a compile-time constant true, so both if (OPEN) checks always pass.
     */
    private static final boolean OPEN = true;
    /**
     * These level codes travel in the Bundle under "level". Only 0 to 4 are printed; any other
     * value falls to the default branch and is dropped.
     */
    private static final int D = 0;
    private static final int E = 1;
    private static final int I = 2;
    private static final int V = 3;
    private static final int W = 4;

    private CapabilityLog() {
    }

    /**
     * The one-argument forms log under DEFAULT_TAG.
     */
    public static void v(String msg) {
        v(DEFAULT_TAG, msg);
    }

    public static void v(String tag, String msg) {
        doLog(tag, V, msg, null);
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        doLog(tag, D, msg, null);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        doLog(tag, I, msg, null);
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        doLog(tag, W, msg, null);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        doLog(tag, E, msg, null);
    }

    private static void doLog(String tag, int type, String msg, Throwable tr) {
        if (OPEN) {
            // obtainMessage reuses a pooled Message already targeted at the log handler, so
            // sendMessage delivers it to LogHandlerCallback.
            Message message = HandlerThreadFactory.getLogThreadHandler().obtainMessage();
            Bundle data = new Bundle();
            data.putString("tag", tag);
            data.putInt("level", type);
            data.putString("msg", msg);
            data.putSerializable("throwable", tr);
            // The caller's frame is taken here, as the log thread's own stack no longer holds it.
            data.putSerializable("caller", new Throwable().getStackTrace()[2]);
            message.setData(data);

            HandlerThreadFactory.getLogThreadHandler().sendMessage(message);
        }
    }

    private static ICapabilityLog mILog = null;

    /**
     * Passing null sends later records back to doLogDefault.
     */
    public static void setILog(ICapabilityLog iLog) {
        mILog = iLog;
    }

    private static void doLogWithILog(String tag, int level, String msg, Throwable tr, StackTraceElement caller) {
        if (mILog != null) {
            switch (level) {
                case E:
                case W:
                    mILog.e(tag, msg);
                    break;
                case D:
                case I:
                case V:
                    mILog.i(tag, msg);
                    break;
                default:
                    break;
            }
        } else {
            doLogDefault(tag, level, msg, tr, caller);
        }
    }

    private static void doLogDefault(String tag, int level, String msg, Throwable tr, StackTraceElement caller) {
        if (OPEN) {
            final String FILE_SUFFIX = ".java";
            String fileName = caller.getFileName();
            String methodName = caller.getMethodName();
            int lineNumber = caller.getLineNumber();
            // This strips ".java" so that "Foo.java" becomes "Foo". getFileName can return null,
            // in which case the prefix shows "null".
            if (fileName != null && fileName.contains(FILE_SUFFIX)) {
                fileName = fileName.replace(FILE_SUFFIX, "");
            }
            msg = String.format("[%s: %s: %d]%s", fileName, methodName, lineNumber, msg);
            switch (level) {
                case E:
                    if (tr == null) {
                        Log.e(tag, msg);
                    } else {
                        Log.e(tag, msg, tr);
                    }
                    break;
                case W:
                    if (tr == null) {
                        Log.w(tag, msg);
                    } else {
                        Log.w(tag, msg, tr);
                    }
                    break;
                case D:
                    if (tr == null) {
                        Log.d(tag, msg);
                    } else {
                        Log.d(tag, msg, tr);
                    }
                    break;
                case I:
                    if (tr == null) {
                        Log.i(tag, msg);
                    } else {
                        Log.i(tag, msg, tr);
                    }
                    break;
                case V:
                    if (tr == null) {
                        Log.v(tag, msg);
                    } else {
                        Log.v(tag, msg, tr);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the log thread, and returning true marks the message as handled. A missing "level"
     * key reads as 0, which is D.
     */
    public static class LogHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle data = msg.getData();
            String tag = data.getString("tag");
            int level = data.getInt("level");
            String message = data.getString("msg");
            Throwable tr = (Throwable) data.getSerializable("throwable");
            doLogWithILog(tag, level, message, tr, (StackTraceElement) data.getSerializable("caller"));
            return true;
        }
    }
}
