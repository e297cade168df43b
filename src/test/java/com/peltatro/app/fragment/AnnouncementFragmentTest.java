/*
 * Exercises announcements in MainActivity's Notifications tab against the test portal. A manager
 * writes, targets, drafts and edits them, and residents see only those meant for them and mark
 * them read. The tests also check that leaving a form or a view cleans up after itself. newForm
 * opens a blank form and fills it, row opens the tab if needed and waits for a titled row, and
 * closed waits for the list to come back after a save. Question screens and pickers are answered
 * by handing their result straight back to MainActivity.
 */
package com.peltatro.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.R;
import com.peltatro.app.activity.guard.QrScannerActivityTest;
import com.peltatro.app.activity.management.AnnouncementUnitActivity;
import com.peltatro.app.fragment.management.AnnouncementFormFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27: announcements in the Notifications tab, written by management and read by residents. */
public class AnnouncementFragmentTest extends PortalTest {

    @Test
    public void managerSendsToUnitAndDraftResidentReadsIt() throws Exception {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        AnnouncementFormFragment form = newForm(main, "Lift Service", "Lift B is serviced on Monday.");
        form.getView().findViewById(R.id.tvSendOnly).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The picker is built from the intent MainActivity was asked to start, so it receives the
        // extras the form sent.
        AnnouncementUnitActivity picker = Robolectric.buildActivity(AnnouncementUnitActivity.class, pick.intent).setup().get();
        ListView units = picker.findViewById(R.id.lvUnit);
        for (int i = 0; i < units.getCount(); i++) {
            // Each row view is built from the adapter with no recycled view, and the row whose
            // unit number reads A-3-01 is clicked to select it.
            View unit = units.getAdapter().getView(i, null, units);
            if (text(unit, R.id.tvUnitNo).equals("A-3-01")) unit.performClick();
        }
        picker.findViewById(R.id.ivDone).performClick();
        assertTrue(picker.isFinishing());
        // The picker was built on its own, so its result code and intent are passed back to
        // MainActivity by hand, paired with the request intent.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("ONLY: A-3-01", text(form.getView(), R.id.tvSendOnly));
        form.getView().findViewById(R.id.ivMenuRightButton).performClick();
        closed(main);
        JSONObject sent = record("announcements", "title", "Lift Service");
        assertEquals("sent", sent.getString("status"));
        // Choosing A-3-01 stores the unit id u1 as the only audience entry.
        assertEquals("[\"u1\"]", sent.getJSONArray("audience").toString());
        assertEquals("Announcement Posted", nextStarted(main).getStringExtra(DialogActivity.INTENT_CONTENT));

        // Another is left half written and kept as a draft, then finished later.
        row(main, "Lift Service");
        // The row lookup just before this waits for the list to show the sent announcement before
        // a second form opens over it.
        form = newForm(main, "Pool Closed", "The pool is closed.");
        form.getView().findViewById(R.id.ivMenuLeftButton).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("Save as Draft?", ask.intent.getStringExtra(DialogActivity.INTENT_CONTENT));
        // RESULT_OK with INTENT_RESULT true answers yes to the draft question, so the form is kept
        // with status draft.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra(DialogActivity.INTENT_RESULT, true));
        View draft = row(main, "Pool Closed");
        assertEquals(View.VISIBLE, draft.findViewById(R.id.tvDraft).getVisibility());
        assertEquals("draft", record("announcements", "title", "Pool Closed").getString("status"));
        // Tapping a draft reopens it in the edit form; its message fills in only later, hence the
        // wait before editing.
        draft.performClick();
        final View edit = shown(main).getView();
        final EditText message = edit.findViewById(R.id.etMessage);
        idleUntil(() -> message.getText().toString().equals("The pool is closed."));
        assertEquals("EDIT ANNOUNCEMENT", text(edit, R.id.tvMenuTitle));
        message.setText("The pool is closed until Friday.");
        edit.findViewById(R.id.ivMenuRightButton).performClick();
        closed(main);
        assertEquals("sent", record("announcements", "title", "Pool Closed").getString("status"));
        assertEquals("The pool is closed until Friday.", record("announcements", "title", "Pool Closed").getString("message"));
        assertEquals("Announcement Posted", nextStarted(main).getStringExtra(DialogActivity.INTENT_CONTENT));
        while (nextStarted(main) != null) ; // the screens already answered

        // A resident of the chosen unit reads it; it is then marked read.
        MainActivity home = mainAs("master@example.com", "residence", "p1");
        // The unread mark is VISIBLE before the tap and INVISIBLE after going back, and in between
        // the portal adds the reader's email to read_by.
        View unread = row(home, "Lift Service");
        assertEquals(View.VISIBLE, unread.findViewById(R.id.vUnread).getVisibility());
        unread.performClick();
        final Fragment read = shown(home);
        assertTrue(read instanceof AnnouncementViewFragment);
        idleUntil(() -> text(read.getView(), R.id.tvTitle).equals("Lift Service"));
        assertEquals("Lift B is serviced on Monday.", text(read.getView(), R.id.tvMessage));
        idleUntil(() -> record("announcements", "title", "Lift Service").getJSONArray("read_by").toString().contains("master@example.com"));
        home.onBackPressed();
        assertEquals(View.INVISIBLE, row(home, "Lift Service").findViewById(R.id.vUnread).getVisibility());
    }

