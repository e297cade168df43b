/*
 * Checks that MainActivity, opened by mainAs for a given user, role and property, shows the right
 * tabs, dashboard tiles and bottom-bar items for residence, management and guard users. Tabs are
 * checked through assertTab. Tiles are checked through tile and assertTile, which build each tile
 * view straight from the grid's adapter and press back afterwards, so every check starts again on
 * the dashboard. Screens that are activities are checked by the intent MainActivity started, not
 * by a shown fragment. Further tests cover the back stack with a list that reloads, grid views
 * that are recycled on scrolling, and the shell recreated from saved state.
 */
package com.peltatro.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.peltatro.app.activity.guard.QrScannerActivity;
import com.peltatro.app.activity.residence.EmergencyActivity;
import com.peltatro.app.fragment.*;
import com.peltatro.app.model.Category;
import com.peltatro.app.fragment.management.BillUnitFragment;
import com.peltatro.app.fragment.management.GuardFormFragment;
import com.peltatro.app.fragment.residence.HistoryFragment;
import com.peltatro.app.sinch.SinchService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** J5-J7: the chosen property opens the role's shell and dashboard. */
public class MainActivityTest extends PortalTest {

    @Test
    public void managementOfSecondPropertyOpensDashboard() {
        // mainAs taps the row whose id is p2 when PropertyActivity lists more than one property.
        MainActivity main = mainAs("multi@example.com", "management", "p2");
        assertTrue(shown(main) instanceof DashboardFragment);
    }

    @Test
    public void residenceTabsSosAndQrIcon() {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        // Each assertTab clicks a bottom-bar item and checks the exact class in fContent; Home is
        // clicked last, so the shell ends on the dashboard.
        assertTab(main, R.id.navHistory, HistoryFragment.class);
        assertTab(main, R.id.navNotification, AnnouncementFragment.class);
        assertTab(main, R.id.navAccount, AccountFragment.class);
        assertTab(main, R.id.navHome, DashboardFragment.class);

        // The alert button shows for residents; the management test checks that it is GONE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.navAlert).getVisibility());
        main.findViewById(R.id.navAlert).performClick();
        // started() pops the intent MainActivity started, so each click is checked against its own
        // start.
        assertEquals(EmergencyActivity.class.getName(), started(main));
        main.findViewById(R.id.ivQrViewer).performClick();
        assertEquals(QrAccessActivity.class.getName(), started(main));
    }

    @Test
    public void residenceTilesOpenTheirScreens() {
        // The call client runs in SinchService, bound by MainActivity as Android would bind it.
        signIn("master@example.com", "secret123");
        // RECORD_AUDIO is granted before MainActivity starts, so the call flow below runs with the
        // permission already present.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric creates the service, and its binder is registered for the SinchService
        // component, so MainActivity's bindService receives this instance's binder.
        SinchService sinch = Robolectric.buildService(SinchService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SinchService.class), sinch.onBind(null));
        MainActivity main = mainAs("master@example.com", "residence", "p1");

