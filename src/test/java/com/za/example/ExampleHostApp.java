/*
 * The only check is that an app_state 2 event arrives. The printed list is not filtered by app
 * key, so it also holds the events of any tests that ran earlier in the same JVM.
 */
package com.za.example;

import android.app.ActivityManager;

import com.google.gson.JsonObject;
import com.za.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A short host app, run by Robolectric (README): it starts the SDK, opens an activity with two
 * buttons, clicks each, sends the app to the background and prints what the server stand-in got.
 * Not part of the plain test run; start it with mvn -q test -Dtest=ExampleHostApp.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp extends SdkTestBase {

    @Test
    public void run() throws Exception {
        // init(context, appKey) ran in SdkTestBase.startSdk, as a host app's start would run it
        ActivityController<TwoButtonActivity> controller = Robolectric.buildActivity(TwoButtonActivity.class).setup();
        controller.get().first.performClick();
        controller.get().second.performClick();

        // Importance is lowered before stop so that the stop counts as the app leaving the
        // foreground; the awaited app_state 2 depends on this order.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        controller.stop();

        awaitEvent("app_state", 2);
        for (JsonObject event : stub.getEvents()) {
            System.out.println(event);
        }
    }
}
