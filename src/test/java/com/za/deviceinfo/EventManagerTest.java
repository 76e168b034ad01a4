/*
 * Checks that init replaces the activity thread's Instrumentation with a PointInstrumentation, and
 * that starting an activity afterwards uploads a page event with event_type 2 carrying the common
 * fields that init recorded.
 */
package com.za.deviceinfo;

import com.google.gson.JsonObject;
import com.za.SdkTestBase;
import com.za.hook.PointInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest extends SdkTestBase {

    @Test
    public void initHooksActivitiesAndUploadsTheirPages() throws Exception {
        assertTrue(ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInstrumentation")
                instanceof PointInstrumentation);

        // setup drives create, start and resume through the hooked Instrumentation.
        Robolectric.buildActivity(TwoButtonActivity.class).setup();

        JsonObject page = awaitEvent("event_type", 2);
        assertEquals("android", page.get("os").getAsString());
        assertEquals("1.0", page.get("app_version").getAsString());
    }
}
