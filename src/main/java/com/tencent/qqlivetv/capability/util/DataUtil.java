/*
 * Static helpers that read device and process facts. Total memory in kB and the CPU core count are
 * each cached in a static field after the first positive result. Low-memory state comes from
 * ActivityManager, and the asset config.ini is loaded into a cached Properties. The process-name
 * helpers tell whether this process is the app's main one. Most failures are caught and logged,
 * and the helper then returns a fallback value such as 0, false or the package name instead of
 * throwing.
 */
package com.tencent.qqlivetv.capability.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanvenex.blockcanary.BlockCanaryInternals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * data util
 */
public class DataUtil {

    /**
     * Filled by isLowMemory from the first non-null context it receives, then reused.
     */
    private static ActivityManager sActivityManager = null;

    private static Properties cfgProperties = null;

    /**
     * Kept in kB. A value of 0 means not yet found, so a failed lookup is retried on the next
     * call.
     */
    private static long sTotalMemory = 0;

    /**
     * A value of 0 means not yet counted, so a failed count is retried on the next call.
     */
    private static int sCpuNum = 0;

    /**
     * Passed as the Integer argument of the reflective decrypt call in getProperties.
     */
    public static final int EXCUTE_BOTH_CRYPT = 1;
    private static int mCryptValue = EXCUTE_BOTH_CRYPT;

    private static final String TAG = "DataUtil";

    public static long getTotalMemory() {
        if (sTotalMemory > 0) {
            return sTotalMemory;
        }

        String procFile = "/proc/meminfo";
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(procFile);
            bufferedReader = new BufferedReader(fileReader, 8192);
            // The first line of /proc/meminfo has the form "MemTotal: 2048000 kB". Splitting on
            // whitespace gives "MemTotal:", "2048000" and "kB", and fields[1] is read as
            // kilobytes.
            String line = bufferedReader.readLine();
            if (!TextUtils.isEmpty(line)) {
                String[] fields = line.split("\\s+");
                if (fields.length >= 2 && !TextUtils.isEmpty(fields[1])) {
                    // Non-numeric text makes Long.valueOf throw NumberFormatException, which is
                    // caught below and leaves the cache at 0.
                    sTotalMemory = Long.valueOf(fields[1]);
                }
            }
        } catch (Exception e) {
            CapabilityLog.e(TAG, "getTotalMemory Exception: " + e.toString());
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                CapabilityLog.e(TAG, "getTotalMemory close IOException: " + e.toString());
            }
        }
        // Fallback when the /proc read gave nothing. MemoryInfo.totalMem is in bytes, so dividing
        // by 1024 keeps the kB unit; for example, 2147483648 bytes becomes 2097152. Below API 16
        // this branch does nothing and 0 is returned.
        if (sTotalMemory <= 0) {
            Context context = BlockCanaryInternals.getContext().provideContext();
            if (context != null) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        am.getMemoryInfo(mi);
                        sTotalMemory = mi.totalMem / 1024;
                    }
                }
            }
        }
        return sTotalMemory;
    }

    public static int getCPUNumCores() {
        if (sCpuNum > 0) {
            return sCpuNum;
        }

        try {
            // Counts the entries here whose names pass CpuFilter, so cpu0 to cpu7 give 8.
            // listFiles returns null when the directory cannot be listed, and then 0 is returned
            // and retried on the next call.
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            if (files == null) {
                return sCpuNum;
            }
            CapabilityLog.d(TAG, "CPU Count: " + files.length);
            sCpuNum = files.length;
        } catch (Exception e) {
            CapabilityLog.e(TAG, "CPU Count: Failed. " + e.toString());
        }

        return sCpuNum;
    }

    /**
     * Returns MemoryInfo.lowMemory, the system's flag for available memory at or below its
     * threshold. A null context returns false without any query.
     */
    public static boolean isLowMemory(Context context) {
        if (context == null) {
            return false;
        }
        CapabilityLog.i(TAG, "isLowMemory start");
        if (sActivityManager == null) {
            sActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        sActivityManager.getMemoryInfo(mi);
        CapabilityLog.i(TAG, "isLowMemory end, isLowMemory: " + mi.lowMemory);
        return mi.lowMemory;
    }

    /**
     * Loads the file once and reuses it, but a null or empty Properties is rebuilt on the next
     * call, so a config.ini that yields no keys is read again each time. The first attempt creates
     * Des3Utils by reflection, calls its decrypt(InputStream, Integer) with the asset stream and
     * mCryptValue, and loads the stream it returns. A missing class or any thrown step leads to
     * the catch below.
     */
    public static Properties getProperties(final Context context) {
        if (cfgProperties == null || cfgProperties.isEmpty()) {
            cfgProperties = new Properties();
            InputStream realIn = null;
            InputStream in = null;
            try {
                in = context.getAssets().open("config.ini");
                Method decrypt = null;
                Object o = null;
                Class C = Class.forName("com.tencent.qqlive.utils.Des3Utils");
                o = C.newInstance();
                decrypt = C.getMethod("decrypt", InputStream.class, Integer.class);
                realIn = (InputStream) decrypt.invoke(o, in, mCryptValue);
                // If load fails partway through, the plain read in the catch adds to the same
                // Properties, so any keys loaded before the failure stay.
                cfgProperties.load(realIn);
            } catch (Exception e) {
                // fall back to reading the config as plain text
                try {
                    // The first stream is closed before in is reassigned, because the finally
                    // block only sees the reopened one.
                    if (in != null) {
                        in.close();
                    }
                    in = context.getAssets().open("config.ini");
                    cfgProperties.load(in);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } finally {
                if (realIn != null) {
                    try {
                        realIn.close();
                    } catch (IOException e) {
                        CapabilityLog.e(TAG, "realIn closed failed");
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        CapabilityLog.e(TAG, "is closed failed");
                    }
                }
            }
        }

        return cfgProperties;
    }

    public static String getProcessName(Context context) {
        // Starts from the package name and replaces it with the name of the running process whose
        // pid matches this one. If the list is null, empty or lacks this pid, or the lookup
        // throws, the package name is returned.
        String processName = context.getPackageName();
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
                if (processInfos != null && processInfos.size() > 0) {
                    for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
                        if (appProcess.pid == pid) {
                            Log.i(TAG, "getCurProcessName processName : " + appProcess.processName);
                            processName = appProcess.processName;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return processName;
    }

    public static boolean isInMainProcess(Context context) {
        String processName = getProcessName(context);
        String packageName = context.getPackageName();
        // For example, "com.example.app" against package "com.example.app" gives true, while
        // "com.example.app:remote" gives false.
        return TextUtils.equals(processName, packageName);
    }

    static class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            //Check if filename is "cpu", followed by a single digit number
            if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                return true;
            }
            return false;
        }
    }
}
