/*
 * One visitor entry, as HistoryFragment parses it from the history response, together with the
 * Unit visited.
 */
package com.peltatro.app.model;

import java.util.Date;

public class Visitor {
    public String id;
    public String name;
    public String car_plate;
    public String type;
    public Date datetime;
    public String status;
    /**
     * Null when no check-in or check-out time was recorded; HistoryFragment maps an empty string
     * to null.
     */
    public Date checkin_datetime;
    public Date checkout_datetime;
    public boolean is_same_day;
    public boolean is_expired;
    public Unit unit;

    public Visitor(String id, String name, String car_plate, String type, Date datetime, String status, Date checkin_datetime, Date checkout_datetime, boolean is_same_day, boolean is_expired, Unit unit) {
        this.id = id;
        this.name = name;
        this.car_plate = car_plate;
        this.type = type;
        this.datetime = datetime;
        this.status = status;
        this.checkin_datetime = checkin_datetime;
        this.checkout_datetime = checkout_datetime;
        this.is_same_day = is_same_day;
        this.is_expired = is_expired;
        this.unit = unit;
    }
}
