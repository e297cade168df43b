/*
 * Booking record that can be passed between Android components through a Parcel. writeToParcel
 * flattens the fields in a fixed order, and the private Parcel constructor reads them back in that
 * same order. The three dates travel as epoch milliseconds, so all of them must be non-null when
 * the booking is written. The nested Facility is written and read as a Parcelable of its own.
 */
package com.peltatro.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Booking implements Parcelable {
    public String id;
    public String requestor;
    public Date start_datetime;
    public Date end_datetime;
    public String status;
    public Date created_at;
    public String unit_no;
    public Facility facility;

    /**
     * unit_no comes before status here, which is not the parcel order; callers pass these
     * arguments by position.
     */
    public Booking(String id, String requestor, Date start_datetime, Date end_datetime, String unit_no, String status, Date created_at, Facility facility) {
        this.id = id;
        this.requestor = requestor;
        this.start_datetime = start_datetime;
        this.end_datetime = end_datetime;
        this.unit_no = unit_no;
        this.status = status;
        this.created_at = created_at;
        this.facility = facility;
    }

    /**
     * Reads must follow writeToParcel field by field; changing the order on one side only
     * misaligns every field after it.
     */
    private Booking(Parcel in) {
        this.id = in.readString();
        this.requestor = in.readString();
        this.start_datetime = new Date(in.readLong());
        this.end_datetime = new Date(in.readLong());
        this.status = in.readString();
        this.created_at = new Date(in.readLong());
        this.unit_no = in.readString();
        // Facility's class loader is passed so the nested Parcelable can be rebuilt.
        this.facility = in.readParcelable(Facility.class.getClassLoader());
    }

    /**
     * Android rebuilds Bookings from parcels through this CREATOR.
     */
    public static final Parcelable.Creator<Booking> CREATOR = new Parcelable.Creator<Booking>() {
        public Booking createFromParcel(Parcel in) {
            return new Booking(in);
        }

        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.requestor);
        dest.writeLong(this.start_datetime.getTime());
        dest.writeLong(this.end_datetime.getTime());
        dest.writeString(this.status);
        dest.writeLong(this.created_at.getTime());
        dest.writeString(this.unit_no);
        // The nested facility is written with the PARCELABLE_WRITE_RETURN_VALUE flag, not with the
        // flags given to this method.
        dest.writeParcelable(this.facility, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }
}
