// Stand-in for the Sinch Android RTC SDK's Call, which no registry here serves. No network and no
// audio: answer and hangup only change the state here and tell this call's listeners.
package com.sinch.android.rtc.calling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Call {

    private final String callId;
    private final String remoteUserId;
    private final CallDirection direction;
    private final Map<String, String> headers;
    private CallState state = CallState.INITIATING;
    private final List<CallListener> listeners = new ArrayList<>();

    Call(String callId, String remoteUserId, CallDirection direction, Map<String, String> headers) {
        this.callId = callId;
        this.remoteUserId = remoteUserId;
        this.direction = direction;
        this.headers = headers;
    }

    public String getCallId() {
        return callId;
    }

    public String getRemoteUserId() {
        return remoteUserId;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public CallState getState() {
        return state;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addCallListener(CallListener listener) {
        listeners.add(listener);
    }

    public void removeCallListener(CallListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only an incoming call that is still initiating can be answered.
     */
    public void answer() {
        if (direction == CallDirection.INCOMING && state == CallState.INITIATING) {
            state = CallState.ESTABLISHED;
            for (CallListener l : new ArrayList<>(listeners)) l.onCallEstablished(this);
        }
    }

    public void hangup() {
        if (state != CallState.ENDED) {
            state = CallState.ENDED;
            for (CallListener l : new ArrayList<>(listeners)) l.onCallEnded(this);
        }
    }

    List<CallListener> getListeners() {
        return new ArrayList<>(listeners);
    }
}
