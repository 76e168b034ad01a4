/*
 * Base for the Robolectric tests. Before each test it routes plain HTTP to the StubServer through
 * the system proxy properties, resets EventUtil's static switches, and calls EventManager.init
 * under an app key unique to the test. Tests read what reached the server through events, await
 * and awaitEvents, which filter by that key and poll, because uploads run on a background thread.
 * The StubServer is created on first use and shared by all later tests, and the static
 * webViewCalls list keeps growing across tests unless a test clears it.
 */
package com.za;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.za.deviceinfo.EventManager;
import com.za.stub.StubServer;
import com.za.util.EventUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's parts that Robolectric lacks (ActivityThread.sCurrentActivityThread, the
 * system WebView), starts the server stand-in and inits the SDK before each test; puts
 * Robolectric's own Instrumentation back after it.
 */
public abstract class SdkTestBase {

    protected static StubServer stub;
    /** Each call that reached a WebViewProvider made by the stand-in WebView factory. */
    protected static final List<Object[]> webViewCalls = new ArrayList<>();

    @Rule
    public final TestName testName = new TestName();

    private Object activityThread;
    private Instrumentation instrumentation;

    @Before
    public void startSdk() throws Exception {
        if (stub == null) {
            stub = new StubServer();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
        // These static switches survive from one test to the next in the same JVM, so each test
        // resets them to the same starting values.
        EventUtil.IS_DEBUG = true;
        EventUtil.RUNNING_STATE = 1;
        EventUtil.OPEN_VISUAL = false;

        activityThread = RuntimeEnvironment.getActivityThread();
        // Saves the Instrumentation in place before init replaces it (EventManagerTest checks the
        // replacement), so stopSdk can put it back.
        instrumentation = ReflectionHelpers.getField(activityThread, "mInstrumentation");
        ReflectionHelpers.setStaticField(Class.forName("android.app.ActivityThread"),
                "sCurrentActivityThread", activityThread);
        Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
        Class<?> factoryType = Class.forName("android.webkit.WebViewFactoryProvider");
        // Every call on the factory proxy, whatever the method, returns a new provider proxy;
        // every call on a provider is recorded by method name and arguments and returns null.
        Object factory = Proxy.newProxyInstance(factoryType.getClassLoader(), new Class[]{factoryType},
                (p, m, args) -> Proxy.newProxyInstance(providerType.getClassLoader(), new Class[]{providerType},
                        (provider, method, callArgs) -> {
                            webViewCalls.add(new Object[]{method.getName(), callArgs});
                            return null;
                        }));
        ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"),
                "sProviderInstance", factory);

        // init runs only after the activity thread and the WebView factory are in place.
        EventManager.getInstance().init(RuntimeEnvironment.getApplication(), appKey());
    }

    @After
    public void stopSdk() throws Exception {
        // Restores the saved Instrumentation and clears the static thread, so the next test's init
        // starts again from Robolectric's own state.
        ReflectionHelpers.setField(activityThread, "mInstrumentation", instrumentation);
        ReflectionHelpers.setStaticField(Class.forName("android.app.ActivityThread"),
                "sCurrentActivityThread", null);
    }

    /** Each test uploads under its own app key, so that events of another one don't count. */
    protected String appKey() {
        // For example "EventManagerTest.initHooksActivitiesAndUploadsTheirPages".
        return getClass().getSimpleName() + "." + testName.getMethodName();
    }

    /** The first event of this app key that has the given value, waited for up to five seconds. */
    protected JsonObject awaitEvent(String key, Object value) throws InterruptedException {
        return awaitEvents(key, value, 1).get(0);
    }

    /** At least count events of this app key that have the given value, waited for up to five seconds. */
    protected List<JsonObject> awaitEvents(String key, Object value, int count) throws InterruptedException {
        return await("fewer than " + count + " events with " + key + " = " + value, () -> {
            List<JsonObject> found = events(key, value);
            // Returning null tells await to keep polling.
            return found.size() >= count ? found : null;
        });
    }

    /** What found gives once it is not null, asked every 50 ms for up to five seconds. */
    protected static <T> T await(String failure, Supplier<T> found) throws InterruptedException {
        // 100 tries with a 50 ms sleep between them make the five-second limit; fail throws, so
        // the return after it is never reached.
        for (int i = 0; i < 100; i++) {
            T result = found.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        fail(failure);
        return null;
    }

    protected List<JsonObject> events(String key, Object value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : stub.getEvents()) {
            // Values are compared as strings, so awaitEvent("event_type", 2) matches the JSON
            // number 2, whose getAsString gives "2".
            if (appKey().equals(event.get("app_key").getAsString()) && event.has(key)
                    && String.valueOf(value).equals(event.get(key).getAsString())) {
                found.add(event);
            }
        }
        return found;
    }

    /** The process importance that the device reports for this app: the foreground or not. */
    protected static void setImportance(int importance) {
        // Replaces the whole process list with a single entry for this app's process name, so a
        // query to ActivityManager sees only this importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = RuntimeEnvironment.getApplication().getApplicationInfo().processName;
        process.importance = importance;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** A host activity with two buttons, each counting its own clicks. */
    public static class TwoButtonActivity extends Activity {
        public Button first;
        public Button second;
        public int firstClicks;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            first = new Button(this);
            first.setText("One");
            // The tags are the event names the click tests wait for, for example event_name
            // "first".
            first.setTag("first");
            first.setOnClickListener(v -> firstClicks++);
            second = new Button(this);
            second.setText("Two");
            second.setTag("second");
            // The empty listener still gives the second button a listener to click through.
            second.setOnClickListener(v -> { });
            layout.addView(first);
            layout.addView(second);
            setContentView(layout);
        }
    }
}
