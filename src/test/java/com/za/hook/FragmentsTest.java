/*
 * Covers the fragment hooks: HookUtil.attachFragment adding click tracking to a support fragment's
 * views, ZAFragment running a wrapped fragment's start and stop while uploading page events under
 * the wrapped class's name, and ZAFragmentManager passing transactions, lookups and state moves
 * through to a framework FragmentManager.
 */
package com.za.hook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.minofen.zadeviceinfo.R;
import com.za.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FragmentsTest extends SdkTestBase {

    @Test
    public void attachFragmentHooksTheFragmentsClicks() throws Exception {
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        Button button = activity.fragment.button;
        // The button has no za_statistics_click tag yet, so it starts unhooked and the later event
        // can only come from attachFragment.
        assertNull(button.getTag(R.string.za_statistics_click));

        HookUtil.getInstance().attachFragment(activity.fragment);
        // One click must both upload an event and reach the fragment's own listener, which the
        // count of 1 shows.
        button.performClick();

        JsonObject click = awaitEvent("event_name", "fragment button");
        assertEquals(99, click.get("event_type").getAsInt());
        // The path ends with the filtered view levels, then "$" and the attribute JSON; the button
        // has no id, so only "text":"Go" appears.
        assertTrue(click.get("view_path").getAsString().endsWith("LinearLayout[0]/Button[0]${\"text\":\"Go\"}"));
        assertEquals(1, activity.fragment.clicks);
    }

    @Test
    public void zaFragmentRunsTheWrappedOneAndUploadsItsPages() throws Exception {
        CountingFragment wrapped = new CountingFragment();
        // Only the ZAFragment is added to the manager; the wrapped fragment is never attached.
        ZAFragment fragment = new ZAFragment(wrapped);

        // hosted: the fragment manager starts and stops it
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "za").commit();
        // Runs the commit at once, so the fragment is started before the activity is paused and
        // stopped.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.pause().stop();

        assertEquals(1, wrapped.starts);
        assertEquals(1, wrapped.stops);
        // Page events are keyed by the wrapped class name; the first, with type 2, follows the
        // start and the second, with type 3, follows the stop.
        List<JsonObject> pages = awaitEvents("page_id", CountingFragment.class.getName(), 2);
        assertEquals(2, pages.get(0).get("event_type").getAsInt());
        assertEquals(3, pages.get(1).get("event_type").getAsInt());
        assertTrue(fragment.isHook);
    }

    @Test
    public void zaFragmentManagerForwardsToTheWrappedManager() {
        TwoButtonActivity activity = Robolectric.buildActivity(TwoButtonActivity.class).setup().get();
        // Wraps the activity's framework FragmentManager, not the support one.
        ZAFragmentManager manager = new ZAFragmentManager(activity.getFragmentManager());
        android.app.Fragment fragment = new android.app.Fragment();

        manager.beginTransaction().add(android.R.id.content, fragment, "added").commit();

        // True means the add was still pending and ran inside this call, which shows the call
        // reached the wrapped manager's queue.
        assertTrue(manager.executePendingTransactions());
        assertSame(fragment, manager.findFragmentByTag("added"));
        assertSame(fragment, manager.findFragmentById(android.R.id.content));

        manager.moveToState(fragment, 1, 0, 0, false);
        assertFalse(fragment.isResumed());
    }

    public static class ButtonFragment extends Fragment {
        Button button;
        int clicks;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(getActivity());
            button = new Button(getActivity());
            button.setText("Go");
            // The tag doubles as the event name the test waits for.
            button.setTag("fragment button");
            button.setOnClickListener(v -> clicks++);
            layout.addView(button);
            return layout;
        }
    }

    /** Wrapped, not hosted: its own onStart and onStop only count. */
    public static class CountingFragment extends Fragment {
        int starts;
        int stops;

        @Override
        public void onStart() {
            starts++;
        }

        @Override
        public void onStop() {
            stops++;
        }
    }

    public static class FragmentHostActivity extends FragmentActivity {
        /**
         * Created along with the activity, so the test can reach its button once setup is done.
         */
        final ButtonFragment fragment = new ButtonFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Added to android.R.id.content, so its layout joins the activity's view tree and gets
            // a path under it.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
