package com.peltatro.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unit of a property that can be passed in a Bundle or a parcelable list. residence_type is set
 * after construction (residence entries only) and travels in the parcel too. The class stays open
 * for subclasses such as BillUnit, which come back from a parcel as a plain Unit.
 */
public class Unit implements Parcelable {
    public String id;
    public String area_block;
    public String floor;
    public String unitNo;
    public String residence_type;

    public Unit(String id, String area_block, String floor, String unitNo) {
        this.id = id;
        this.area_block = area_block;
        this.floor = floor;
        this.unitNo = unitNo;
    }

    protected Unit(Parcel in) {
        this.id = in.readString();
        this.area_block = in.readString();
        this.floor = in.readString();
        this.unitNo = in.readString();
        this.residence_type = in.readString();
    }

    public static final Parcelable.Creator<Unit> CREATOR = new Parcelable.Creator<Unit>() {
        public Unit createFromParcel(Parcel in) {
            return new Unit(in);
        }

        public Unit[] newArray(int size) {
            return new Unit[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.area_block);
        dest.writeString(this.floor);
        dest.writeString(this.unitNo);
        dest.writeString(this.residence_type);
    }
}
