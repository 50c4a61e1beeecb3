/*
 * Holds one trip result: origin and destination addresses with their type codes, vehicle license,
 * product and waste details, waybill data, unit, estimated amount and a running total weight. The
 * field constructor sets every field except localID, which stays 0 until setLocalID, and
 * totalWeight, which starts at zero and changes only through setTotalWeight. writeToParcel and the
 * Parcel constructor move the same fields in the same order, so Android can pass results between
 * components. compareTo orders results newest first by finish date.
 */
package com.lanribex.grip.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanribex.library.UnitTypes;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

/**
 * Plain int codes that this class does not tie to any field, so nothing here checks that status,
 * originType or destinationType holds one of these values.
 */
public class TripResult implements Comparable<TripResult>, Parcelable {
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_CHOOSE = 2;
    public static final int TYPE_MULTIPLE_LOCATION = 3;
    public static final int TYPE_CHOOSE_UNKNOWN = 4;

    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ABORTED = 2;

    /**
     * The field constructor does not set this, so it is 0 until setLocalID is called; it is still
     * written to the parcel and read back first.
     */
    private int localID;
    private int status;
    private GregorianCalendar finishDate;
    private String originName;
    private String originAddress;
    private String originPostal;
    private String originCity;
    private int originType;
    private String destinationName;
    private String destinationAddress;
    private String destinationPostal;
    private String destinationCity;
    private int destinationType;
    private String license;
    private boolean repetitive;
    private int tripCount;

    private String product;
    private String wastecode;
    private String processMethod;
    private String euralCode;
    private String reference;
    private String referenceNumber;

    private String waybillSerial;
    private String key;
    private String amountDescription;
    private UnitTypes.UnitType unitType;

    private String goodsItemDesignation;
    private BigDecimal estimatedAmount;

    /**
     * The field constructor starts this at BigDecimal zero rather than null, so writeToParcel can
     * call doubleValue on a freshly built result.
     */
    private BigDecimal totalWeight;

    public TripResult(int status, GregorianCalendar finishDate, String originName,
                      String originAddress, String originPostal, String originCity, int originType,
                      String destinationName, String destinationAddress, String destinationPostal,
                      String destinationCity, int destinationType, String license,
                      boolean repetitive, int tripCount, String product, String wastecode,
                      String processMethod, String euralCode, String reference,
                      String referenceNumber, String waybillSerial, String key, String amountDescription,
                      UnitTypes.UnitType unitType, String goodsItemDesignation, BigDecimal estimatedAmount) {

        this.status = status;
        this.finishDate = finishDate;
        this.originName = originName;
        this.originAddress = originAddress;
        this.originPostal = originPostal;
        this.originCity = originCity;
        this.originType = originType;
        this.destinationName = destinationName;
        this.destinationAddress = destinationAddress;
        this.destinationPostal = destinationPostal;
        this.destinationCity = destinationCity;
        this.destinationType = destinationType;
        this.license = license;
        this.repetitive = repetitive;
        this.tripCount = tripCount;

        this.product = product;
        this.wastecode = wastecode;
        this.processMethod = processMethod;
        this.euralCode = euralCode;
        this.reference = reference;
        this.referenceNumber = referenceNumber;

        this.waybillSerial = waybillSerial;
        this.key = key;
        this.amountDescription = amountDescription;
        this.unitType = unitType;

        this.goodsItemDesignation = goodsItemDesignation;
        this.estimatedAmount = estimatedAmount;

        totalWeight = new BigDecimal(0);
    }

    /**
     * Must read exactly the sequence writeToParcel writes, with one call per field of the same
     * type and in the same order; adding, removing or reordering a field on only one side shifts
     * every later read.
     */
    public TripResult(Parcel in) {
        localID = in.readInt();
        status = in.readInt();
        // Only the instant in milliseconds crosses the parcel, so the rebuilt calendar uses this
        // process's default time zone and locale, not those of the original calendar.
        finishDate = new GregorianCalendar();
        finishDate.setTimeInMillis(in.readLong());
        originName = in.readString();
        originAddress = in.readString();
        originPostal = in.readString();
        originCity = in.readString();
        originType = in.readInt();
        destinationName = in.readString();
        destinationAddress = in.readString();
        destinationPostal = in.readString();
        destinationCity = in.readString();
        destinationType = in.readInt();
        license = in.readString();
        // The boolean travels as an int: 1 means true and any other value means false.
        repetitive = in.readInt() == 1;
        tripCount = in.readInt();

        product = in.readString();
        wastecode = in.readString();
        processMethod = in.readString();
        euralCode = in.readString();
        reference = in.readString();
        referenceNumber = in.readString();

        waybillSerial = in.readString();
        key = in.readString();
        amountDescription = in.readString();
        unitType = UnitTypes.UnitType.fromInt(in.readInt());

        goodsItemDesignation = in.readString();
        // Amounts cross the parcel as doubles, and new BigDecimal(double) keeps the exact binary
        // value of the double, so an estimate of 0.1 comes back as
        // 0.1000000000000000055511151231257827021181583404541015625 rather than as 0.1 with scale
        // 1.
        estimatedAmount = new BigDecimal(in.readDouble());

        totalWeight = new BigDecimal(in.readDouble());
    }

