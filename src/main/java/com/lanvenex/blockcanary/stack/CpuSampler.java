/*
 * Measures CPU use between consecutive samples. Each doSample reads the cumulative tick counters
 * and compares them with the values kept from the previous sample. It records one line of
 * percentages in a ten-entry map, which getCpuRateInfo renders.
 */
package com.lanvenex.blockcanary.stack;

import com.lanvenex.blockcanary.log.LogWriter;
import com.tencent.qqlivetv.capability.util.CapabilityLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Samples the device's CPU time from /proc/stat and this process's from /proc/self/stat. Each
 * sample after the first records the usage since the previous one.
 */
public class CpuSampler extends AbstractSampler {

    private static final String TAG = "CpuSampler";
    private static final int MAX_ENTRY_COUNT = 10;

    /**
     * Guarded by its own monitor, because the timer thread writes to it while getCpuRateInfo may
     * read it from another thread.
     */
    private final LinkedHashMap<Long, String> mCpuInfoEntries = new LinkedHashMap<>();
    /**
     * Cumulative counters from the previous sample; mTotalLast stays zero until a sample has been
     * taken, which is how the first sample is recognised.
     */
    private long mUserLast = 0;
    private long mSystemLast = 0;
    private long mIdleLast = 0;
    private long mIoWaitLast = 0;
    private long mTotalLast = 0;
    private long mAppCpuTimeLast = 0;

    public CpuSampler(long sampleInterval, long sampleDelay) {
        super(sampleInterval, sampleDelay);
    }

    /**
     * The recent samples, oldest first, a line each.
     */
    public String getCpuRateInfo() {
        StringBuilder sb = new StringBuilder();
        synchronized (mCpuInfoEntries) {
            for (Map.Entry<Long, String> entry : mCpuInfoEntries.entrySet()) {
                sb.append(TIME_FORMATTER.format(entry.getKey())).append(' ').append(entry.getValue()).append(SEPARATOR);
            }
        }
        return sb.toString();
    }

    @Override
    void doSample() {
        try {
            // "cpu  user nice system idle iowait irq softirq ..."
            String[] cpu = readFirstLine("/proc/stat").split("\\s+");
            // The fields after "pid (comm) " start with the state; utime and stime are the 12th
            // and 13th of them.
            String selfStat = readFirstLine("/proc/self/stat");
            String[] app = selfStat.substring(selfStat.lastIndexOf(')') + 2).split("\\s+");

            long user = Long.parseLong(cpu[1]);
            long system = Long.parseLong(cpu[3]);
            long idle = Long.parseLong(cpu[4]);
            long ioWait = Long.parseLong(cpu[5]);
            long total = 0;
            // Sums every numeric field from user onward, so total covers all states, idle and
            // iowait included.
            for (int i = 1; i < cpu.length; i++) {
                total += Long.parseLong(cpu[i]);
            }
            long appCpuTime = Long.parseLong(app[11]) + Long.parseLong(app[12]);

            // For example, totals 10000 then 11000 give totalTime 1000; idle 6000 then 6600 gives
            // cpu (1000 - 600) * 100 / 1000 = 40%, and an app delta of 150 gives app 15%.
            long totalTime = total - mTotalLast;
            // Skips the first sample, and also a zero or negative delta, which would divide by
            // zero or give negative rates.
            if (mTotalLast != 0 && totalTime > 0) {
                // Integer division truncates, so each figure is a whole percent rounded down.
                String info = "cpu:" + ((totalTime - (idle - mIdleLast)) * 100L / totalTime) + "% "
                        + "app:" + ((appCpuTime - mAppCpuTimeLast) * 100L / totalTime) + "% "
                        + "[user:" + ((user - mUserLast) * 100L / totalTime) + "% "
                        + "system:" + ((system - mSystemLast) * 100L / totalTime) + "% "
                        + "ioWait:" + ((ioWait - mIoWaitLast) * 100L / totalTime) + "%]";
                record(mCpuInfoEntries, MAX_ENTRY_COUNT, info);
            }
            // Saved even when nothing was recorded, so the next sample has a baseline; the values
            // also survive stop and start.
            mUserLast = user;
            mSystemLast = system;
            mIdleLast = idle;
            mIoWaitLast = ioWait;
            mTotalLast = total;
            mAppCpuTimeLast = appCpuTime;
        } catch (Exception e) {
            // Any read or parse failure skips this sample and leaves the saved baseline unchanged.
            CapabilityLog.e(TAG, "doSample: " + e);
        }
    }

    private static String readFirstLine(String path) throws Exception {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path), 1000);
            String line = reader.readLine();
            // An empty file yields an empty string, so the parse in doSample throws and that
            // sample is skipped.
            return line != null ? line : "";
        } finally {
            LogWriter.closeSafely(reader);
        }
    }
}
