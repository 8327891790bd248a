/*
 * Sends two CGI_ACCESS_QUALITY broadcasts of 60 entries each and reads the receiver's list from
 * CapabilityManager by reflection. Of the 120 entries sent, the oldest 20 are dropped, so the kept
 * list must equal sent entries 20 to 119 in order.
 */
package com.tencent.qqlivetv.capability.logic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tencent.qqlivetv.capability.model.CapabilityManager;
import com.tencent.qqlivetv.capability.model.ResponseReportData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The network-quality broadcast reaches the receiver, which keeps the newest 100. */
@RunWith(RobolectricTestRunner.class)
public class NetworkReportTest {

    @Test
    public void receiverKeepsTheNewestHundredEntries() {
        Context context = RuntimeEnvironment.getApplication();
        CapabilityEntity.init(context, "qua", false);
        // An empty policy leaves the defaults in place, as StartMonitorTest checks.
        CapabilityEntity.startMonitor("", false);

        List<ResponseReportData> sent = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ArrayList<ResponseReportData> reportList = new ArrayList<>();
            for (int j = 0; j < 60; j++) {
                reportList.add(new ResponseReportData());
            }
            sent.addAll(reportList);
            context.sendBroadcast(new Intent("com.lanvenex.CGI_ACCESS_QUALITY")
                    .putParcelableArrayListExtra("report_list", reportList));
            // Running the main looper delivers each broadcast before the next batch is built,
            // which keeps the entries in send order.
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<ResponseReportData> kept = ReflectionHelpers.getField(CapabilityManager.getInstance(), "mResponseReportDatas");
        assertEquals(sent.subList(20, 120), kept);
    }
}