    public int getLocalID() {
        return localID;
    }

    public void setLocalID(int localID) {
        this.localID = localID;
    }

    public int getStatus() {
        return status;
    }

    public int getTripCount() {
        return tripCount;
    }

    public String getOriginName() {
        return originName;
    }

    public String getOriginAddress() {
        return originAddress;
    }

    public String getOriginPostal() {
        return originPostal;
    }

    public String getOriginCity() {
        return originCity;
    }

    public int getOriginType() {
        return originType;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public String getDestinationPostal() {
        return destinationPostal;
    }

    public String getDestinationCity() {
        return destinationCity;
    }

    public int getDestinationType() {
        return destinationType;
    }

    public String getLicense() {
        return license;
    }

    public String getProduct() { return product; }

    public String getWastecode() { return wastecode; }

    public String getProcessMethod() { return processMethod; }

    public String getEuralCode() { return euralCode; }

    public String getReference() { return reference; }

    public String getReferenceNumber() { return referenceNumber; }

    public String getWaybillSerial() {
        return waybillSerial;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the stored calendar itself, so a caller that changes it also changes this result's
     * sort position and the instant that is parcelled.
     */
    public GregorianCalendar getFinishDate() {
        return finishDate;
    }

    public boolean isRepetitive() {
        return repetitive;
    }

    public String getAmountDescription() {return amountDescription; }

    public String getGoodsItemDesignation() { return goodsItemDesignation; }

    public UnitTypes.UnitType getUnitType() { return unitType; }

    public BigDecimal getEstimatedAmount() { return estimatedAmount; }

    public BigDecimal getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(BigDecimal totalWeight) {
        this.totalWeight = totalWeight;
    }

    /**
     * Orders newest first because the calendar comparison is negated: with finish dates of 10:00
     * and 12:00 on the same day, the 10:00 result gets 1 and sorts after the 12:00 one. If either
     * result has no finish date, the two compare as equal.
     */
    @Override
    public int compareTo(TripResult another) {
        if (getFinishDate() != null && another.getFinishDate() != null)
            return getFinishDate().compareTo(another.getFinishDate()) * -1;
        else
            return 0;
    }

    /**
     * Returning 0 tells Android that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * finishDate, unitType, estimatedAmount and totalWeight are dereferenced here, so each must be
     * non-null or this throws NullPointerException. The string fields may be null, because
     * Parcel.writeString accepts null and readString returns it.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(localID);
        parcel.writeInt(status);
        parcel.writeLong(finishDate.getTimeInMillis());
        parcel.writeString(originName);
        parcel.writeString(originAddress);
        parcel.writeString(originPostal);
        parcel.writeString(originCity);
        parcel.writeInt(originType);
        parcel.writeString(destinationName);
        parcel.writeString(destinationAddress);
        parcel.writeString(destinationPostal);
        parcel.writeString(destinationCity);
        parcel.writeInt(destinationType);
        parcel.writeString(license);
        parcel.writeInt(repetitive ? 1 : 0);
        parcel.writeInt(tripCount);

        parcel.writeString(product);
        parcel.writeString(wastecode);
        parcel.writeString(processMethod);
        parcel.writeString(euralCode);
        parcel.writeString(reference);
        parcel.writeString(referenceNumber);

        parcel.writeString(waybillSerial);
        parcel.writeString(key);
        parcel.writeString(amountDescription);
        parcel.writeInt(unitType.getValue());

        parcel.writeString(goodsItemDesignation);
        parcel.writeDouble(estimatedAmount.doubleValue());

        parcel.writeDouble(totalWeight.doubleValue());
    }

    /**
     * Android looks up this static field by name to unmarshal results; createFromParcel delegates
     * to the Parcel constructor, and newArray returns an array filled with nulls.
     */
    public static final Parcelable.Creator<TripResult> CREATOR
            = new Parcelable.Creator<TripResult>() {
        public TripResult createFromParcel(Parcel in) {
            return new TripResult(in);
        }

        public TripResult[] newArray(int size) {
            return new TripResult[size];
        }
    };
}
