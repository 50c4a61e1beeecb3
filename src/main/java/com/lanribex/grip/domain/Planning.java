/*
 * Models a planning window with a start date, an end date, an id and lists of origin and
 * destination TBLocations, and can be passed between components as a Parcelable. Dates are
 * parcelled as strings through DateTimeUtils and parsed back on read. The location lists are
 * written as typed lists and read with TBLocation.CREATOR in the same order.
 */
package com.lanribex.grip.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanribex.library.DateTimeUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class Planning implements Parcelable {
    private long id;
    private GregorianCalendar startDate;
    private GregorianCalendar endDate;
    private ArrayList<TBLocation> originLocations;
    private ArrayList<TBLocation> destinationLocations;

    public Planning(GregorianCalendar startDate, GregorianCalendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;

        // The id is -1 until setId assigns one, and both location lists start empty rather than
        // null.
        this.id = -1;
        this.originLocations = new ArrayList<>();
        this.destinationLocations = new ArrayList<>();
    }

    public Planning(Parcel in) {
        id = in.readLong();
        startDate = DateTimeUtils.dateFromString(in.readString());
        endDate = DateTimeUtils.dateFromString(in.readString());
        // readTypedList fills an existing list, so both lists must be created before reading.
        originLocations = new ArrayList<>();
        destinationLocations = new ArrayList<>();

        in.readTypedList(originLocations, TBLocation.CREATOR);
        in.readTypedList(destinationLocations, TBLocation.CREATOR);
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public GregorianCalendar getStartDate() {
        return this.startDate;
    }

    public GregorianCalendar getEndDate() {
        return this.endDate;
    }

    /**
     * Returns the held list itself, so changes made by the caller alter this planning directly.
     */
    public ArrayList<TBLocation> getOriginLocations() {
        return originLocations;
    }

    public void setOriginLocations(ArrayList<TBLocation> originLocations) {
        this.originLocations = originLocations;
    }

    public ArrayList<TBLocation> getDestinationLocations() {
        return destinationLocations;
    }

    public void setDestinationLocations(ArrayList<TBLocation> destinationLocations) {
        this.destinationLocations = destinationLocations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        // The Parcel constructor restores the dates with DateTimeUtils.dateFromString, so this
        // string must be in the form that method parses.
        dest.writeString(DateTimeUtils.stringFromDate(startDate));
        dest.writeString(DateTimeUtils.stringFromDate(endDate));
        dest.writeTypedList(originLocations);
        dest.writeTypedList(destinationLocations);
    }

    public static final Parcelable.Creator<Planning> CREATOR
            = new Parcelable.Creator<Planning>() {
        @Override
        public Planning createFromParcel(Parcel in) {
            return new Planning(in);
        }

        @Override
        public Planning[] newArray(int size) {
            return new Planning[size];
        }
    };
}
