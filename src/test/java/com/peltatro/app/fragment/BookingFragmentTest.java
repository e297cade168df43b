package com.peltatro.app.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

import static org.junit.Assert.*;

/** J24: facility bookings of a day; residents book and cancel, management approves and rejects. */
public class BookingFragmentTest extends PortalTest {

    @Test
    public void residentBooksAndCancelsManagementApprovesAndRejectsResidentReadsRejection() throws Exception {
        JSONObject state = portal.state();
        synchronized (state) { // a second pending booking of unit u1 today: b1 copied to the hall
            state.getJSONArray("bookings").put(new JSONObject(record("bookings", "id", "b1").toString()).put("id", "b90").put("facility_id", "fa3"));
        }
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        ExpandableListView list = bookings(main, "Facilities");
        idleUntil(() -> rows(list).equals(Arrays.asList("BBQ PIT 1 PENDING 6:00PM-8:00PM", "FUNCTION HALL REJECTED 12:00PM-3:00PM", "FUNCTION HALL PENDING 6:00PM-8:00PM")));

        // the tennis court 7:00PM-10:30PM; the picked times survive a rebuild of the form row
        ExpandableListView form = facilityForm(main, 1);
        pick(form.findViewById(R.id.tvFrom), 19, 0);
        assertEquals("9:00PM", text(form, R.id.tvTo));
        pick(form.findViewById(R.id.tvTo), 22, 30);
        View before = form.findViewById(R.id.tvFrom);
        ((BaseExpandableListAdapter) form.getExpandableListAdapter()).notifyDataSetChanged();
        idleUntil(() -> form.findViewById(R.id.tvFrom) != before);
        assertEquals("7:00PM", text(form, R.id.tvFrom));
        form.findViewById(R.id.btnSave).performClick();
        dialogSaying(main, "Create successfully");
        JSONObject booked = newest("bookings");
        assertTrue(booked.getString("start_datetime").startsWith(ymd(0) + "T19:00:00"));
        assertTrue(booked.getString("end_datetime").startsWith(ymd(0) + "T22:30:00"));
        dialogClosed(main);
        idleUntil(() -> rows(list).contains("TENNIS COURT PENDING 7:00PM-10:30PM"));

        act(list, "BBQ PIT 1 PENDING 6:00PM-8:00PM", R.id.btnRemove);
        confirm(main, "Are you sure to remove?");
        dialogSaying(main, "Remove successfully");
        assertNull(record("bookings", "id", "b1"));

        MainActivity manager = mainAs("manager@example.com", "management", "p1");
        ExpandableListView all = bookings(manager, "Facilities Bookings");
        idleUntil(() -> rows(all).size() == 4);
        act(all, "TENNIS COURT PENDING 7:00PM-10:30PM", R.id.btnApprove);
        confirm(manager, "Approve Booking?");
        assertEquals("TENNIS COURT, 7:00PM - 10:30PM", dialogSaying(manager, "Booking Approved").getStringExtra(DialogActivity.INTENT_INFO2));
        assertEquals("approved", booked.getString("status"));
        dialogClosed(manager);
        idleUntil(() -> rows(all).contains("TENNIS COURT APPROVED 7:00PM-10:30PM"));
        View row = all.getExpandableListAdapter().getGroupView(rows(all).indexOf("TENNIS COURT APPROVED 7:00PM-10:30PM"), false, null, all);
        assertEquals("A-3-01", text(row, R.id.tvUnitNo));
        assertEquals(ContextCompat.getColor(manager, R.color.themeColor8), ((ColorDrawable) row.findViewById(R.id.flLeftBar).getBackground()).getColor());

        act(all, "FUNCTION HALL PENDING 6:00PM-8:00PM", R.id.btnReject);
        type(shown(manager).getView(), R.id.etTitle, "Hall taken");
        type(shown(manager).getView(), R.id.etMessage, "Pick another day.");
        attachPicture(manager, find(manager, R.id.gvMedia), portal.file("sample.png"));
        tap(manager, R.id.ivMenuRightButton);
        confirm(manager, "Reject Booking?");
        dialogSaying(manager, "Booking Rejected");
        JSONObject rejected = record("bookings", "id", "b90");
        assertEquals("rejected", rejected.getString("status"));
        assertEquals("Hall taken", rejected.getString("reject_title"));
        assertNotNull(portal.file(rejected.getJSONArray("reject_media").getString(0)));
        idleUntil(() -> shown(manager) instanceof BookingFragment);

        MainActivity again = mainAs("master@example.com", "residence", "p1");
        ExpandableListView mine = bookings(again, "Facilities");
        idleUntil(() -> rows(mine).contains("FUNCTION HALL REJECTED 6:00PM-8:00PM"));
        clickGroup(mine, rows(mine).indexOf("FUNCTION HALL REJECTED 6:00PM-8:00PM"));
        assertTrue(shown(again) instanceof BookingViewFragment);
        idleUntil(() -> text(shown(again).getView(), R.id.tvTitle).equals("Hall taken"));
        assertEquals("Pick another day.", text(shown(again).getView(), R.id.tvMessage));
        assertTrue(visible(again, R.id.rlSlider));
        idleUntil(() -> find(again, R.id.ivImage) != null && ((ImageView) find(again, R.id.ivImage)).getDrawable() != null);
    }

