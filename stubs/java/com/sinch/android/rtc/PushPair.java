// Stand-in for the Sinch Android RTC SDK's PushPair, which no registry here serves. It carries the
// payload that the callee's device must receive to learn of a call.
package com.sinch.android.rtc;

public class PushPair {

    private final String pushPayload;

    public PushPair(String pushPayload) {
        this.pushPayload = pushPayload;
    }

    public String getPushPayload() {
        return pushPayload;
    }
}
