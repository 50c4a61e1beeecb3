/*
 * Holds a listed item's serial, reference, asn and product, plus optional origin and destination
 * locations, each with an optional coordinate. Instances sort case-insensitively by reference and
 * are passed between components as Parcelables. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order, including the presence flags for the optional parts.
 * Origin and destination are set after construction through setOrigin and setDestination.
 */
package com.lanribex.grip.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanribex.grip.models.Coordinate;

public class ListTemplate implements Comparable<ListTemplate>, Parcelable {
    private String mSerial;
    private String mReference;
    private String mAsn;
    private String mProduct;
    private Location mOrigin;
    private Location mDestination;

    /**
     * Origin and destination start null, and writeToParcel then writes a 0 flag for each.
     */
    public ListTemplate(String serial, String reference, String asn, String product) {
        mSerial = serial;
        mReference = reference;
        mAsn = asn;
        mProduct = product;
    }

    public ListTemplate(Parcel in) {
        mSerial = in.readString();
        mReference = in.readString();
        // Product is read before asn, matching writeToParcel rather than the constructor's
        // argument order.
        mProduct = in.readString();
        mAsn = in.readString();

        // A 0 origin flag leaves mOrigin null and moves straight on to the destination flag.
        boolean doesHaveOrigin = (in.readInt() == 1);

        if (doesHaveOrigin) {
            String name = in.readString();
            Coordinate coordinate = null;

            // A coordinate flag of 0 yields a Location that keeps its name but has a null
            // coordinate.
            boolean doesHaveCoordinate = (in.readInt() == 1);

            if (doesHaveCoordinate) {
                double latitude = in.readDouble();
                double longitude = in.readDouble();

                coordinate = new Coordinate(latitude, longitude);
            }

            mOrigin = new Location(name, coordinate);
        }

        boolean doesHaveDestination = (in.readInt() == 1);

        if (doesHaveDestination) {
            String name = in.readString();
            Coordinate coordinate = null;

            boolean doesHaveCoordinate = (in.readInt() == 1);

            if (doesHaveCoordinate) {
                double latitude = in.readDouble();
                double longitude = in.readDouble();

                coordinate = new Coordinate(latitude, longitude);
            }

            mDestination = new Location(name, coordinate);
        }
    }

    /**
     * Replaces any earlier origin with a new Location; a null coordinate is allowed and is
     * parcelled as absent.
     */
    public void setOrigin(String name, Coordinate coordinate) {
        mOrigin = new Location(name, coordinate);
    }

    public void setDestination(String name, Coordinate coordinate) {
        mDestination = new Location(name, coordinate);
    }

    public String getSerial() {
        return mSerial;
    }

    public String getReference() {
        return mReference;
    }

    public String getAsn() {
        return mAsn;
    }

    public String getProduct() {
        return mProduct;
    }

    public Location getOrigin() {
        return mOrigin;
    }

    public Location getDestination() {
        return mDestination;
    }

    /**
     * Non-static inner class, so each Location keeps a reference to the ListTemplate that created
     * it.
     */
    public class Location {
        private String mName;
        private Coordinate mCoordinate;

        public Location(String name, Coordinate coordinate) {
            mName = name;
            mCoordinate = coordinate;
        }

        public String getName() {
            return mName;
        }

        public Coordinate getCoordinate() {
            return mCoordinate;
        }
    }

    @Override
    public int compareTo(ListTemplate another) {
        // Compares lower-cased references so case does not affect order: "abc" against "ABD"
        // becomes "abc" against "abd" and gives a negative result. Both references must be
        // non-null, since toLowerCase is called on each.
        return (getReference().toLowerCase().compareTo(another.getReference().toLowerCase()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSerial);
        dest.writeString(mReference);
        dest.writeString(mProduct);
        dest.writeString(mAsn);

        // Each optional value is preceded by a flag: 1 when present, 0 when absent
        if (mOrigin != null) {
            dest.writeInt(1);
            // For an origin named "Depot" without a coordinate the stream holds 1, "Depot", 0;
            // with a coordinate it holds 1, "Depot", 1, latitude, longitude.
            dest.writeString(mOrigin.getName());

            if (mOrigin.getCoordinate() != null) {
                dest.writeInt(1);
                dest.writeDouble(mOrigin.getCoordinate().getLatitude());
                dest.writeDouble(mOrigin.getCoordinate().getLongitude());
            } else {
                dest.writeInt(0);
            }
        } else {
            dest.writeInt(0);
        }

        if (mDestination != null) {
            dest.writeInt(1);
            dest.writeString(mDestination.getName());

            if (mDestination.getCoordinate() != null) {
                dest.writeInt(1);
                dest.writeDouble(mDestination.getCoordinate().getLatitude());
                dest.writeDouble(mDestination.getCoordinate().getLongitude());
            } else {
                dest.writeInt(0);
            }
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<ListTemplate> CREATOR
            = new Parcelable.Creator<ListTemplate>() {
        @Override
        public ListTemplate createFromParcel(Parcel in) {
            return new ListTemplate(in);
        }

        @Override
        public ListTemplate[] newArray(int size) {
            return new ListTemplate[size];
        }
    };
}