    @Test
    public void residentListsOnlySentAnnouncementsForOwnUnit() throws Exception {
        // a1 is copied through its text so the changes leave a1 itself untouched, then turned into
        // a specific announcement for u1 under a new id and title.
        JSONObject forU1 = new JSONObject(record("announcements", "id", "a1").toString())
                .put("id", "a9").put("title", "Unit Inspection").put("type", "specific").put("audience", new org.json.JSONArray().put("u1"));
        synchronized (portal.state()) {
            // The state is locked while appending, as pushTo does when it reads.
            portal.state().getJSONArray("announcements").put(forU1);
        }
        // The same portal data gives master both titles, in this order, but gives multi only the
        // general one.
        assertEquals(listOf("Water Disruption", "Unit Inspection"), titles(mainAs("master@example.com", "residence", "p1")));
        assertEquals(listOf("Water Disruption"), titles(mainAs("multi@example.com", "residence", "p1")));
    }

    @Test
    public void leavingFormAsksOnlyWhenChangedAndNoDiscards() {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        // Opening an existing announcement and leaving it unchanged returns to the list without
        // any question screen.
        row(main, "Gym Renovation").performClick();
        final View edit = shown(main).getView();
        idleUntil(() -> text(edit, R.id.tvSendOnly).equals("ONLY: A-3-01"));
        assertEquals("Gym Renovation", text(edit, R.id.etTitle));
        main.onBackPressed();
        assertTrue(shown(main) instanceof AnnouncementFragment);

        newForm(main, "Parking Rules", "Park only in your own bay.");
        main.onBackPressed();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        // RESULT_CANCELED with INTENT_RESULT false is the no answer: the form closes, and the null
        // record shows nothing reached the portal.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, new Intent().putExtra(DialogActivity.INTENT_RESULT, false));
        assertTrue(shown(main) instanceof AnnouncementFragment);
        row(main, "Gym Renovation");
        assertNull(record("announcements", "title", "Parking Rules"));
    }

    @Test
    public void leavingAnnouncementStopsItsSliderAndRemovesItsZoomLayer() {
        MainActivity home = mainAs("master@example.com", "residence", "p1");
        View row = row(home, "Water Disruption");
        ViewGroup container = home.findViewById(R.id.container);
        // The child count and the live timer threads are sampled before opening, so the
        // differences afterwards isolate what the announcement view added.
        int layers = container.getChildCount();
        Set<Thread> before = BookingFragmentTest.timers();
        row.performClick();
        idleUntil(() -> shown(home).getView().findViewById(R.id.rlSlider).getVisibility() == View.VISIBLE);
        Set<Thread> slider = BookingFragmentTest.timers();
        slider.removeAll(before);
        // Exactly one new timer thread has to appear once the slider is visible.
        assertEquals(1, slider.size());
        home.onBackPressed();
        idleUntil(() -> shown(home) instanceof AnnouncementFragment);
        // Going back must restore the container's original child count, so a zoom layer added to
        // it is removed, and then the slider's thread must end.
        assertEquals(layers, container.getChildCount());
        idleUntil(() -> !slider.iterator().next().isAlive());
    }

