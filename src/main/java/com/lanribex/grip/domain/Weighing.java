/*
 * Records one weighing: a serial, the waybill it belongs to, a timestamp, a URL, two raw weights,
 * a net weight, the unit, a density and a WeighingType. Conversions treat the net weight as the
 * base amount, divide it by 1000 for tonnes and then also by the density for cubic.
 * getNormalizedWeight returns the result as a number, and getWeightDisplayString returns it as a
 * formatted string with a unit label. Instances cross a Parcel in one fixed field order and sort
 * oldest first by timestamp.
 */
package com.lanribex.grip.domain;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.util.GregorianCalendar;

public class Weighing implements Parcelable, Comparable<Weighing> {
    /**
     * The field constructor does not set this, so it is 0 until setDbId is called.
     */
    private int dbId;
    private String weighingSerial;
    private GregorianCalendar timestamp;
    private String url;
    private int weight1, weight2, nettoWeight;
    private UnitTypes.UnitType unitType;
    private double density;

    private String weighbillSerial;

    private WeighingType mWeighingType;

    /**
     * Each constant carries the int that writeToParcel writes and fromValue reads back.
     */
    public enum WeighingType {
        ComboWeighing(1),
        TarraWeighing(2),
        FirstWeighing(3),
        SecondWeighing(4),
        Mutation(5),
        Weighing(6),
        ManualWeighing(7);

        private int mValue;

        WeighingType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Any value without its own case maps to Weighing, including 6 and unknown ints such as 0
         * or 8, so an out-of-range int never throws but becomes that type.
         */
        public static WeighingType fromValue(int value) {
            switch (value) {
                case 1:
                    return ComboWeighing;
                case 2:
                    return TarraWeighing;
                case 3:
                    return FirstWeighing;
                case 4:
                    return SecondWeighing;
                case 5:
                    return Mutation;
                case 7:
                    return ManualWeighing;
                default:
                    return Weighing;
            }
        }
    }

    public Weighing(String serial, int weight1, int weight2, int netto, String waybillSerial,
                    GregorianCalendar timestamp, String url, WeighingType type, UnitTypes.UnitType unitType,
                    double density) {
        this.weighingSerial = serial;
        this.weighbillSerial = waybillSerial;
        this.timestamp = timestamp;
        this.url = url;
        this.mWeighingType = type;
        this.weight1 = weight1;
        this.weight2 = weight2;
        this.nettoWeight = netto;
        this.unitType = unitType;
        this.density = density;
    }

    public Weighing(Parcel in) {
        dbId = in.readInt();
        weighingSerial = in.readString();
        weighbillSerial = in.readString();
        timestamp = new GregorianCalendar();
        timestamp.setTimeInMillis(in.readLong());
        url = in.readString();
        mWeighingType = WeighingType.fromValue(in.readInt());
        weight1 = in.readInt();
        weight2 = in.readInt();
        nettoWeight = in.readInt();
        unitType = UnitTypes.UnitType.fromInt(in.readInt());
        density = in.readDouble();
    }

    public int getDbId() {
        return dbId;
    }

    public int getWeight1() {
        return weight1;
    }

    public int getWeight2() {
        return weight2;
    }

    public int getNettoWeight() {
        return nettoWeight;
    }

    public String getWeighbillSerial() {
        return weighbillSerial;
    }

    public String getWeighingSerial() {
        return weighingSerial;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public GregorianCalendar getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        // restore the missing colon after the scheme
        return url.replace("https//", "https://").replace("http//", "http://");
    }

    public WeighingType getType() {
        return mWeighingType;
    }

    public UnitTypes.UnitType getUnitType() { return unitType; }

    public double getDensity() { return density; }

    public String getWeightDisplayString(Context context) {
        return getWeightDisplayString(context, unitType);
    }

    /**
     * With nettoWeight 2500 and density 1.25, CUBIC gives 2500 / 1000 / 1.25 = 2.0, TONNE gives
     * 2.5, and every other unit keeps 2500. A density of zero or below is treated as 1.0, so the
     * cubic step never divides by zero. A null asUnitType throws at the switch.
     */
    public String getWeightDisplayString(Context context, UnitTypes.UnitType asUnitType) {
        double amount = nettoWeight;
        switch (asUnitType) {
        case CUBIC:
            double adjustedDensity = (density > 0.0) ? density : 1.0;
            amount = amount / 1000.0 / adjustedDensity;
            break;
        case TONNE:
            amount /= 1000.0;
            break;
        }

        return String.format("%s %s", Utilities.formatAmount(amount, asUnitType),
                UnitTypes.stringForUnitType(context, asUnitType));
    }

    /**
     * Uses the same conversion as getWeightDisplayString but without formatting, so the two
     * methods must change together to give matching numbers.
     */
    public double getNormalizedWeight(UnitTypes.UnitType asUnitType) {
        switch (asUnitType) {
        case CUBIC:
            double adjustedDensity = (density > 0.0) ? density : 1.0;
            return nettoWeight / 1000.0 / adjustedDensity;
        case TONNE:
            return (double) nettoWeight / 1000.0;
        default:
            return (double) nettoWeight;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor; timestamp, mWeighingType and unitType are
     * dereferenced, so each must be non-null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(dbId);
        parcel.writeString(weighingSerial);
        parcel.writeString(weighbillSerial);
        parcel.writeLong(timestamp.getTimeInMillis());
        parcel.writeString(url);
        parcel.writeInt(mWeighingType.getValue());
        parcel.writeInt(weight1);
        parcel.writeInt(weight2);
        parcel.writeInt(nettoWeight);
        parcel.writeInt(unitType.getValue());
        parcel.writeDouble(density);
    }

    public static final Creator<Weighing> CREATOR = new Creator<Weighing>() {
        @Override
        public Weighing createFromParcel(Parcel in) {
            return new Weighing(in);
        }

        @Override
        public Weighing[] newArray(int size) {
            return new Weighing[size];
        }
    };

    /**
     * Sorts ascending by timestamp, oldest first, unlike the newest-first order of TripResult; a
     * null timestamp on either side throws NullPointerException.
     */
    @Override
    public int compareTo(Weighing another) {
        return getTimestamp().compareTo(another.getTimestamp());
    }
}
