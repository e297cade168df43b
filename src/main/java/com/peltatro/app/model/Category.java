/*
 * Carries a category's id and title across a Parcel: writeToParcel writes the two strings and
 * CREATOR reads them back through the protected constructor.
 */
package com.peltatro.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Service category that can be passed in a Bundle.
 */
public class Category implements Parcelable {
    public String id;
    public String title;

    public Category(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads id first, then title, matching writeToParcel; swapping either side would put the title
     * into id.
     */
    protected Category(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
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
    }
}
