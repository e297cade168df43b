// Stand-in for the Sinch Android RTC SDK's CallClientListener, which no registry here serves.
package com.sinch.android.rtc.calling;

public interface CallClientListener {

    void onIncomingCall(CallClient callClient, Call incomingCall);
}
