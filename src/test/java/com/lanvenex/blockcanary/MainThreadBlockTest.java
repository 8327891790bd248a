/*
 * Checks main-looper block reporting with a threshold of 300. A 100 ms message reports nothing. A
 * 600 ms message reports a ui_thread block carrying its cost, stack and CPU rate, after which both
 * a block log and an fps log sit in the log directory.
 */
package com.lanvenex.blockcanary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lanvenex.blockcanary.internal.BlockInfo;
import com.tencent.qqlivetv.capability.TestHost;
import com.tencent.qqlivetv.capability.logic.CapabilityEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A main-looper message over the threshold is reported through CapabilityEntity. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MainThreadBlockTest {

    /**
     * Thread-safe queue, so the test can wait for reports with a timeout.
     */
    private final BlockingQueue<String[]> blocks = new LinkedBlockingQueue<>();

    @Test
    public void mainThreadMessageOverThresholdIsReported() throws Exception {
        // The looper monitor pairs the Printer's lines, so it is installed here, after the host's
        // own set-up messages.
        CapabilityEntity.init(RuntimeEnvironment.getApplication(), "qua", true);
        CapabilityEntity.setBlockCallback((BlockInfo info) -> blocks.add(new String[]{
                String.valueOf(info.timeCost), String.valueOf(info.fpsDroppedCount), info.threadType,
                String.join("\n", info.threadStackEntries), info.toString()}));
        // The JSON config sets the main-thread threshold to 300.
        CapabilityEntity.startMonitor("{\"BLOCK_THRESHOLD_FOR_MAIN_THREAD\":300}", false);

        // 100 is below the 300 threshold, so 600 ms of waiting must bring no report.
        new Handler(Looper.getMainLooper()).post(() -> TestHost.sleep(100));
        assertNull(blocks.poll(600, TimeUnit.MILLISECONDS));

        new Handler(Looper.getMainLooper()).post(this::blockMainThread);
        TestHost.advanceWhileSleeping(600);
        String[] block = blocks.poll(5, TimeUnit.SECONDS);
        assertNotNull(block);
        long timeCost = Long.parseLong(block[0]);
        // The bounds leave slack around the 600 ms sleep for dispatch and scheduling.
        assertTrue(String.valueOf(timeCost), timeCost >= 550 && timeCost < 1500);
        // Main-thread reports carry -1 where GL reports carry a dropped-frame count.
        assertEquals("-1", block[1]);
        assertEquals("ui_thread", block[2]);
        assertTrue(block[3], block[3].contains("blockMainThread"));
        // (?s) lets .* cross line ends. The cpu-rate line must hold at least one cpu and app
        // figure, which CpuSampler only records from its second reading.
        assertTrue(block[4], block[4].matches("(?s).*cpu-rate = [^\r\n]*cpu:\\d+% app:\\d+%.*"));

        // Gives the log writes time to finish before the directory is listed.
        Thread.sleep(300);
        File dir = new File(BlockCanaryInternals.getPath());
        File[] blockLogs = dir.listFiles((d, name) -> name.startsWith("block-"));
        // Exactly one block log, so the 100 ms message wrote none.
        assertEquals(1, blockLogs.length);
        assertTrue(new String(Files.readAllBytes(blockLogs[0].toPath())).contains("thread-type = ui_thread"));
        File[] fpsLogs = dir.listFiles((d, name) -> name.startsWith("fps-"));
        assertTrue(new String(Files.readAllBytes(fpsLogs[0].toPath())).contains("Record block: time_cost: "));
    }

    private void blockMainThread() {
        TestHost.sleep(600);
    }
}
