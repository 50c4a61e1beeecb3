/*
 * Adds a license, country code, volume, tonnage and vehicle id to Material and lets trailers pass
 * through a Parcel and be sorted by license. Parceling is layered: Material writes and reads its
 * own part first, and the five trailer fields follow in one fixed order.
 */
package com.lanribex.grip.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Trailer extends Material implements Parcelable, Comparable<Trailer> {

    private String license;
    private String countryCode;
    private double volume;
    private double tonnage;

    private int vehicleID;

    public Trailer( int vehicleID, String key, String serial, int type, String description, String license, String countryCode ) {
        super( serial, key, type, description );
        this.license = license;
        this.countryCode = countryCode;
        // Volume and tonnage are not constructor arguments; they hold -1 until their setters are
        // called.
        this.volume = -1;
        this.tonnage = -1;
        this.vehicleID = vehicleID;
    }

    public String getLicense() {
        return this.license;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public double getVolume() { return this.volume; }

    public void setVolume( double volume ) { this.volume = volume; }

    public double getTonnage() { return this.tonnage; }

    public void setTonnage( double tonnage ) { this.tonnage = tonnage; }

    public int getVehicleID() {
        return this.vehicleID;
    }

    //  Parcelable implementeren

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Material's part must go first because the Parcel constructor calls super(source) before
        // reading vehicleID, license, volume, tonnage and countryCode in this same order.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.vehicleID);
        dest.writeString(this.license);
        dest.writeDouble(this.volume);
        dest.writeDouble(this.tonnage);
        dest.writeString(this.countryCode);
    }

    public static final Creator<Trailer> CREATOR = new Creator<Trailer>() {
        @Override
        public Trailer createFromParcel(Parcel source) {
            return new Trailer(source);
        }

        @Override
        public Trailer[] newArray(int size) {
            return new Trailer[size];
        }
    };

    //  Parcelable constructor

    public Trailer( Parcel source ) {
        super( source );
        this.vehicleID = source.readInt();
        this.license = source.readString();
        this.volume = source.readDouble();
        this.tonnage = source.readDouble();
        this.countryCode = source.readString();
    }

    //  Comparable implementeren

    @Override
    public int compareTo(Trailer trailer) {
        // Orders by license, ignoring case; a null license on either side throws
        // NullPointerException.
        return this.getLicense().toLowerCase().compareTo(trailer.getLicense().toLowerCase());
    }

}
