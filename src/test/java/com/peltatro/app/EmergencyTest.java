/*
 * Drives the resident's SOS screen and the guard's alert screen against the portal that PortalTest
 * starts, and checks both what the screens show and the emergency records the portal keeps. Each
 * test opens the SOS screen through MainActivity's alert button with openSos, then presses its
 * request button and waits with idleUntil for the label to change, because replies arrive on the
 * main looper. Pushes are built with pushTo and handed to the messaging service with deliver, both
 * taken from MyFirebaseMessagingServiceTest. The last test checks what the two screens leave
 * behind once they are destroyed.
 */
package com.peltatro.app;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import com.peltatro.app.activity.residence.EmergencyActivity;
import com.peltatro.app.fcm.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import static com.peltatro.app.fcm.MyFirebaseMessagingServiceTest.deliver;
import static com.peltatro.app.fcm.MyFirebaseMessagingServiceTest.notifications;
import static com.peltatro.app.fcm.MyFirebaseMessagingServiceTest.pushTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J12, J13: the resident's SOS, the guard's alert screen and the response back to the resident. */
public class EmergencyTest extends PortalTest {

    /** The SOS label pulses without end; frames then come only as the test's clock moves on. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void residentRequestsAndCancelsHelp() {
        // openSos returns a controller that is already set up, so the screen is resumed and its
        // button can be clicked at once.
        EmergencyActivity sos = openSos().get();
        sos.findViewById(R.id.btnRequest).performClick();
        // The record is read right after this wait, so the test relies on the label changing only
        // once the portal has stored the request.
        idleUntil(() -> shows(sos, R.id.btnRequest).equals("CANCEL"));
        // The emergency is found by unit u1, which is the signed-in resident's unit; its id then
        // finds the same record after each change.
        String eid = record("emergencies", "unit_id", "u1").optString("id");
        assertEquals("requesting", record("emergencies", "id", eid).optString("status"));
        assertEquals("Please standby. An emergency request has been sent out.", shows(sos, R.id.tvMessage));

        // The same button cancels on its second click, because it toggles between REQUEST and
        // CANCEL.
        sos.findViewById(R.id.btnRequest).performClick();
        idleUntil(() -> shows(sos, R.id.btnRequest).equals("REQUEST"));
        assertEquals("cancelled", record("emergencies", "id", eid).optString("status"));
        assertEquals("Press the button to send a request.", shows(sos, R.id.tvMessage));
    }

    @Test
    public void alertOpensGuardScreenAndResponseReachesResident() throws Exception {
        // The alert screen plays a sound; giving every source an empty MediaInfo lets the shadow
        // media player accept it instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ActivityController<EmergencyActivity> resident = openSos();
        resident.get().findViewById(R.id.btnRequest).performClick();
        idleUntil(() -> shows(resident.get(), R.id.btnRequest).equals("CANCEL"));
        String eid = record("emergencies", "unit_id", "u1").optString("id");

        // The guard signs in on the same device, so the alert push is handled for the guard's
        // account.
        signIn("guard@example.com", "secret123");
        deliver(pushTo(portal, "guard@example.com", "alert"));
        // A one-element array lets the lambda keep the intent it polled, because lambdas can only
        // capture effectively final locals.
        final Intent[] started = {null};
        // getNextStartedActivity removes the intent it returns, so the loop stores it in
        // started[0] instead of polling a second time.
        idleUntil(() -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(com.peltatro.app.activity.guard.EmergencyActivity.class.getName(), started[0].getComponent().getClassName());
        // Robolectric only records the start, so the guard screen is built by hand from the
        // started intent.
        com.peltatro.app.activity.guard.EmergencyActivity guard =
                Robolectric.buildActivity(com.peltatro.app.activity.guard.EmergencyActivity.class, started[0]).setup().get();
        // Unit A-3-01 and Alice Tan come from the portal's records for the resident who raised the
        // request.
        assertEquals("A-3-01", shows(guard, R.id.tvUnit));
        assertEquals("Alice Tan", shows(guard, R.id.tvUser));

        guard.findViewById(R.id.btnResponse).performClick();
        idleUntil(() -> shows(guard, R.id.btnResponse).equals("RESPONDED"));
        assertFalse(((Button) guard.findViewById(R.id.btnResponse)).isEnabled());
        // The portal records the new status and also the e-mail of the guard who responded.
        assertEquals("responded", record("emergencies", "id", eid).optString("status"));
        assertEquals("guard@example.com", record("emergencies", "id", eid).optString("responded_by"));

        // The resident's screen went to the background and came back while the request was open.
        resident.pause().resume();
        // Signing in again as the resident lets the response push be handled for that account; the
        // resident screen, resumed above, must still be listening for it.
        signIn("master@example.com", "secret123");
        deliver(pushTo(portal, "master@example.com", "alert"));
        idleUntil(() -> shows(resident.get(), R.id.tvMessage).equals("You request has been responded."));
        assertEquals("REQUEST", shows(resident.get(), R.id.btnRequest));
        // The response is expected on the open screen only, so the notification manager must hold
        // no notifications.
        assertEquals(0, Shadows.shadowOf(notifications()).size());
    }

    @Test
    public void closedScreensStopTheAlertAndLetGoOfTheirReceivers() throws Exception {
        // Without the receivers that screens of earlier tests left registered.
        Field shared = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the static mInstance makes the next getInstance build a new
        // LocalBroadcastManager, so receivers that earlier tests' screens registered cannot answer
        // the broadcasts below.
        shared.setAccessible(true);
        shared.set(null, null);
        ActivityController<EmergencyActivity> resident = openSos();
        // Two full request-and-cancel rounds run before the screen is destroyed, and each waits
        // for its label, so anything the screen registers during them must be gone after destroy.
        for (String step : new String[]{"CANCEL", "REQUEST", "CANCEL", "REQUEST"}) {
            resident.get().findViewById(R.id.btnRequest).performClick();
            idleUntil(() -> shows(resident.get(), R.id.btnRequest).equals(step));
        }
        // The full pause, stop, destroy order runs every lifecycle callback in which the screen
        // can let go of what it registered.
        resident.pause().stop().destroy();

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The guard screen is built straight from an intent carrying emergency id e9, with no push
        // involved.
        Intent alert = new Intent().putExtra(com.peltatro.app.activity.guard.EmergencyActivity.INTENT_EMERGENCY, "e9");
        ActivityController<com.peltatro.app.activity.guard.EmergencyActivity> guard =
                Robolectric.buildActivity(com.peltatro.app.activity.guard.EmergencyActivity.class, alert).setup();
        // The shadow vibrator reports whether a vibration is running, which is how the alert's
        // vibration is observed.
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(Shadows.shadowOf(vibrator).isVibrating());
        // The system closes the alert screen while the alert is on, e.g. to recreate it.
        guard.pause().stop().destroy();
        // Destroying the alert screen must also stop its vibration.
        assertFalse(Shadows.shadowOf(vibrator).isVibrating());

        // getInstance now returns the manager created after the reset, so only this test's screens
        // could have registered in it.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // sendBroadcast returns false when no receiver matches, so both asserts prove that neither
        // screen left a respond or cancel receiver behind.
        assertFalse(broadcasts.sendBroadcast(new Intent(MyFirebaseMessagingService.INTENT_EMERGENCY_RESPOND_NAME)
                .putExtra(MyFirebaseMessagingService.INTENT_EMERGENCY_ID, "e9")));
        assertFalse(broadcasts.sendBroadcast(new Intent(MyFirebaseMessagingService.INTENT_EMERGENCY_CANCEL_NAME)
                .putExtra(MyFirebaseMessagingService.INTENT_EMERGENCY_ID, "e9")));
    }

    /**
     * Reads a TextView through the activity's decor view, so any view in the window can be checked
     * by its id.
     */
    private static String shows(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The resident's SOS screen, opened from MainActivity's SOS button. */
    private ActivityController<EmergencyActivity> openSos() {
        // mainAs signs in as the resident and picks property p1 under the residence role before
        // the alert button is tapped.
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        main.findViewById(R.id.navAlert).performClick();
        // nextStarted pops the recorded intent; the controller built from it is what actually runs
        // the SOS screen.
        Intent intent = nextStarted(main);
        assertEquals(EmergencyActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start, resume and visible, so the returned screen can be used at
        // once.
        return Robolectric.buildActivity(EmergencyActivity.class, intent).setup();
    }
}
