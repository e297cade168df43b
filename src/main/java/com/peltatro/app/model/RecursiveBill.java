/*
 * Plain holder for a recurring bill: amount, currency, type and its renew and due times.
 */
package com.peltatro.app.model;

import java.util.Date;

public class RecursiveBill {
    public String id;
    public String title;
    public String type;
    public String currency;
    /**
     * Stored as a double alongside a separate currency string.
     */
    public double amount;
    public Date renew_datetime;
    public Date due_datetime;

    public RecursiveBill(String id, String title, String type, String currency, double amount, Date renew_datetime, Date due_datetime) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.currency = currency;
        this.amount = amount;
        this.renew_datetime = renew_datetime;
        this.due_datetime = due_datetime;
    }
}
