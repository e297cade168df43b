// Stand-in for the Sinch Android RTC SDK's CallDirection, which no registry here serves.
package com.sinch.android.rtc.calling;

public enum CallDirection {
    INCOMING, OUTGOING
}
