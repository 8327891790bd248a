/*
 * Two-level logging sink taking a tag and a message, for errors and info.
 */
package com.tencent.qqlivetv.capability.util;

/**
 * Set through CapabilityLog.setILog. E and W records go to e, D, I and V records to i.
 */
public interface ICapabilityLog {

    void e(String tag, String msg);

    void i(String tag, String msg);
}
