/*
 * Checks that management can change the property's guard e-mail through the form behind the
 * "Guard" home tile. The form loads the current e-mail; saving starts a success DialogActivity,
 * updates the guard field of property p1 in the portal, and returns to the dashboard. Opening the
 * form again must show the new address, so it is read back from the portal, not kept from the
 * edit.
 */
package com.peltatro.app.fragment.management;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.R;
import com.peltatro.app.fragment.DashboardFragment;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J22: management sets the property's guard account from the "Guard" tile. */
public class GuardFormFragmentTest extends PortalTest {

    @Test
    public void managementChangesGuardEmail() throws Exception {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        EditText email = guardForm(main, "guard@example.com");
        assertEquals("EDIT GUARD", text(shown(main).getView(), R.id.tvMenuTitle));
        email.setText("guard2@example.com");
        shown(main).getView().findViewById(R.id.btnSave).performClick();
        // The save completes asynchronously, so the loop waits until an activity has been started
        // before taking it.
        idleUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent done = nextStarted(main);
        assertEquals(DialogActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("Update Successfully", done.getStringExtra(DialogActivity.INTENT_CONTENT));
        assertEquals("guard2@example.com", record("properties", "id", "p1").getString("guard"));
        // After saving, the dashboard is shown again, so the tile grid is available for the second
        // visit.
        assertTrue(shown(main) instanceof DashboardFragment);
        // Reopening waits for the new address, which proves the stored value was reloaded.
        guardForm(main, "guard2@example.com");
    }

    /** Taps the home tile "Guard" and waits for the form to show the current guard's e-mail. */
    private static EditText guardForm(MainActivity main, String current) {
        GridView grid = main.findViewById(R.id.gvMenu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if ("Guard".equals(text(tile, R.id.tvLabel)))
                tile.performClick();
        }
        assertTrue(shown(main) instanceof GuardFormFragment);
        EditText email = shown(main).getView().findViewById(R.id.etUsername);
        // The e-mail field fills after the property loads; the loop polls until it matches the
        // expected address.
        idleUntil(() -> email.getText().toString().equals(current));
        return email;
    }
}
