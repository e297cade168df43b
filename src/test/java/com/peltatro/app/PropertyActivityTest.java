/*
 * Checks PropertyActivity for a user signed in with roles in two properties: it builds the
 * activity, waits until both menu lists have adapters and the portal's user record holds an FCM
 * token, then checks which tabs and panels are visible, the first residence row and the switch to
 * the management tab, and finally that the portal stored the token the Firebase instance reports.
 */
package com.peltatro.app;

import android.view.View;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;

/** J5: choose a property under a role; the FCM token reaches the portal (one property: SplashActivityTest). */
public class PropertyActivityTest extends PortalTest {

    @Test
    public void rolesInTwoPropertiesShowTabsAndListsAndSendFcmToken() {
        signIn("multi@example.com", "secret123");
        PropertyActivity activity = Robolectric.buildActivity(PropertyActivity.class).setup().get();
        ListView residence = activity.findViewById(R.id.lvResidenceMenu);
        ListView management = activity.findViewById(R.id.lvManagementMenu);
        // Both lists and the token upload finish asynchronously, so the wait covers all three;
        // asserting earlier could meet a null adapter or an empty token.
        idleUntil(() -> residence.getAdapter() != null && management.getAdapter() != null
                && !record("users", "email", "multi@example.com").optString("fcm_token").isEmpty());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivTabResidence).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivTabManagement).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivTabGuard).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llResidence).getVisibility());
        // The residence panel is the one shown first; the management panel stays hidden until its
        // tab is clicked.
        assertEquals(View.GONE, activity.findViewById(R.id.llManagement).getVisibility());
        View row = residence.getAdapter().getView(0, null, residence);
        assertEquals("Sunrise Residences", text(row, R.id.tvName));
        assertEquals("A-5-02", text(row, R.id.tvUnitNo));
        assertEquals(View.VISIBLE, row.findViewById(R.id.llUnitNo).getVisibility());

        activity.findViewById(R.id.ivTabManagement).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.llResidence).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llManagement).getVisibility());
        assertEquals(1, management.getAdapter().getCount());
        assertEquals("Palm Grove", text(management.getAdapter().getView(0, null, management), R.id.tvName));
        // Neither loading nor switching tabs has started another activity.
        assertNull(nextStarted(activity));

        assertEquals(FirebaseInstanceId.getInstance().getToken(), record("users", "email", "multi@example.com").optString("fcm_token"));
    }
}
