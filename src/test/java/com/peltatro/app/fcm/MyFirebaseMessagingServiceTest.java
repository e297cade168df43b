/*
 * Checks how the app turns portal pushes into Android notifications, and that a refreshed FCM
 * token reaches the portal. Each test first signs in as the roles that create portal records.
 * pushTo then reads back the data the portal stored for a recipient, and deliver hands that data
 * to a freshly created messaging service. notified and text read the posted notifications, and
 * await runs a client call and waits for its answer; pushTo, deliver, notifications and await are
 * public static so other tests can share them.
 */
package com.peltatro.app.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.peltatro.app.PortalTest;
import com.peltatro.app.activity.guard.EmergencyActivity;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BiConsumer;

import portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/** J28: pushes the portal records are handed to the messaging service; a new token reaches the portal. */
public class MyFirebaseMessagingServiceTest extends PortalTest {

    @Test
    public void announcementBookingAndVisitorPushesPostWhatTheRecordSays() throws Exception {
        // Manager and guard create the three records whose pushes go to the master account, and
        // the client ends up signed in as master before anything is delivered.
        signIn("manager@example.com", "secret123");
        await((c, l) -> c.CreateAnnouncement("p1", "Lift Service", "Lifts are off at noon.", "all", "sent",
                Collections.<String>emptyList(), Collections.<String>emptyList(), l));
        await((c, l) -> c.ApproveBooking("b1", l));
        signIn("guard@example.com", "secret123");
        await((c, l) -> c.VerifyVisitor("v1", "sample.png", l));
        signIn("master@example.com", "secret123");

        deliver(pushTo(portal, "master@example.com", "announcement"));
        assertEquals("Lift Service", text(notified("New Announcement from Sunrise Residences")));

        deliver(pushTo(portal, "master@example.com", "booking"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        // The expected day is derived from the stored start time, not written out: the ISO value
        // with its zone offset is parsed, then reformatted in the MMM dd, yyyy pattern the
        // notification text uses.
        String day = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(iso.parse(record("bookings", "id", "b1").getString("start_datetime")));
        assertEquals("BBQ Pit 1 on " + day + " from 6:00 PM to 8:00 PM", text(notified("Booking Approved")));

        deliver(pushTo(portal, "master@example.com", "visitor"));
        assertEquals("John Lee", text(notified("Parking Arrived")));
    }

    @Test
    public void twoAlertsWhileTheAlertScreenIsUpOpenEachTheirOwnEmergency() throws Exception {
        signIn("master@example.com", "secret123");
        // Each alert push is captured right after its own request, and pushTo returns the latest
        // match, so first and second hold different emergency ids.
        await((c, l) -> c.RequestEmergency("u1", l));
        JSONObject first = pushTo(portal, "guard@example.com", "alert");
        await((c, l) -> c.RequestEmergency("u1", l));
        JSONObject second = pushTo(portal, "guard@example.com", "alert");
        signIn("guard@example.com", "secret123");
        // Making EmergencyActivity the top activity of the only running task makes the app see the
        // alert screen as already showing when both pushes arrive.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), EmergencyActivity.class);
        Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));

        deliver(first);
        Notification alert1 = notified("Emergecy Alert");
        deliver(second);
        idleUntil(() -> Shadows.shadowOf(notifications()).getAllNotifications().size() == 2);
        Notification alert2 = null;
        // The second alert is the notification that is not the same object as alert1.
        for (Notification n : Shadows.shadowOf(notifications()).getAllNotifications())
            if (n != alert1) alert2 = n;
        PendingIntent tap1 = alert1.contentIntent, tap2 = alert2.contentIntent;

        assertEquals("Requested by A-3-01 (Alice Tan)", text(alert2));
        // PendingIntents with equal request codes and matching intents are treated by Android as
        // one, so both taps would open the same emergency; the extras then show that each tap
        // carries its own emergency id.
        assertNotEquals(Shadows.shadowOf(tap1).getRequestCode(), Shadows.shadowOf(tap2).getRequestCode());
        assertEquals(second.getString("emergency"), Shadows.shadowOf(tap2).getSavedIntent().getStringExtra(EmergencyActivity.INTENT_EMERGENCY));
        assertEquals(first.getString("emergency"), Shadows.shadowOf(tap1).getSavedIntent().getStringExtra(EmergencyActivity.INTENT_EMERGENCY));
    }

    @Test
    public void tokenRefreshSendsTheNewTokenToThePortal() {
        signIn("sub@example.com", "secret123");
        // onTokenRefresh is called directly on a created service, and the test passes once the
        // signed-in user's portal record holds the new token in fcm_token.
        FirebaseInstanceId.getInstance().setToken("fcm-new-token");
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        idleUntil(() -> "fcm-new-token".equals(record("users", "email", "sub@example.com").optString("fcm_token")));
    }

    // ---------------------------------------------------------------- shared with EmergencyTest and CallTest

    /** The data of the last push the portal would send to the user with this type. */
    public static JSONObject pushTo(PortalServer portal, String email, String type) throws Exception {
        // The state lock is held while scanning, and the scan runs from the end, so the most
        // recent matching push wins when the same type was sent twice.
        JSONObject state = portal.state();
        synchronized (state) {
            JSONArray pushes = state.getJSONArray("pushes");
            for (int i = pushes.length() - 1; i >= 0; i--) {
                JSONObject p = pushes.getJSONObject(i);
                // The data is returned as a copy parsed from its text, so a caller changing it
                // leaves the portal's record as it was.
                if (p.getString("to").equals(email) && p.getJSONObject("data").getString("type").equals(type))
                    return new JSONObject(p.getJSONObject("data").toString());
            }
        }
        // No push matched, so the test fails with the type and recipient named.
        throw new AssertionError("no " + type + " push to " + email);
    }

    /** Hands the data to the messaging service as FCM would. */
    public static void deliver(JSONObject data) throws Exception {
        Bundle bundle = new Bundle();
        // Every key is copied with getString, so each value reaches the Bundle as a string, the
        // form FCM data payloads take.
        for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, data.getString(key));
        }
        // A new service is built and created for each delivery, so two deliveries never share one
        // service object.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    public static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits for a notification with this title and checks that its channel exists. */
    private static Notification notified(final String title) {
        // A one-element array lets the lambda keep its match; if several notifications share the
        // title, the last one listed is kept.
        final Notification[] found = {null};
        idleUntil(() -> {
            for (Notification n : Shadows.shadowOf(notifications()).getAllNotifications())
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) found[0] = n;
            return found[0] != null;
        });
        // The channel must be registered with the NotificationManager, and a failure message names
        // the channel id.
        assertNotNull("channel " + found[0].getChannelId(), notifications().getNotificationChannel(found[0].getChannelId()));
        return found[0];
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Runs a call of the signed-in client and waits for the portal's answer. */
    public static void await(BiConsumer<RestClient, RestClientAuthListener> action) {
        // The wait ends as soon as any response object is stored, whatever it says; the client is
        // the app-wide instance, so the call runs as whoever signed in last.
        final JSONObject[] answer = {null};
        action.accept(RestClient.getInstance(RuntimeEnvironment.getApplication()), new RestClientAuthListener() {
            @Override
            public void OnResponse(JSONObject res) {
                answer[0] = res;
            }
        });
        idleUntil(() -> answer[0] != null);
    }
}
