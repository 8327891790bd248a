/*
 * Checks that init must come before startMonitor, how the policy JSON is loaded, and which hooks
 * are installed. The policy is read key by key: a value that fails to parse stops loading there,
 * and an empty or malformed string leaves every default.
 */
package com.tencent.qqlivetv.capability.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.lanvenex.blockcanary.BlockCanaryInternals;
import com.lanvenex.blockcanary.GLThreadLooper;
import com.tencent.qqlivetv.capability.model.CapabilityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Set up and start monitoring. */
@RunWith(RobolectricTestRunner.class)
public class StartMonitorTest {

    @Test
    public void startMonitorLoadsThePolicyAndInstallsTheMonitors() {
        try {
            // Without init there is no context, so startMonitor throws.
            CapabilityEntity.startMonitor("", false);
            fail();
        } catch (NullPointerException expected) {
            assertEquals("mContext not allowed null", expected.getMessage());
        }
        try {
            CapabilityEntity.init(null, "qua", false);
            fail();
        } catch (NullPointerException expected) {
            assertEquals("argument context not allowed null", expected.getMessage());
        }

        CapabilityEntity.init(RuntimeEnvironment.getApplication(), "qua", false);
        CapabilityEntity.startMonitor("{\"SMALL_BLOCK_FOR_FPS_COUNT\":10,\"BLOCK_THRESHOLD_FOR_MAIN_THREAD\":500}", false);
        CapabilityManager manager = CapabilityManager.getInstance();
        // 500 comes from the policy. The GL threshold is 170 here against 255 with the defaults.
        assertEquals(500, manager.provideBlockThreshold());
        assertEquals(100, manager.provideDumpInterval());
        assertEquals(170, manager.provideGLBlockThreshold());
        // The block monitor is installed as the main looper's logging printer, and the frame
        // monitor as the GL looper's listener.
        assertSame(BlockCanaryInternals.getInstance().monitor,
                ReflectionHelpers.getField(Looper.getMainLooper(), "mLogging"));
        assertSame(BlockCanaryInternals.getInstance().ccFrameMonitor,
                ReflectionHelpers.getField(GLThreadLooper.get(), "mListener"));
        assertTrue(manager.providePath(), manager.providePath().endsWith(File.separator + "block"));

        // A value that does not parse stops loading there: earlier keys keep their values.
        CapabilityEntity.startMonitor("{\"SMALL_BLOCK_FOR_FPS_COUNT\":10,\"LESS_FPS_THRESHOLD\":\"low\","
                + "\"BLOCK_THRESHOLD_FOR_MAIN_THREAD\":500}", false);
        // SMALL_BLOCK_FOR_FPS_COUNT, read before the bad value, keeps 10. The GL threshold and
        // main-thread threshold are back at their defaults of 255 and 1000, since the 500 after
        // the bad value is never read.
        assertEquals(10, manager.providePolicy().SMALL_BLOCK_FOR_FPS_COUNT);
        assertEquals(255, manager.provideGLBlockThreshold());
        assertEquals(1000, manager.provideBlockThreshold());

        for (String policy : new String[]{"", "not json"}) {
            CapabilityEntity.startMonitor(policy, false);
            // Both strings give 15 again, so each startMonitor starts from the defaults rather
            // than from the previous policy.
            assertEquals(15, manager.providePolicy().SMALL_BLOCK_FOR_FPS_COUNT);
            assertEquals(255, manager.provideGLBlockThreshold());
            assertEquals(1000, manager.provideBlockThreshold());
        }
    }
}
