/*
 * Plays both ends of a call in one process. It grants audio, signs in the resident, runs a
 * SinchService and clicks the tile. It then waits for the portal's "calls" entry and checks the
 * caller's screen against what the portal recorded. Next it signs in the guard, runs a new
 * service, delivers the pushed payload and follows the callee's screen from INITIATING to
 * ESTABLISHED.
 */
package com.peltatro.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.peltatro.app.sinch.SinchService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static com.peltatro.app.fcm.MyFirebaseMessagingServiceTest.deliver;
import static com.peltatro.app.fcm.MyFirebaseMessagingServiceTest.pushTo;
import static org.junit.Assert.assertEquals;

/** J19: the resident's "Call Guard" tile calls through the portal; the guard's "call" push opens the call screen. */
public class CallTest extends PortalTest {

    @Test
    public void callGuardReachesTheGuardsCallScreen() throws Exception {
        // callUser throws MissingPermissionException unless RECORD_AUDIO is granted, so the grant
        // has to come before the tile is clicked.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        signIn("master@example.com", "secret123");
        // StartClient names the Sinch client after the account Auth reports, so the service is
        // started only after sign-in.
        runSinchService();
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        GridView tiles = shown(main).getView().findViewById(R.id.gvMenu);
        // Each tile view is built straight from the adapter and clicked only when its label
        // matches; the loop does not stop at the first match.
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            View tile = tiles.getAdapter().getView(i, null, tiles);
            if (text(tile, R.id.tvLabel).equals("Call Guard")) tile.performClick();
        }
        // Waits until the portal holds a "calls" entry for the guard's e-mail, which is what
        // SendCallPush's request leaves behind.
        idleUntil(() -> record("calls", "email", "guard@example.com") != null);

        Intent screen = nextStarted(main);
        CallScreenActivity caller = Robolectric.buildActivity(CallScreenActivity.class, screen).setup().get();
        assertEquals("Security Guard (Sunrise Residences)", text(caller.getWindow().getDecorView(), R.id.tvCallUser));
        JSONObject call = record("calls", "email", "guard@example.com");
        assertEquals("master@example.com", call.getString("from"));
        assertEquals("Alice Tan (A-3-01)", call.getString("sinch_userdisplayname"));
        // The call id handed to the caller's screen must equal the call_id inside the payload the
        // portal keeps, so both screens refer to one call.
        assertEquals(screen.getStringExtra(CallScreenActivity.INTENT_CALL_ID), new JSONObject(call.getString("sinch_payload")).getString("call_id"));

        // The guard's device: its own SinchService receives the payload the portal pushes.
        signIn("guard@example.com", "secret123");
        // A new service for the guard account gets a client named after the guard, and rebinding
        // makes later binds receive this service's binder.
        runSinchService();
        deliver(pushTo(portal, "guard@example.com", "call"));
        final Intent[] started = {null};
        // The one-element array lets the lambda keep the started Intent; the wait ends once the
        // relayed push has made the service start CallScreenActivity.
        idleUntil(() -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        CallScreenActivity callee = Robolectric.buildActivity(CallScreenActivity.class, started[0]).setup().get();
        View screenView = callee.getWindow().getDecorView();
        idleUntil(() -> !text(screenView, R.id.tvCallState).isEmpty());
        assertEquals("Alice Tan (A-3-01)", text(screenView, R.id.tvCallUser));
        assertEquals("INITIATING", text(screenView, R.id.tvCallState));
        // The state is read right after the click with no idle wait, so answering is expected to
        // show ESTABLISHED at once and hide the answer button.
        callee.findViewById(R.id.btnAnswer).performClick();
        assertEquals("ESTABLISHED", text(screenView, R.id.tvCallState));
        assertEquals(View.GONE, callee.findViewById(R.id.btnAnswer).getVisibility());
    }

    /** Starts SinchService for the signed-in user and hands its binder to whoever binds it, as Android would. */
    private static void runSinchService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SinchService.class);
        // Registers this service's binder for any bindService call naming SinchService, so no real
        // service connection is made.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SinchService.class),
                Robolectric.buildService(SinchService.class, intent).create().get().onBind(intent));
    }
}
