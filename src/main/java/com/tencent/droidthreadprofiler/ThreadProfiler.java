/*
 * Loads the hookdump native library once per process and can install a native hook that records
 * thread creation into a log file and reports events to a caller's callback. The init overloads
 * all funnel into the File-based one, which sets a process-wide flag. Every query and debug method
 * checks that flag and returns 0, an empty string or null until init has run. The default log file
 * is named from the external files directory, the process name and the current time.
 */
package com.tencent.droidthreadprofiler;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadProfiler {

    static final String TAG = "ThreadProfiler";
    /**
     * True once init has passed its guard, whether or not the hook was installed; the public
     * getters check it before calling into native code.
     */
    private static final AtomicBoolean sIsInitialized = new AtomicBoolean();
    /**
     * Assigned only when init runs with isHook true, so it stays null if the hook was skipped.
     */
    private static File sLogFilePath;

    public ThreadProfiler() {
    }

    /**
     * 初始化，使用defaultLogFileDir下以进程名和时间命名的txt文件作为log文件，hook线程创建方法
     *
     * @param context
     */
    public static boolean init(@NonNull Context context) {
        return init(context, null, true);
    }

    /**
     * 初始化
     *
     * @param context context
     * @param isHook  标志位 是否打开hook线程
     */
    public static boolean init(@NonNull Context context, @Nullable ThreadCreationCallback threadCreationCallback, boolean isHook) {
        // For a process named com.example:remote this gives a path like
        // <dir>/com.example@remote_log_<millis>.txt, where <dir> comes from getDefaultLogFileDir.
        return init(threadCreationCallback, new File(getDumpFilePrefix(context) + "_log_" + System.currentTimeMillis() + ".txt"), isHook);
    }

    /**
     * 初始化
     *
     * @param dumpFile 输出文件
     * @param isHook   标志位 是否打开hook
     */
    public static boolean init(@Nullable ThreadCreationCallback threadCreationCallback,
            @NonNull File dumpFile,
            boolean isHook) {
        // Only one init per process. A second call throws even if the first one skipped the hook.
        // The flag is set before the library loads and cleared again if it fails to load.
        if (!sIsInitialized.compareAndSet(false, true)) {
            throw new IllegalStateException("already inited");
        }

        try {
            System.loadLibrary("hookdump");
        } catch (UnsatisfiedLinkError e) {
            sIsInitialized.set(false);
            throw e;
        }
        boolean result = true;
        if (isHook) {
            sLogFilePath = dumpFile;
            // The helper is created only when a callback was given, otherwise the native side
            // receives null. The native boolean result becomes init's return value.
            result = _doHook(dumpFile.getAbsolutePath(), threadCreationCallback != null ? new ThreadCreationCallbackHelper(threadCreationCallback) : null);
        }
        return result;
    }

    /**
     * 获取当前线程数目
     */
    public static int getRunningThreadCount() {
        return sIsInitialized.get() ? _getThreadsCount() : 0;
    }

    /**
     * 获取创建线程的调用栈字符串
     */
    public static String getThreadsCreateStack() {
        // The native call returns raw bytes, which are decoded here with the platform default
        // charset.
        return sIsInitialized.get() ? new String(_getThreadsCreateStack()) : "";
    }

    /**
     * 获取当前使用的log文件路径
     * @return 如果未初始化或者未hook，返回null；否则返回log文件路径
     */
    @Nullable
    public static File getLogFilePath() {
        return sIsInitialized.get() ? sLogFilePath : null;
    }

    /**
     * 获取默认log文件所在文件夹
     *
     * @param context
     */
    public static File getDefaultLogFileDir(@NonNull Context context) {
        File externalFilesDir = context.getExternalFilesDir("thread_profiler_log");
        if (externalFilesDir == null) {
            // getExternalFilesDir returns null when external storage is not available, so this
            // falls back to a thread_log folder at the root of external storage.
            externalFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "thread_log");
        }
        return externalFilesDir;
    }

    /**
     * 获取进程名用来命名该进程中dump的线程log文件
     *
     * @param context
     */
    private static String getDumpFilePrefix(@NonNull Context context) {
        File path = getDefaultLogFileDir(context);
        // Colons, which separate the package from a sub-process name, are replaced with '@' before
        // the name is used in the file name.
        return path.getAbsolutePath() + File.separator + myProcessName(context).replace(':', '@');
    }

    private static String myProcessName(Context context) {
        // /proc/<pid>/cmdline holds the process name, ended by a NUL byte.
        String cmd = "/proc/" + android.os.Process.myPid() + "/cmdline";

        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(cmd));
            // Only the first line is read, and it is cut at the first NUL so that just the process
            // name is left.
            return r.readLine().split("\0")[0];
        } catch (final IOException ignore) {
            closeSilently(r);

            // 读取cmdline失败时从正在运行的进程列表中查找
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager
                    .getRunningAppProcesses();
            if (processInfos != null) {
                for (ActivityManager.RunningAppProcessInfo proc : processInfos) {
                    if (proc != null && proc.pid == pid) {
                        return proc.processName;
                    }
                }
            }
            // Reached when cmdline could not be read and no running process matched this pid.
            return null;
        } finally {
            closeSilently(r);
        }
    }

    /**
     * Close failures are swallowed. Both the catch path and the finally block call this, so a
     * reader may be closed twice.
     */
    private static void closeSilently(final Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (final IOException ignore) {
            // ignore exception
        }
    }

    /**
     * 调试用的分配内存接口，不应显式调用
     * @param count 分配大小
     */
    public static void doMemoryTestBlockInitImpl(int count) {
        // These are debug entry points into native memory tests; like the other queries, they do
        // nothing or return 0 until init has run.
        if (sIsInitialized.get()) {
            _doMemoryTestBlockInit(count);
        }
    }

    /**
     * 调试用的分配内存接口，不应显式调用
     */
    public static int doMemoryTestImpl(int command, int threadCount) {
        return sIsInitialized.get() ? _doMemoryTest(command, threadCount) : 0;
    }

    /**
     * dump native调用栈
     */
    public static String dumpNativeStack() {
        return sIsInitialized.get() ? _dumpNativeStack() : "";
    }

    private static native boolean _doHook(String filePath, ThreadCreationCallbackHelper threadCreationCallbackHelper);
    private static native String _dumpNativeStack();
    private static native int _doMemoryTest(int command, int threadCount);
    private static native void _doMemoryTestBlockInit(int count);
    private static native int _getThreadsCount();
    private static native byte[] _getThreadsCreateStack();
}
