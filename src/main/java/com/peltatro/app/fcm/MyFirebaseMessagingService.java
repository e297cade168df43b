/*
 * Turns incoming FCM data messages into actions on the device. The message's type field picks a
 * handler, and each record handler fetches the full record from the backend by id. It then checks
 * the requested action against the server's current status to decide whether to open an activity,
 * send a local broadcast or post a notification. The call type instead stores caller details in
 * Session and binds to SinchService to hand it the raw payload. onCreate builds the shared
 * RestClient and the notification channels before any message is handled, and every posted
 * notification takes its id from one static counter.
 */
package com.peltatro.app.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peltatro.app.R;
import com.peltatro.app.activity.guard.EmergencyActivity;
import com.peltatro.app.model.Session;
import com.peltatro.app.sinch.SinchService;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.library.utils.ActivityUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Set in onCreate and used by all four fetch handlers; it is null before then.
     */
    private RestClient restClient;

    @Override
    public void onCreate()
    {
        super.onCreate();
        restClient = RestClientFactory.createInstance(this);

        // Android 8 and later drop notifications posted to a channel that was never created, so
        // every channel used below is created here first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channels use the same ids that the builders below pass, so each kind of
            // notification lands on its own channel; only the emergency channel has high
            // importance.
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.createNotificationChannel(new NotificationChannel(EMERGENCY_NOTIFICATION_CHANNEL_ID, "Emergency", NotificationManager.IMPORTANCE_HIGH));
            mNotifyMgr.createNotificationChannel(new NotificationChannel(ANNOUNCEMENT_NOTIFICATION_CHANNEL_ID, "Announcement", NotificationManager.IMPORTANCE_DEFAULT));
            mNotifyMgr.createNotificationChannel(new NotificationChannel(VISITOR_NOTIFICATION_CHANNEL_ID, "Visitor", NotificationManager.IMPORTANCE_DEFAULT));
            mNotifyMgr.createNotificationChannel(new NotificationChannel(BOOKING_NOTIFICATION_CHANNEL_ID, "Booking", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Action names for the local broadcasts sent when an emergency is responded to or cancelled;
     * receivers must register these exact strings, and the emergency id travels under the
     * INTENT_EMERGENCY_ID key.
     */
    public static String INTENT_EMERGENCY_CANCEL_NAME = "emergency-cancel";
    public static String INTENT_EMERGENCY_RESPOND_NAME = "emergency-response";
    public static String INTENT_EMERGENCY_ID = "emergency-id";

    /**
     * These instance field initializers run at construction, so the ids are already set when
     * onCreate reads them, even though they appear later in the source.
     */
    private String EMERGENCY_NOTIFICATION_CHANNEL_ID  = "EMERGENCY_NOTIFICATION_CHANNEL_ID";
    private String ANNOUNCEMENT_NOTIFICATION_CHANNEL_ID  = "ANNOUNCEMENT_NOTIFICATION_CHANNEL_ID";
    private String VISITOR_NOTIFICATION_CHANNEL_ID  = "VISITOR_NOTIFICATION_CHANNEL_ID";
    private String BOOKING_NOTIFICATION_CHANNEL_ID  = "BOOKING_NOTIFICATION_CHANNEL_ID";

    /**
     * Static and only ever incremented, so one sequence 0, 1, 2 and so on is shared by every
     * handler and instance in the process, and it starts again at zero in a new process.
     */
    public static int NOTIFICATION_COUNTER = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        // Only the data payload is read, so a message whose data map is empty is ignored.
        if(data.size() > 0)
        {
            Log.d("test", data.toString());

            String type = data.get("type");
            // A type that matches no case leaves the switch without doing anything.
            switch (type)
            {
                case "alert":
                    // Each record message carries only an id and an action verb; all display text
                    // comes from the server record fetched by the handler.
                    String emergency = data.get("emergency");
                    String action = data.get("action");
                    HandleEmergencyAlert(emergency, action);
                    break;

                case "announcement":
                    String announcement = data.get("announcement");
                    action = data.get("action");
                    HandleAnnouncement(announcement, action);
                    break;

                case "visitor":
                    String visitor = data.get("visitor");
                    action = data.get("action");
                    HandleVisitor(visitor, action);
                    break;

                case "booking":
                    String booking = data.get("booking");
                    action = data.get("action");
                    HandleBooking(booking, action);
                    break;

                case "call":

                    String sinch_payload = data.get("sinch");

                    // The caller's display name and profile go into static Session fields before
                    // the payload is relayed, and each call message overwrites the values from the
                    // previous one.
                    Session.INCOMING_CALL_DISPLAY_NAME = data.get("display_name");
                    Session.INCOMING_CALL_PROFILE = data.get("profile");

                    // A one-shot connection: relayMessageData stores the payload and binds
                    // SinchService with BIND_AUTO_CREATE, which creates the service if it is not
                    // running. When the binder arrives, onServiceConnected hands the payload over
                    // and then clears it.
                    new ServiceConnection() {

                        private String payload;

                        @Override
                        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                            // When the message has no sinch key, data.get returns null and the
                            // relay is skipped.
                            if(payload != null)
                            {
                                SinchService.SinchServiceInterface sinchService = (SinchService.SinchServiceInterface)iBinder;
                                if(sinchService != null) {

                                    sinchService.relayRemotePushNotificationPayload(payload);
                                }
                            }

                            // Clearing the payload means a later reconnection through this same
                            // connection object relays nothing a second time.
                            payload = null;
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName componentName) {

                        }

                        public void relayMessageData(String data)
                        {
                            this.payload = data;

                            //bind service to send remote message
                            getApplicationContext().bindService(new Intent(getApplicationContext(), SinchService.class), this, BIND_AUTO_CREATE);
                        }
                    }.relayMessageData(sinch_payload);


                    break;
            }
        }
    }

    /**
     * Fetches the emergency by id and acts only when the server's status matches the action verb.
     * For example, a request message counts only while the status is still requesting, so a push
     * for an emergency that has already moved on produces nothing. When the listener reports a
     * refreshed auth token, the whole fetch is repeated with the same id and action.
     */
    private void HandleEmergencyAlert(final String emergencyId, final String action)
    {
        restClient.GetEmergency(emergencyId, new RestClientAuthListener()
        {
            @Override
            public void OnSuccess(JSONObject response)
            {
                super.OnSuccess(response);

                try
                {
                    // A missing emergency, status, unit_no or requestor key throws JSONException,
                    // which the catch at the end logs, so the message is dropped with no
                    // notification.
                    JSONObject emergency = response.getJSONObject("emergency");
                    String status = emergency.getString("status");
                    String unitNo = emergency.getString("unit_no");
                    String name = emergency.getString("requestor");

                    switch (action)
                    {
                        case "request":

                            if(status.equals("requesting"))
                            {
                                // If EmergencyActivity is not running it is opened directly with
                                // the emergency details; FLAG_ACTIVITY_NEW_TASK is required to
                                // start an activity from a service context. Otherwise the alert
                                // appears only as a notification.
                                if(!ActivityUtils.isRunning(MyFirebaseMessagingService.this, EmergencyActivity.class.getCanonicalName()))
                                {
                                    Intent i = new Intent(MyFirebaseMessagingService.this, EmergencyActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra(EmergencyActivity.INTENT_EMERGENCY, emergencyId);
                                    i.putExtra(EmergencyActivity.INTENT_UNIT, unitNo);
                                    i.putExtra(EmergencyActivity.INTENT_REQUESTOR, name);
                                    startActivity(i);
                                }
                                else
                                {

                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, EMERGENCY_NOTIFICATION_CHANNEL_ID)
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .setContentTitle("Emergecy Alert")
                                            .setContentText("Requested by " + unitNo + " (" + name + ")")
                                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                                    // The notification gets a tap action only when the server
                                    // returns is_guard as 1; with any other value it has no
                                    // content intent. getInt throws when the key is missing, which
                                    // drops the alert.
                                    int is_guard = emergency.getInt("is_guard");
                                    if(is_guard == 1)
                                    {
                                        Intent pi = new Intent(MyFirebaseMessagingService.this, EmergencyActivity.class);
                                        pi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // Together with NEW_TASK, CLEAR_TOP removes any activities
                                        // stacked above an existing EmergencyActivity in its task
                                        // before it receives the intent.
                                        pi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        pi.putExtra(EmergencyActivity.INTENT_EMERGENCY, emergencyId);
                                        pi.putExtra(EmergencyActivity.INTENT_UNIT, unitNo);
                                        pi.putExtra(EmergencyActivity.INTENT_REQUESTOR, name);
                                        // The request code comes from the emergency id, so each
                                        // emergency gets its own PendingIntent with its own
                                        // extras; with one shared code, a later alert's tap would
                                        // reuse the first alert's PendingIntent. FLAG_ONE_SHOT lets
                                        // each one be used only once.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, emergencyId.hashCode(), pi, PendingIntent.FLAG_ONE_SHOT);
                                        mBuilder.setContentIntent(pendingIntent);
                                    }

                                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    if (mNotifyMgr != null)
                                    {
                                        // Builds the notification and issues it.
                                        Notification notification = mBuilder.build();
                                        // Overwrites the built flags with FLAG_AUTO_CANCEL, which
                                        // dismisses the notification when it is tapped.
                                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                                        // Each call takes the next counter value, so within one
                                        // process this notification never replaces an earlier one.
                                        mNotifyMgr.notify(GetUniqueNotificationId(), notification);
                                    }
                                }
                            }

                            break;

                        case "response":

                            if(status.equals("responded"))
                            {
                                // The broadcast goes out whenever the status is responded, before
                                // and independent of the decision to notify, so any screen
                                // registered for this action name is told either way.
                                Intent i = new Intent(INTENT_EMERGENCY_RESPOND_NAME);
                                i.putExtra(INTENT_EMERGENCY_ID, emergencyId);
                                LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(i);

                                // When Session.EMERGENCY_ID equals this emergency's id, only the
                                // broadcast is sent; a null or different id also posts a
                                // notification. The null test comes first, so equals is never
                                // called on null.
                                if(Session.EMERGENCY_ID == null || !Session.EMERGENCY_ID.equals(emergencyId))
                                {
                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, EMERGENCY_NOTIFICATION_CHANNEL_ID)
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .setContentTitle("Emergecy Alert")
                                            .setContentText("Requested by " + unitNo + " (" + name + ") - Responsed")
                                            .setAutoCancel(true)
                                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    if (mNotifyMgr != null)
                                    {
                                        // Builds the notification and issues it.
                                        Notification notification = mBuilder.build();
                                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                                        mNotifyMgr.notify(GetUniqueNotificationId(), notification);
                                    }
                                }
                            }

                        break;

                        case "cancel":

                            // Mirrors the response case with the cancel broadcast name and a
                            // Cancelled suffix; a cancel message whose server status is anything
                            // else is ignored.
                            if(status.equals("cancelled"))
                            {
                                Intent i = new Intent(INTENT_EMERGENCY_CANCEL_NAME);
                                i.putExtra(INTENT_EMERGENCY_ID, emergencyId);
                                LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(i);

                                if(Session.EMERGENCY_ID == null || !Session.EMERGENCY_ID.equals(emergencyId))
                                {
                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, EMERGENCY_NOTIFICATION_CHANNEL_ID)
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .setContentTitle("Emergecy Alert")
                                            .setContentText("Requested by " + unitNo + " (" + name + ") - Cancelled")
                                            .setAutoCancel(true)
                                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    if (mNotifyMgr != null)
                                    {
                                        // Builds the notification and issues it.
                                        Notification notification = mBuilder.build();
                                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                                        mNotifyMgr.notify(GetUniqueNotificationId(), notification);
                                    }
                                }
                            }

                            break;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                // The retry reuses the captured id and action, so it follows the same branches the
                // first attempt would have taken.
                HandleEmergencyAlert(emergencyId, action);
            }
        });

    }

    private void HandleAnnouncement(final String announcementId, final String action)
    {
        // Posts a notification only when both the push action and the server status are sent, with
        // the property name in the title and the announcement title as the text; every other pair
        // is ignored. The fetch is repeated after a token refresh.
        restClient.GetAnnouncement(announcementId, new RestClientAuthListener()
        {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                HandleAnnouncement(announcementId, action);
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                try
                {
                    JSONObject announcement = response.getJSONObject("announcement");
                    String status = announcement.getString("status");

                    if(action.equals("sent") && status.equals("sent"))
                    {
                        String title = announcement.getString("title");
                        String property = announcement.getString("property");

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, ANNOUNCEMENT_NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("New Announcement from " + property)
                                .setContentText(title)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        if (mNotifyMgr != null)
                        {
                            // Builds the notification and issues it.
                            Notification notification = mBuilder.build();
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            mNotifyMgr.notify(GetUniqueNotificationId(), notification);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private void HandleVisitor(final String visitorId, final String action)
    {
        // name and type are read before either branch, so a record missing either key is dropped
        // even in the create branch, which never uses type. The fetch is repeated after a token
        // refresh.
        restClient.GetVisitor(visitorId, new RestClientAuthListener()
        {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                HandleVisitor(visitorId, action);
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                try
                {
                    JSONObject visitor = response.getJSONObject("visitor");
                    String status = visitor.getString("status");
                    String name = visitor.getString("name");
                    String type = visitor.getString("type");

                    // An arrived message notifies only when the server also says arrived, while
                    // create notifies whatever the status is; any other action does nothing.
                    if(action.equals("arrived") && status.equals("arrived"))
                    {

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, VISITOR_NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(type.substring(0, 1).toUpperCase() +type.substring(1) + " Arrived")
                                .setContentText(name)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        if (mNotifyMgr != null)
                        {
                            // Builds the notification and issues it.
                            Notification notification = mBuilder.build();
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            mNotifyMgr.notify(GetUniqueNotificationId(), notification);
                        }
                    }
                    else if(action.equals("create"))
                    {
                        String start_date = visitor.getString("start_date");
                        String end_date = visitor.getString("end_date");

                        String notification_message = name;

                        // The dates are compared as raw strings: equal values give the name
                        // followed by " on " and that date, while different values give the name
                        // followed by " from start to end".
                        if(start_date.equals(end_date))
                            notification_message += " on " + start_date;
                        else
                            notification_message += " from " + start_date + " to " + end_date;

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, VISITOR_NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("New Visitor")
                                .setContentText(notification_message)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        if (mNotifyMgr != null)
                        {
                            // Builds the notification and issues it.
                            Notification notification = mBuilder.build();
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            mNotifyMgr.notify(GetUniqueNotificationId(), notification);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private void HandleBooking(final String bookingId, final String action)
    {
        // Builds one summary line for every booking message, then chooses the title by action.
        // create adds the unit and requestor and needs no status match, while approved and
        // rejected also require the server status to agree. The fetch is repeated after a token
        // refresh.
        restClient.GetBooking(bookingId, new RestClientAuthListener()
        {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                HandleBooking(bookingId, action);
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                try
                {
                    JSONObject booking = response.getJSONObject("booking");
                    String status = booking.getString("status");
                    String start_datetime = booking.getString("start_datetime");
                    String end_datetime = booking.getString("end_datetime");
                    String facility = booking.getString("facility");

                    // sdf1 parses timestamps that carry a numeric zone offset such as +0800; sdf2
                    // and sdf3 have no zone set, so they format in the device's default time zone.
                    // Locale.ENGLISH keeps month names and AM/PM the same whatever the device
                    // language is.
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
                    SimpleDateFormat sdf3 = new SimpleDateFormat("h:mm a", Locale.ENGLISH);

                    // Both datetimes are parsed before the action is checked, so one malformed
                    // timestamp drops the message for every action.
                    Date dt_start_datetime = sdf1.parse(start_datetime);
                    Date dt_end_datetime = sdf1.parse(end_datetime);

                    // For example, facility Gym starting at 09:30 and ending at 11:00 gives "Gym
                    // on" plus the start date as in "Mar 05, 2024", then "from 9:30 AM to 11:00
                    // AM". Only the start date is shown, so a booking that runs past midnight
                    // still shows a single date.
                    String notification_message = facility + " on " + sdf2.format(dt_start_datetime) + " from " + sdf3.format(dt_start_datetime) + " to " + sdf3.format(dt_end_datetime);

                    if(action.equals("create"))
                    {
                        // unit_no and requestor are read only for create, so approved and rejected
                        // messages do not need those keys.
                        String unit_no = booking.getString("unit_no");
                        String requestor = booking.getString("requestor");

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, BOOKING_NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("New Booking")
                                .setContentText(notification_message + " by " + unit_no + " (" + requestor + ")")
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        if (mNotifyMgr != null)
                        {
                            // Builds the notification and issues it.
                            Notification notification = mBuilder.build();
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            mNotifyMgr.notify(GetUniqueNotificationId(), notification);
                        }

                    }
                    else if(action.equals("approved") && status.equals("approved"))
                    {
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, BOOKING_NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("Booking Approved")
                                .setContentText(notification_message)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        if (mNotifyMgr != null)
                        {
                            // Builds the notification and issues it.
                            Notification notification = mBuilder.build();
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            mNotifyMgr.notify(GetUniqueNotificationId(), notification);
                        }

                    }
                    else if(action.equals("rejected") && status.equals("rejected"))
                    {
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, BOOKING_NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("Booking Rejected")
                                .setContentText(notification_message)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        if (mNotifyMgr != null)
                        {
                            // Builds the notification and issues it.
                            Notification notification = mBuilder.build();
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            mNotifyMgr.notify(GetUniqueNotificationId(), notification);
                        }

                    }
                }
                catch (JSONException | ParseException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the counter's current value and then increments it, so the first id is 0 and the
     * next is 1. Because the counter starts at zero in each new process, an id can match one from
     * an earlier process, and notify with that id replaces any notification from then that is
     * still showing.
     */
    private int GetUniqueNotificationId()
    {
        return NOTIFICATION_COUNTER++;
    }
}