        // labels joins every adapter item's label with '|'; the trailing '|' comes from the eighth
        // tile, whose label is empty.
        assertEquals("Visitors|Facilities|Surveillance Camera|Fee Payment|Services|Family|Call Guard|", labels(main));
        assertTile(main, 0, VisitorFragment.class);
        assertTile(main, 1, BookingFragment.class);
        assertTile(main, 2, IpCameraFragment.class);
        assertTile(main, 3, BillFragment.class);
        assertTile(main, 4, ServiceCategoryFragment.class);
        assertTile(main, 5, ResidenceFragment.class);
        // The call screen is started only after some asynchronous work, so the test waits for a
        // started activity instead of checking at once.
        tile(main, 6).performClick();
        idleUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent call = nextStarted(main);
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
        // The call screen gets a display name made of the guard label and the property's name in
        // brackets.
        assertEquals("Security Guard (Sunrise Residences)", call.getStringExtra("INTENT_CALL_USER_DISPLAY"));
        // The blank eighth tile is disabled, so it opens nothing.
        assertFalse(tile(main, 7).isEnabled());
    }

    @Test
    public void managementShellAndTilesOpenTheirScreens() {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        assertEquals(View.GONE, main.findViewById(R.id.navAlert).getVisibility());
        // UnitFragment serves more than one entry; its INTENT_ACTION argument tells the History
        // tab's instance apart from the Units tile's.
        assertEquals(UnitFragment.ACTION_HISTORY, action(assertTab(main, R.id.navHistory, UnitFragment.class)));
        assertTab(main, R.id.navHome, DashboardFragment.class);
        // Six labels and no trailing '|', so the management grid has no blank tile.
        assertEquals("Facilities Bookings|Fee Payment|Surveillance Camera|Services|Units|Guard", labels(main));
        assertTile(main, 0, BookingFragment.class);
        assertTile(main, 1, BillUnitFragment.class);
        assertTile(main, 2, IpCameraFragment.class);
        assertTile(main, 3, ServiceCategoryFragment.class);
        assertEquals(UnitFragment.ACTION_UNIT, action(assertTile(main, 4, UnitFragment.class)));
        assertTile(main, 5, GuardFormFragment.class);
    }

    @Test
    public void guardTilesOpenTheirScreens() {
        MainActivity main = mainAs("guard@example.com", "guard", "p1");
        // Five labels and then an empty sixth, which is the disabled tile checked at the end.
        assertEquals("QR Scanner|Visitors|Facilities Bookings|Surveillance Camera|Units|", labels(main));
        tile(main, 0).performClick();
        assertEquals(QrScannerActivity.class.getName(), started(main));
        // QR Scanner is an activity, so the dashboard stays in fContent after the click.
        assertTrue(shown(main) instanceof DashboardFragment);
        // For guards the Visitors tile opens UnitFragment with ACTION_VISITOR, not
        // VisitorFragment.
        assertEquals(UnitFragment.ACTION_VISITOR, action(assertTile(main, 1, UnitFragment.class)));
        assertTile(main, 2, BookingFragment.class);
        assertTile(main, 3, IpCameraFragment.class);
        assertEquals(UnitFragment.ACTION_UNIT, action(assertTile(main, 4, UnitFragment.class)));
        assertFalse(tile(main, 5).isEnabled());
    }

    @Test
    public void backPopsOneScreenAndTheScreenBelowReloads() throws Exception {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        // Tile 3 for management is Services, which shows ServiceCategoryFragment; its list fills
        // only after the portal answers.
        tile(main, 3).performClick();
        idleUntil(() -> categories(main) != null);
        // A row is built from the adapter and clicked, which opens ServiceFragment for the first
        // category.
        categories(main).getAdapter().getView(0, null, null).performClick();
        idleUntil(() -> shown(main) instanceof ServiceFragment);
        // The portal's state is shared with its server threads, so the write takes the same lock
        // that record() takes.
        synchronized (portal.state()) { // a category added meanwhile shows once the list reloads
            portal.state().getJSONArray("categories").put(new JSONObject().put("id", "sc9").put("type", "service").put("title", "Gardening"));
        }

        // Back pops only ServiceFragment; the wait then proves that ServiceCategoryFragment
        // fetched its list again, because only a new fetch can end with the added Gardening row.
        main.onBackPressed();
        idleUntil(() -> categories(main) != null && "Gardening".equals(((Category) categories(main).getAdapter()
                .getItem(categories(main).getAdapter().getCount() - 1)).title));
        assertTrue(shown(main) instanceof ServiceCategoryFragment);
        main.onBackPressed();
        assertTrue(shown(main) instanceof DashboardFragment);
        // The dashboard is the bottom screen, so one more back finishes the activity.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void scrolledDashboardTilesKeepTheirOwnLabelAndAction() {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        GridView grid = shown(main).getView().findViewById(R.id.gvMenu);
        // Rows scrolled out of view lend their views to the rows scrolled in.
        grid.scrollListBy(400);
        // A condition that is always true just drains the main looper, so the grid lays out the
        // rows scrolled in.
        idleUntil(() -> true);
        // Child views are counted from the first visible position, so position 7 sits at 7 minus
        // getFirstVisiblePosition; for example, if the first visible position is 3, it is child 4.
        View blank = grid.getChildAt(7 - grid.getFirstVisiblePosition());
        // The recycled view must carry the blank tile's empty label, not the label of the tile it
        // showed before.
        assertEquals("", text(blank, R.id.tvLabel));
        // Clicking the blank tile must change nothing, so the dashboard stays shown.
        blank.performClick();
        assertTrue(shown(main) instanceof DashboardFragment);
        grid.scrollListBy(-400);
        idleUntil(() -> true);
        // After scrolling back every visible tile must be enabled again; the label is the
        // assertion message, so it names a tile that stayed disabled.
        for (int i = 0; i < grid.getChildCount(); i++)
            assertTrue(text(grid.getChildAt(i), R.id.tvLabel), grid.getChildAt(i).isEnabled());
    }

    @Test
    public void recreatedShellKeepsTheShownTabAndItsHighlight() {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        main.findViewById(R.id.navAccount).performClick();
        // The screen is rotated: a new activity starts from the saved state.
        Bundle saved = new Bundle();
        // Saving through the instrumentation fills the Bundle the way the system does before a
        // rotation.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
        // The new activity gets the same intent plus the saved state, as a recreated activity
        // does.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved).get();
        assertTrue(shown(again) instanceof AccountFragment);
        // Exactly one fragment shows that the restored AccountFragment was not joined by a fresh
        // dashboard.
        assertEquals(1, again.getSupportFragmentManager().getFragments().size());
        // themeColor1 is the highlight colour, so Account must carry it and Home must not.
        int selected = ContextCompat.getColor(again, R.color.themeColor1);
        assertEquals(selected, ((TextView) again.findViewById(R.id.tvNavAccount)).getCurrentTextColor());
        assertNotEquals(selected, ((TextView) again.findViewById(R.id.tvNavHome)).getCurrentTextColor());
    }

    /** The filled category list of the shown ServiceCategoryFragment, or null. */
    private static ListView categories(MainActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fContent);
        ListView list = f instanceof ServiceCategoryFragment ? (ListView) f.getView().findViewById(R.id.lvListView) : null;
        // Returns null until a ServiceCategoryFragment's list has an adapter, so idleUntil can
        // wait on this call.
        return list != null && list.getAdapter() != null ? list : null;
    }

    private static String action(Fragment units) {
        // Reads the action that MainActivity put into the UnitFragment's arguments.
        return units.getArguments().getString(UnitFragment.INTENT_ACTION);
    }

    private static String started(MainActivity main) {
        return nextStarted(main).getComponent().getClassName();
    }

    private static Fragment assertTab(MainActivity main, int nav, Class<? extends Fragment> type) {
        main.findViewById(nav).performClick();
        // shown idles the looper first, so the fragment transaction started by the click is done
        // before the class is checked.
        Fragment f = shown(main);
        assertEquals(type, f.getClass());
        return f;
    }

    /** Clicks the dashboard tile, checks the screen it opens, then presses back to the dashboard. */
    private static Fragment assertTile(MainActivity main, int position, Class<? extends Fragment> type) {
        tile(main, position).performClick();
        Fragment f = shown(main);
        assertEquals(type, f.getClass());
        // Back must return to the dashboard, so the next tile can be taken from the dashboard's
        // grid.
        main.onBackPressed();
        assertTrue(shown(main) instanceof DashboardFragment);
        return f;
    }

    private static View tile(MainActivity main, int position) {
        GridView grid = shown(main).getView().findViewById(R.id.gvMenu);
        // A fresh view is built from the adapter with no view to reuse, so a tile can be clicked
        // even when it is off screen.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String labels(MainActivity main) {
        GridView grid = shown(main).getView().findViewById(R.id.gvMenu);
        List<String> labels = new ArrayList<>();
        // Every adapter position is counted, not just the visible children, so blank tiles add an
        // empty label.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            labels.add(text(tile(main, i), R.id.tvLabel));
        return String.join("|", labels);
    }
}
