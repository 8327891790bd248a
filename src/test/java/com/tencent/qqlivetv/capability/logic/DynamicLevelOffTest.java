/*
 * With the dynamic level turned off and no configured device capability, getLevel has no value
 * (-1), while the static and picture levels still come from rules. The expected values depend on
 * the host's memory and default display.
 */
package com.tencent.qqlivetv.capability.logic;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.tencent.qqlivetv.capability.model.CapabilityPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With dev_level_dynamic_open 0 and no configured level, dev_level has no answer. */
@RunWith(RobolectricTestRunner.class)
public class DynamicLevelOffTest {

    @Test
    public void dynamicLevelTurnedOffLeavesNoLevel() {
        Context context = RuntimeEnvironment.getApplication();
        CapabilityEntity.init(context, "qua", false);
        // The switch is written after init and before the first level read.
        CapabilityPreference.getInstance(context).setValue(CapabilityPreference.DEV_LEVEL_DYNAMIC_OPEN, 0);

        assertEquals(-1, CapabilityEntity.getLevel(context));
        // The static level falls back to the rule level, 0 on a machine of over 1.5 GB.
        assertEquals(0, CapabilityEntity.getLevel(context, "dev_level_static"));
        // A 720P screen (the host's default display) gives pic_level 1.
        assertEquals(1, CapabilityEntity.getLevel(context, "pic_level"));
    }
}
