/*
 * Lets a resident send an emergency request for the session's unit and cancel it, pulsing the SOS
 * label while a request is open. isRequesting and emergencyId hold the state. A successful request
 * sets them; a successful cancel clears them, as does a local broadcast from the messaging service
 * that carries the same emergency id. The button sends a request or a cancel depending on
 * isRequesting. Back is ignored while a request is open, and destroying the screen sends a cancel.
 */
package com.peltatro.app.activity.residence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyActivity extends AppCompatActivity {

    private RestClient restClient;

    private Button btnRequest;
    private TextView tvMessage;
    private TextView tvSOS;

    private ScaleAnimation zoomIn;
    private ScaleAnimation zoomOut;

    /**
     * True from a successful request until a cancel succeeds or the matching response broadcast
     * arrives. It drives the button, back handling, onDestroy and the pulse loop.
     */
    private boolean isRequesting = false;

    /**
     * Id returned by the server under "emergency"; null while no request is open.
     */
    private String emergencyId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_residence_emergency);

        this.restClient = RestClientFactory.createInstance(this);

        this.tvMessage = (TextView) findViewById(R.id.tvMessage);
        this.tvSOS = (TextView) findViewById(R.id.tvSOS);
        // Shrinks to 90% around the centre over 2000 ms, and zoomIn grows back over the same time.
        // Each end listener starts the other, so one pulse lasts 4 seconds.
        this.zoomOut = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
        this.zoomOut.setDuration(2000);

        this.zoomIn = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
        this.zoomIn.setDuration(2000);

        this.zoomOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The loop continues only while isRequesting is true; the success paths also call
                // clearAnimation to stop the current step.
                if(isRequesting)
                    tvSOS.startAnimation(zoomIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        this.zoomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(isRequesting)
                    tvSOS.startAnimation(zoomOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        btnRequest = (Button) findViewById(R.id.btnRequest);
        btnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isRequesting)
                    CancelEmergency();
                else
                    RequestEmergency();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While a request is open, back does nothing, so the user has to press the cancel button.
        if(!isRequesting) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen while a request is open sends a cancel to the server.
        if(isRequesting)
            CancelEmergency();
        // Also runs when no request was ever made; LocalBroadcastManager ignores a receiver it
        // does not hold.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRespondBroadcast);

        super.onDestroy();
    }

    private void CancelEmergency() {
        // State is reset only in OnSuccess, so a cancel that does not succeed leaves the screen
        // showing the request as open.
        restClient.CancelEmergency(this.emergencyId, new RestClientAuthListener() {
            @Override
            public void OnResponse(JSONObject response) {
                super.OnResponse(response);
                Log.d("test", response.toString());
            }

            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                // After a token refresh the same call runs again, so each refresh leads to one
                // retry.
                super.OnRefreshTokenSuccess(token, refresh_token);
                CancelEmergency();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                tvSOS.clearAnimation();
                emergencyId = null;
                btnRequest.setText("REQUEST");
                tvMessage.setText("Press the button to send a request.");
                isRequesting = false;
            }
        });
    }

    private void RequestEmergency(){
        // The request is tied to the unit in Session.property, and the success path expects the
        // response to contain an "emergency" id.
        restClient.RequestEmergency(Session.property.unit.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                RequestEmergency();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                try {
                    tvSOS.startAnimation(zoomOut);
                    // If "emergency" is missing, the catch runs after the pulse has started but
                    // before isRequesting is set, so the pulse stops after one shrink.
                    emergencyId = response.getString("emergency");
                    Session.EMERGENCY_ID = emergencyId;
                    btnRequest.setText("CANCEL");
                    tvMessage.setText("Please standby. An emergency request has been sent out.");
                    isRequesting = true;

                    // Register broadcast; the receiver of an earlier request is replaced, not
                    // added a second time.
                    LocalBroadcastManager.getInstance(EmergencyActivity.this).unregisterReceiver(mRespondBroadcast);
                    LocalBroadcastManager.getInstance(EmergencyActivity.this).registerReceiver(mRespondBroadcast, new IntentFilter(MyFirebaseMessagingService.INTENT_EMERGENCY_RESPOND_NAME));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ignores any response whose id differs from the open request.
     */
    private BroadcastReceiver mRespondBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String emergency = intent.getStringExtra(MyFirebaseMessagingService.INTENT_EMERGENCY_ID);
            // Once emergencyId is cleared, later broadcasts for the same id no longer match, so
            // the reset happens only once.
            if(emergency.equals(emergencyId)) {
                tvSOS.clearAnimation();
                emergencyId = null;
                btnRequest.setText("REQUEST");
                tvMessage.setText("You request has been responded.");
                isRequesting = false;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Set again while a request is open (emergencyId is null otherwise), as the guard's screen
        // does, so the service posts no notification for a response this screen already shows.
        Session.EMERGENCY_ID = emergencyId;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause; onResume sets it again.
        Session.EMERGENCY_ID = null;
    }
}
