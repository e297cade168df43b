/*
 * Holds a service contact's six strings and moves them through a Parcel: writeToParcel appends
 * them one after another, and CREATOR hands the parcel to the protected constructor, which reads
 * them off in sequence.
 */
package com.peltatro.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Service contact that can be passed in a Bundle. The six strings are written and read in one
 * fixed order, and both methods must change together.
 */
public class Service implements Parcelable {
    public String id;
    public String title;
    public String contact;
    public String in_charge_person;
    public String website;
    public String email;

    public Service(String id, String title, String contact, String in_charge_person, String website, String email) {
        this.id = id;
        this.title = title;
        this.contact = contact;
        this.in_charge_person = in_charge_person;
        this.website = website;
        this.email = email;
    }

    /**
     * Parcel strings carry no names, only a position, so reading website before in_charge_person
     * here would silently swap the two values.
     */
    protected Service(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.contact = in.readString();
        this.in_charge_person = in.readString();
        this.website = in.readString();
        this.email = in.readString();
    }

    public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
        public Service createFromParcel(Parcel in) {
            return new Service(in);
        }

        // Returns an array of nulls of the asked size, for the framework to fill when it reads a
        // parcelled array of Service.
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.contact);
        dest.writeString(this.in_charge_person);
        dest.writeString(this.website);
        dest.writeString(this.email);
    }
}
