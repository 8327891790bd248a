/*
 * Drives the library end to end as a host app would, printing what comes back rather than
 * asserting it. The instrumentation-test looper mode gives the main looper its own thread, so a
 * message posted to it runs while the test thread sleeps. The order is: init in debug mode,
 * register the block and report callbacks, then start monitoring with a JSON policy. Next it
 * produces one slow main-thread message and a stream of GL frames. Last it queries the levels,
 * detail info, the profiler's thread count and the block log files.
 */
package com.tencent.qqlivetv.capability;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvenex.blockcanary.BlockCanaryInternals;
import com.lanvenex.blockcanary.internal.BlockInfo;
import com.tencent.droidthreadprofiler.ThreadProfiler;
import com.tencent.qqlivetv.capability.logic.CapabilityEntity;
import com.tencent.qqlivetv.capability.logic.DetailInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host app: sets the library up, feeds it frames and a slow main-thread message, and
 * prints what it hands back. Run with: mvn -q test -Dtest=CapabilityExample
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CapabilityExample {

    /**
     * Nominal frame spacing, about 60 frames a second.
     */
    private static final long FRAME_MILLIS = 16;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CapabilityEntity.init(context, "example-qua", true);
        CapabilityEntity.setBlockCallback((BlockInfo info) -> {
            String text = info.toString();
            // Keeps only the summary before "stack = ", with CRLF breaks turned into commas, and
            // counts the stack samples instead of printing them.
            System.out.println("block: " + text.substring(0, text.indexOf("stack = ")).replace("\r\n", ", ")
                    + info.threadStackEntries.size() + " stack samples");
        });
        CapabilityEntity.setReportListener(logList -> System.out.println("report: " + logList));
        CapabilityEntity.startMonitor("{\"FPS_VARIANCE_CALCULATE_THRESHOLD\":1000,\"EVENT_REPORT_THRESHOLD\":2000,"
                + "\"BLOCK_THRESHOLD_FOR_MAIN_THREAD\":500}", true);

        // A main-thread message slower than the 500 ms threshold, while the app's clock moves on.
        new Handler(Looper.getMainLooper()).post(() -> TestHost.sleep(700));
        // The 900 ms of clock movement covers the 700 ms sleep on the main thread, so the sampler
        // sees the message outlast the 500 ms threshold while it is still running.
        TestHost.advanceWhileSleeping(900);

        // The app's render thread: a frame every 16 ms for 4 s, with the clock moving along, and
        // one stall of 400 ms.
        Thread glThread = new Thread(() -> {
            long frameTime = 0;
            for (int frame = 0; frame < 250; frame++) {
                // Frame 101 waits 400 ms instead of 16, so the run lasts 249 × 16 + 400 = 4384 ms.
                long gap = frame == 101 ? 400 : FRAME_MILLIS;
                TestHost.advanceWhileSleeping(gap);
                // Timestamps are accumulated in nanoseconds from the same gaps the clock moved by,
                // so a 16 ms gap adds 16,000,000.
                frameTime += TimeUnit.MILLISECONDS.toNanos(gap);
                // Every tenth frame reports 40 fps and the rest 60, so the FPS windows show some
                // variance.
                CapabilityEntity.onDrawFrame(frame % 10 == 0 ? 40 : 60, frameTime);
            }
        }, "example-gl");
        // The thread is registered and marked active before it starts, and marked inactive only
        // after join, so every frame it draws falls inside the active period.
        CapabilityEntity.setGLThread(glThread);
        CapabilityEntity.setGLThreadState(true);
        glThread.start();
        glThread.join();
        CapabilityEntity.setGLThreadState(false);

        CapabilityEntity.addMemoryBlock(20);
        CapabilityEntity.deleteMemoryBlock();
        // Gives the library's threads time to handle the block allocation and release before the
        // queries below.
        TestHost.sleep(300);

        System.out.println("dev_level: " + CapabilityEntity.getLevel(context, "dev_level")
                + ", dev_level_static: " + CapabilityEntity.getLevel(context, "dev_level_static")
                + ", pic_level: " + CapabilityEntity.getLevel(context, "pic_level"));
        DetailInfo detailInfo = CapabilityEntity.getDetailInfo(context, "");
        System.out.println("detail info for an empty key: " + detailInfo.ret + " " + detailInfo.msg);
        System.out.println("running threads: " + ThreadProfiler.getRunningThreadCount());
        for (File file : BlockCanaryInternals.getLogFiles()) {
            System.out.println("log file: " + file.getName() + " (" + file.length() + " bytes)");
        }
    }
}
