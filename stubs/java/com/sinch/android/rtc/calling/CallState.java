// Stand-in for the Sinch Android RTC SDK's CallState, which no registry here serves.
package com.sinch.android.rtc.calling;

public enum CallState {
    INITIATING, ESTABLISHED, ENDED
}
