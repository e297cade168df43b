/*
 * Covers management's facilities, reached through the right menu button of the Facilities Bookings
 * screen. The tests create a facility under the sport category, rename it, and remove it after a
 * confirmation that the test answers itself. They also check the error lines shown when a name is
 * missing, check that a category tapped right after the form opens is kept, and check that a guard
 * gets no way into facilities. `facility` navigates only when the list isn't already shown and
 * then polls the list for the named row. `newForm` checks the form title and then idles for one
 * second.
 */
package com.peltatro.app.fragment.management;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.R;
import com.peltatro.app.fragment.BookingFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J23: management opens facilities from bookings and creates, renames and removes one. */
public class FacilityFragmentTest extends PortalTest {

    @Test
    public void managementCreatesRenamesAndRemovesFacility() throws Exception {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        facility(main, "BBQ Pit 1");
        shown(main).getView().findViewById(R.id.ivMenuRightButton).performClick();
        View form = newForm(main);
        TextView sport = form.findViewById(R.id.tvSport);
        sport.performClick();
        // A selected category's text turns opaque white.
        assertEquals(0xFFFFFFFF, sport.getCurrentTextColor());
        ((EditText) form.findViewById(R.id.etName)).setText("Squash Court");
        form.findViewById(R.id.btnSave).performClick();
        // `dialog` returns the intent that started DialogActivity with the given type; its content
        // extra carries the message.
        assertEquals("Create successful.", dialog(main, DialogActivity.TYPE_SUCCESS).getStringExtra(DialogActivity.INTENT_CONTENT));
        JSONObject f = record("facilities", "name", "Squash Court");
        // The new facility belongs to property p1, and the sport category is stored as fc2.
        assertEquals("p1 fc2", f.getString("property_id") + " " + f.getString("category_id"));
        View row = facility(main, "Squash Court");
        // The row's icon must have been created from the ic_sport drawable resource.
        assertEquals(R.drawable.ic_sport, Shadows.shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());

        row.performClick();
        form = shown(main).getView();
        assertEquals("EDIT FACILITY", text(form, R.id.tvMenuTitle));
        // When editing, the category choices are hidden, so only the name can change.
        assertEquals(View.GONE, form.findViewById(R.id.tvSport).getVisibility());
        ((EditText) form.findViewById(R.id.etName)).setText("Squash Court 2");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Update successful.", dialog(main, DialogActivity.TYPE_SUCCESS).getStringExtra(DialogActivity.INTENT_CONTENT));
        assertEquals("Squash Court 2", record("facilities", "id", f.getString("id")).getString("name"));

        facility(main, "Squash Court 2").performClick();
        shown(main).getView().findViewById(R.id.btnRemove).performClick();
        // Removal first starts a confirmation DialogActivity with this question.
        Intent ask = nextStarted(main);
        assertEquals("Are you sure to remove?", ask.getStringExtra(DialogActivity.INTENT_CONTENT));
        // The confirmation is answered by sending RESULT_OK with INTENT_RESULT true back to the
        // activity, which lets the removal go ahead.
        Shadows.shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(DialogActivity.INTENT_RESULT, true));
        assertEquals("Remove successful.", dialog(main, DialogActivity.TYPE_SUCCESS).getStringExtra(DialogActivity.INTENT_CONTENT));
        assertNull(record("facilities", "id", f.getString("id")));
    }

    @Test
    public void unnamedFacilityShowsPortalErrorLines() {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        facility(main, "BBQ Pit 1");
        shown(main).getView().findViewById(R.id.ivMenuRightButton).performClick();
        newForm(main).findViewById(R.id.btnSave).performClick();
        Intent fail = dialog(main, DialogActivity.TYPE_FAIL);
        assertEquals("Create failed.", fail.getStringExtra(DialogActivity.INTENT_CONTENT));
        // Each portal error becomes one line in the subcontent, prefixed with "- " and ending in a
        // newline.
        assertEquals("- Name is required.\n", fail.getStringExtra(DialogActivity.INTENT_SUBCONTENT));
        // After a failed create the form stays on screen.
        assertTrue(shown(main) instanceof FacilityFormFragment);
    }

    @Test
    public void tileTappedBeforeTheCategoriesArriveKeepsItsCategory() throws Exception {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        facility(main, "BBQ Pit 1");
        shown(main).getView().findViewById(R.id.ivMenuRightButton).performClick();
        // Running pending transactions attaches the new form at once, so the tile is tapped before
        // the categories have had time to load.
        main.getSupportFragmentManager().executePendingTransactions();
        main.getSupportFragmentManager().findFragmentById(R.id.fContent).getView().findViewById(R.id.tvGameRoom).performClick();
        View form = newForm(main);
        ((EditText) form.findViewById(R.id.etName)).setText("Games Den");
        form.findViewById(R.id.btnSave).performClick();
        dialog(main, DialogActivity.TYPE_SUCCESS);
        // The game room tile is stored as category fc3, kept even though it was tapped early.
        assertEquals("fc3", record("facilities", "name", "Games Den").getString("category_id"));
    }

    @Test
    public void guardBookingsOfferNoWayToFacilities() {
        MainActivity main = mainAs("guard@example.com", "guard", "p1");
        bookings(main);
        // For a guard, the bookings screen hides the right menu button that leads to facilities.
        assertEquals(View.GONE, shown(main).getView().findViewById(R.id.llMenuBar).findViewById(R.id.ivMenuRightButton).getVisibility());
    }

    private static void bookings(MainActivity main) {
        GridView grid = main.findViewById(R.id.gvMenu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            // Every tile with this label is clicked; the loop does not stop at the first match.
            if ("Facilities Bookings".equals(text(tile, R.id.tvLabel)))
                tile.performClick();
        }
        assertTrue(shown(main) instanceof BookingFragment);
    }

    /** Home tile "Facilities Bookings", then the bookings' right button; returns the named row. */
    private static View facility(MainActivity main, String name) {
        // After a save or removal leaves the facilities list on screen, the navigation is skipped
        // and the list is only searched.
        if (!(shown(main) instanceof FacilityFragment)) {
            bookings(main);
            shown(main).getView().findViewById(R.id.llMenuBar).findViewById(R.id.ivMenuRightButton).performClick();
            assertEquals("FACILITIES", text(shown(main).getView(), R.id.tvMenuTitle));
        }
        // A one-element array lets the lambda record the row; the list is searched again on every
        // poll, and the last matching row wins.
        final View[] found = {null};
        idleUntil(() -> {
            ListView list = shown(main).getView().findViewById(R.id.lvListView);
            // The adapter is checked inside the loop condition because the list can still have
            // none while loading.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View v = list.getAdapter().getView(i, null, list);
                if (text(v, R.id.tvFacility).equals(name))
                    found[0] = v;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The new-facility form, after its categories have had time to arrive (nothing shows it). */
    private static View newForm(MainActivity main) {
        View form = shown(main).getView();
        assertEquals("NEW FACILITY", text(form, R.id.tvMenuTitle));
        // One second of wall-clock time is waited out while idleUntil keeps running, because the
        // screen gives no sign that the categories have arrived.
        long end = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > end);
        return form;
    }
}
