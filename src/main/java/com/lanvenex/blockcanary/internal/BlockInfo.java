/*
 * Collects one block's measurements into a reusable object. newInstance takes one from a static
 * free list (or allocates it) and fills in the device figures, and the fluent setters add timing,
 * drop count, CPU rate and stacks. flushString renders the fields as key = value lines, and
 * recycle clears the object and returns it to the list. Pool access is guarded by sPoolSync, so
 * instances can be taken and returned from any thread.
 */
package com.lanvenex.blockcanary.internal;

import com.lanvenex.blockcanary.BlockCanaryInternals;
import com.lanvenex.blockcanary.log.LogWriter;
import com.tencent.qqlivetv.capability.util.DataUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One block report: its times, the device's CPU and memory, the recent CPU rate and the stacks
 * sampled during the block. Pooled like CapabilityLevel; memory is in KB.
 */
public class BlockInfo {

    private static final String SEPARATOR = "\r\n";
    private static final String KV = " = ";
    /**
     * Applied to a Long, this treats the value as epoch milliseconds, so start and end render as
     * wall-clock times only when they are such.
     */
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public int cpuCoreNum;
    public long totalMemory;
    public long freeMemory;
    public long timeCost;
    public long threadTimeCost;
    public long timeStart;
    public long timeEnd;
    public int fpsDroppedCount;
    public String threadType;
    public String cpuRateInfo;
    public ArrayList<String> threadStackEntries = new ArrayList<>();

    private StringBuilder mText = new StringBuilder();

    /**
     * Link in the free list; it is non-null only while the instance sits in the pool.
     */
    BlockInfo next;

    private static BlockInfo sPool;

    private static final Object sPoolSync = new Object();

    /**
     * Counts pooled instances so the list never grows past MAX_POOL_SIZE.
     */
    private static int sPoolSize = 0;

    private static final int MAX_POOL_SIZE = 50;

    /**
     * Hands out a pooled or new instance with the device's CPU and memory figures filled in.
     */
    public static BlockInfo newInstance() {
        BlockInfo blockInfo = null;
        synchronized (sPoolSync) {
            // Pop the head; clearing next stops the handed-out object from keeping the rest of the
            // list reachable.
            if (sPool != null) {
                blockInfo = sPool;
                sPool = blockInfo.next;
                blockInfo.next = null;
                sPoolSize--;
            }
        }
        if (blockInfo == null) {
            blockInfo = new BlockInfo();
        }
        // These are filled on every hand-out, pooled or new, because recycle zeroed them.
        blockInfo.cpuCoreNum = DataUtil.getCPUNumCores();
        blockInfo.totalMemory = DataUtil.getTotalMemory();
        blockInfo.freeMemory = getFreeMemory();
        return blockInfo;
    }

    public BlockInfo setMainThreadTimeCost(long realTimeStart, long realTimeEnd, long threadTimeStart, long threadTimeEnd) {
        // For example, wall times 1000 to 1650 and thread times 200 to 260 give timeCost 650 and
        // threadTimeCost 60.
        timeCost = realTimeEnd - realTimeStart;
        threadTimeCost = threadTimeEnd - threadTimeStart;
        timeStart = realTimeStart;
        timeEnd = realTimeEnd;
        return this;
    }

    public BlockInfo setFPSDroppedCount(int droppedCount) {
        fpsDroppedCount = droppedCount;
        return this;
    }

    public BlockInfo setRecentCpuRate(String cpuRateInfo) {
        this.cpuRateInfo = cpuRateInfo;
        return this;
    }

    public BlockInfo setThreadStackEntries(ArrayList<String> threadStackEntries) {
        // Stores the caller's list itself, not a copy.
        this.threadStackEntries = threadStackEntries;
        return this;
    }

    /**
     * Builds the readable text of all fields, stack entries last; toString returns it.
     */
    public BlockInfo flushString() {
        // Clearing first lets a reused instance rebuild its text without the previous report's
        // lines.
        mText.setLength(0);
        mText.append("qua").append(KV).append(BlockCanaryInternals.getContext().provideQualifier()).append(SEPARATOR);
        mText.append("thread-type").append(KV).append(threadType).append(SEPARATOR);
        mText.append("cpu-core").append(KV).append(cpuCoreNum).append(SEPARATOR);
        mText.append("total-mem").append(KV).append(totalMemory).append(SEPARATOR);
        mText.append("free-mem").append(KV).append(freeMemory).append(SEPARATOR);
        mText.append("time").append(KV).append(timeCost).append(SEPARATOR);
        mText.append("thread-time").append(KV).append(threadTimeCost).append(SEPARATOR);
        mText.append("time-start").append(KV).append(TIME_FORMATTER.format(timeStart)).append(SEPARATOR);
        mText.append("time-end").append(KV).append(TIME_FORMATTER.format(timeEnd)).append(SEPARATOR);
        mText.append("fps-dropped").append(KV).append(fpsDroppedCount).append(SEPARATOR);
        mText.append("cpu-rate").append(KV).append(cpuRateInfo).append(SEPARATOR);
        // The stack key has an empty value; each entry follows on its own CRLF-ended line.
        mText.append("stack").append(KV).append(SEPARATOR);
        for (String entry : threadStackEntries) {
            mText.append(entry).append(SEPARATOR);
        }
        return this;
    }

    @Override
    public String toString() {
        // Empty until flushString runs, and empty again after recycle.
        return mText.toString();
    }

    /**
     * Fields are reset before pooling; the caller must stop using the object.
     */
    public void recycle() {
        cpuCoreNum = 0;
        totalMemory = 0;
        freeMemory = 0;
        timeCost = 0;
        threadTimeCost = 0;
        timeStart = 0;
        timeEnd = 0;
        fpsDroppedCount = 0;
        threadType = null;
        cpuRateInfo = null;
        // A new list instead of clear(), because the field may hold a list passed to
        // setThreadStackEntries that the caller still references.
        threadStackEntries = new ArrayList<>();
        mText.setLength(0);

        synchronized (sPoolSync) {
            // When the pool already holds 50, this instance is not kept and is left to the garbage
            // collector.
            if (sPoolSize < MAX_POOL_SIZE) {
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    /**
     * The MemFree line of /proc/meminfo, in KB; 0 when it can't be read.
     */
    private static long getFreeMemory() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemFree:")) {
                    // A line such as "MemFree:  123456 kB" splits on whitespace into MemFree:,
                    // 123456 and kB, so index 1 is the number.
                    return Long.parseLong(line.split("\\s+")[1]);
                }
            }
        } catch (Exception e) {
            // Read or parse failures print their stack trace and fall through to the 0 result.
            e.printStackTrace();
        } finally {
            LogWriter.closeSafely(reader);
        }
        return 0;
    }
}
