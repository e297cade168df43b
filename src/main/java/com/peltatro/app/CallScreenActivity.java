/*
 * Gets the call id and the label from the launching Intent, binds SinchService and, once
 * connected, fetches the Call by that id and registers a listener whose events refresh the state
 * text and the answer button. The call field stays null until the binding completes, so both
 * buttons and UpdateState check it first. The end of the call, from either side, finishes the
 * screen, and onDestroy removes the listener before unbinding.
 */
package com.peltatro.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltatro.app.sinch.SinchService;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallDirection;
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.calling.CallState;

import java.util.List;

/**
 * Screen of one call: the other side's label and the call's state, a hang-up button, and an answer
 * button while an incoming call rings. The call is looked up in SinchService by its id.
 */
public class CallScreenActivity extends AppCompatActivity {

    /**
     * Extra keys the launcher must fill: the id is looked up in SinchService, and the display text
     * goes into tvCallUser unchanged.
     */
    public static final String INTENT_CALL_ID = "CALL_ID";
    public static final String INTENT_CALL_USER_DISPLAY = "INTENT_CALL_USER_DISPLAY";

    private TextView tvCallState;
    private Button btnAnswer;

    /**
     * callId is set in onCreate before bindService, so onServiceConnected can read it; call is
     * null until then, and stays null if the service has no call with that id.
     */
    private String callId;
    private Call call;

    /**
     * Each event re-reads the state from the field rather than from the argument; onCallEnded
     * closes the screen after the last update, and the push callback does nothing here.
     */
    private CallListener callListener = new CallListener() {
        @Override
        public void onCallEstablished(Call call) {
            UpdateState();
        }

        @Override
        public void onCallEnded(Call call) {
            UpdateState();
            finish();
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
        }
    };

    private ServiceConnection sinchServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // A missing call still reaches UpdateState, which then shows ENDED and keeps the
            // answer button hidden.
            call = ((SinchService.SinchServiceInterface) iBinder).getCall(callId);
            if (call != null)
                call.addCallListener(callListener);
            UpdateState();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_screen);

        callId = getIntent().getStringExtra(INTENT_CALL_ID);
        ((TextView) findViewById(R.id.tvCallUser)).setText(getIntent().getStringExtra(INTENT_CALL_USER_DISPLAY));
        tvCallState = (TextView) findViewById(R.id.tvCallState);

        btnAnswer = (Button) findViewById(R.id.btnAnswer);
        // Hidden until UpdateState sees a ringing incoming call, so it cannot show before the
        // service connects.
        btnAnswer.setVisibility(View.GONE);
        btnAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (call != null)
                    call.answer();
            }
        });

        findViewById(R.id.btnHangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (call != null)
                    call.hangup();
                // Finishes at once rather than waiting for onCallEnded; with no call found, the
                // button only closes the screen.
                finish();
            }
        });

        bindService(new Intent(this, SinchService.class), sinchServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The listener goes first, so a late event cannot call finish or touch the views of a
        // destroyed screen.
        if (call != null)
            call.removeCallListener(callListener);
        unbindService(sinchServiceConnection);
        super.onDestroy();
    }

    /**
     * A call the service does not know counts as ended.
     */
    private void UpdateState() {
        CallState state = (call != null) ? call.getState() : CallState.ENDED;
        tvCallState.setText(state.toString());
        // Example: an incoming call still in INITIATING shows INITIATING and the answer button;
        // once answered, the state becomes ESTABLISHED and the button hides again.
        boolean ringing = call != null && call.getDirection() == CallDirection.INCOMING && state == CallState.INITIATING;
        btnAnswer.setVisibility(ringing ? View.VISIBLE : View.GONE);
    }
}
