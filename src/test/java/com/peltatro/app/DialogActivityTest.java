/*
 * Drives DialogActivity through its Intent extras and checks what it shows and returns. Each test
 * builds a fresh dialog through show(), which fills in the target class and runs setup. The dialog
 * is then read back through its views or Robolectric's shadow. Answers are judged by result code
 * and INTENT_RESULT, looks by icon resource and text colour, and extra blocks by visibility. The
 * auto-close case polls with PortalTest.idleUntil, because that close happens after setup returns.
 */
package com.peltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dialog every screen shows: its answers, its looks by type, its extras and its auto-close. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    /**
     * Sets the target class on the caller's Intent so tests pass only extras, then runs the
     * activity through setup to its resumed state.
     */
    private static DialogActivity show(Intent extras) {
        return Robolectric.buildActivity(DialogActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), DialogActivity.class)).setup().get();
    }

    /**
     * Each call builds a new Intent, so the yes and the no dialogs share no extras.
     */
    private static Intent yesNo() {
        return new Intent().putExtra(DialogActivity.INTENT_CONTENT, "Are you sure to remove?")
                .putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_YESNO);
    }

    @Test
    public void yesAndNoAnswerTheCallerNeutralOnlyCloses() {
        DialogActivity yes = show(yesNo());
        assertEquals(View.GONE, yes.findViewById(R.id.btnNeutral).getVisibility());
        yes.findViewById(R.id.btnYes).performClick();
        assertTrue(yes.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(yes).getResultCode());
        // The default passed is the opposite of the expected answer, so a missing INTENT_RESULT
        // would fail here, as it would for the no case below.
        assertTrue(shadowOf(yes).getResultIntent().getBooleanExtra(DialogActivity.INTENT_RESULT, false));

        DialogActivity no = show(yesNo());
        no.findViewById(R.id.btnNo).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(no).getResultCode());
        assertFalse(shadowOf(no).getResultIntent().getBooleanExtra(DialogActivity.INTENT_RESULT, true));

        // No INTENT_BUTTON is given, and the test expects the yes/no row hidden and the neutral
        // button working.
        DialogActivity neutral = show(new Intent().putExtra(DialogActivity.INTENT_CONTENT, "Save Failed"));
        assertEquals(View.GONE, neutral.findViewById(R.id.llBtnYesNo).getVisibility());
        neutral.findViewById(R.id.btnNeutral).performClick();
        assertTrue(neutral.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(neutral).getResultCode());
        // The result Intent must exist, or hasExtra would throw; neutral only has to leave
        // INTENT_RESULT out of it.
        assertFalse(shadowOf(neutral).getResultIntent().hasExtra(DialogActivity.INTENT_RESULT));
    }

    @Test
    public void typePicksIconAndColour() {
        // Each row holds a type constant, its expected icon resource and its expected content text
        // colour.
        int[][] types = {
                {DialogActivity.TYPE_NORMAL, R.drawable.ic_neutral, R.color.themeColor10},
                {DialogActivity.TYPE_SUCCESS, R.drawable.ic_success, R.color.themeColor2},
                {DialogActivity.TYPE_FAIL, R.drawable.ic_fail, R.color.themeColor9}};
        for (int[] type : types) {
            DialogActivity dialog = show(new Intent().putExtra(DialogActivity.INTENT_TYPE, type[0])
                    .putExtra(DialogActivity.INTENT_CONTENT, "Save Failed"));
            // getCreatedFromResId tells which drawable resource the icon was loaded from, so the
            // check does not compare bitmaps.
            assertEquals(type[1], shadowOf(((ImageView) dialog.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
            TextView content = dialog.findViewById(R.id.tvContent);
            assertEquals(ContextCompat.getColor(dialog, type[2]), content.getCurrentTextColor());
            assertEquals("Save Failed", content.getText().toString());
            // No sub-content extra is given, so for every type the sub-content line is expected to
            // stay hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.tvSubContent).getVisibility());
        }
    }

    @Test
    public void infoAndUnitOfABookingAreShown() {
        DialogActivity dialog = show(new Intent().putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS)
                .putExtra(DialogActivity.INTENT_CONTENT, "Booking Approved")
                .putExtra(DialogActivity.INTENT_NOTIFICATIONUNIT, "Ann Tan (A-3-01)")
                .putExtra(DialogActivity.INTENT_INFO1, "1 MAR 2024, FRI")
                .putExtra(DialogActivity.INTENT_INFO2, "BBQ PIT, 6:00PM - 8:00PM"));
        // INTENT_INFO1 and INTENT_INFO2 are expected to open the info block, and
        // INTENT_NOTIFICATIONUNIT the unit line.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llInfo).getVisibility());
        assertEquals("1 MAR 2024, FRI", ((TextView) dialog.findViewById(R.id.tvInfo1)).getText().toString());
        assertEquals("BBQ PIT, 6:00PM - 8:00PM", ((TextView) dialog.findViewById(R.id.tvInfo2)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llNotification).getVisibility());
        assertEquals("Ann Tan (A-3-01)", ((TextView) dialog.findViewById(R.id.tvUnit)).getText().toString());

        // Here only INTENT_INFO1 is given, with no type or content, and both the info block and
        // the unit line are expected to stay hidden.
        DialogActivity plain = show(new Intent().putExtra(DialogActivity.INTENT_INFO1, "1 MAR 2024, FRI"));
        assertEquals(View.GONE, plain.findViewById(R.id.llInfo).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.llNotification).getVisibility());
    }

    @Test
    public void autocloseClosesByItself() {
        final DialogActivity dialog = show(new Intent().putExtra(DialogActivity.INTENT_CONTENT, "Save Successfully.")
                .putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE)
                .putExtra(DialogActivity.INTENT_AUTOCLOSE, true));
        assertEquals(View.GONE, dialog.findViewById(R.id.llBtnYesNo).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnNeutral).getVisibility());
        // Right after setup the dialog is still open; the close comes later, so idleUntil polls
        // until isFinishing turns true.
        assertFalse(dialog.isFinishing());
        PortalTest.idleUntil(dialog::isFinishing);
    }
}
