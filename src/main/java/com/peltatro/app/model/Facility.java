package com.peltatro.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Bookable facility that can be passed in a Bundle, alone or nested in a Booking. The three
 * strings are written and read in one fixed order.
 */
public class Facility implements Parcelable {
    public String id;
    public String name;
    public String category;

    public Facility(String id, String name, String category) {
        this.id = id;
        this.name = name;
        this.category = category;
    }

    protected Facility(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.category = in.readString();
    }

    public static final Parcelable.Creator<Facility> CREATOR = new Parcelable.Creator<Facility>() {
        public Facility createFromParcel(Parcel in) {
            return new Facility(in);
        }

        public Facility[] newArray(int size) {
            return new Facility[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.category);
    }
}
