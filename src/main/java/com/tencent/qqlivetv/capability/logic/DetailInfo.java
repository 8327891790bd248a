/*
 * Plain result holder with mutable public fields and no checks.
 */
package com.tencent.qqlivetv.capability.logic;

/**
 * 能力系统详细信息，ret为-1时msg为错误信息
 */
public class DetailInfo {
    public int ret;
    public String msg;
}
