/*
 * Singleton device-capability monitor that acts as the BlockCanary context: it supplies block
 * thresholds, dump timing, the log path and the policy, and in return receives each detected block
 * through onBlock. Each frame, onDrawFrame queues one reused CheckBlockRunnable, which restarts
 * GLThreadLooper and buffers the FPS sample; the first sample of a window posts mCalculateRunnable
 * to the main-thread handler after FPS_VARIANCE_CALCULATE_THRESHOLD. That runnable scores the
 * window's FPS spread, low-FPS rate and block time, decides mLastestLevel through an adaptive
 * number of windows, and batches snapshots for mReportListener. init must run before startMonitor,
 * which loads the policy that replaces the default thresholds. getRuleLevel and getConfigDevLevel
 * compute their static levels once and cache them.
 */
package com.tencent.qqlivetv.capability.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvenex.blockcanary.BlockCanary;
import com.lanvenex.blockcanary.BlockCanaryContext;
import com.lanvenex.blockcanary.BlockCanaryInternals;
import com.lanvenex.blockcanary.GLThreadLooper;
import com.lanvenex.blockcanary.internal.BlockInfo;
import com.lanvenex.blockcanary.log.LogWriter;
import com.tencent.droidthreadprofiler.ThreadCreationCallback;
import com.tencent.droidthreadprofiler.ThreadProfiler;
import com.tencent.qqlivetv.capability.logic.BlockCallback;
import com.tencent.qqlivetv.capability.logic.CapabilityLevel;
import com.tencent.qqlivetv.capability.logic.CapabilityReportListener;
import com.tencent.qqlivetv.capability.thread.HandlerThreadFactory;
import com.tencent.qqlivetv.capability.thread.ThreadPool;
import com.tencent.qqlivetv.capability.util.CapabilityLog;
import com.tencent.qqlivetv.capability.util.DataUtil;
import com.tencent.qqlivetv.capability.util.MemoryTest;
import com.tencent.qqlivetv.capability.util.ReflectUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 设备能力管理器
 */
public class CapabilityManager extends BlockCanaryContext {

    public static final String TAG = "CapabilityManager";

    /** 块信息提供的目录 */
    private static final String BLOCK_LOG_PROVIDE_DIR = "block";

    /** 默认设备能力值 */
    public static final int CAPABILITY_DEFAULT = -1;

    private boolean isDebug;          //是否为debug版本
    private String mQua;              //Qua信息
    private String mLogPath;          //记录block文件的路径
    private BlockCallback mBlockCallback;
    /**
     * Null until startMonitor runs; mCalculateRunnable reads mPolicy.BLOCK_TIME_COST_PROPORTION,
     * so no window may be evaluated before the policy is loaded.
     */
    private CapabilityPolicy mPolicy;
    private boolean isMainProcess;    //是否为主进程
    private CapabilityReportListener mReportListener;

    /**
     * GL渲染线程
     */
    private volatile Thread mGLThread;

    /**
     * Application Context
     */
    private Context mContext = null;

    /**
     * These three values are used both as level numbers and as tri-state cache flags: -1 means not
     * yet computed, 0 means no, 1 means yes.
     */
    private static final int CONFIG_LEVEL_NO = 0;
    private static final int CONFIG_LEVEL_DEFAULT = -1;
    private static final int CONFIG_LEVEL_YES = 1;
    private static final int SCREEN_SIZE_LEVEL_UNKOWN = -1;

    private static final String CONFIG_DEV_LEVEL = "ECONOMIC_MEMORY_POLICY";
    private static final int MIX_SIZE_FOR_DYNAMIC = 3;
    /**
     * The network-quality receiver trims mResponseReportDatas to this many newest entries.
     */
    private static final int MAX_RESPONSE_REPORT_SIZE = 100;

    private static final Object mLock = new Object();
    private static final float PERCENT = 0.4f;
    private static final int PROCESS_DEV_LEVEL_TIME = 10000;
    private static final int MAX_CONNECT_TIME = 2000;
    private static final float LOW_LEVEL_FREQUENCY = 1.2f;

    /**
     * Static caches: once getRuleLevel or getConfigDevLevel stores a value here, later calls
     * return it without recomputing.
     */
    private static int mRuleLevel = CONFIG_LEVEL_DEFAULT;
    private static int mConfigLevel = CONFIG_LEVEL_DEFAULT;
    /**
     * The level returned by getDynamicDevLevel when the rule level is not 2; init and
     * mCalculateRunnable only ever set it to 0 or 2.
     */
    private int mLastestLevel;
    private int mCount = 0;
    /**
     * -1 means getConfigDevLevel has not run yet; 0 or 1 records whether it found a non-negative
     * level, and either one stops further lookups.
     */
    private int mConfigLevelStatus = CONFIG_LEVEL_DEFAULT;

    private static final String DEV_LEVEL_CHANGE_ACTION = "dev_level_change_action";
    private static final String REPORT_NETWORK_QUALITY_ACTION = "com.lanvenex.CGI_ACCESS_QUALITY";
    private static final String REPORT_INTENT_BUNDLE_KEY = "report_list";
    private static final String DYNAMIC_LEVEL = "dynamic_level";

    /**
     * Computed by isScreenSize720P on the first call and then reused.
     */
    private int mScreenSizeLevel = SCREEN_SIZE_LEVEL_UNKOWN;
    private final ArrayList<Integer> mDevLevelList = new ArrayList<>();
    private ArrayList<ResponseReportData> mResponseReportDatas = new ArrayList<>();
    private boolean mIsProcessDevLevel;