    @Test
    public void bookingOnAnotherDayIsListedOnlyThereAndEndsAfterMidnight() throws Exception {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        ExpandableListView list = bookings(main, "Facilities");
        idleUntil(() -> rows(list).size() == 2);
        assertFalse(visible(main, R.id.fabToday));
        ViewGroup calendar = find(main, R.id.hcvCalendar);
        int today = 0;
        while (!calendar.getChildAt(today).isSelected()) today++;
        calendar.getChildAt(today + 1).performClick();
        idleUntil(() -> rows(list).isEmpty());
        assertTrue(visible(main, R.id.fabToday));

        ExpandableListView form = facilityForm(main, 0);
        pick(form.findViewById(R.id.tvFrom), 23, 0);
        assertEquals("1:00AM", text(form, R.id.tvTo));
        form.findViewById(R.id.btnSave).performClick();
        dialogSaying(main, "Create successfully");
        assertTrue(newest("bookings").getString("start_datetime").startsWith(ymd(1) + "T23:00:00"));
        assertTrue(newest("bookings").getString("end_datetime").startsWith(ymd(2) + "T01:00:00"));
        dialogClosed(main);
        idleUntil(() -> rows(list).equals(Arrays.asList("BBQ PIT 1 PENDING 11:00PM-1:00AM")));

        tap(main, R.id.fabToday);
        idleUntil(() -> rows(list).equals(Arrays.asList("BBQ PIT 1 PENDING 6:00PM-8:00PM", "FUNCTION HALL REJECTED 12:00PM-3:00PM")));
        assertFalse(visible(main, R.id.fabToday));
    }

    @Test
    public void leavingRejectionStopsItsSliderAndRemovesItsOverlay() {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        ExpandableListView list = bookings(main, "Facilities");
        idleUntil(() -> rows(list).contains("FUNCTION HALL REJECTED 12:00PM-3:00PM"));
        ViewGroup container = main.findViewById(R.id.container);
        int layers = container.getChildCount();
        Set<Thread> before = timers();
        clickGroup(list, rows(list).indexOf("FUNCTION HALL REJECTED 12:00PM-3:00PM"));
        idleUntil(() -> visible(main, R.id.rlSlider));
        Set<Thread> slider = timers();
        slider.removeAll(before);
        assertEquals(1, slider.size());
        main.onBackPressed();
        idleUntil(() -> shown(main) instanceof BookingFragment);
        assertEquals(layers, container.getChildCount());
        idleUntil(() -> !slider.iterator().next().isAlive());
    }

    /** The live java.util.Timer threads, such as an image slider's. */
    public static Set<Thread> timers() {
        Set<Thread> out = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Timer-") && t.isAlive()) out.add(t);
        return out;
    }

