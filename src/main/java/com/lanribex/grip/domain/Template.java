/*
 * Groups identifying strings, a waste code, origin and destination ids with optional resolved
 * TBLocation objects, a unit type and a list of Planning entries. The main constructor stores only
 * the ids, so the two location objects stay null until setOriginLocation or setDestinationLocation
 * is called. getCurrentPlanning picks from the list the Planning that applies at the current time.
 * Parcel writing and reading share one fixed field order and nest both locations and the planning
 * list, and sorting goes by reference, ignoring case.
 */
package com.lanribex.grip.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanribex.library.UnitTypes;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class Template implements Comparable<Template>, Parcelable {

    public static final int WEIGHING_AT_DESTINATION = 0;

    public static final int WEIGHING_AT_ORIGIN = 1;

    public static final int WEIGHING_DURING_TRIP = 2;

    private String key;

    private String serial;

    private String reference;

    private String product;

    private String wasteCode;

    private boolean repetitive;

    /**
     * Must be non-null when parceling, because writeToParcel calls getValue on it.
     */
    private UnitTypes.UnitType unitType;

    private int originLocationID;

    private int destinationLocationID;

    private TBLocation originLocation;

    private TBLocation destinationLocation;

    private boolean chooseOrigin;

    private boolean chooseDestination;

    private int relationID;

    /**
     * Both constructors create a list, and hasPlannings and getCurrentPlanning use it directly, so
     * setPlannings must not be given null.
     */
    private ArrayList<Planning> plannings;

    /**
     * Starts with repetitive, chooseOrigin and chooseDestination false and an empty planning list;
     * product and both location objects stay null.
     */
    public Template(String key, String serial, String reference, String wasteCode,
                    int originLocationID, int destinationLocationID, int relationID, UnitTypes.UnitType unitType) {
        this.key = key;
        this.serial = serial;
        this.reference = reference;
        this.repetitive = false;
        this.wasteCode = wasteCode;
        this.originLocationID = originLocationID;
        this.destinationLocationID = destinationLocationID;
        this.chooseOrigin = false;
        this.chooseDestination = false;
        this.plannings = new ArrayList<Planning>();
        this.relationID = relationID;
        this.unitType = unitType;
    }

    /********************** GETTERS ***************/

    public String getKey() {
        return this.key;
    }

    public String getSerial() {
        return this.serial;
    }

    public String getReference() {
        return this.reference;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getProduct() {
        return this.product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public boolean isRepetitive() {
        return this.repetitive;
    }

    public void setRepetitive(boolean repetitive) {
        this.repetitive = repetitive;
    }

    public String getWasteCode() {
        return this.wasteCode;
    }

    public TBLocation getOriginLocation() {
        return this.originLocation;
    }

    public TBLocation getDestinationLocation() {
        return this.destinationLocation;
    }

    @Override
    public int compareTo(Template template) {
        return this.getReference().toLowerCase().compareTo(template.getReference().toLowerCase());
    }

    public boolean getChooseOrigin() {
        return this.chooseOrigin;
    }

    public boolean getChooseDestination() {
        return this.chooseDestination;
    }

    public void setChooseOrigin(boolean flag) {
        this.chooseOrigin = flag;
    }

    public void setChooseDestination(boolean flag) {
        this.chooseDestination = flag;
    }

    public int getOriginLocationID() {
        return this.originLocationID;
    }

    public int getDestinationLocationID() {
        return this.destinationLocationID;
    }

    public void setOriginLocation(TBLocation location) {
        this.originLocation = location;
    }

    public void setDestinationLocation(TBLocation location) {
        this.destinationLocation = location;
    }

    public int getRelationID() {
        return this.relationID;
    }

    public void setRelationID(int id) {
        this.relationID = id;
    }

    public UnitTypes.UnitType getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitTypes.UnitType unitType) {
        this.unitType = unitType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the Parcel constructor. The two locations are nested with
        // their own parcel format, the list is written with writeTypedList, and unitType goes last
        // as its int value.
        dest.writeString(this.key);
        dest.writeString(this.serial);
        dest.writeString(this.reference);
        dest.writeString(this.product);
        dest.writeInt(this.repetitive ? 1 : 0);
        dest.writeString(this.wasteCode);
        dest.writeInt(this.originLocationID);
        dest.writeInt(this.destinationLocationID);
        dest.writeParcelable(this.originLocation, 0);
        dest.writeParcelable(this.destinationLocation, 0);
        dest.writeInt(this.chooseOrigin ? 1 : 0);
        dest.writeInt(this.chooseDestination ? 1 :0);
        dest.writeInt(this.relationID);
        dest.writeTypedList(this.plannings);
        dest.writeInt(this.unitType.getValue());
    }

    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel source) {
            return new Template(source);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };

    public ArrayList<Planning> getPlannings(){
        return this.plannings;
    }

    public void setPlannings(ArrayList<Planning> plannings) {
        this.plannings = plannings;
    }

    public boolean hasPlannings() {
        return this.plannings.size() > 0;
    }

    /**
     * Makes two passes in list order. The first returns the first entry whose start and end are
     * both set and surround now, both ends inclusive. Only if none matches, the second returns the
     * first entry with neither date set, so an entry with just one date is never returned. On day
     * 10, [A 1–5, B undated, C 8–12] gives C even though B comes earlier, [A 1–5, B undated] gives
     * B, and [A 1–5] gives null.
     */
    public Planning getCurrentPlanning() {
        GregorianCalendar currentDate = new GregorianCalendar();

        //  Kijk of er plannings zijn die in deze periode vallen

        for (Planning planning : this.plannings) {
            if (planning.getStartDate() != null && planning.getStartDate().compareTo(currentDate) <= 0) {
                if (planning.getEndDate() != null && planning.getEndDate().compareTo(currentDate) >= 0){
                    return planning;
                }
            }
        }

        //  Kijk of er plannings zijn die geen datums hebben

        for (Planning planning : this.plannings) {
            if (planning.getStartDate() == null && planning.getEndDate() == null) {
                return planning;
            }
        }

        //  Al de plannings vallen buiten de periode en hebben geen datums

        return null;
    }

    //  Parcelable constructor

    public Template(Parcel source) {
        // Reads in writeToParcel's order; a fresh list is created before readTypedList fills it,
        // and fromInt rebuilds the unit type from its stored int.
        this.key = source.readString();
        this.serial = source.readString();
        this.reference = source.readString();
        this.product = source.readString();
        this.repetitive = source.readInt() == 1;
        this.wasteCode = source.readString();
        this.originLocationID = source.readInt();
        this.destinationLocationID = source.readInt();
        this.originLocation = source.readParcelable(TBLocation.class.getClassLoader());
        this.destinationLocation = source.readParcelable(TBLocation.class.getClassLoader());
        this.chooseOrigin = source.readInt() == 1;
        this.chooseDestination = source.readInt() == 1;
        this.relationID = source.readInt();
        this.plannings = new ArrayList<>();
        source.readTypedList(this.plannings, Planning.CREATOR);
        this.unitType = UnitTypes.UnitType.fromInt( source.readInt() );
    }

}
