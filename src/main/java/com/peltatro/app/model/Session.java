/*
 * Global static state shared across screens; each field stays null until something assigns it.
 */
package com.peltatro.app.model;

public class Session {
    /**
     * HistoryFragment compares this with "residence" to decide whether to show its back arrow.
     */
    public static String IDENTITY_TYPE;
    public static String DASHBOARD;

    public static Property property;

    public static String EMERGENCY_ID;

    public static String INCOMING_CALL_PROFILE;
    public static String INCOMING_CALL_DISPLAY_NAME;
}
