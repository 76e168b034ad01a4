/*
 * Checks the activity hooks that init installs: page events named from the activity's manifest
 * label, app_state events only when the process importance shows the app leaving or regaining the
 * foreground, and click tracking that wraps each listener once and also reaches subclassed
 * widgets.
 */
package com.za.hook;

import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.za.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PointInstrumentationTest extends SdkTestBase {

    /**
     * A fixed package prefix followed by the activity's class name; events are matched on this
     * whole string.
     */
    private static final String PAGE_ID = "com.minofen.zadeviceinfo." + TwoButtonActivity.class.getName();

    @Test
    public void activityStartUploadsItsPageWithLabel() throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = TwoButtonActivity.class.getName();
        // The label text that the page event must carry as page_name.
        info.nonLocalizedLabel = "Two buttons";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);

        Robolectric.buildActivity(TwoButtonActivity.class).setup();

        JsonObject page = awaitEvent("page_id", PAGE_ID);
        assertEquals("Two buttons", page.get("page_name").getAsString());
        assertEquals(2, page.get("event_type").getAsInt());
    }

    @Test
    public void appStateEventsFollowTheForeground() throws Exception {
        ActivityController<TwoButtonActivity> controller = Robolectric.buildActivity(TwoButtonActivity.class).setup();
        // still in the foreground: the stop and the start upload no app event, only the page again
        controller.stop().restart();
        // Two page events: one from the start in setup and one from the restart.
        awaitEvents("page_id", PAGE_ID, 2);
        assertEquals(Collections.emptyList(), appStates());

        // Lowering importance before stop makes that stop count as leaving, giving app_state 2;
        // raising it again before restart gives app_state 3.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        controller.stop();
        awaitEvent("app_state", 2);
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        controller.restart();
        awaitEvent("app_state", 3);
        // Exactly these two states, in this order, so the earlier stop and start in the foreground
        // added none.
        assertEquals(Arrays.asList(2, 3), appStates());
    }

    @Test
    public void clickUploadsEventOnceAndRunsTheAppListener() throws Exception {
        TwoButtonActivity activity = Robolectric.buildActivity(TwoButtonActivity.class).setup().get();
        activity.first.performClick();

        JsonObject click = awaitEvent("event_name", "first");
        assertEquals(99, click.get("event_type").getAsInt());
        String path = click.get("view_path").getAsString();
        // Only the part from the last LinearLayout on is compared, because the levels above it
        // depend on the window decor.
        assertEquals("LinearLayout[0]/Button[0]${\"text\":\"One\"}", path.substring(path.lastIndexOf("LinearLayout")));
        // No "android." in the path shows that the package names were stripped.
        assertFalse(path.contains("android."));
        assertEquals(1, activity.firstClicks);

        // a view hooked once is not wrapped again; a subclassed widget, as compat layouts have, is hooked
        Button subclassed = new Button(activity) { };
        subclassed.setTag("subclassed");
        subclassed.setOnClickListener(v -> { });
        ((ViewGroup) activity.first.getParent()).addView(subclassed);
        // A second attach over buttons that are already hooked: each click on the first button
        // must still upload once and run its listener once.
        HookUtil.getInstance().attachActivity(activity);
        activity.first.performClick();
        activity.second.performClick();
        subclassed.performClick();
        awaitEvent("event_name", "second");
        awaitEvent("event_name", "subclassed");
        assertEquals(2, activity.firstClicks);
        // Two uploads for two clicks show the listener was not wrapped twice.
        assertEquals(2, events("event_name", "first").size());
    }

    private List<Integer> appStates() {
        List<Integer> states = new ArrayList<>();
        for (JsonObject event : events("os", "android")) {
            if (event.has("app_state")) {
                states.add(event.get("app_state").getAsInt());
            }
        }
        return states;
    }
}
