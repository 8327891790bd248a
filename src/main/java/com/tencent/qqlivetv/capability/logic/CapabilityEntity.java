/*
 * Static entry point to the capability system. Most methods forward straight to the
 * CapabilityManager singleton. The level queries add their own logic: they choose between a rule
 * level, a configured level and a dynamically measured level, and they cache one preference value
 * in a static field. getDetailInfo and getFlag do not consult the manager at all.
 */
package com.tencent.qqlivetv.capability.logic;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqlivetv.capability.model.CapabilityManager;
import com.tencent.qqlivetv.capability.model.CapabilityPreference;
import com.tencent.qqlivetv.capability.util.CapabilityLog;

/**
 * 能力系统外部接口
 */
public class CapabilityEntity {
    private static final String TAG = "CapabilityEntity";
	
	/**
	 * Read from CapabilityPreference on the first getDevLevel call that needs it and reused after
	 * that; the shown code never refreshes it.
	 */
	private static int mDynamicOpenStatus = -1;// 动态分级调度是否开启标志位，-1 未获取，1 打开

    /**
     * 能力系统初始化
     *
     * @param context application context
     * @param qua qua
     * @param debug whether debug mode
     */
    public static void init(Context context, String qua, boolean debug) {
        CapabilityManager.getInstance().init(context, qua, debug);
    }
    
    /**
     * 启动性能数据监控
     */
    public static void startMonitor(String policy, boolean isHook) {
        CapabilityManager.getInstance().startMonitor(policy, isHook);
    }
    
    /**
     * 调试接口，设置卡顿事件回调
     *
     * @param listener
     */
    public static void setBlockCallback(BlockCallback listener) {
        CapabilityManager.getInstance().setBlockCallback(listener);
    }

    /**
     * 设置能力系统的监听器
     *
     * @param listener
     */
    public static void setReportListener(CapabilityReportListener listener) {
        CapabilityManager.getInstance().setReportListener(listener);
    }

    /**
     * 外部接口，提交帧信息
     *
     * @param fps
     * @param frameTimeNanos 当前时钟
     */
    public static void onDrawFrame(float fps, long frameTimeNanos) {
        CapabilityManager.getInstance().onDrawFrame(fps, frameTimeNanos);
    }

    /**
     * 设置GL线程对象，获取该线程CPU信息
     *
     * @param thread
     */
    public static void setGLThread(Thread thread) {
        CapabilityManager.getInstance().setGLThread(thread);
    }

    /**
     * 设置GL线程状态，如果进入后台，需要通知CapabilityManager GL线程进入暂停或停止状态
     *
     * @param isRunning
     */
    public static void setGLThreadState(boolean isRunning) {
        CapabilityManager.getInstance().setGLThreadState(isRunning);
    }

    /**
     * 调试接口，分配内存块
     */
    public static void addMemoryBlock(int blockCount) {
        CapabilityManager.getInstance().addMemoryBlock(blockCount);
    }

    /**
     * 调试接口，释放内存块
     */
    public static void deleteMemoryBlock() {
        CapabilityManager.getInstance().deleteMemoryBlock();
    }

    /**
     * 启动能力系统性能数据采集
     *
     */
    public static void startRecord() {
        CapabilityManager.getInstance().startRecord();
    }

    /**
     * 暂停能力系统性能数据采集
     *
     */
    public static void stopRecord() {
        CapabilityManager.getInstance().stopRecord();
    }

    /**
     * 从能力系统获取DetailInfo
     * key为空时DetailInfo的ret字段为-1，msg字段为错误信息
     *
     * @param context application context
     * @param key 级别标志位
     * @return DetailInfo
     */
    public static DetailInfo getDetailInfo(Context context, String key) {
        if (context == null) {
            throw new NullPointerException("Error context can not be null!");
        }

        // Any non-empty key gets a default DetailInfo; only an empty or null key fills in the
        // error fields.
        DetailInfo detailInfo = new DetailInfo();
        if (TextUtils.isEmpty(key)) {
            detailInfo.ret = -1;
            detailInfo.msg = "key is null";
        }

        return detailInfo;
    }

