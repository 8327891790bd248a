/*
 * Checks that in debug mode the thread profiler writes its hook log beside the block logs and the
 * memory test allocates and frees blocks on the test thread. Memory is read as VmRSS from
 * /proc/self/status, so the test needs Linux, and each assertion allows a margin for unrelated
 * allocation. The ramp is driven by advancing the clock 2 s at a time on the test-thread handler.
 * Its state is read by reflection from CapabilityManager's mMemTestStatus.
 */
package com.tencent.qqlivetv.capability.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvenex.blockcanary.BlockCanaryInternals;
import com.tencent.droidthreadprofiler.ThreadProfiler;
import com.tencent.qqlivetv.capability.TestHost;
import com.tencent.qqlivetv.capability.model.CapabilityManager;
import com.tencent.qqlivetv.capability.thread.HandlerThreadFactory;
import com.tencent.qqlivetv.capability.util.MemoryTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The profiler starts with the monitor, and the memory test runs on it. */
@RunWith(RobolectricTestRunner.class)
public class DebugMemoryTest {

    @Test
    public void memoryBlocksAndRampRunOnTheProfiler() throws Exception {
        CapabilityEntity.init(RuntimeEnvironment.getApplication(), "qua", true);
        CapabilityEntity.startMonitor("{\"FPS_VARIANCE_CALCULATE_THRESHOLD\":1000}", true);
        File hookLog = ThreadProfiler.getLogFilePath();
        assertEquals(BlockCanaryInternals.detectedBlockDirectory(), hookLog.getParentFile());
        assertTrue(hookLog.getName(), hookLog.getName().matches("hook-.*\\.log"));

        long before = residentKb();
        CapabilityEntity.addMemoryBlock(100);
        // The allocation happens on the test thread, so the resident size is read only after that
        // handler has drained.
        TestHost.await(HandlerThreadFactory.getTestThreadHandler());
        long added = residentKb();
        // The margin is 90 × 1024 KB, about 90 MB, for a block of 100.
        assertTrue(before + " -> " + added, added - before > 90 * 1024);
        CapabilityEntity.deleteMemoryBlock();
        TestHost.await(HandlerThreadFactory.getTestThreadHandler());
        assertTrue(added + " -> " + residentKb(), added - residentKb() > 90 * 1024);

        // The ramp adds a block every 2 s and reports ACTION_INCREMENT, shown in the FPS log ...
        CapabilityEntity.startRecord();
        long rampStart = residentKb();
        ramp(40);
        assertTrue(rampStart + " -> " + residentKb(), residentKb() - rampStart > 30 * 1024);
        // One frame with the GL thread active, then a 1 s advance on the main handler, closes an
        // FPS window. Waiting on the write-log handler flushes it to the fps- file before it is
        // read.
        CapabilityEntity.setGLThreadState(true);
        CapabilityEntity.onDrawFrame(60, 1);
        TestHost.awaitFrames();
        TestHost.advance(1000, HandlerThreadFactory.getMainThreadHandler());
        TestHost.await(HandlerThreadFactory.getWriteLogThreadHandler());
        assertTrue(fpsLog(), fpsLog().contains("action: 1"));

        // ... reports ACTION_STOP at 300 blocks, and ACTION_DIMINISHED 300 s later, then frees one
        // block every 2 s.
        ramp(261);
        assertEquals(MemoryTest.ACTION_STOP, memoryTestStatus());
        long full = residentKb();
        assertTrue(rampStart + " -> " + full, full - rampStart > 280 * 1024);

        // Stopped and started again in that pause, it frees its blocks, grows from empty and
        // doesn't switch to shrinking.
        CapabilityEntity.stopRecord();
        CapabilityEntity.startRecord();
        // This 300 s advance is where the previous run would have started shrinking. The status
        // staying ACTION_INCREMENT and the drop of over 280 MB show that the restart freed the old
        // blocks and reset the ramp.
        TestHost.advance(300_000, HandlerThreadFactory.getTestThreadHandler());
        assertEquals(MemoryTest.ACTION_INCREMENT, memoryTestStatus());
        assertTrue(full + " -> " + residentKb(), full - residentKb() > 280 * 1024);
        ramp(300);
        assertEquals(MemoryTest.ACTION_STOP, memoryTestStatus());
        // After another 300 blocks, a single 300,000 ms advance switches the ramp to shrinking.
        TestHost.advance(300_000, HandlerThreadFactory.getTestThreadHandler());
        assertEquals(MemoryTest.ACTION_DIMINISHED, memoryTestStatus());
        // Fifty 2 s steps free about fifty blocks, checked against a 40 MB margin.
        ramp(50);
        long diminished = residentKb();
        assertTrue(full + " -> " + diminished, full - diminished > 40 * 1024);

        // Stopping frees what the ramp holds, and the ramp stays halted.
        CapabilityEntity.stopRecord();
        TestHost.await(HandlerThreadFactory.getTestThreadHandler());
        long stopped = residentKb();
        assertTrue(diminished + " -> " + stopped, diminished - stopped > 200 * 1024);
        ramp(40);
        // The 15 MB tolerance allows for unrelated allocation while showing that the ramp no
        // longer grows.
        assertTrue(stopped + " -> " + residentKb(), Math.abs(residentKb() - stopped) < 15 * 1024);

        // Outside debug the memory test is ignored.
        CapabilityEntity.init(RuntimeEnvironment.getApplication(), "qua", false);
        CapabilityEntity.addMemoryBlock(100);
        TestHost.await(HandlerThreadFactory.getTestThreadHandler());
        assertTrue(Math.abs(residentKb() - stopped) < 15 * 1024);
    }

    private static void ramp(int steps) {
        for (int i = 0; i < steps; i++) {
            // Each step waits for the test thread, so the work that fell due finishes before the
            // clock moves again.
            TestHost.advance(2000, HandlerThreadFactory.getTestThreadHandler());
        }
    }

    private static int memoryTestStatus() {
        return ReflectionHelpers.getField(CapabilityManager.getInstance(), "mMemTestStatus");
    }

    private static String fpsLog() throws Exception {
        StringBuilder text = new StringBuilder();
        for (File file : BlockCanaryInternals.getLogFiles()) {
            // Only the fps- logs are joined; other block log files are skipped.
            if (file.getName().startsWith("fps-")) {
                text.append(new String(Files.readAllBytes(file.toPath())));
            }
        }
        return text.toString();
    }

    private static long residentKb() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("VmRSS:")) {
                // All non-digits are stripped, so "VmRSS:   12345 kB" yields 12345.
                return Long.parseLong(line.replaceAll("\\D", ""));
            }
        }
        throw new IllegalStateException("no VmRSS");
    }
}
