/*
 * Checks that setValue writes both a cache and the SharedPreferences file capability_info, and
 * that getValue reads the cache, then storage, then the default. It also checks how setMapAsync
 * handles each value type.
 */
package com.tencent.qqlivetv.capability.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Settings cached and stored in SharedPreferences capability_info. */
@RunWith(RobolectricTestRunner.class)
public class CapabilityPreferenceTest {

    @Test
    public void valuesAreStoredAndUnsupportedTypesThrow() {
        Context context = RuntimeEnvironment.getApplication();
        CapabilityPreference preference = CapabilityPreference.getInstance(context);
        SharedPreferences stored = context.getSharedPreferences("capability_info", Context.MODE_PRIVATE);

        preference.setValue("s", "text");
        preference.setValue("i", 3);
        preference.setValue("l", 4L);
        preference.setValue("b", true);
        assertEquals("text", stored.getString("s", null));
        assertEquals(3, stored.getInt("i", 0));
        assertEquals(4L, stored.getLong("l", 0));
        assertTrue(stored.getBoolean("b", false));
        assertEquals(3, preference.getValue("i", 0));
        assertTrue(preference.getValue("b", false));

        // Values not cached yet are read from storage, and defaults stand for missing ones.
        stored.edit().putInt("stored", 7).commit();
        // The value was written straight to storage, bypassing the cache, and is still found.
        assertEquals(7, preference.getValue("stored", 0));
        assertEquals("none", preference.getValue("missing", "none"));

        Map<String, Object> map = new HashMap<>();
        map.put("f", 1.5f);
        map.put("n", 9);
        map.put("gone", null);
        // The stored values are checked straight after the call. The null entry is skipped rather
        // than stored.
        preference.setMapAsync(map);
        assertEquals(1.5f, stored.getFloat("f", 0), 0);
        assertEquals(9, preference.getValue("n", 0));
        assertFalse(stored.contains("gone"));

        map = new LinkedHashMap<>();
        map.put("ok", 1);
        // A Double is unsupported and makes the call throw. LinkedHashMap fixes the order ok, bad,
        // flag so the outcome is repeatable.
        map.put("bad", 1.5d);
        map.put("flag", true);
        try {
            preference.setMapAsync(map);
            fail();
        } catch (IllegalArgumentException expected) {
            // After the failure nothing for "ok" is in storage, yet getValue still returns true
            // for "flag".
            assertFalse(stored.contains("ok"));
            assertTrue(preference.getValue("flag", false));
        }
    }
}