    /**
     * No argument types and no arguments, so the reflective call in getConfigDevLevel targets a
     * no-argument static method.
     */
    private Class<?>[] mReflectMethodArgTypes = new Class[]{};
    private Object[] mReflectMethodArgs = new Object[]{};
    private Class<?> mReflectClass = null;

    /**
     * Collects parcelable report items from the network-quality broadcast. For example, 90 stored
     * plus 20 received makes 110, so subList(10, 110) keeps the newest 100. Because
     * registerReceiver is called without a Handler, onReceive runs on the main thread.
     */
    private BroadcastReceiver mNetworkReportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), REPORT_NETWORK_QUALITY_ACTION)) {
                final ArrayList<ResponseReportData> reportDatas = intent
                        .getParcelableArrayListExtra(REPORT_INTENT_BUNDLE_KEY);
                if (reportDatas != null && reportDatas.size() > 0) {
                    mResponseReportDatas.addAll(reportDatas);
                    if (mResponseReportDatas.size() > MAX_RESPONSE_REPORT_SIZE) {
                        // 只保留最近的MAX_RESPONSE_REPORT_SIZE条
                        mResponseReportDatas = new ArrayList<>(mResponseReportDatas
                                .subList(mResponseReportDatas.size() - MAX_RESPONSE_REPORT_SIZE, mResponseReportDatas.size()));
                    }
                } else {
                    CapabilityLog.i(TAG, "reportDatas empty");
                }
            }
        }
    };

    /**
     * 主线程卡顿阈值
     */
    private int BLOCK_THRESHOLD_FOR_MAIN_THREAD = CapabilityPolicy.BLOCK_THRESHOLD_FOR_MAIN_THREAD_DEFAULT;

    /**
     * 卡顿dump间隔占卡顿阈值比例
     */
    private float BLOCK_DUMP_INTERVAL = CapabilityPolicy.BLOCK_DUMP_INTERVAL_DEFAULT;

    /**
     * 标准差一般阈值
     */
    private float STANDARD_DEVIATION_NORMAL_THRESHOLD = CapabilityPolicy.STANDARD_DEVIATION_NORMAL_THRESHOLD_DEFAULT;

    /**
     * 标准差较大阈值
     */
    private float STANDARD_DEVIATION_BAD_THRESHOLD = CapabilityPolicy.STANDARD_DEVIATION_BAD_THRESHOLD_DEFAULT;

    /**
     * 掉帧率一般阈值
     */
    private float FPS_BREAK_RATE_NORMAL_THRESHOLD = CapabilityPolicy.FPS_BREAK_RATE_NORMAL_THRESHOLD_DEFAULT;

    /**
     * 掉帧率较大阈值
     */
    private float FPS_BREAK_RATE_BAD_THRESHOLD = CapabilityPolicy.FPS_BREAK_RATE_BAD_THRESHOLD_DEFAULT;

    /**
     * 低帧率阈值
     */

    private float LESS_FPS_THRESHOLD = CapabilityPolicy.LESS_FPS_THRESHOLD_DEFAULT;

    /**
     * 检查次数
     */

    private int MAX_CHECK_TIMES = CapabilityPolicy.MAX_CHECK_TIMES_DEFAULT;

    /**
     * mCheckTimes and the two counts derived from it below are set from the default values at
     * construction. setPolicy does not recompute them, so policy values first reach them when
     * calculateFPSLevel recalculates them.
     */
    private int MIN_CHECK_TIMES = CapabilityPolicy.MIN_CHECK_TIMES_DEFAULT;

    /**
     * 检查增益值
     */

    private float CHECK_GAIN_THRESHOLD = CapabilityPolicy.CHECK_GAIN_THRESHOLD_DEFAULT;

    /**
     * 过滤检测次数
     */

    private int DIRECTLY_CHANGE_LEVEL_IF_WORSE_CHECK_TIMES = CapabilityPolicy.DIRECTLY_CHANGE_LEVEL_IF_WORSE_CHECK_TIMES_DEFAULT;

    /**
     * 连续差评值比例
     */

    private float CONTINUOUS_BAD_PERCENTAGE = CapabilityPolicy.CONTINUOUS_BAD_PERCENTAGE_DEFAULT;

    /**
     * Used in calculateFPSLevel: mCheckBadTimes = round(mCheckTimes * BAD_PERCENTAGE) is the least
     * number of non-zero window levels that can yield a non-zero FPS level.
     */
    private float BAD_PERCENTAGE = CapabilityPolicy.BAD_PERCENTAGE_DEFAULT;


    /**
     * While false, CheckBlockRunnable does nothing, so no FPS samples are taken and no windows are
     * scheduled.
     */
    private AtomicBoolean isGLThreadRunning = new AtomicBoolean(false);

    /**
     * True from the moment a calculation is posted until mCalculateRunnable finishes, so at most
     * one window is pending at a time.
     */
    private AtomicBoolean isStartCalculate = new AtomicBoolean(false);

    private int mPreLevel;

    /**
     * Reused text buffers that are emptied at the end of each window or block record. "000.00"
     * pads numbers, so 5 prints as 005.00.
     */
    private StringBuilder mFPSLog = new StringBuilder();
    private StringBuilder mScoreLog = new StringBuilder();
    private DecimalFormat mDecimalFormat = new DecimalFormat("000.00");

    /**
     * Filled by CheckBlockRunnable and drained by mCalculateRunnable inside
     * synchronized(mFPSList), so no sample is added between the copy and the clear.
     */
    private Vector<Float> mFPSList = new Vector<>();
    /**
     * Levels of past windows (0, 1 or 2), kept until a decision consumes them through
     * calculateFPSLevel or a block-driven change clears them.
     */
    private ArrayList<Integer> mFPSLevels = new ArrayList<>();

    /**
     * 帧稳定性评估次数
     */

    private int FPS_VARIANCE_CALCULATE_TIMES = 6;

    /**
     * 帧稳定性评估时间间隔
     */
    private long FPS_VARIANCE_CALCULATE_THRESHOLD = CapabilityPolicy.FPS_VARIANCE_CALCULATE_THRESHOLD_DEFAULT;

    /**
     * 判定是否升降级检测次数
     */
    private int mCheckTimes = MIN_CHECK_TIMES;
    /**
     * 判定连续差评的检测次数
     */
    private int mContinuousBadTimes = Math.round(mCheckTimes * CONTINUOUS_BAD_PERCENTAGE);
    /**
     * 判定是否差评的检测次数
     */
    private int mCheckBadTimes = Math.round(mCheckTimes * BAD_PERCENTAGE);
    /**
     * 差评次数
     */
    private int mBadTimes = 0;
    /**
     * 增益幅度
     */
    private boolean isUpGain = true;
    /**
     * fps级别，只与fps各项值计算有关
     */
    private int mLastFPSLevel = 0;
    /**
     * 可否使用已计算的最新等级
     */
    private boolean mIsSkip = true;
    /**
     * GL线程卡顿阈值
     */
    private int BLOCK_THRESHOLD = CapabilityPolicy.BLOCK_THRESHOLD_DEFAULT;
    /**
     * 内存测试状态
     */
    private int mMemTestStatus = 0;

    /**
     * Block durations from onBlock, summed and cleared once per window.
     */
    private Vector<Long> mBlockTimeCostList = new Vector<>();

    /**
     * String snapshots of each window, handed to the report listener in batches of
     * FPS_VARIANCE_CALCULATE_TIMES.
     */
    private Vector<String> mCapabilityLevelList = new Vector<>();

    /**
     * 级别检测任务
     */
    private CheckBlockRunnable mCheckBlockRunnable = new CheckBlockRunnable();
    /**
     * Moves down on windows with a high block rate and up on windows with a low one. At -2 it
     * forces level 2, at 3 it forces level 0, and FPS-driven changes reset it to 0.
     */
    private int mBlockJudger = 0;

    /**
     * Passed to ThreadProfiler.init only in a debug main process; all three of its callbacks have
     * empty bodies.
     */
    private ThreadCreationCallback mThreadCreateCallback = new ThreadCreationCallback() {
        @Override
        public void onThreadCreating(@Nullable Thread creationThread,
                                     long creationThreadTid,
                                     long childThreadTid,
                                     @Nullable String javaStack,
                                     @Nullable String nativeStack) {
        }

        @Override
        public void onThreadCreated(long currentThreadTid,
                                    @Nullable String currentThreadName,
                                    @Nullable String creationThreadName,
                                    @Nullable String javaStack,
                                    @Nullable String nativeStack) {
        }

        @Override
        public void onThreadExiting(long currentThreadTid,
                                    @Nullable String currentThreadName,
                                    @Nullable String creationThreadName,
                                    @Nullable String javaStack,
                                    @Nullable String nativeStack) {
        }
    };

    /**
     * 内存测试回调
     */
    private MemoryTest.Callback mTestCallback = new MemoryTest.Callback() {
        // Stores the latest memory-test status, which each window log prints as "action".
        @Override
        public void callback(int status) {
            mMemTestStatus = status;
        }
    };

    /**
     * The holder class is initialised on the first getInstance call, so the instance is created
     * once and lazily without explicit locking.
     */
    private static class CapabilityManagerHolder {
        private static final CapabilityManager INSTANCE = new CapabilityManager();
    }

    public static final CapabilityManager getInstance() {
        return CapabilityManagerHolder.INSTANCE;
    }

    /**
     * Keeps the application context so the singleton does not hold an Activity. If the helper
     * class cannot be loaded, mReflectClass stays null and getConfigDevLevel skips its reflective
     * fallback.
     */
    public void init(Context context, String qua, boolean isDebug) {
        if (context == null) {
            throw new NullPointerException("argument context not allowed null");
        }
        this.isDebug = isDebug;
        mQua = qua;
        mContext = context.getApplicationContext();

        mLastestLevel = 0;
        mLastFPSLevel = 0;

        try {
            mReflectClass = Class.forName("com.lanvenex.utils.helper.TvBaseHelper");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws unless init has set mContext. setPolicy runs before BlockCanary is installed, so the
     * provide* overrides already return policy values when BlockCanary starts.
     */
    public void startMonitor(String policy, boolean isHook) {
        if (mContext == null) {
            throw new NullPointerException("mContext not allowed null");
        }

        mPolicy = CapabilityPolicy.loadPolicy(policy);
        setPolicy();

        isMainProcess = DataUtil.isInMainProcess(mContext);
        CapabilityLog.i(TAG, "init isMainProcess: " + isMainProcess);
        mLogPath = getFilesDir(mContext, BLOCK_LOG_PROVIDE_DIR);
        BlockCanary.install(mContext, this).start();
        mContext.registerReceiver(mNetworkReportReceiver, new IntentFilter(REPORT_NETWORK_QUALITY_ACTION));

        if (isDebug && isMainProcess) {
            String hookFile = "hook";
            long time = System.currentTimeMillis();
            // Produces a name such as hook-<formatted time>.log inside BlockCanary's detected
            // block directory.
            hookFile = hookFile + "-" + LogWriter.FILE_NAME_FORMATTER.format(time) + ".log";
            File blockDir = BlockCanaryInternals.detectedBlockDirectory();
            File file = new File(blockDir, hookFile);
            ThreadProfiler.init(mThreadCreateCallback, file, isHook);
        }

        if (isMainProcess && isDebug) {
            MemoryTest.getInstance().setCallback(mTestCallback);
        }
    }
 
    /**
     * A width of 720 pixels or less counts as 720P. With a null context the answer is cached as no
     * and never re-evaluated.
     */
    public boolean isScreenSize720P() {
        if (mScreenSizeLevel == SCREEN_SIZE_LEVEL_UNKOWN) {
            //720P
            if (mContext != null && mContext.getResources().getDisplayMetrics().widthPixels <= 720) {
                mScreenSizeLevel = CONFIG_LEVEL_YES;
            } else {
                mScreenSizeLevel = CONFIG_LEVEL_NO;
            }
        }
        return (mScreenSizeLevel == CONFIG_LEVEL_YES);
    }

    /**
     * 获取规则中预先设定的级别
     */
    public int getRuleLevel() {
        // Any value other than -1 is a cached result; the memory and CPU checks below run only
        // once.
        if (mRuleLevel != CONFIG_LEVEL_DEFAULT) {
            return mRuleLevel;
        }

        // 根据总内存和CPU核数判定级别
        long totalMemory = DataUtil.getTotalMemory();
        // The log divides by 1024 and labels the result MB, so the thresholds below read as
        // 716800/1024 = 700, 1048576/1024 = 1024 and 1572864/1024 = 1536 in that unit.
        CapabilityLog.i(TAG, "totalMemory（MB): " + totalMemory / 1024);

        if (totalMemory > 0) {
            // Below 700 gives level 2. From 700 up to below 1024, more than two cores gives level
            // 1, otherwise level 2. Above 1536 gives level 0.
            if (totalMemory < 716800) {
                mRuleLevel = 2;
            } else if (totalMemory < 1048576) {
                int cpuNumberCores = DataUtil.getCPUNumCores();
                if (cpuNumberCores > 2) {
                    mRuleLevel = 1;
                } else {
                    mRuleLevel = 2;
                }
            } else if (totalMemory > 1572864) {
                mRuleLevel = 0;
            }
        }

        // Memory from 1024 to 1536 inclusive, or a total of 0 or less, matches no branch; the
        // level then defaults to 1. For example, 1200000 becomes 1.
        if (mRuleLevel == CONFIG_LEVEL_DEFAULT) {
            mRuleLevel = 1;
        }

        CapabilityLog.i(TAG, "rule dev level: " + mRuleLevel);

        return mRuleLevel;
    }

    /**
     * 获取配置的关于设备能力level，默认为-1
     *
     * @return 设备能力level
     */
    public int getConfigDevLevel() {
        // The result is cached even when negative, so a missing config stays -1 and is not
        // retried.
        if (mConfigLevelStatus != CONFIG_LEVEL_DEFAULT) {
            return mConfigLevel;
        }

        if (mContext != null) {
            // The stored preference wins. Only when it is negative, including the default -1, is
            // the reflective helper consulted.
            mConfigLevel = CapabilityPreference.getInstance(mContext).getValue
                    (CapabilityPreference.DEVICE_CAPABILITY, CONFIG_LEVEL_DEFAULT);
        }

        if (mConfigLevel < CONFIG_LEVEL_NO) {
            try {
                // Any failure, including a null or non-Integer result failing the cast, is caught
                // and logged, and mConfigLevel keeps its negative value.
                if (mReflectClass != null) {
                    mConfigLevel = (Integer) ReflectUtils.invokeStaticMethod
                            (mReflectClass, "getStaticMemoryPolicy", mReflectMethodArgTypes,
                                    mReflectMethodArgs);
                    CapabilityLog.i(TAG, "mConfigLevel : " + mConfigLevel);
                }
            } catch (Throwable reflectError) {
                CapabilityLog.e(TAG, "getStaticMemoryPolicy Failed , " + reflectError.getMessage());
            }
        }

        if (mConfigLevel < CONFIG_LEVEL_NO) {
            mConfigLevelStatus = CONFIG_LEVEL_NO;
        } else {
            mConfigLevelStatus = CONFIG_LEVEL_YES;
        }

        CapabilityLog.i(TAG, "config dev level: " + mConfigLevel);

        return mConfigLevel;
    }

    /**
     * 获取最新等级
     */

    public int getDynamicDevLevel() {
        // A rule level of 2 (the low-memory case) always wins. Otherwise the measured
        // mLastestLevel, 0 or 2, is returned, so rule level 1 is never returned here.
        int level = getRuleLevel();
        if (level != 2) {
            level = mLastestLevel;
        }

        CapabilityLog.i(TAG, "getDynamicDevLevel level: " + level);

        return level;
    }

    public void setBlockCallback(BlockCallback aBlockCallback) {
        mBlockCallback = aBlockCallback;
    }

    public void setReportListener(CapabilityReportListener listener) {
        mReportListener = listener;
    }

    /**
     * 保存GLThread
     */
    public void setGLThread(Thread aGLThread) {
        mGLThread = aGLThread;
    }

    public void setGLThreadState(boolean isRunning) {
        // Acts only on a real change. Going to not-running stops GLThreadLooper, and
        // CheckBlockRunnable then skips every frame.
        if (isGLThreadRunning.get() != isRunning) {

            isGLThreadRunning.set(isRunning);

            if (!isGLThreadRunning.get()) {
                //当前GLThread将死或者挂起，则通知下GLThreadLooper做相应处理
                GLThreadLooper.get().stop();
            }
        }
    }

    /**
     * 在单独线程中顺序执行GLThreadLooper.start()和FPS计算
     */
    public void onDrawFrame(float aFPS, long frameTimeNanos) {
        // One CheckBlockRunnable is reused for every frame, so a run that is still queued uses
        // whatever FPS and frame time were set last.
        mCheckBlockRunnable.setFPS(aFPS);
        mCheckBlockRunnable.setFrameTimeNanos(frameTimeNanos);
        ThreadPool.executeSingleThread(mCheckBlockRunnable);
    }

    @Override
    public String provideQualifier() {
        return mQua;
    }

    @Override
    public int provideBlockThreshold() {
        return BLOCK_THRESHOLD_FOR_MAIN_THREAD;
    }

    /**
     * For example, a threshold of 2000 and a ratio of 0.5 give 1000. The int cast truncates any
     * fraction, and the dump delay below uses the same product.
     */
    @Override
    public int provideDumpInterval() {
        return (int) (BLOCK_THRESHOLD_FOR_MAIN_THREAD * BLOCK_DUMP_INTERVAL);
    }

    @Override
    public long provideDumpDelay() {
        return (long) (BLOCK_THRESHOLD_FOR_MAIN_THREAD * BLOCK_DUMP_INTERVAL);
    }

    @Override
    public int provideGLBlockThreshold() {
        return BLOCK_THRESHOLD;
    }

    /**
     * Same derivation as the main-thread values but from the GL threshold BLOCK_THRESHOLD.
     */
    @Override
    public int provideGLDumpInterval() {
        return (int) (BLOCK_THRESHOLD * BLOCK_DUMP_INTERVAL);
    }

    @Override
    public long provideGLDumpDelay() {
        return (long) (BLOCK_THRESHOLD * BLOCK_DUMP_INTERVAL);
    }

    @Override
    public String providePath() {
        return mLogPath;
    }

    @Override
    public boolean displayNotification() {
        return false;
    }

    @Override
    public boolean isDebug() {
        return isDebug;
    }

    @Override
    public Thread provideGLThread() {
        return mGLThread;
    }

    @Override
    public boolean isMainProcess() {
        return isMainProcess;
    }

    @Override
    public CapabilityPolicy providePolicy() {
        return mPolicy;
    }

    @Override
    public void onBlock(Context context, final BlockInfo blockInfo) {

        // Recorded first, and also in release builds, because mCalculateRunnable turns these
        // durations into the window's block rate.
        addBlockTimeCostToList(blockInfo.timeCost);

        if (isDebug) {
            mScoreLog.append("Record block: ");
            mScoreLog.append("time_cost: ").append(blockInfo.timeCost);
            mScoreLog.append(", dropped_count: ").append(blockInfo.fpsDroppedCount);
            mScoreLog.append(", thread_type: ").append(blockInfo.threadType);
            mScoreLog.append(", cpu_num: ").append(blockInfo.cpuCoreNum);
            mScoreLog.append(", free_mem: ").append(blockInfo.freeMemory);
            mScoreLog.append(", total_mem: ").append(blockInfo.totalMemory);

            // The text is captured before mScoreLog is cleared, because the log write happens
            // later on the log-writer handler.
            final String logStr = mScoreLog.toString();

            CapabilityLog.i(TAG, logStr);
            HandlerThreadFactory.getWriteLogThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    LogWriter.writeFpsLog(logStr);
                }
            });
            LogWriter.cleanObsolete();

            mScoreLog.delete(0, mScoreLog.length());
        }

        // The callback runs before blockInfo.recycle() is called.
        if (mBlockCallback != null) {
            mBlockCallback.onBlock(blockInfo);
        }

        blockInfo.recycle();
    }

    private void addBlockTimeCostToList(long aTimeCost) {
        mBlockTimeCostList.add(aTimeCost);
    }

    private void calculateFPS(float aFPS) {
        // Samples of zero or less are dropped, so they count neither in the average nor in the
        // size used for the low-FPS rate.
        if (aFPS <= 0) return;

        mFPSList.add(aFPS);
    }

    /**
     * Runs on the main-thread handler once per window. It scores the buffered FPS, may decide a
     * new FPS level, folds in block time, updates mLastestLevel and batches a snapshot for
     * reporting.
     */
    private Runnable mCalculateRunnable = new Runnable() {
        @Override
        public void run() {
            int lessFpsCount = 0;
            CapabilityLevel capabilityLevel = CapabilityLevel.newInstance();
            capabilityLevel.cctt = System.currentTimeMillis();
            int size = 0;
            float[] fpsArr = null;
            // Copies and clears the samples under the same lock the Vector uses, so frames
            // arriving during the copy wait and go into the next window.
            synchronized (mFPSList) {
                size = mFPSList.size();
                fpsArr = new float[size];
                for (int i = 0; i < size; i++) {
                    fpsArr[i] = mFPSList.get(i);

                    if (fpsArr[i] < LESS_FPS_THRESHOLD) {
                        lessFpsCount++;
                    }
                }
                mFPSList.clear();
            }

            float fAve = calculateAverage(fpsArr);
            float fDiv = standardDiviation(fpsArr, fAve);
            // Rounds to one decimal, so 2.345 becomes 23.45, then 23, then 2.3.
            fDiv = Math.round(fDiv * 10) / 10f;
            // Turned into a percentage with one decimal: 3 low samples out of 7 give 0.4286, then
            // 428.57, then 429, then 42.9. With no samples, 0/0f is NaN and Math.round(NaN) is 0,
            // so the rate ends as 0.
            float frameBreakRate = lessFpsCount / (float) size;
            frameBreakRate = Math.round(frameBreakRate * 1000) / 10f;

            capabilityLevel.caf = fAve;
            capabilityLevel.cfd = fDiv;
            capabilityLevel.cfbr = frameBreakRate;
            capabilityLevel.clfl = mLastFPSLevel;
            capabilityLevel.cll = mLastestLevel;

            mFPSLog.append("CalculationFPS ");
            mFPSLog.append("fAve: ").append(mDecimalFormat.format(fAve));
            mFPSLog.append(" fDiv: ").append(mDecimalFormat.format(fDiv));
            mFPSLog.append(" lessFpsCount: ").append(mDecimalFormat.format(lessFpsCount));
            mFPSLog.append(" size: ").append(mDecimalFormat.format(size));
            mFPSLog.append(" frameBreakRate: ").append(mDecimalFormat.format(frameBreakRate));

            // Each metric adds 3 when over its bad threshold, or 1 when only over its normal one.
            // A total of 3 or more gives window level 2, 1 or 2 gives level 1, and 0 gives level 0
            // and resets the consecutive-bad count. For example, spread and break rate both only
            // over normal give 2, which is level 1.
            int score = 0;
            int level = 0;
            if (fDiv > STANDARD_DEVIATION_BAD_THRESHOLD) {
                score += 3;
            } else if (fDiv > STANDARD_DEVIATION_NORMAL_THRESHOLD) {
                score++;
            }

            if (frameBreakRate > FPS_BREAK_RATE_BAD_THRESHOLD) {
                score += 3;
            } else if (frameBreakRate > FPS_BREAK_RATE_NORMAL_THRESHOLD) {
                score++;
            }

            if (score >= 3) {
                level = 2;
                mBadTimes++;
            } else if (score > 0) {
                mBadTimes++;
                level = 1;
            } else {
                mBadTimes = 0;
                level = 0;
            }

            mFPSLog.append(" bug level: ").append(level);

            mFPSLog.append(" mBadTimes: ").append(mDecimalFormat.format(mBadTimes));
            mFPSLog.append(" mCheckBadTimes: ").append(mDecimalFormat.format(mCheckBadTimes));
            mFPSLog.append(" mContinuousBadTimes: ").append(mDecimalFormat.format(mContinuousBadTimes));
            mFPSLog.append(" mCheckTimes: ").append(mDecimalFormat.format(mCheckTimes));
            mFPSLog.append(" isUpGain: ").append(isUpGain);
            mFPSLog.append(" action: ").append(mMemTestStatus);

            mFPSLevels.add(level);

            boolean isNeedChange = false;
            // Decides early after mContinuousBadTimes bad windows in a row, or otherwise once
            // mCheckTimes windows have been gathered. If mContinuousBadTimes rounds to 0, the
            // early branch is taken on every window.
            if (mBadTimes >= mContinuousBadTimes) {
                level = calculateFPSLevel(mFPSLevels);
                isNeedChange = true;
                mFPSLevels.clear();

                mFPSLog.append(" calculateFPSLevel: ").append(level);
            } else {
                // 有效点是否大于基准点
                if (mFPSLevels.size() >= mCheckTimes) {
                    level = calculateFPSLevel(mFPSLevels);
                    isNeedChange = true;
                    mFPSLevels.clear();

                    mFPSLog.append(" calculateFPSLevel: ").append(level);
                }
            }

            // The block rate is the share of the window spent blocked, as a percent with one
            // decimal: 1500 in a window of 10000 gives 0.15, then 150, then 15.0.
            long totalTimeCost = 0;
            long avgTimeCost = 0;
            float blockRate = 0;
            int blockTimes = 0;
            synchronized (mBlockTimeCostList) {
                blockTimes = mBlockTimeCostList.size();

                for (Long timeCost : mBlockTimeCostList) {
                    totalTimeCost += timeCost;
                }
                mBlockTimeCostList.clear();
            }

            if ((totalTimeCost > 0) && (blockTimes > 0)) {
                // totalTimeCost / blockTimes is long division, so it truncates before Math.round:
                // 1501 / 4 gives 375.
                avgTimeCost = Math.round(totalTimeCost / blockTimes);

                blockRate = totalTimeCost / (float) FPS_VARIANCE_CALCULATE_THRESHOLD;
                blockRate = Math.round(blockRate * 1000) / 10f;
            }

            capabilityLevel.cbt = blockTimes;
            capabilityLevel.cbtt = totalTimeCost;
            capabilityLevel.cbat = avgTimeCost;
            capabilityLevel.cbr = blockRate;

            mFPSLog.append(" blockTimes: ").append(blockTimes);
            mFPSLog.append(" totalTimeCost: ").append(totalTimeCost);
            mFPSLog.append(" avgTimeCost: ").append(avgTimeCost);
            mFPSLog.append(" blockRate: ").append(blockRate);

            // A change to FPS level 0 applies at once. A change to 1 or 2 is skipped once and
            // applied on the next differing decision; going straight from level 1 to 2 applies at
            // once. A decision equal to the last level re-arms the skip. Any applied worsening
            // sets mLastestLevel to 2.
            if (isNeedChange) {
                if (level != mLastFPSLevel) {
                    if (level == 0) {
                        mLastestLevel = 0;
                        mIsSkip = true;

                        mLastFPSLevel = level;
                        mBlockJudger = 0;
                        capabilityLevel.cclrs = "fps";

                        mFPSLog.append(" up change and mLastFPSLevel: ").append(mLastFPSLevel);
                        mFPSLog.append(" level: ").append(level);
                    } else {
                        if (mIsSkip && (mLastFPSLevel != 1 || level <= mLastFPSLevel)) {
                            mIsSkip = false;

                            mFPSLog.append(" skip and mLastFPSLevel: ").append(mLastFPSLevel);
                            mFPSLog.append(" level: ").append(level);
                        } else {
                            mLastestLevel = 2;
                            mBlockJudger = 0;
                            capabilityLevel.cclrs = "fps";
                            mIsSkip = true;

                            mLastFPSLevel = level;
                            mFPSLog.append(" down change and mLastFPSLevel: ").append(mLastFPSLevel);
                            mFPSLog.append(" level: ").append(level);
                        }
                    }
                } else {
                    mIsSkip = true;
                }
            } else {
                // Only windows without an FPS decision use the block rate. From 0, two high
                // windows in a row reach -2, and three low ones reach 3; alternating windows
                // cancel out.
                if (blockRate >= mPolicy.BLOCK_TIME_COST_PROPORTION) {
                    mBlockJudger--;

                    if (mBlockJudger <= -2) {
                        // A block-driven change clears the FPS history and the bad count, so FPS
                        // evaluation starts over. mLastFPSLevel is left unchanged.
                        if (mLastestLevel != 2) {
                            mBadTimes = 0;
                            mFPSLevels.clear();
                            mLastestLevel = 2;
                            capabilityLevel.cclrs = "block";
                        }

                        mBlockJudger = 0;
                    }
                } else {
                    mBlockJudger++;

                    if (mBlockJudger >= 3) {
                        if (mLastestLevel != 0) {
                            mBadTimes = 0;
                            mFPSLevels.clear();
                            mLastestLevel = 0;
                            capabilityLevel.cclrs = "block";
                        }

                        mBlockJudger = 0;
                    }
                }
            }
            mFPSLog.append(" mLastestLevel: ").append(mLastestLevel);
            final String fPSLogStr = mFPSLog.toString();
            CapabilityLog.i(TAG, fPSLogStr);

            // Filled after the decisions so the snapshot holds both the level before this window
            // (clfl, cll) and the level after it.
            capabilityLevel.ccfl = mLastFPSLevel;
            capabilityLevel.ccl = mLastestLevel;

            // The snapshot is stored as a string before recycle(). FPS_VARIANCE_CALCULATE_TIMES
            // comes from setPolicy; for example, a report threshold of 60000 and a window of 10000
            // give 6 windows per batch.
            mCapabilityLevelList.add(capabilityLevel.toString());
            capabilityLevel.recycle();

            // Cleared with or without a listener, so windows that no one hears are dropped.
            if (mCapabilityLevelList.size() >= FPS_VARIANCE_CALCULATE_TIMES) {
                if (mReportListener != null) {
                    mReportListener.doReport(mCapabilityLevelList);
                }
                mCapabilityLevelList.clear();
            }


            if (isDebug) {
                HandlerThreadFactory.getWriteLogThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LogWriter.writeFpsLog(fPSLogStr);
                    }
                });
                LogWriter.cleanObsolete();
            }

            mFPSLog.delete(0, mFPSLog.length());

            // Cleared last, so only a frame arriving after this window is fully processed can
            // schedule the next one.
            isStartCalculate.set(false);
        }
    };

    /**
     * Returns 0 for a null or empty array, which is how an empty window gets an average of 0.
     */
    private float calculateAverage(float[] values) {
        float average = 0;

        if (values != null) {
            if (values.length > 0) {
                int size = values.length;

                for (float value : values) {
                    average += value;
                }

                average /= size;
            }
        }

        return average;
    }

    /**
     * Population variance, dividing by the count rather than count minus one. For example, 58 and
     * 62 with a mean of 60 give (4 + 4) / 2 = 4.
     */
    private float calculateVariance(float[] values, float fAve) {
        float variance = 0;

        if (values != null) {
            if (values.length > 0) {
                int size = values.length;

                // 未传入有效均值时自行计算
                if (fAve <= 0) {
                    float sum = 0;
                    for (float value : values) {
                        sum += value;
                    }

                    fAve = sum / size;
                }
                float fAveSquSum = 0;
                for (float value : values) {
                    fAveSquSum += (value - fAve) * (value - fAve);
                }

                variance = fAveSquSum / size;
            }
        }

        return variance;
    }

    private float standardDiviation(float[] values, float fAve) {
        return (float) Math.sqrt(calculateVariance(values, fAve));
    }

    /**
     * 判断当前FPS水平
     */
    private int calculateFPSLevel(ArrayList<Integer> aFPSLevels) {
        int fpsLevel = 0;
        if (aFPSLevels != null && aFPSLevels.size() > 0) {
            int mediumPercent = 0;
            int lowPercent = 0;
            for (Integer level : aFPSLevels) {
                if (level == 1) {
                    mediumPercent++;
                } else if (level == 2) {
                    lowPercent++;
                }
            }

            // 分母值大于一定值
            if ((lowPercent + mediumPercent) >= (mCheckBadTimes)) {
                if (mediumPercent > lowPercent) {
                    fpsLevel = 1;
                } else {
                    fpsLevel = 2;
                }
            }
        }

        // A non-zero result changes the window count. With, for example, MIN 5, gain 1.5 and MAX
        // 10, it goes 5, 8, then 12 clamped to 10 (now dividing), 7, then 4.67 clamped to 5 (now
        // multiplying).
        if (fpsLevel != 0) {
            if (isUpGain) {
                float checkTimes = mCheckTimes * CHECK_GAIN_THRESHOLD;
                if (checkTimes > MAX_CHECK_TIMES) {
                    checkTimes = MAX_CHECK_TIMES;
                    isUpGain = false;
                }
                mCheckTimes = Math.round(checkTimes);
            } else {
                float checkTimes = mCheckTimes / CHECK_GAIN_THRESHOLD;
                if (checkTimes < MIN_CHECK_TIMES) {
                    checkTimes = MIN_CHECK_TIMES;
                    isUpGain = true;
                }
                mCheckTimes = Math.round(checkTimes);
            }
        }
        // Runs for every decision, so the bad streak restarts and both derived counts follow the
        // new mCheckTimes. For example, 10 windows at 0.5 gives a streak of 5.
        mBadTimes = 0;
        mContinuousBadTimes = Math.round(mCheckTimes * CONTINUOUS_BAD_PERCENTAGE);
        mCheckBadTimes = Math.round(mCheckTimes * BAD_PERCENTAGE);

        return fpsLevel;
    }

    /**
     * 当前的FPSLevel
     */

    public int getFPSLevel() {
        return mLastFPSLevel;
    }


    /**
     * 增加内存块
     */
    public void addMemoryBlock(int blockCount) {
        // Like the three methods below, this only forwards to MemoryTest in a debug main process,
        // and does nothing otherwise.
        if (isMainProcess && isDebug) {
            MemoryTest.getInstance().addMemoryBlock(blockCount);
        }
    }

    /**
     * 删除内存块
     */
    public void deleteMemoryBlock() {
        if (isMainProcess && isDebug) {
            MemoryTest.getInstance().deleteMemoryBlock();
        }
    }

    /**
     * 开始内存记录
     */
    public void startRecord() {
        if (isMainProcess && isDebug) {
            MemoryTest.getInstance().start();
        }
    }

    /**
     * 结束内存记录
     */
    public void stopRecord() {
        if (isMainProcess && isDebug) {
            MemoryTest.getInstance().stop();
        }
    }

    /**
     * Reused for every frame through onDrawFrame. fps is volatile because it is written on the
     * calling thread and read by the pool thread.
     */
    private class CheckBlockRunnable implements Runnable {

        private volatile float fps = 0;

        private long frameTimeNanos = 0;

        void setFPS(float fps) {
            this.fps = fps;
        }

        void setFrameTimeNanos(long frameTimeNanos) {
            this.frameTimeNanos = frameTimeNanos;
        }

        @Override
        public void run() {
            // Frames are ignored while setGLThreadState reports the GL thread as not running.
            if (isGLThreadRunning.get()) {
                GLThreadLooper.get().start(frameTimeNanos);

                calculateFPS(fps);

                // Only the first sample after a finished window posts the calculation, so windows
                // last FPS_VARIANCE_CALCULATE_THRESHOLD from their first accepted frame.
                if (!isStartCalculate.get()) {
                    isStartCalculate.set(true);
                    HandlerThreadFactory.getMainThreadHandler().postDelayed(mCalculateRunnable, FPS_VARIANCE_CALCULATE_THRESHOLD);
                }
            }
        }
    }

    /**
     * Replaces every default threshold with the loaded policy. FPS_VARIANCE_CALCULATE_TIMES is an
     * integer quotient, so a report threshold shorter than one window gives 0, and each window's
     * snapshot is then handed over or dropped at once.
     */
    private void setPolicy() {
        STANDARD_DEVIATION_NORMAL_THRESHOLD = mPolicy.STANDARD_DEVIATION_NORMAL_THRESHOLD;
        STANDARD_DEVIATION_BAD_THRESHOLD = mPolicy.STANDARD_DEVIATION_BAD_THRESHOLD;
        FPS_BREAK_RATE_NORMAL_THRESHOLD = mPolicy.FPS_BREAK_RATE_NORMAL_THRESHOLD;
        FPS_BREAK_RATE_BAD_THRESHOLD = mPolicy.FPS_BREAK_RATE_BAD_THRESHOLD;
        LESS_FPS_THRESHOLD = mPolicy.LESS_FPS_THRESHOLD;
        MAX_CHECK_TIMES = mPolicy.MAX_CHECK_TIMES;
        MIN_CHECK_TIMES = mPolicy.MIN_CHECK_TIMES;
        CHECK_GAIN_THRESHOLD = mPolicy.CHECK_GAIN_THRESHOLD;
        DIRECTLY_CHANGE_LEVEL_IF_WORSE_CHECK_TIMES = mPolicy.DIRECTLY_CHANGE_LEVEL_IF_WORSE_CHECK_TIMES;
        CONTINUOUS_BAD_PERCENTAGE = mPolicy.CONTINUOUS_BAD_PERCENTAGE;
        BAD_PERCENTAGE = mPolicy.BAD_PERCENTAGE;
        FPS_VARIANCE_CALCULATE_THRESHOLD = mPolicy.FPS_VARIANCE_CALCULATE_THRESHOLD;
        BLOCK_THRESHOLD = mPolicy.BLOCK_THRESHOLD;
        BLOCK_THRESHOLD_FOR_MAIN_THREAD = mPolicy.BLOCK_THRESHOLD_FOR_MAIN_THREAD;
        BLOCK_DUMP_INTERVAL = mPolicy.BLOCK_DUMP_INTERVAL;
        FPS_VARIANCE_CALCULATE_TIMES = (int) (mPolicy.EVENT_REPORT_THRESHOLD / FPS_VARIANCE_CALCULATE_THRESHOLD);
    }

    private String getFilesDir(Context context, String dir) {
        String fileDirs = null;

        String state = Environment.getExternalStorageState();
        // External app storage is used when mounted and available, otherwise a subdirectory of
        // internal files.
        // The internal path is only built here, not created.
        if (!TextUtils.isEmpty(state) && Environment.MEDIA_MOUNTED.equals(state)) {
            File fileDir = context.getExternalFilesDir(dir);
            // getExternalFilesDir can return null even when storage is mounted; the internal path
            // string is then used instead.
            fileDirs = fileDir != null ? fileDir.getPath() : context.getFilesDir().getPath() + File.separator + dir;
        } else {
            File fileDir = context.getFilesDir();
            fileDirs = fileDir.getPath() + File.separator + dir;
        }

        CapabilityLog.i(TAG, "filesPath:" + fileDirs);

        return fileDirs;
    }
}
