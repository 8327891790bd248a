/*
 * Holds the tuning thresholds for frame-rate and block monitoring: static defaults, one mutable
 * public instance field per tunable, and loadPolicy, which builds an instance from JSON text. The
 * constructor is package-private, so outside this package instances come only from loadPolicy.
 * Each field starts at its default, so a key absent from the JSON keeps the default value. The
 * block durations in milliseconds are not read from JSON; they are derived from the frame counts
 * at 17 ms per frame, which is the 16.6 ms frame cost after rounding.
 */
package com.tencent.qqlivetv.capability.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class CapabilityPolicy {
    // 帧率区间
    private static final int SMALL_BLOCK_FOR_FPS_COUNT_DEFAULT = 15;
    private static final int NORMAL_BLOCK_FOR_FPS_COUNT_DEFAULT = 30;
    private static final int BIG_BLOCK_FOR_FPS_COUNT_DEFAULT = 60;
    // 标准差判断的阈值
    static final float STANDARD_DEVIATION_NORMAL_THRESHOLD_DEFAULT = 10;
    static final float STANDARD_DEVIATION_BAD_THRESHOLD_DEFAULT = 13;
    // 卡顿率判断的阈值
    static final float FPS_BREAK_RATE_NORMAL_THRESHOLD_DEFAULT = 10;
    static final float FPS_BREAK_RATE_BAD_THRESHOLD_DEFAULT = 15;
    // 持续小于该帧率（fps）认为质量差
    static final float LESS_FPS_THRESHOLD_DEFAULT = 22;

    // 最大测试次数
    static final int MAX_CHECK_TIMES_DEFAULT = 60;
    // 最小测试次数
    static final int MIN_CHECK_TIMES_DEFAULT = 15;
    // 增益阈值
    static final float CHECK_GAIN_THRESHOLD_DEFAULT = 1.5f;
    // 默认状态下直接降级的测试次数
    static final int DIRECTLY_CHANGE_LEVEL_IF_WORSE_CHECK_TIMES_DEFAULT = 20;

    // FPS不达标的百分比阈值
    static final float CONTINUOUS_BAD_PERCENTAGE_DEFAULT = 0.4f;
    // FPS不达标的百分比阈值
    static final float BAD_PERCENTAGE_DEFAULT = 0.4f;

    // FPS方差计算阈值
    static final long FPS_VARIANCE_CALCULATE_THRESHOLD_DEFAULT = 10000;
    // 上报间隔
    static final long EVENT_REPORT_THRESHOLD_DEFAULT = 60000;

    // 单帧耗时期望值（毫秒）
    public static final float ONE_FRAME_COAST_TIME = 16.6f;
    // 阻塞分值
    static final int BIG_BLOCK_SCORE = 4;
    /**
     * Weights for the three block sizes (big 4, normal 2, small 1); loadPolicy does not read them
     * from JSON.
     */
    static final int NORMAL_BLOCK_SCORE = 2;
    static final int SMALL_BLOCK_SCORE = 1;
    static final float BLOCK_DUMP_INTERVAL_DEFAULT = 0.2f;
    /**
     * Math.round(16.6f) is 17, so this default is 17 * 15 = 255 ms, the same as the small block
     * duration.
     */
    static final int BLOCK_THRESHOLD_DEFAULT = Math.round(ONE_FRAME_COAST_TIME) * SMALL_BLOCK_FOR_FPS_COUNT_DEFAULT;
    static final int BLOCK_THRESHOLD_FOR_MAIN_THREAD_DEFAULT = 1000;

    static final float BLOCK_TIME_COST_PROPORTION_DEFAULT = 30.0f;

    public int SMALL_BLOCK_FOR_FPS_COUNT = SMALL_BLOCK_FOR_FPS_COUNT_DEFAULT;
    public int NORMAL_BLOCK_FOR_FPS_COUNT = NORMAL_BLOCK_FOR_FPS_COUNT_DEFAULT;
    public int BIG_BLOCK_FOR_FPS_COUNT = BIG_BLOCK_FOR_FPS_COUNT_DEFAULT;
    public float STANDARD_DEVIATION_NORMAL_THRESHOLD = STANDARD_DEVIATION_NORMAL_THRESHOLD_DEFAULT;
    public float STANDARD_DEVIATION_BAD_THRESHOLD = STANDARD_DEVIATION_BAD_THRESHOLD_DEFAULT;
    public float FPS_BREAK_RATE_NORMAL_THRESHOLD = FPS_BREAK_RATE_NORMAL_THRESHOLD_DEFAULT;
    public float FPS_BREAK_RATE_BAD_THRESHOLD = FPS_BREAK_RATE_BAD_THRESHOLD_DEFAULT;
    public float LESS_FPS_THRESHOLD = LESS_FPS_THRESHOLD_DEFAULT;
    public int MAX_CHECK_TIMES = MAX_CHECK_TIMES_DEFAULT;
    public int MIN_CHECK_TIMES = MIN_CHECK_TIMES_DEFAULT;
    public float CHECK_GAIN_THRESHOLD = CHECK_GAIN_THRESHOLD_DEFAULT;
    public int DIRECTLY_CHANGE_LEVEL_IF_WORSE_CHECK_TIMES = DIRECTLY_CHANGE_LEVEL_IF_WORSE_CHECK_TIMES_DEFAULT;
    public float CONTINUOUS_BAD_PERCENTAGE = CONTINUOUS_BAD_PERCENTAGE_DEFAULT;
    public float BAD_PERCENTAGE = BAD_PERCENTAGE_DEFAULT;
    public long FPS_VARIANCE_CALCULATE_THRESHOLD = FPS_VARIANCE_CALCULATE_THRESHOLD_DEFAULT;
    public long EVENT_REPORT_THRESHOLD = EVENT_REPORT_THRESHOLD_DEFAULT;
    // 堆栈打印间隔
    public float BLOCK_DUMP_INTERVAL = BLOCK_DUMP_INTERVAL_DEFAULT;
    /**
     * Field initializers run in declaration order, so these read the frame counts already set
     * above: 15 * 17 = 255, 30 * 17 = 510 and 60 * 17 = 1020 ms. Math.round on a float yields an
     * int, so each product is an int widened to long.
     */
    public long SMALL_BLOCK_FOR_TIME = SMALL_BLOCK_FOR_FPS_COUNT * Math.round(ONE_FRAME_COAST_TIME);
    public long NORMAL_BLOCK_FOR_TIME = NORMAL_BLOCK_FOR_FPS_COUNT * Math.round(ONE_FRAME_COAST_TIME);
    public long BIG_BLOCK_FOR_TIME = BIG_BLOCK_FOR_FPS_COUNT * Math.round(ONE_FRAME_COAST_TIME);
    public int BLOCK_THRESHOLD = (int) SMALL_BLOCK_FOR_TIME; // 阻塞阈值，统一设置成小阻塞的开销
    public int BLOCK_THRESHOLD_FOR_MAIN_THREAD = BLOCK_THRESHOLD_FOR_MAIN_THREAD_DEFAULT; //Java主线程阻塞阈值
    // Monitor time cost proportion when record block message, the unit is %.
    public float BLOCK_TIME_COST_PROPORTION = BLOCK_TIME_COST_PROPORTION_DEFAULT;

    /**
     * Level codes 0, 1 and 2, named for excellent, good and poor frame rate.
     */
    public static final int FPS_EXCELLENT_LEVEL = 0;
    public static final int FPS_GOOD_LEVEL = 1;
    public static final int FPS_POOR_LEVEL = 2;

    CapabilityPolicy(){

    }

    /**
     * Returns a policy built from the JSON text conf, whose keys are the field names exactly. A
     * null or empty string, or text that is not a JSON object, yields all defaults. Fields are
     * assigned in order, and any exception silently stops the sequence. A value that Float.valueOf
     * rejects therefore leaves the fields before it set from JSON and the fields after it at their
     * defaults.
     */
    static CapabilityPolicy loadPolicy(String conf){
        CapabilityPolicy policy = new CapabilityPolicy();
        try {
            if(!TextUtils.isEmpty(conf)){
                JSONObject obj = new JSONObject(conf);
                policy.SMALL_BLOCK_FOR_FPS_COUNT = obj.optInt("SMALL_BLOCK_FOR_FPS_COUNT", SMALL_BLOCK_FOR_FPS_COUNT_DEFAULT);
                policy.NORMAL_BLOCK_FOR_FPS_COUNT = obj.optInt("NORMAL_BLOCK_FOR_FPS_COUNT", NORMAL_BLOCK_FOR_FPS_COUNT_DEFAULT);
                policy.BIG_BLOCK_FOR_FPS_COUNT = obj.optInt("BIG_BLOCK_FOR_FPS_COUNT", BIG_BLOCK_FOR_FPS_COUNT_DEFAULT);

                // Float fields go through optString and then Float.valueOf, so both a JSON number
                // and a numeric string are accepted. A missing key falls back to the default
                // rendered as text, such as "10.0", which parses back to 10.
                policy.STANDARD_DEVIATION_NORMAL_THRESHOLD = Float.valueOf(obj.optString("STANDARD_DEVIATION_NORMAL_THRESHOLD", String.valueOf(STANDARD_DEVIATION_NORMAL_THRESHOLD_DEFAULT)));
                policy.STANDARD_DEVIATION_BAD_THRESHOLD = Float.valueOf(obj.optString("STANDARD_DEVIATION_BAD_THRESHOLD", String.valueOf(STANDARD_DEVIATION_BAD_THRESHOLD_DEFAULT)));

                policy.FPS_BREAK_RATE_NORMAL_THRESHOLD = Float.valueOf(obj.optString("FPS_BREAK_RATE_NORMAL_THRESHOLD", String.valueOf(FPS_BREAK_RATE_NORMAL_THRESHOLD_DEFAULT)));
                policy.FPS_BREAK_RATE_BAD_THRESHOLD = Float.valueOf(obj.optString("FPS_BREAK_RATE_BAD_THRESHOLD", String.valueOf(FPS_BREAK_RATE_BAD_THRESHOLD_DEFAULT)));

                policy.LESS_FPS_THRESHOLD = Float.valueOf(obj.optString("LESS_FPS_THRESHOLD", String.valueOf(LESS_FPS_THRESHOLD_DEFAULT)));
                policy.MAX_CHECK_TIMES = obj.optInt("MAX_CHECK_TIMES", MAX_CHECK_TIMES_DEFAULT);
                policy.MIN_CHECK_TIMES = obj.optInt("MIN_CHECK_TIMES", MIN_CHECK_TIMES_DEFAULT);
                policy.CHECK_GAIN_THRESHOLD = Float.valueOf(obj.optString("CHECK_GAIN_THRESHOLD", String.valueOf(CHECK_GAIN_THRESHOLD_DEFAULT)));
                policy.DIRECTLY_CHANGE_LEVEL_IF_WORSE_CHECK_TIMES = obj.optInt("DIRECTLY_CHANGE_LEVEL_IF_WORSE_CHECK_TIMES", DIRECTLY_CHANGE_LEVEL_IF_WORSE_CHECK_TIMES_DEFAULT);
                policy.CONTINUOUS_BAD_PERCENTAGE = Float.valueOf(obj.optString("CONTINUOUS_BAD_PERCENTAGE", String.valueOf(CONTINUOUS_BAD_PERCENTAGE_DEFAULT)));
                policy.BAD_PERCENTAGE = Float.valueOf(obj.optString("BAD_PERCENTAGE", String.valueOf(BAD_PERCENTAGE_DEFAULT)));
                policy.FPS_VARIANCE_CALCULATE_THRESHOLD = obj.optLong("FPS_VARIANCE_CALCULATE_THRESHOLD", FPS_VARIANCE_CALCULATE_THRESHOLD_DEFAULT);
                policy.EVENT_REPORT_THRESHOLD = obj.optLong("EVENT_REPORT_THRESHOLD", EVENT_REPORT_THRESHOLD_DEFAULT);
                policy.BLOCK_DUMP_INTERVAL = Float.valueOf(obj.optString("BLOCK_DUMP_INTERVAL", String.valueOf(BLOCK_DUMP_INTERVAL_DEFAULT)));
                policy.BLOCK_TIME_COST_PROPORTION = Float.valueOf(obj.optString("BLOCK_TIME_COST_PROPORTION", String.valueOf(BLOCK_TIME_COST_PROPORTION_DEFAULT)));
                // The durations are recomputed from the frame counts just read. A config with
                // SMALL_BLOCK_FOR_FPS_COUNT 20 gives 20 * 17 = 340 ms here, and the same value for
                // BLOCK_THRESHOLD.
                policy.SMALL_BLOCK_FOR_TIME = policy.SMALL_BLOCK_FOR_FPS_COUNT * Math.round(ONE_FRAME_COAST_TIME);
                policy.NORMAL_BLOCK_FOR_TIME = policy.NORMAL_BLOCK_FOR_FPS_COUNT * Math.round(ONE_FRAME_COAST_TIME);
                policy.BIG_BLOCK_FOR_TIME = policy.BIG_BLOCK_FOR_FPS_COUNT * Math.round(ONE_FRAME_COAST_TIME);
                // BLOCK_THRESHOLD has no JSON key of its own and always follows the small block
                // duration.
                policy.BLOCK_THRESHOLD = (int) policy.SMALL_BLOCK_FOR_TIME;
                // This is read last, so any earlier failure leaves the main-thread threshold at
                // 1000.
                policy.BLOCK_THRESHOLD_FOR_MAIN_THREAD = obj.optInt("BLOCK_THRESHOLD_FOR_MAIN_THREAD", BLOCK_THRESHOLD_FOR_MAIN_THREAD_DEFAULT);

            }
        } catch (Exception e) {
            // ignore
        }
        // The result is never null: the caller gets an instance even when parsing failed.
        return policy;
    }
}
