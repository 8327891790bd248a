/*
 * Keeps the capability key-value settings in a process-wide singleton, with a ConcurrentHashMap
 * cache in front of the private SharedPreferences file "capability_info". Getters check the map
 * first, fall back to SharedPreferences on a miss, and store what they read in the map. Setters
 * update the map, then queue the disk write with apply(). Booleans are cached as "true"/"false"
 * strings and ints and longs as boxed numbers, so each key should be read with the type it was
 * written with. Without a Context, storage is skipped and values live only in the map for the
 * process lifetime.
 */
package com.tencent.qqlivetv.capability.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CapabilityPreference {
    private static final String SP_NAME = "capability_info";
    public static final String DEVICE_CAPABILITY = "device_capability";
    public static final String APP_RUNTIME = "app_runtime";

    public static final String DEV_LEVEL_CHANGE_COUNT = "dev_level_change_count";
    public static final String DEV_LEVEL_DYNAMIC_OPEN = "dev_level_dynamic_open";
    public static final int DYNAMIC_OPEN = 1;

    private SharedPreferences sp;
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private volatile static CapabilityPreference mInstance;
    private ConcurrentHashMap<String, Object> mPreferenceMap = new ConcurrentHashMap<>();

    private CapabilityPreference(Context context) {
        if (context != null) {
            sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Only the Context of the first call is used; later calls return the existing instance and
     * ignore their argument.
     */
    public static CapabilityPreference getInstance(Context context) {
        if (mInstance == null) {
            synchronized (CapabilityPreference.class) {
                if (mInstance == null) {
                    mInstance = new CapabilityPreference(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * An empty cached string counts as a miss and triggers a fresh read from storage. On a miss
     * the value read is cached even when it is defaultValue, so a later call with a different
     * default still returns the first one.
     */
    public String getValue(String key, String defaultValue) {
        String value = (String) mPreferenceMap.get(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        } else if (sp != null) {
            value = sp.getString(key, defaultValue);
            mPreferenceMap.put(key, value);
            return value;
        }
        return defaultValue;
    }

    public void setValue(String key, String value) {
        mPreferenceMap.put(key, value);
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }


    /**
     * A cached entry is parsed from its text form, so a cached Long such as 7L also returns 7. As
     * with the String getter, a missing key caches the first defaultValue passed.
     */
    public int getValue(String key, int defaultValue) {
        Object value = mPreferenceMap.get(key);
        if (value != null) {
            return Integer.parseInt(value.toString());
        } else if (sp != null) {
            int intValue = sp.getInt(key, defaultValue);
            mPreferenceMap.put(key, intValue);
            return intValue;
        }
        return defaultValue;
    }

    public void setValue(String key, int value) {
        mPreferenceMap.put(key, value);
        if (sp != null) {
            sp.edit().putInt(key, value).apply();
        }
    }

    public long getValue(String key, long defaultValue) {
        Object value = mPreferenceMap.get(key);
        if (value != null) {
            return Long.parseLong(value.toString());
        } else if (sp != null) {
            long longValue = sp.getLong(key, defaultValue);
            mPreferenceMap.put(key, longValue);
            return longValue;
        }
        return defaultValue;
    }

    public void setValue(String key, long value) {
        mPreferenceMap.put(key, value);
        if (sp != null) {
            sp.edit().putLong(key, value).apply();
        }
    }

    /**
     * Reads the string form that the boolean setters cache; a miss reads storage and caches the
     * result as "true" or "false".
     */
    public boolean getValue(String key, boolean defaultValue) {
        String value = (String) mPreferenceMap.get(key);
        if (!TextUtils.isEmpty(value)) {
            return Boolean.parseBoolean(value);
        } else if (sp != null) {
            boolean booleanValue = sp.getBoolean(key, defaultValue);
            mPreferenceMap.put(key, Boolean.toString(booleanValue));
            return booleanValue;
        }
        return defaultValue;
    }

    public void setValue(String key, boolean value) {
        mPreferenceMap.put(key, Boolean.toString(value));
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * Does nothing for a null or empty map. Entries with null values are skipped; the others go
     * into the cache first, then into storage.
     */
    public void setMapAsync(final Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            // Booleans are cached as strings here to match the boolean getter, which casts the
            // cached entry to String and parses it.
            mPreferenceMap.put(key, value instanceof Boolean ? value.toString() : value);
        }
        if (sp != null){
            SharedPreferences.Editor editor = sp.edit();
            for (Map.Entry<String, Object> entry : map.entrySet()) {

                String key = entry.getKey();
                Object object = entry.getValue();
                if (object == null) {
                    continue;
                }
                // Dispatches on the exact boxed class; String, Integer, Boolean, Float and Long
                // are supported.
                Class clazz = object.getClass();

                if (String.class.getName().equals(clazz.getName())) {
                    String value = (String) object;
                    mPreferenceMap.put(key, value);
                    editor.putString(key, value);
                } else if (Integer.class.getName().equals(clazz.getName())) {
                    int value = (Integer) object;
                    mPreferenceMap.put(key, value);
                    editor.putInt(key, value);
                } else if (Boolean.class.getName().equals(clazz.getName())) {
                    boolean value = (Boolean) object;
                    mPreferenceMap.put(key, Boolean.toString(value));
                    editor.putBoolean(key, value);
                } else if (Float.class.getName().equals(clazz.getName())) {
                    float value = (Float) object;
                    mPreferenceMap.put(key, value);
                    editor.putFloat(key, value);
                } else if (Long.class.getName().equals(clazz.getName())) {
                    long value = (Long) object;
                    mPreferenceMap.put(key, value);
                    editor.putLong(key, value);
                } else {
                    // The first loop has already cached the map entries. When this throws, the
                    // editor is never applied, so none of the batch reaches storage.
                    throw new IllegalArgumentException("SharedPreferences does not support the class"
                            + clazz.getName());
                }
            }
            // One apply() writes the whole batch; it updates SharedPreferences in memory at once
            // and writes to disk in the background.
            editor.apply();
        }
    }

}
