package com.lanvenex.blockcanary.monitor;

import com.lanvenex.blockcanary.stack.StackSampler;

/**
 * Receives both looper blocks (fpsDrop -1, with thread times) and frame drops (thread times 0,
 * fpsDrop as counted).
 */
public interface BlockListener {

    /**
     * This will run under the log writing thread, be careful to do time-consuming work.
     * @param sampler The sampler who monitoring the blocking
     *                 you can get stack entities or stack lines.
     * @param realTimeStart block started system time millions
     * @param realTimeEnd block end at system time millions
     *                    (endMillions - startMillions = block duration)
     * @param threadTimeStart block started thread time millions
     * @param threadTimeEnd block end at thread time millions
     * @param fpsDrop 丢帧数
     */
    void onBlockEvent(StackSampler sampler, long realTimeStart, long realTimeEnd,
                      long threadTimeStart, long threadTimeEnd, int fpsDrop);
}
