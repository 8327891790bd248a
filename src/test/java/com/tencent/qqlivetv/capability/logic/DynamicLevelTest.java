/*
 * Feeds synthetic frames through onDrawFrame and closes 100 ms FPS windows by advancing the clock
 * on the main-thread handler, then checks the level and the batched reports. Frame timestamps live
 * in frameTime, 16 ms apart, so a jump in them is what the library sees as dropped frames. Block
 * callbacks go into a blocking queue so the test can wait for them. All phases sit in one test
 * because each verdict depends on the windows already counted.
 */
package com.tencent.qqlivetv.capability.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvenex.blockcanary.internal.BlockInfo;
import com.tencent.qqlivetv.capability.TestHost;
import com.tencent.qqlivetv.capability.thread.HandlerThreadFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The dynamic level and the reports, from the frames and blocks of each window. */
@RunWith(RobolectricTestRunner.class)
public class DynamicLevelTest {

    /**
     * Matches FPS_VARIANCE_CALCULATE_THRESHOLD, so with EVENT_REPORT_THRESHOLD 500 each report
     * batches 500 / 100 = 5 windows.
     */
    private static final long WINDOW_MILLIS = 100;
    private static final long FRAME_NANOS = TimeUnit.MILLISECONDS.toNanos(16);

    /**
     * Blocking so that blockWindow can wait for a callback that arrives on another thread.
     */
    private final BlockingQueue<Integer> blocks = new LinkedBlockingQueue<>();
    private final List<List<String>> reports = new ArrayList<>();
    private Context context;
    private long frameTime = 1_000_000_000L;

    private void startMonitor() {
        context = RuntimeEnvironment.getApplication();
        CapabilityEntity.init(context, "qua", false);
        CapabilityEntity.setBlockCallback((BlockInfo info) -> blocks.add(info.fpsDroppedCount));
        // A copy is stored so later changes to the passed list leave the recorded report
        // unchanged.
        CapabilityEntity.setReportListener(logList -> reports.add(new ArrayList<>(logList)));
        CapabilityEntity.startMonitor("{\"FPS_VARIANCE_CALCULATE_THRESHOLD\":" + WINDOW_MILLIS
                + ",\"EVENT_REPORT_THRESHOLD\":500}", false);
        // Frames only count while the GL thread is marked active.
        CapabilityEntity.setGLThreadState(true);
    }

    @Test
    public void windowsAreReportedAndMoveTheLevel() throws Exception {
        startMonitor();
        // Steady windows: reported every EVENT_REPORT_THRESHOLD / FPS_VARIANCE_CALCULATE_THRESHOLD
        // windows, and the level stays where it starts.
        windows(4, 60, 50);
        assertTrue(reports.isEmpty());
        windows(1, 60, 50);
        assertEquals(1, reports.size());
        assertEquals(5, reports.get(0).size());
        for (String report : reports.get(0)) {
            // A 60/50 window averages 55 with deviation 5 and no block rate, while cbt 0 and ccl 0
            // show no block time and level 0.
            assertTrue(report, report.contains("\"caf\":\"55.0\",\"cfd\":\"5.0\",\"cfbr\":\"0.0\""));
            assertTrue(report, report.matches("\\{\"cctt\":\"\\d+\",\"cbt\":\"0\".*\"ccl\":\"0\",\"cclrs\":\"\"}"));
        }
        assertEquals(0, CapabilityEntity.getLevel(context));

        // Low, jittery windows: the first verdict of 2 (after 6 in a row) is skipped once, the
        // second (after 9 more) applies.
        windows(14, 10, 60, 10, 60);
        assertEquals(0, CapabilityEntity.getLevel(context));
        windows(1, 10, 60, 10, 60);
        assertEquals(2, CapabilityEntity.getLevel(context));

        // With no FPS verdict, the block rate decides: three good windows give 0 ...
        windows(2, 60, 60);
        assertEquals(2, CapabilityEntity.getLevel(context));
        windows(1, 60, 60);
        assertEquals(0, CapabilityEntity.getLevel(context));

        // ... and two windows with blocks over 30 % of the window give 2.
        blockWindow();
        assertEquals(0, CapabilityEntity.getLevel(context));
        blockWindow();
        assertEquals(2, CapabilityEntity.getLevel(context));

        // Windows that come while no listener is set are dropped, and the reports go on after.
        CapabilityEntity.setReportListener(null);
        windows(7, 60, 50);
        reports.clear();
        CapabilityEntity.setReportListener(logList -> reports.add(new ArrayList<>(logList)));
        // Exactly one report from these five windows shows that the seven earlier ones were not
        // carried over.
        windows(5, 60, 50);
        assertEquals(1, reports.size());
    }

    /** A window whose frames leave a gap of 20 frames, lasting about 60 ms of the 100 ms window. */
    private void blockWindow() throws Exception {
        drawFrame(60);
        // The real 60 ms pause gives block time. The 20 × 16 = 320 ms jump in frameTime gives the
        // dropped-frame count that reaches the callback.
        TestHost.sleep(60);
        frameTime += 20 * FRAME_NANOS;
        drawFrame(60);
        // Fails through assertNotNull if no block callback arrives within 5 seconds.
        assertNotNull(blocks.poll(5, TimeUnit.SECONDS));
        TestHost.advance(WINDOW_MILLIS, HandlerThreadFactory.getMainThreadHandler());
    }

    private void windows(int count, float... fps) {
        for (int i = 0; i < count; i++) {
            for (float value : fps) {
                drawFrame(value);
            }
            // Moving the clock by one window length closes the window on the main-thread handler.
            TestHost.advance(WINDOW_MILLIS, HandlerThreadFactory.getMainThreadHandler());
        }
    }

    private void drawFrame(float fps) {
        frameTime += FRAME_NANOS;
        CapabilityEntity.onDrawFrame(fps, frameTime);
        // Each frame is processed on the single-thread pool before the next is sent, so frames
        // stay in order.
        TestHost.awaitFrames();
    }
}
