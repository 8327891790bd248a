/*
 * Drives the GL frame monitor from the test thread, registered as the GL thread, with made-up
 * frame timestamps. Evenly spaced frames report nothing, and a long gap reports one gl_thread
 * block with its drop count and the stack sampled during the gap. Frames sent while stopped are
 * ignored, and stopping during a dump halts the GL stack sampler.
 */
package com.lanvenex.blockcanary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvenex.blockcanary.internal.BlockInfo;
import com.tencent.qqlivetv.capability.TestHost;
import com.tencent.qqlivetv.capability.logic.CapabilityEntity;
import com.tencent.qqlivetv.capability.thread.HandlerThreadFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** GL frame drops are reported through CapabilityEntity. */
@RunWith(RobolectricTestRunner.class)
public class GLFrameDropTest {

    /**
     * Spacing of one ordinary frame; every gap below is a whole multiple of it.
     */
    private static final long FRAME_NANOS = TimeUnit.MILLISECONDS.toNanos(17);

    @Test
    public void glFrameGapIsReportedWithItsDropCount() throws Exception {
        BlockingQueue<String[]> blocks = new LinkedBlockingQueue<>();
        CapabilityEntity.init(RuntimeEnvironment.getApplication(), "qua", false);
        CapabilityEntity.setBlockCallback((BlockInfo info) -> blocks.add(new String[]{
                String.valueOf(info.fpsDroppedCount), info.threadType, String.join("\n", info.threadStackEntries)}));
        CapabilityEntity.startMonitor("", false);
        CapabilityEntity.setGLThread(Thread.currentThread());
        CapabilityEntity.setGLThreadState(true);
        long frame = 1_000_000_000L;
        for (int i = 0; i < 3; i++) {
            frame += FRAME_NANOS;
            drawFrame(frame);
        }
        // Three frames one interval apart give no report within 100 ms.
        assertNull(blocks.poll(100, TimeUnit.MILLISECONDS));

        // The test thread is busy in advanceWhileSleeping when the GL stack sampler runs, which is
        // why that name shows in the reported stack.
        TestHost.advanceWhileSleeping(400);
        // The next frame lands 20 intervals after the last one, and the report counts 20 dropped
        // frames.
        frame += 20 * FRAME_NANOS;
        drawFrame(frame);
        String[] block = blocks.poll(5, TimeUnit.SECONDS);
        assertNotNull(block);
        assertEquals("20", block[0]);
        assertEquals("gl_thread", block[1]);
        assertTrue(block[2], block[2].contains("advanceWhileSleeping"));

        // Once stopped, frames are ignored and the frame monitor starts again from a new frame.
        CapabilityEntity.setGLThreadState(false);
        // While stopped, this frame is not taken as the previous frame.
        drawFrame(frame + 100 * FRAME_NANOS);
        CapabilityEntity.setGLThreadState(true);
        drawFrame(frame + 200 * FRAME_NANOS);
        // After the restart, the 200-interval frame only sets the baseline, so this one, a single
        // interval later, must not report.
        drawFrame(frame + 201 * FRAME_NANOS);
        assertNull(blocks.poll(300, TimeUnit.MILLISECONDS));

        // Stopped on a frame that started a dump, the GL stack sampler stops too.
        drawFrame(frame + 202 * FRAME_NANOS);
        CapabilityEntity.setGLThreadState(false);
        // Awaits the timer-thread handler, on which sampling runs, before the cut-off time is
        // taken.
        TestHost.await(HandlerThreadFactory.getTimerThreadHandler());
        long stopped = System.currentTimeMillis();
        TestHost.advanceWhileSleeping(400);
        // Nothing is stamped after the cut-off, so the sampler stayed stopped through 400 ms of
        // sleep.
        assertEquals(0, BlockCanaryInternals.getInstance().glStackSampler
                .getThreadStackEntries(stopped, Long.MAX_VALUE).size());
    }

    private static void drawFrame(long frameTimeNanos) {
        CapabilityEntity.onDrawFrame(60, frameTimeNanos);
        TestHost.awaitFrames();
        TestHost.sleep(10);
    }
}
