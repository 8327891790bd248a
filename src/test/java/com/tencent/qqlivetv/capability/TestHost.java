/*
 * Lets tests wait for the library's worker threads and move Robolectric's clock. A wait posts a
 * latch countdown behind the work already queued: the handler or single-thread pool runs tasks in
 * order, so the latch opens only after everything queued before it has run. Every wait fails the
 * test after 5 seconds rather than hanging.
 */
package com.tencent.qqlivetv.capability;

import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.tencent.qqlivetv.capability.thread.ThreadPool;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the tests do as the host: wait for the library's threads and move Robolectric's clock. */
public final class TestHost {

    private TestHost() {
    }

    /** Returns once what was posted to the handler before this call has run. */
    public static void await(Handler handler) {
        CountDownLatch done = new CountDownLatch(1);
        handler.post(done::countDown);
        await(done);
    }

    /** Returns once the frames handed to the single-thread pool have run. */
    public static void awaitFrames() {
        CountDownLatch done = new CountDownLatch(1);
        ThreadPool.executeSingleThread(done::countDown);
        await(done);
    }

    /** Moves the clock by millis, then lets the handler run what fell due. */
    public static void advance(long millis, Handler handler) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        await(handler);
    }

    /** Sleeps, moving the clock along so that the samplers' delayed posts run. */
    public static void advanceWhileSleeping(long millis) {
        // Moves in 20 ms steps, each with a real 20 ms sleep, so threads watching the clock see it
        // advance gradually. Values round up to the next step, so 30 gives two steps and 40 ms.
        for (long slept = 0; slept < millis; slept += 20) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static void await(CountDownLatch done) {
        try {
            // A timeout makes assertTrue fail the test.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
