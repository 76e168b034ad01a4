/*
 * Exercises the visual tracking mode. With OPEN_VISUAL on, the SDK adds a window whose red child
 * acts as a drag handle; dragging it over a view selects that view. Releasing opens a dialog that
 * shows the view path and any saved name, and the positive button saves the entered name and
 * description to the StubServer. The test finds the handle among the window manager's views, then
 * checks the highlight, a first save, a cancel, and an overwrite with an empty entry that keeps
 * the same config id.
 */
package com.za.logic;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.za.SdkTestBase;
import com.za.util.EventUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZAVisualManagerTest extends SdkTestBase {

    /**
     * The second button's path under the window decor; the dialog message starts with it, and
     * saved configs are matched on it.
     */
    private static final String PATH = "DecorView[0]/ActionBarOverlayLayout[0]/FrameLayout[0]/LinearLayout[0]/Button[1]";

    private View handle;

    @Test
    public void dragHighlightsReleaseNamesAndSaves() throws Exception {
        // Set before the activity is built, so the visual window appears along with it.
        EventUtil.OPEN_VISUAL = true;
        TwoButtonActivity activity = Robolectric.buildActivity(TwoButtonActivity.class).setup().get();
        // Runs the work posted to the main thread, so the window is added before the test searches
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getApplication()
                .getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View window : windows) {
            // The window that is a LinearLayout is taken as the handle's host, and its first child
            // as the handle.
            if (window instanceof LinearLayout) {
                handle = ((LinearLayout) window).getChildAt(0);
            }
        }
        assertEquals(Color.RED, ((ColorDrawable) handle.getBackground()).getColor());

        // dragging over a button highlights it; the next one clears it
        Drawable firstBackground = activity.first.getBackground();
        touch(MotionEvent.ACTION_MOVE, activity.first);
        assertTrue(activity.first.isSelected());
        touch(MotionEvent.ACTION_MOVE, activity.second);
        assertFalse(activity.first.isSelected());
        // The same background object after deselecting shows the highlight restores the original
        // drawable rather than replacing it.
        assertSame(firstBackground, activity.first.getBackground());
        assertTrue(activity.second.isSelected());

        // a view that nothing saved: its path, and "确定" saves name and description
        AlertDialog dialog = release(activity, null);
        assertEquals("控件埋点", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(PATH));
        ((EditText) shadowOf(dialog).getView()).setText("Login Home");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        JsonObject saved = awaitConfig("Login");
        assertEquals("Home", saved.get("page_class_desc").getAsString());
        // page_class_name holds the activity's local class name.
        assertEquals(activity.getLocalClassName(), saved.get("page_class_name").getAsString());

        // saved before: the dialog shows its name; "取消" saves nothing
        dialog = release(activity, dialog);
        // The message is the path, a space, then the saved name and description.
        assertEquals(PATH + " Login Home", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("取消保存", ShadowToast.getTextOfLatestToast());

        // an empty entry saves an empty name, in place of the saved one
        dialog = release(activity, dialog);
        assertEquals(PATH + " Login Home", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        JsonObject emptied = awaitConfig("");
        // The same id and a single config show the save replaced the earlier config instead of
        // adding another.
        assertEquals(saved.get("id"), emptied.get("id"));
        assertEquals(1, configs().size());
    }

    private void touch(int action, View target) {
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        // the handle probes at its left edge and the finger's height
        float x = location[0] + target.getWidth() / 2f + handle.getWidth() / 2f;
        float y = location[1] + target.getHeight() / 2f;
        // The down time, event time and meta state are 0; only the action and the position matter
        // here.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the button's dialog handling and any save or toast it triggers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog release(TwoButtonActivity activity, AlertDialog before) throws InterruptedException {
        // Moves first, so the second button is selected before the release lands on it.
        touch(MotionEvent.ACTION_MOVE, activity.second);
        touch(MotionEvent.ACTION_UP, activity.second);
        return await("no dialog", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Skipping the previous dialog makes each call wait for a new one opened by this
            // release.
            return dialog != null && dialog != before && dialog.isShowing() ? dialog : null;
        });
    }

    /** The configs saved for PATH at the stub, by whichever app key the visual manager holds. */
    private List<JsonObject> configs() {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject config : stub.getConfigs()) {
            // Matching on the class name suffix accepts the page class name with or without a
            // package prefix.
            if (PATH.equals(config.get("view_path").getAsString())
                    && config.get("page_class_name").getAsString().endsWith("TwoButtonActivity")) {
                found.add(config);
            }
        }
        return found;
    }

    private JsonObject awaitConfig(String name) throws InterruptedException {
        return await("no config named " + name, () -> {
            for (JsonObject config : configs()) {
                // Returns the first config with that name; an empty name matches the config that
                // was emptied.
                if (name.equals(config.get("view_path_name").getAsString())) {
                    return config;
                }
            }
            return null;
        });
    }
}
