/*
 * Shows a full-screen alert for one emergency, whose id, unit and requestor come from the
 * launching intent, with a pulsing SOS label, a looping alert sound and a repeating vibration. The
 * alert ends in StopAlert, which runs after the server accepts this guard's response from the
 * button, or when a local cancel or respond broadcast carries the same emergency id. The
 * isRequesting flag is shared by every path: it keeps the pulse going, allows the response
 * request, makes the teardown run once and blocks the back key. While the screen is in the
 * foreground its id is also published in Session.EMERGENCY_ID.
 */
package com.peltatro.app.activity.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.peltatro.app.R;
import com.peltatro.app.fcm.MyFirebaseMessagingService;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import org.json.JSONObject;

public class EmergencyActivity extends AppCompatActivity {
    public static String INTENT_EMERGENCY = "INTENT_EMERGENCY";
    public static String INTENT_UNIT = "INTENT_UNIT";
    public static String INTENT_REQUESTOR = "INTENT_REQUESTOR";

    private TextView tvSOS;
    private Button btnResponse;
    private RestClient restClient;
    private String emergencyId;
    private Vibrator vibrator;
    private MediaPlayer player;
    /**
     * True from creation until the first StopAlert and never set back, so the teardown runs once
     * and the back key works again afterwards.
     */
    private boolean isRequesting = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_emergency);

        restClient = RestClientFactory.createInstance(this);

        Intent i = getIntent();
        emergencyId = i.getStringExtra(INTENT_EMERGENCY);
        Log.d("test", emergencyId);

        ((TextView) findViewById(R.id.tvUnit)).setText(i.getStringExtra(INTENT_UNIT));
        ((TextView) findViewById(R.id.tvUser)).setText(i.getStringExtra(INTENT_REQUESTOR));

        btnResponse = (Button) findViewById(R.id.btnResponse);
        btnResponse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Response();
            }
        });

        tvSOS = (TextView) findViewById(R.id.tvSOS);

        // Both animations scale about the label's centre between full and 90% size over 2000 ms,
        // and each one's end listener starts the other, so the label pulses on a 4000 ms cycle
        // until isRequesting turns false.
        final ScaleAnimation zoomOut = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        zoomOut.setDuration(2000);

        final ScaleAnimation zoomIn = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        zoomIn.setDuration(2000);

        zoomOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isRequesting) tvSOS.startAnimation(zoomIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        zoomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isRequesting) tvSOS.startAnimation(zoomOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        tvSOS.startAnimation(zoomOut);

        // Looping keeps the sound playing until StopAlert stops and releases the player.
        player = MediaPlayer.create(EmergencyActivity.this, R.raw.emergency_alert);
        player.setLooping(true);
        player.start();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null) {
            // Both vibrate calls read the pattern as 350 ms off, 500 ms on, 350 ms off, and repeat
            // index 0 restarts it from the first entry, giving a 1200 ms cycle until
            // vibrator.cancel in StopAlert.
            long[] vibratePattern = {350, 500, 350};

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(vibratePattern, 0));
            } else {
                //deprecated in API 26
                vibrator.vibrate(vibratePattern, 0);
            }
        }

        // Cancel and respond broadcasts come from the messaging service. Each receiver stops the
        // alert only when the broadcast's emergency id equals this screen's id. onDestroy
        // unregisters both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCancelBroadcast, new IntentFilter(MyFirebaseMessagingService.INTENT_EMERGENCY_CANCEL_NAME));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRespondBroadcast, new IntentFilter(MyFirebaseMessagingService.INTENT_EMERGENCY_RESPOND_NAME));
    }

    /**
     * Sends the response only while the alert is active and stops it as RESPONDED on success. When
     * the client reports a refreshed token, the whole call runs again; because isRequesting is
     * checked again, a retry that arrives after the alert has stopped sends nothing.
     */
    private void Response() {
        if (isRequesting) {
            restClient.ResponseEmergency(emergencyId, new RestClientAuthListener() {
                @Override
                public void OnSuccess(JSONObject response) {
                    super.OnSuccess(response);
                    StopAlert("RESPONDED");
                }

                @Override
                public void OnRefreshTokenSuccess(String token, String refresh_token) {
                    super.OnRefreshTokenSuccess(token, refresh_token);
                    Response();
                }
            });
        }
    }

    /**
     * The broadcast's id is compared with this screen's id, so a cancel for another emergency
     * leaves this alert running.
     */
    private BroadcastReceiver mCancelBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String emergency = intent.getStringExtra(MyFirebaseMessagingService.INTENT_EMERGENCY_ID);

            if (emergency.equals(emergencyId)) {
                StopAlert("CANCELLED");
            }
        }
    };

    private BroadcastReceiver mRespondBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String emergency = intent.getStringExtra(MyFirebaseMessagingService.INTENT_EMERGENCY_ID);

            if (emergency.equals(emergencyId)) {
                StopAlert("RESPONDED");
            }
        }
    };

    /**
     * The isRequesting guard keeps stop and release from running on a player that is already
     * released, whichever of the button, the broadcasts or onDestroy comes first. The status
     * becomes the disabled button's label, so no second response can be sent.
     */
    private void StopAlert(String status) {
        if (isRequesting) {
            vibrator.cancel();

            player.stop();
            player.release();

            // Cleared before clearAnimation, so when the running animation ends, its listener sees
            // false and does not start the next half of the pulse.
            isRequesting = false;

            btnResponse.setEnabled(false);
            btnResponse.setText(status);
            tvSOS.clearAnimation();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key does nothing while the alert is active, so the guard cannot leave without a
        // response or a cancel.
        if (!isRequesting) super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed while the alert is active (finished by the system or recreated) stops
        // its sound and vibration; a recreated screen starts its own alert in onCreate.
        StopAlert(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCancelBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRespondBroadcast);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The id is held in Session only between onResume and onPause, so it names the emergency
        // screen that is currently in the foreground.
        Session.EMERGENCY_ID = emergencyId;
    }

    @Override
    protected void onPause() {
        Session.EMERGENCY_ID = null;
        super.onPause();
    }
}
