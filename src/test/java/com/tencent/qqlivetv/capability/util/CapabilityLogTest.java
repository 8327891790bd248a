/*
 * Checks how CapabilityLog routes records. With an ICapabilityLog set, records arrive on the log
 * thread: d, i and v go to its i method, w and e to its e method, and the one-argument e uses the
 * tag "CapabilityLog". With none set, android.util.Log gets the record at its own priority,
 * prefixed with the caller's class, method and line.
 */
package com.tencent.qqlivetv.capability.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.tencent.qqlivetv.capability.TestHost;
import com.tencent.qqlivetv.capability.thread.HandlerThreadFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records reach the ICapabilityLog through the log thread, or android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class CapabilityLogTest {

    @Test
    public void recordsReachTheSetLogOrAndroidLog() {
        // Copy-on-write because records are added on the log thread and read on the test thread.
        final List<String> records = new CopyOnWriteArrayList<>();
        CapabilityLog.setILog(new ICapabilityLog() {
            @Override
            public void e(String tag, String msg) {
                records.add("e " + tag + " " + msg);
            }

            @Override
            public void i(String tag, String msg) {
                records.add("i " + tag + " " + msg);
            }
        });
        CapabilityLog.d("T", "d");
        CapabilityLog.i("T", "i");
        CapabilityLog.w("T", "w");
        CapabilityLog.e("T", "e");
        CapabilityLog.v("T", "v");
        CapabilityLog.e("default tag");
        // The records are checked only after the log thread's queue has drained.
        TestHost.await(HandlerThreadFactory.getLogThreadHandler());
        assertEquals(Arrays.asList("i T d", "i T i", "e T w", "e T e", "i T v", "e CapabilityLog default tag"), records);

        // With none set, android.util.Log gets the record, prefixed with the caller.
        CapabilityLog.setILog(null);
        CapabilityLog.w("T", "to logcat");
        TestHost.await(HandlerThreadFactory.getLogThreadHandler());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("T").get(0);
        assertEquals(Log.WARN, item.type);
        // \d+ stands for the caller's line number, which changes when this file is edited.
        assertTrue(item.msg, item.msg.matches("\\[CapabilityLogTest: recordsReachTheSetLogOrAndroidLog: \\d+]to logcat"));
    }
}
