/*
 * Checks level, detail and flag queries against a configured device capability on a 1920 × 1080 dp
 * screen. Levels are cached once read, so everything sits in one test and the configured value is
 * written before any read.
 */
package com.tencent.qqlivetv.capability.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tencent.qqlivetv.capability.model.CapabilityPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Level, detail and flag queries. The levels are cached once read, so one test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class LevelQueryTest {

    @Test
    public void queriesAnswerFromRulesAndConfig() {
        Context context = RuntimeEnvironment.getApplication();
        CapabilityEntity.init(context, "qua", false);
        // The configured level wins over the dynamic one (0 here, with no windows yet).
        CapabilityPreference.getInstance(context).setValue(CapabilityPreference.DEVICE_CAPABILITY, 1);

        assertEquals(1, CapabilityEntity.getLevel(context));
        assertEquals(1, CapabilityEntity.getLevel(context, "dev_level"));
        assertEquals(1, CapabilityEntity.getLevel(context, "dev_level_static"));
        // Not a 720P screen, level below 2 and no bad FPS level.
        assertEquals(0, CapabilityEntity.getLevel(context, "pic_level"));
        // Unknown and empty keys both give -1.
        assertEquals(-1, CapabilityEntity.getLevel(context, "other"));
        assertEquals(-1, CapabilityEntity.getLevel(context, ""));

        DetailInfo empty = CapabilityEntity.getDetailInfo(context, "");
        // An empty key is rejected with ret -1 and a message.
        assertEquals(-1, empty.ret);
        assertEquals("key is null", empty.msg);
        DetailInfo detail = CapabilityEntity.getDetailInfo(context, "dev_level");
        // A known key gives ret 0 and no message.
        assertEquals(0, detail.ret);
        assertNull(detail.msg);
        // getFlag gives -1 for dev_level here.
        assertEquals(-1, CapabilityEntity.getFlag(context, "dev_level"));

        try {
            // A null context is rejected with a NullPointerException before the key is looked at,
            // for both getLevel and getDetailInfo.
            CapabilityEntity.getLevel(null, "dev_level");
            fail();
        } catch (NullPointerException expected) {
            assertEquals("Error context can not be null!", expected.getMessage());
        }
        try {
            CapabilityEntity.getDetailInfo(null, "");
            fail();
        } catch (NullPointerException expected) {
            assertEquals("Error context can not be null!", expected.getMessage());
        }
    }
}
