// Stand-in for the Sinch Android RTC SDK's CallListener, which no registry here serves.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.PushPair;

import java.util.List;

public interface CallListener {

    void onCallEstablished(Call call);

    void onCallEnded(Call call);

    /**
     * The app must deliver each pair's payload to the callee, who relays it to its own client.
     */
    void onShouldSendPushNotification(Call call, List<PushPair> pushPairs);
}
