/*
 * Camera entry with id, name, link, username, password and thumbnail, all strings, made
 * Parcelable. writeToParcel and the Parcel constructor must handle the six strings in the same
 * order.
 */
package com.peltatro.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class IpCamera implements Parcelable {
    public String id;
    public String name;
    public String link;
    public String username;
    public String password;
    public String thumbnail;

    public IpCamera(String id, String name, String link, String username, String password, String thumbnail) {
        this.id = id;
        this.name = name;
        this.link = link;
        this.username = username;
        this.password = password;
        this.thumbnail = thumbnail;
    }

    /**
     * Reads must follow the write order in writeToParcel exactly.
     */
    protected IpCamera(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.link = in.readString();
        this.username = in.readString();
        this.password = in.readString();
        this.thumbnail = in.readString();
    }

    /**
     * Android rebuilds IpCamera objects from parcels through this CREATOR.
     */
    public static final Parcelable.Creator<IpCamera> CREATOR = new Parcelable.Creator<IpCamera>() {
        public IpCamera createFromParcel(Parcel in) {
            return new IpCamera(in);
        }

        public IpCamera[] newArray(int size) {
            return new IpCamera[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field, including username and password, goes into the parcel as it is.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.link);
        dest.writeString(this.username);
        dest.writeString(this.password);
        dest.writeString(this.thumbnail);
    }
}