    @Test
    public void photoTakenWhileTheFormWasRecreatedIsAttached() throws Exception {
        Intent start = mainAs("manager@example.com", "management", "p1").getIntent();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, start).setup();
        QrScannerActivityTest.cameraApp(screen.get());
        AnnouncementFormFragment form = newForm(screen.get(), "Gate Repair", "The gate is fixed.");
        ((GridView) form.getView().findViewById(R.id.gvMedia)).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Tapping the first media cell and then the dialog's first item starts a camera intent,
        // whose EXTRA_OUTPUT names the file to write.
        Intent snap = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        Uri out = snap.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written where a camera app would put it: the app's external pictures
        // folder, under the output URI's last path segment, with the portal's sample image as its
        // bytes.
        Files.write(new File(screen.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()).toPath(), portal.file("sample.png"));
        screen.recreate(); // the system rebuilt the screen while the camera app was in front
        // The result reaches the rebuilt activity, so the new form must still attach the pending
        // photo; the loop then finds that recreated form fragment.
        shadowOf(screen.get()).receiveResult(snap, Activity.RESULT_OK, new Intent());
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments())
            if (f instanceof AnnouncementFormFragment) form = (AnnouncementFormFragment) f;
        // Two entries in the grid's adapter mean the photo was added.
        assertEquals(2, ((GridView) form.getView().findViewById(R.id.gvMedia)).getAdapter().getCount());
    }

    /** Opens the Notifications tab, taps "+" and writes the title and message. */
    private static AnnouncementFormFragment newForm(MainActivity main, String title, String message) {
        // The tab is tapped only when another fragment is showing, so calling newForm from the
        // list leaves it in place.
        if (!(shown(main) instanceof AnnouncementFragment))
            main.findViewById(R.id.navNotification).performClick();
        shown(main).getView().findViewById(R.id.ivMenuRightButton).performClick();
        AnnouncementFormFragment form = (AnnouncementFormFragment) shown(main);
        ((EditText) form.getView().findViewById(R.id.etTitle)).setText(title);
        ((EditText) form.getView().findViewById(R.id.etMessage)).setText(message);
        // the units of the property arrive before the user gets to the "ONLY" tab
        final long until = System.currentTimeMillis() + 500;
        // Half a second of wall-clock time is idled through, whatever the form has loaded by then.
        idleUntil(() -> System.currentTimeMillis() > until);
        return form;
    }

    /** Waits until the form has closed after the portal's answer. */
    private static void closed(MainActivity main) {
        // Ends once the fragment in fContent is the announcement list again, meaning the form has
        // been replaced.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fContent) instanceof AnnouncementFragment);
    }

    /** The Notifications tab's row with this title, once the list has loaded it. */
    private static View row(MainActivity main, final String title) {
        if (!(shown(main) instanceof AnnouncementFragment))
            main.findViewById(R.id.navNotification).performClick();
        final View[] found = {null};
        idleUntil(() -> {
            ListView list = shown(main).getView().findViewById(R.id.lvListView);
            // The adapter stays null until the list first loads, so no row is read before then;
            // with duplicate titles the last row wins.
            for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (text(row, R.id.tvTitle).equals(title)) found[0] = row;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static List<String> titles(MainActivity main) {
        // Water Disruption is listed for both residents tested, so waiting for it means the list
        // has loaded before it is read in full.
        row(main, "Water Disruption");
        ListView list = shown(main).getView().findViewById(R.id.lvListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvTitle)).getText().toString());
        return titles;
    }

    private static List<String> listOf(String... items) {
        // Arrays.asList gives a fixed-size list whose equals compares elements in order with the
        // ArrayList that titles builds.
        return java.util.Arrays.asList(items);
    }
}