    private JSONObject newest(String list) throws Exception {
        synchronized (portal.state()) {
            JSONArray items = portal.state().getJSONArray(list);
            return items.getJSONObject(items.length() - 1);
        }
    }

    static ExpandableListView bookings(MainActivity main, String label) {
        assertTrue(tile(main, label) instanceof BookingFragment);
        return find(main, R.id.elvBooking);
    }

    /** Plus icon, then the facility: its booking form opens. */
    static ExpandableListView facilityForm(MainActivity main, int facility) {
        find(main, R.id.llMenuBar).findViewById(R.id.ivMenuRightButton).performClick();
        ExpandableListView list = find(main, R.id.elvFacility);
        idleUntil(() -> list.getExpandableListAdapter() != null);
        clickGroup(list, facility);
        idleUntil(() -> list.findViewById(R.id.tvFrom) != null);
        return list;
    }

    /** Group rows as "FACILITY STATUS duration". */
    static List<String> rows(ExpandableListView list) {
        List<String> out = new ArrayList<>();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            View v = a.getGroupView(g, false, null, list);
            out.add(text(v, R.id.tvFacility) + " " + text(v, R.id.tvStatus) + " " + text(v, R.id.tvDuration));
        }
        return out;
    }

    static void clickGroup(ExpandableListView list, int group) {
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        idleUntil(() -> true);
    }

    static void act(ExpandableListView list, String row, int button) {
        clickGroup(list, rows(list).indexOf(row));
        idleUntil(() -> list.findViewById(button) != null);
        list.findViewById(button).performClick();
    }

    public static Calendar days(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        return day;
    }

    public static String ymd(int fromToday) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(days(fromToday).getTime());
    }

    public static <T extends View> T find(MainActivity main, int id) {
        return shown(main).getView().findViewById(id);
    }

    public static boolean visible(MainActivity main, int id) {
        return find(main, id).getVisibility() == View.VISIBLE;
    }

    public static void tap(MainActivity main, int id) {
        find(main, id).performClick();
    }

    public static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /** Waits for the list row whose view `id` shows `value`. */
    public static View row(ListView list, int id, String value) {
        final View[] found = {null};
        idleUntil(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View v = list.getAdapter().getView(i, null, list);
                if (value.equals(text(v, id)))
                    found[0] = v;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Sets the field's picker to a date (year, month, day) or a time (hour, minute). */
    public static void pick(View field, int... value) {
        field.performClick();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        if (picker instanceof DatePickerDialog)
            ((DatePickerDialog) picker).updateDate(value[0], value[1], value[2]);
        else
            ((TimePickerDialog) picker).updateTime(value[0], value[1]);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !picker.isShowing());
    }

    public static int[] date(int fromToday) {
        Calendar day = days(fromToday);
        return new int[]{day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)};
    }

    public static void confirm(Activity main, String question) {
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(question, asked.intent.getStringExtra(DialogActivity.INTENT_CONTENT));
        Shadows.shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(DialogActivity.INTENT_RESULT, true));
    }

    public static Intent dialogSaying(Activity main, String content) {
        final Intent[] found = {null};
        idleUntil(() -> {
            for (Intent i = nextStarted(main); i != null; i = nextStarted(main))
                if (content.equals(i.getStringExtra(DialogActivity.INTENT_CONTENT)))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The dialog activity covered the screen and closed itself. */
    public static void dialogClosed(Activity main) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idleUntil(() -> true);
    }

    /** Attachment cell -> "Choose Picture" -> the picker answers with the PNG; waits for the thumbnail. */
    public static void attachPicture(Activity main, GridView grid, byte[] png) throws Exception {
        grid.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        File file = File.createTempFile("pick", ".png");
        Files.write(file.toPath(), png);
        Shadows.shadowOf(main).receiveResult(Shadows.shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idleUntil(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(1).findViewById(R.id.ivDisplay)).getDrawable() != null);
    }
}
