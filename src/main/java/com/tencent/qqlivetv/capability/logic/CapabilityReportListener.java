/*
 * Receives a batch of log strings to report, passed as a Vector.
 */
package com.tencent.qqlivetv.capability.logic;

import java.util.Vector;

public interface CapabilityReportListener {
    /**
     * 上报回调
     *
     * @param logList
     */
    void doReport(Vector<String> logList);
}
