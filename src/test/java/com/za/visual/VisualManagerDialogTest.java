/*
 * Checks under Robolectric that VisualManagerDialog, once shown, sizes its window to 80% of the
 * display width and passes clicks on both buttons to the listener given to its constructor, in
 * click order. It also checks that the dialog exposes its edit text and a visible text view.
 */
package com.za.visual;

import android.app.Activity;
import android.view.View;

import com.minofen.zadeviceinfo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VisualManagerDialogTest {

    @Test
    public void showsItsLayoutAndBothButtonsReachTheListener() {
        // setup() runs the activity through create, start, resume and visible, so the dialog has a
        // live window to attach to when show() is called.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Ids are kept in click order, so the list check below proves both the order and that each
        // click reached the listener exactly once.
        List<Integer> clicked = new ArrayList<>();
        VisualManagerDialog dialog = new VisualManagerDialog(activity, v -> clicked.add(v.getId()));
        dialog.show();

        // The expected width truncates the product to an int, so a 320-pixel display gives 256 and
        // a 321-pixel display gives 256 as well.
        assertEquals((int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.8),
                dialog.getWindow().getAttributes().width);
        dialog.findViewById(R.id.btn_visual_save).performClick();
        dialog.findViewById(R.id.btn_visual_cancel).performClick();
        assertEquals(Arrays.asList(R.id.btn_visual_save, R.id.btn_visual_cancel), clicked);
        assertEquals(R.id.et_visual_manager, dialog.getEditText().getId());
        assertEquals(View.VISIBLE, dialog.textView.getVisibility());
    }
}
