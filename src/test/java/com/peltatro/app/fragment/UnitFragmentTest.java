/*
 * Drives the main screen as a guard and as a resident to check the unit list, the tenant screen a
 * unit opens, and the history tab's grouping of visits by day. In the guard path the Units tile
 * leads to a unit's tenants, and the History tab first shows a unit picker whose first row opens
 * that unit's history. The resident test adds two visits to the portal's shared visitor state
 * before signing in, so the history's first load already includes them. `groups` and `firstRow`
 * wait for an adapter to exist before reading it, and `date` builds the same day labels the
 * history is expected to show as headings.
 */
package com.peltatro.app.fragment;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.R;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.*;

/** J16-J17: a property's units open a unit's tenants and history; the history groups visits by day. */
public class UnitFragmentTest extends PortalTest {

    @Test
    public void guardUnitsOpenTenantsAndHistoryTabOpensAUnitsHistory() {
        MainActivity main = mainAs("guard@example.com", "guard", "p1");
        View units = tile(main, "Units").getView();
        // `firstRow` also asserts that the list holds exactly three units before handing back the
        // first row.
        View u1 = firstRow(units, 3);
        assertEquals("A-3-01", text(u1, R.id.tvUnitNo));
        assertEquals("Block A", text(u1, R.id.tvBlock));
        assertEquals("Floor 3", text(u1, R.id.tvFloor));
        u1.performClick();
        assertEquals("UNIT TENANT", text(shown(main).getView(), R.id.tvMenuTitle));

        main.findViewById(R.id.navHistory).performClick();
        View pick = shown(main).getView();
        // The left menu button is hidden while the unit picker shows and becomes visible once a
        // unit's history opens, which the next assertions check.
        assertEquals(View.GONE, pick.findViewById(R.id.ivMenuLeftButton).getVisibility());
        firstRow(pick, 3).performClick();
        View history = shown(main).getView();
        assertEquals(View.VISIBLE, history.findViewById(R.id.ivMenuLeftButton).getVisibility());
        // Only the first heading is checked here: it must be yesterday's date in the "d MMM yyyy"
        // form that `date` produces.
        assertEquals(date(-1), groups(history).keySet().iterator().next());
    }

    @Test
    public void residentHistoryTabGroupsPastVisitsByDayAcrossMidnight() throws Exception {
        // These two visits are twenty minutes apart but fall on either side of midnight, so they
        // must appear under two different day headings.
        visit("Late Guest", -3, 23, 50);
        visit("Early Guest", -2, 0, 10);
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        main.findViewById(R.id.navHistory).performClick();
        View history = shown(main).getView();
        assertEquals(View.GONE, history.findViewById(R.id.ivMenuLeftButton).getVisibility());

        Map<String, String> groups = groups(history);
        // Three headings: the two seeded days plus yesterday, which already holds a visit by Mary
        // Chong in the portal data.
        assertEquals(3, groups.size());
        // Each value joins name, plate and check-in text with spaces; the check-in text itself
        // carries the time, a comma and the date, as in "2:20PM, " followed by the day label.
        assertEquals("Mary Chong PQR 88 2:20PM, " + date(-1), groups.get(date(-1)));
        assertEquals("Early Guest X 1 12:10AM, " + date(-2), groups.get(date(-2)));
        assertEquals("Late Guest X 1 11:50PM, " + date(-3), groups.get(date(-3)));
    }

    /** An arrived visitor of u1 at that time of a past day, checked in then. */
    private void visit(String name, int days, int hour, int minute) throws Exception {
        // `day` keeps the current clock time, so only hour and minute are replaced here; the
        // seconds stay, which the format below keeps.
        Calendar c = day(days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // The pattern letter Z writes a numeric UTC offset, so the stored time names the same
        // local moment the history must show.
        String at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).format(c.getTime());
        JSONObject state = portal.state();
        // The shared state object is locked while the visitor is added, so this write cannot
        // interleave with other code that locks the same object.
        synchronized (state) {
            // The name doubles as the id, so the two seeded visits get distinct ids as long as
            // their names differ.
            state.getJSONArray("visitors").put(new JSONObject().put("id", name).put("unit_id", "u1").put("name", name)
                    .put("car_plate", "X 1").put("type", "pickup").put("datetime", at).put("status", "arrived")
                    .put("checkin_datetime", at).put("checkout_datetime", ""));
        }
    }

    /** Each day heading of the history with the name, plate and check-in of the visits under it. */
    private static Map<String, String> groups(View history) {
        ExpandableListView list = history.findViewById(R.id.elvHistory);
        // The adapter is set only once the history has loaded; reading it before then would give
        // null.
        idleUntil(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        Map<String, String> out = new LinkedHashMap<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            StringBuilder names = new StringBuilder();
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                // Passing null as the recycled view makes the adapter build a fresh row for every
                // child, so the texts read are that child's own.
                View row = a.getChildView(g, c, false, null, list);
                names.append(text(row, R.id.tvName)).append(' ').append(text(row, R.id.tvCarPlate)).append(' ').append(text(row, R.id.tvIn));
            }
            // Keys are heading texts in list order, since LinkedHashMap keeps insertion order; two
            // groups with the same heading would collapse into one entry, the later one winning.
            out.put(text(a.getGroupView(g, true, null, list), R.id.tvDate), names.toString());
        }
        return out;
    }

    /**
     * Adding to DAY_OF_MONTH rolls over into earlier or later months and years, so negative
     * offsets near a month's start still give the right day.
     */
    private static Calendar day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    private static String date(int days) {
        // Locale.ENGLISH fixes the month abbreviation whatever the device locale, so the labels
        // match the English headings.
        return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(day(days).getTime());
    }

    private static View firstRow(View units, int count) {
        ListView list = units.findViewById(R.id.lvListView);
        idleUntil(() -> list.getAdapter() != null);
        // The row count is asserted before the first row is built with a null recycled view.
        assertEquals(count, list.getAdapter().getCount());
        return list.getAdapter().getView(0, null, list);
    }

}
