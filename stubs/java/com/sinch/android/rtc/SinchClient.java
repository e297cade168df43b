// Stand-in for the Sinch Android RTC SDK's SinchClient, which no registry here serves. No network
// and no audio: it keeps its calls in memory. An outgoing call's payload is the JSON
// {"caller": <caller's user id>, "call_id": <call id>}; relaying such a payload creates the
// incoming call. Use it on the main thread only.
package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallClient;

public class SinchClient {

    private final String userId;
    private final CallClient callClient;
    private boolean started = false;

    public SinchClient(String userId) {
        this.userId = userId;
        this.callClient = new CallClient(userId);
    }

    public String getLocalUserId() {
        return userId;
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Stops the client and hangs up its calls.
     */
    public void terminate() {
        started = false;
        callClient.hangupAll();
    }

    public CallClient getCallClient() {
        return callClient;
    }

    /**
     * Returns the incoming call the payload names, or null when it names none or the client is not
     * started.
     */
    public com.sinch.android.rtc.calling.Call relayRemotePushNotificationPayload(String payload) {
        return started ? callClient.relay(payload) : null;
    }
}
