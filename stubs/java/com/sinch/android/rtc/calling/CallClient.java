// Stand-in for the Sinch Android RTC SDK's CallClient, which no registry here serves. It keeps its
// calls in memory. As in the SDK, an outgoing call's push payload reaches the call's listeners
// later, on the main looper (onShouldSendPushNotification), so listeners added right after
// callUser get it.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.PushPair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CallClient {

    private final String localUserId;
    private final Map<String, Call> calls = new HashMap<>();
    private final List<CallClientListener> listeners = new ArrayList<>();

    public CallClient(String localUserId) {
        this.localUserId = localUserId;
    }

    public void addCallClientListener(CallClientListener listener) {
        listeners.add(listener);
    }

    public Call getCall(String callId) {
        return calls.get(callId);
    }

    public Call callUser(String userId, Map<String, String> headers) {
        final Call call = new Call(UUID.randomUUID().toString(), userId, CallDirection.OUTGOING, headers);
        calls.put(call.getCallId(), call);

        String payload;
        try {
            payload = new JSONObject().put("caller", localUserId).put("call_id", call.getCallId()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final List<PushPair> pushPairs = Collections.singletonList(new PushPair(payload));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (call.getState() != CallState.ENDED) {
                    for (CallListener l : call.getListeners()) l.onShouldSendPushNotification(call, pushPairs);
                }
            }
        });
        return call;
    }

    /**
     * Used by SinchClient. Creates the incoming call a payload of callUser names (once per call id)
     * and tells the listeners. Returns that call, or null for any other payload.
     */
    public Call relay(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            String callId = json.getString("call_id");
            Call call = calls.get(callId);
            if (call == null) {
                call = new Call(callId, json.getString("caller"), CallDirection.INCOMING, new HashMap<String, String>());
                calls.put(callId, call);
                for (CallClientListener l : new ArrayList<>(listeners)) l.onIncomingCall(this, call);
            }
            return call;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Used by SinchClient.terminate.
     */
    public void hangupAll() {
        for (Call call : new ArrayList<>(calls.values())) call.hangup();
    }
}
