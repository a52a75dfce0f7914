/*
 * Checks both dialog factories on a bare activity. The two-button dialog shows the labels it is
 * given, passes each tap to its listener and stays open until the listener dismisses it. The
 * one-button dialog, created without a message or listener, hides the second button and the
 * message and closes itself on OK.
 */
package com.ralvaza.kamapp.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.ralvaza.kamapp.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BasicDialogTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void twoButtonDialogReportsToItsListenerWhichDismisses() {
        BasicDialog dialog = BasicDialog.startTwoButtonDialog(activity, "Warning", "Are you sure?");
        // The first label goes on the negative button and the second on the positive one, as the
        // assertions below show.
        dialog.setButtonsText("Cancel", "Delete");
        List<String> clicks = new ArrayList<>();
        dialog.setTwoButtonListener(new BasicDialog.TwoButtonDialogListener() {
            @Override
            public void onOkClicked(BasicDialog d) {
                clicks.add("ok");
                d.dismiss();
            }

            @Override
            public void onCancelClicked(BasicDialog d) {
                clicks.add("cancel");
            }
        });
        assertTrue(dialog.isShowing());
        Button ok = dialog.findViewById(R.id.btnPositive);
        Button cancel = dialog.findViewById(R.id.btnNegative);
        assertEquals("Delete", ok.getText().toString());
        assertEquals("Cancel", cancel.getText().toString());

        cancel.performClick();
        // The cancel handler does not dismiss, so the dialog stays open.
        assertTrue(dialog.isShowing());
        ok.performClick();
        assertEquals(List.of("cancel", "ok"), clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void oneButtonDialogWithoutListenerClosesOnOk() {
        BasicDialog dialog = BasicDialog.startOneButtonDialog(activity, "Error", null);
        assertEquals(View.GONE, dialog.findViewById(R.id.btnNegative).getVisibility());
        // A null message hides the message view.
        assertEquals(View.GONE, dialog.findViewById(R.id.tvMessage).getVisibility());
        dialog.findViewById(R.id.btnPositive).performClick();
        assertFalse(dialog.isShowing());
    }
}
