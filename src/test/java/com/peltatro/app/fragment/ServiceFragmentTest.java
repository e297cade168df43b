package com.peltatro.app.fragment;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.R;
import com.peltatro.app.fragment.management.ServiceFormFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J20: services by category, row actions, management create/edit/remove, form errors, the row separator. */
public class ServiceFragmentTest extends PortalTest {

    @Test
    public void residentOpensWebsiteDialsAndCopiesEmail() {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        View row = plumbers(main, "Ah Seng Plumbing");
        assertEquals(View.GONE, shown(main).getView().findViewById(R.id.ivMenuRightButton).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ivNext).getVisibility());

        row.findViewById(R.id.tvWebsite).performClick();
        Intent web = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://plumbing.example.com", web.getDataString());
        row.findViewById(R.id.tvContact).performClick();
        Intent dial = nextStarted(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0398765432", dial.getDataString());
        row.findViewById(R.id.tvEmail).performClick();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("plumbing@example.com", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied plumbing@example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void websiteNoAppCanOpenLeavesTheListOpen() {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        View row = plumbers(main, "Quick Fix Drains");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row.findViewById(R.id.tvWebsite).performClick();
        assertNull(nextStarted(main));
        assertTrue(shown(main) instanceof ServiceFragment);
    }

    @Test
    public void managementCreatesEditsAndRemovesService() throws Exception {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        plumbers(main, "Ah Seng Plumbing");
        shown(main).getView().findViewById(R.id.ivMenuRightButton).performClick();
        View form = shown(main).getView();
        assertEquals("NEW SERVICE", text(form, R.id.tvMenuTitle));
        fill(form, "Pipe Doctor", "http://doctor.example.com", "Dr Lim", "0311112222", "doc@example.com");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Create successful.", dialog(main, DialogActivity.TYPE_SUCCESS).getStringExtra(DialogActivity.INTENT_CONTENT));
        JSONObject s = record("services", "title", "Pipe Doctor");
        assertEquals("sc1", s.getString("category_id"));
        assertEquals("0311112222|Dr Lim|http://doctor.example.com|doc@example.com", s.getString("contact") + "|"
                + s.getString("in_charge_person") + "|" + s.getString("website") + "|" + s.getString("email"));

        find(main, R.id.tvTitle, "Pipe Doctor").performClick();
        form = shown(main).getView();
        assertEquals("EDIT SERVICE", text(form, R.id.tvMenuTitle));
        assertEquals("doc@example.com", text(form, R.id.etEmail));
        fill(form, "Pipe Doctors");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Edit successful.", dialog(main, DialogActivity.TYPE_SUCCESS).getStringExtra(DialogActivity.INTENT_CONTENT));
        assertEquals("Pipe Doctors", record("services", "id", s.getString("id")).getString("title"));

        find(main, R.id.tvTitle, "Pipe Doctors").performClick();
        shown(main).getView().findViewById(R.id.btnRemove).performClick();
        Intent ask = nextStarted(main);
        assertEquals("Are you sure to remove?", ask.getStringExtra(DialogActivity.INTENT_CONTENT));
        Shadows.shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(DialogActivity.INTENT_RESULT, true));
        assertEquals("Remove successful.", dialog(main, DialogActivity.TYPE_SUCCESS).getStringExtra(DialogActivity.INTENT_CONTENT));
        assertNull(record("services", "id", s.getString("id")));
    }

    @Test
    public void portalFormErrorShownAsLines() {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        plumbers(main, "Ah Seng Plumbing").performClick();
        View form = shown(main).getView();
        fill(form, " ");
        form.findViewById(R.id.btnSave).performClick();
        Intent fail = dialog(main, DialogActivity.TYPE_FAIL);
        assertEquals("Edit failed.", fail.getStringExtra(DialogActivity.INTENT_CONTENT));
        assertEquals("- Title is required.\n", fail.getStringExtra(DialogActivity.INTENT_SUBCONTENT));
        assertTrue(shown(main) instanceof ServiceFormFragment);
    }

    @Test
    public void reusedRowHidesSlashWhenContactMissing() {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        View both = plumbers(main, "Ah Seng Plumbing");
        assertEquals(View.VISIBLE, both.findViewById(R.id.tvSlash).getVisibility());
        ListView list = shown(main).getView().findViewById(R.id.lvListView);
        View reused = list.getAdapter().getView(1, both, list);
        assertEquals("Quick Fix Drains", text(reused, R.id.tvTitle));
        assertEquals(View.GONE, reused.findViewById(R.id.tvSlash).getVisibility());
    }

    /** Home tile "Services", category "Plumber"; returns the row of the titled service. */
    private static View plumbers(MainActivity main, String title) {
        GridView grid = main.findViewById(R.id.gvMenu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if ("Services".equals(text(tile, R.id.tvLabel)))
                tile.performClick();
        }
        assertEquals("SERVICES", text(shown(main).getView(), R.id.tvMenuTitle));
        find(main, R.id.tvServiceCategoryTitle, "Plumber").performClick();
        assertEquals("Plumber", text(shown(main).getView(), R.id.tvMenuTitle));
        return find(main, R.id.tvTitle, title);
    }

    private static View find(MainActivity main, int id, String value) {
        final View[] found = {null};
        idleUntil(() -> {
            ListView list = shown(main).getView().findViewById(R.id.lvListView);
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View v = list.getAdapter().getView(i, null, list);
                if (text(v, id).equals(value))
                    found[0] = v;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Fills the service form from the title down: title, website, person in charge, contact, e-mail. */
    private static void fill(View form, String... values) {
        int[] ids = {R.id.etTitle, R.id.etWebsite, R.id.etPersonInCharge, R.id.etContact, R.id.etEmail};
        for (int i = 0; i < values.length; i++)
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
    }
}
