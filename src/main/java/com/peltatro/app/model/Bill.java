/*
 * Holds one bill's values and carries them across a Parcel: writeToParcel emits them as four
 * strings, a double, two longs and a byte, and CREATOR rebuilds a Bill from that stream through
 * this private constructor.
 */
package com.peltatro.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Bill that can be passed in a Bundle. writeToParcel and the private constructor must use the
 * same field order. Dates travel as epoch milliseconds, so both must be non-null before parcelling.
 */
public class Bill implements Parcelable {
    public String id;
    public String title;
    public String currency;
    public double amount;
    public Date datetime;
    public Date due_datetime;
    public String status;
    public boolean overdue;

    public Bill(String id, String title, String currency, double amount, Date datetime, Date due_datetime, String status, boolean overdue) {
        this.id = id;
        this.title = title;
        this.currency = currency;
        this.amount = amount;
        this.datetime = datetime;
        this.due_datetime = due_datetime;
        this.status = status;
        this.overdue = overdue;
    }

    private Bill(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.currency = in.readString();
        this.amount = in.readDouble();
        // Each long becomes a Date again for the same epoch-millisecond instant; a Date holds no
        // time zone, so the zone a date is later shown in is not carried along.
        this.datetime = new Date(in.readLong());
        this.due_datetime = new Date(in.readLong());
        this.status = in.readString();
        // Any nonzero byte reads as true, and writeToParcel writes only 1 or 0, so overdue true
        // gives 1, which gives true again.
        this.overdue = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Bill> CREATOR = new Parcelable.Creator<Bill>() {
        public Bill createFromParcel(Parcel in) {
            return new Bill(in);
        }

        public Bill[] newArray(int size) {
            return new Bill[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero tells the framework that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.currency);
        dest.writeDouble(this.amount);
        dest.writeLong(this.datetime.getTime());
        dest.writeLong(this.due_datetime.getTime());
        dest.writeString(this.status);
        dest.writeByte((byte) (this.overdue ? 1 : 0));
    }
}
