/*
 * Describes a material by reference, model, brand and an integer tarra value, and can be written
 * to and rebuilt from a Parcel. The Parcel constructor reads reference first, unlike the main
 * constructor, which takes it last. writeToParcel and the Parcel constructor must keep the order
 * reference, model, brand, tarra.
 */
package com.lanribex.grip.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Material implements Parcelable {
    private String reference;
    private String model;
    private String brand;
    private int tarra;

    public Material(String model, String brand, int tarra, String reference) {
        this.model = model;
        this.brand = brand;
        this.tarra = tarra;
        this.reference = reference;
    }

    public Material(Parcel in) {
        reference = in.readString();
        model = in.readString();
        brand = in.readString();
        tarra = in.readInt();
    }

    public String getReference() { return this.reference; }
    public String getModel() { return this.model; }
    public String getBrand() { return this.brand; }
    public int getTarra() { return this.tarra; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR relies on this exact sequence; a new field must be appended here and read at the
        // same point in the Parcel constructor.
        dest.writeString(reference);
        dest.writeString(model);
        dest.writeString(brand);
        dest.writeInt(tarra);
    }

    public static final Parcelable.Creator<Material> CREATOR
            = new Parcelable.Creator<Material>() {
        @Override
        public Material createFromParcel(Parcel in) {
            return new Material(in);
        }

        @Override
        public Material[] newArray(int size) {
            return new Material[size];
        }
    };
}