    /**
     * 从能力系统获取flags
     *
     * @param context application context
     * @param key 标志位，此接口无效，直接返回-1
     * @return -1
     */
    public static int getFlag(Context context, String key) {
        return -1;
    }

    /**
     * 从能力系统获取设备级别
     *
     * @param context application context
     * @return 设备综合级别
     */
    public static int getLevel(Context context) {
        return getLevel(context, "dev_level");
    }

    /**
     * 从能力系统获取不同标志的设备级别
     * dev_level：设备综合级别
     * dev_level_static：设备静态级别
     * pic_level：图片级别，返回 1（高端）或 0(非高端)
     *
     * @param context application context
     * @param key 级别标志位，目前只支持返回3个级别标志位：dev_level、dev_level_static、pic_level，不支持的标志位返回-1
     * @return 返回级别，错误时返回-1
     */
    public static int getLevel(Context context, String key) {
        if (context == null) {
            throw new NullPointerException("Error context can not be null!");
        }

        // Starts at -1, so a null, empty or unknown key falls through and -1 is returned as the
        // error value.
        int devLevel = -1;
        if (!TextUtils.isEmpty(key)) {
            if (TextUtils.equals(key, "dev_level")) {
                devLevel = getDevLevel(context);
            } else if (TextUtils.equals(key, "dev_level_static")) {
                devLevel = getDevLevelStatic(context);
            } else if (TextUtils.equals(key, "pic_level")) {
                devLevel = getPicLevel(context);
            }
        }
        return devLevel;
    }
    
    private static int getDevLevel(Context context) {
		// A rule level of 2 wins outright. Otherwise the configured level is used, and only when
		// that is -1 does the dynamic level apply, provided the dynamic switch is open. For
		// example, rule 1, config -1 and switch open gives getDynamicDevLevel(); rule 1 and config
		// 3 gives 3.
		int level = CapabilityManager.getInstance().getRuleLevel();
		if (level != 2) {
			level = CapabilityManager.getInstance().getConfigDevLevel();
			if (level == -1) {
				// The check on a negative value means the preference is read only until a
				// non-negative value has been cached.
				if (mDynamicOpenStatus < 0) {
					mDynamicOpenStatus = CapabilityPreference.getInstance(context)
							.getValue(CapabilityPreference.DEV_LEVEL_DYNAMIC_OPEN, CapabilityPreference.DYNAMIC_OPEN);
					CapabilityLog.i(TAG, "mDynamicOpenStatus: " + mDynamicOpenStatus);
				}

				if (mDynamicOpenStatus == CapabilityPreference.DYNAMIC_OPEN) {
					level = CapabilityManager.getInstance().getDynamicDevLevel();
				}
			}
		}
		return level;
	}
    
    private static int getDevLevelStatic(Context context) {
		// Same order of precedence as getDevLevel, except that a configured level of -1 falls back
		// to the rule level instead of the dynamic one.
		int level = CapabilityManager.getInstance().getRuleLevel();
		if (level != 2) {
			level = CapabilityManager.getInstance().getConfigDevLevel();
			if (level == -1) {
				level = CapabilityManager.getInstance().getRuleLevel();
			}
		}
		return level;
	}
    
    // 获取图片质量
	private static int getPicLevel(Context context) {
		int lPixel = 0; // 非高端
		// Any one of three conditions marks the device as high-end: a 720P screen, a combined
		// device level of 2 (through getLevel and so getDevLevel), or an FPS level of at least 2.
		// Because || short-circuits, getLevel is called only when the screen check fails.
		if (CapabilityManager.getInstance().isScreenSize720P()
				|| (getLevel(context) == 2)
				|| (CapabilityManager.getInstance().getFPSLevel() >= 2)) {
			lPixel = 1; // 高端
		}
		return lPixel;
	}
}
