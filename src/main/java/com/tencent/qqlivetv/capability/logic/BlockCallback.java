/*
 * Receives BlockInfo for each detected stall; it is registered through
 * CapabilityEntity.setBlockCallback.
 */
package com.tencent.qqlivetv.capability.logic;

import com.lanvenex.blockcanary.internal.BlockInfo;

public interface BlockCallback {

    /**
     * 检测到发生卡顿
     * @param info 卡顿信息
     */
    void onBlock(BlockInfo info);
}
