package com.peltatro.app.sinch;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.peltatro.app.CallScreenActivity;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.Auth;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallListener;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The app's call layer. It runs a Sinch client as the signed-in e-mail, hands each outgoing call's
 * payload to the callee through the portal (RestClient.Call), and opens CallScreenActivity for an
 * incoming call whose payload is relayed from the "call" push.
 */
public class SinchService extends Service {

    private final SinchServiceInterface sinchServiceInterface = new SinchServiceInterface();
    private SinchClient sinchClient;
    private RestClient restClient;

    @Override
    public void onCreate() {
        super.onCreate();
        restClient = RestClientFactory.createInstance(this);
        StartClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StartClient();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        StartClient();
        return sinchServiceInterface;
    }

    @Override
    public void onDestroy() {
        if (sinchClient != null)
            sinchClient.terminate();
        super.onDestroy();
    }

    /**
     * Runs the client as the signed-in account. Another account gets a new client, and no account
     * none.
     */
    private void StartClient() {
        Account account = Auth.getAccount(this);
        String userId = (account != null) ? account.name : null;

        if (sinchClient != null && sinchClient.getLocalUserId().equals(userId))
            return;
        if (sinchClient != null) {
            sinchClient.terminate();
            sinchClient = null;
        }
        if (userId == null)
            return;

        sinchClient = new SinchClient(userId);
        sinchClient.getCallClient().addCallClientListener(new CallClientListener() {
            @Override
            public void onIncomingCall(CallClient callClient, Call incomingCall) {
                Intent i = new Intent(SinchService.this, CallScreenActivity.class);
                // Needed to start an activity from a service context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(CallScreenActivity.INTENT_CALL_ID, incomingCall.getCallId());
                i.putExtra(CallScreenActivity.INTENT_CALL_USER_DISPLAY, Session.INCOMING_CALL_DISPLAY_NAME);
                startActivity(i);
            }
        });
        sinchClient.start();
    }

    /**
     * Asks the portal to push the payload to the callee as a "call" message. A call the portal
     * refuses, or never gets, can never be answered, so it is hung up.
     */
    private void SendCallPush(final Call call, final String email, final String payload, final String displayName) {
        restClient.Call(Session.property.id, email, Session.IDENTITY_TYPE, payload, displayName, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                SendCallPush(call, email, payload, displayName);
            }

            @Override
            public void OnFail(JSONObject data) {
                super.OnFail(data);
                call.hangup();
            }

            @Override
            public void OnError(int state) {
                super.OnError(state);
                call.hangup();
            }
        });
    }

    public class SinchServiceInterface extends Binder {

        public boolean isStarted() {
            return sinchClient != null && sinchClient.isStarted();
        }

        /**
         * Calls the user with this e-mail. headers' "INTENT_CALL_USER_DISPLAY" is the caller's label
         * on the callee's screen. Returns null while the client is not started.
         */
        public Call callUser(final String userId, final Map<String, String> headers) throws MissingPermissionException {
            if (!isStarted())
                return null;
            if (ContextCompat.checkSelfPermission(SinchService.this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                throw new MissingPermissionException(android.Manifest.permission.RECORD_AUDIO);

            Call call = sinchClient.getCallClient().callUser(userId, headers);
            call.addCallListener(new CallListener() {
                @Override
                public void onCallEstablished(Call call) {
                }

                @Override
                public void onCallEnded(Call call) {
                }

                @Override
                public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
                    for (PushPair pushPair : pushPairs)
                        SendCallPush(call, userId, pushPair.getPushPayload(), headers.get("INTENT_CALL_USER_DISPLAY"));
                }
            });
            return call;
        }

        /**
         * The call with this id, or null when there is none or the client is not started.
         */
        public Call getCall(String callId) {
            return isStarted() ? sinchClient.getCallClient().getCall(callId) : null;
        }

        /**
         * Hands the payload of a "call" push to the client, which opens CallScreenActivity for the
         * incoming call. Returns that call, or null.
         */
        public Call relayRemotePushNotificationPayload(String payload) {
            return isStarted() ? sinchClient.relayRemotePushNotificationPayload(payload) : null;
        }
    }
}
