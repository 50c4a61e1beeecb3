/*
 * Carries one weighbridge location as a value with no setters: its code, a distance with its
 * distance type, the owner and the address. Android can pass it between components through a
 * Parcel.
 */
package com.lanribex.grip.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class WeighBridge implements Parcelable {
    private String mLocationCode, mDistanceType, mOwner, mAddress;
    private String mPostalCode, mCity;
    private int mDistance;

    public WeighBridge(String locationCode, int distance, String distanceType,
                       String owner, String address, String postalCode, String city ) {
        mLocationCode = locationCode;
        mDistance = distance;
        mDistanceType = distanceType;
        mOwner = owner;
        mAddress = address;
        mPostalCode = postalCode;
        mCity = city;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, with the int distance second;
     * changing the order on only one side assigns every later field the wrong value.
     */
    public WeighBridge(Parcel in) {
        mLocationCode = in.readString();
        mDistance = in.readInt();
        mDistanceType = in.readString();
        mOwner = in.readString();
        mAddress = in.readString();
        mPostalCode = in.readString();
        mCity = in.readString();
    }

    /**
     * Android finds this creator by its static field name; createFromParcel rebuilds a bridge
     * through the Parcel constructor.
     */
    public static final Creator<WeighBridge> CREATOR = new Creator<WeighBridge>() {
        @Override
        public WeighBridge createFromParcel(Parcel in) {
            return new WeighBridge(in);
        }

        @Override
        public WeighBridge[] newArray(int size) {
            return new WeighBridge[size];
        }
    };

    /**
     * Returning 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field is a string or an int, so a null string passes through and comes back as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mLocationCode);
        parcel.writeInt(mDistance);
        parcel.writeString(mDistanceType);
        parcel.writeString(mOwner);
        parcel.writeString(mAddress);
        parcel.writeString(mPostalCode);
        parcel.writeString(mCity);
    }

    public String getLocationCode() { return mLocationCode; }

    public int getDistance() {
        return mDistance;
    }

    public String getDistanceType() {
        return mDistanceType;
    }

    public String getOwner() {
        return mOwner;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public String getCity() {
        return mCity;
    }
}
