/*
 * Holds one address with coordinates, two ids and a few flags, and converts it between a Java
 * object, an Android Parcel and a JSONObject. The Parcel path writes all nineteen fields and reads
 * them back in the same order. The JSON path carries only sixteen, so templateSerial, isOrigin and
 * isDestination come back as "", false and false after a JSON round trip. Equality and hashing
 * look only at the nine text fields and the two coordinates, while ordering goes by name alone.
 */
package com.lanribex.grip.domain;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class TBLocation implements Comparable<TBLocation>, Parcelable {

    public static final int LOCATION_TYPE_ORIGIN = 0;

    public static final int LOCATION_TYPE_DESTINATION = 1;

    private String street;
    private String houseNr;
    private String city;
    private String postalCode;
    private String name;

    private String country;
    private String description;
    private String emailAddress;
    private String countryCode;

    /**
     * Degrees; a value of -1000 in either one makes hasGpsCoordinates return false.
     */
    private double latitude;
    private double longitude;

    /**
     * Both ids start at -1 and keep that value under the field-by-field constructor until
     * setLocalDbId or setLocationId changes them.
     */
    private int localID = -1;
    private int locationID = -1;
    private boolean nabijheid;

    private boolean isOrigin;
    private boolean isDestination;

    /**
     * Set to "" by the field and JSON constructors and carried only through a Parcel; toJSON
     * leaves it out.
     */
    private String templateSerial;

    private boolean deleted;

    private int relationID;

    /**
     * Builds a location with no ids yet: localID and locationID keep -1, and the origin,
     * destination and deleted flags start false.
     */
    public TBLocation(String name, String street, String houseNr, String postalCode,
                      String city, String country, String countryCode, double latitude, double longitude, String description,
                      boolean nabijheid, String emailAddress, int relationID) {
        this.name = name;
        this.street = street;
        this.houseNr = houseNr;
        this.city = city;
        this.postalCode = postalCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.country = country;

        this.description = description;
        this.nabijheid = nabijheid;
        this.emailAddress = emailAddress;
        this.countryCode = countryCode;

        this.templateSerial = "";

        this.isOrigin = false;
        this.isDestination = false;

        this.deleted = false;

        this.relationID = relationID;
    }

    /**
     * Uses the throwing getters, so any missing or non-convertible key among the sixteen that
     * toJSON writes aborts construction with JSONException; the relation id is read from
     * "relation_id", not a camelCase key.
     */
    public TBLocation(JSONObject jsonObject) throws JSONException {
        this.localID = jsonObject.getInt("localID");
        this.locationID = jsonObject.getInt("locationID");
        this.name = jsonObject.getString("name");
        this.street = jsonObject.getString("street");
        this.houseNr = jsonObject.getString("houseNr");
        this.city = jsonObject.getString("city");
        this.postalCode = jsonObject.getString("postalCode");
        this.latitude = jsonObject.getDouble("latitude");
        this.longitude = jsonObject.getDouble("longitude");
        this.country = jsonObject.getString("country");
        this.description = jsonObject.getString("description");
        this.nabijheid = jsonObject.getBoolean("nabijheid");
        this.emailAddress = jsonObject.getString("emailAddress");
        this.countryCode = jsonObject.getString("countryCode");

        this.templateSerial = "";

        this.isOrigin = false;
        this.isDestination = false;

        this.deleted = jsonObject.getBoolean("deleted");

        this.relationID = jsonObject.getInt("relation_id");
    }

    /**
     * Joins street and house number with one space and drops whichever is empty or null: ("Main",
     * "12") gives "Main 12", ("Main", "") gives "Main", (null, "12") gives "12". When both are
     * empty the first check wins and returns street as it is, empty or null.
     */
    public String getAddress() {
        if (TextUtils.isEmpty(houseNr)) return street;

        if (TextUtils.isEmpty(street)) return houseNr;

        return street + " " + houseNr;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNr() {
        return houseNr;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares each coordinate exactly with -1000; real latitudes lie within ±90 and longitudes
     * within ±180, so an actual position never matches, and either coordinate alone at -1000 gives
     * false.
     */
    public boolean hasGpsCoordinates() {
        return latitude != -1000 && longitude != -1000;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLocationId() {
        return this.locationID;
    }

    public int getLocalDbId() {
        return this.localID;
    }

    public void setLocalDbId(int localDbId ) {
        this.localID = localDbId;
    }

    public String getCountry() {
        return country;
    }

    public String getDescription() {
        return description;
    }

    public boolean isNabijheid() {
        return nabijheid;
    }

    public int getRelationID() {
        return this.relationID;
    }

    @Override
    public int compareTo(TBLocation compareLocation) {
        return this.getName().compareTo(compareLocation.getName());
    }

    /**
     * Returns a new Location on each call with only these two coordinates set, so changing it
     * leaves this object untouched.
     */
    public Location getLocation() {
        Location loc = new Location("");
        loc.setLatitude(this.latitude);
        loc.setLongitude(this.longitude);

        return loc;
    }

    public void setLocationId(int locationId) {
        this.locationID = locationId;
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouseNr(String houseNr) {
        this.houseNr = houseNr;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setNabijheid(boolean nabijheid) {
        this.nabijheid = nabijheid;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TBLocation)) return false;
        TBLocation otherLocation = (TBLocation)other;

        if (TextUtils.equals(this.name, otherLocation.getName()) &&
            TextUtils.equals(this.street, otherLocation.getStreet()) &&
            TextUtils.equals(this.houseNr, otherLocation.getHouseNr()) &&
            TextUtils.equals(this.postalCode, otherLocation.getPostalCode()) &&
            TextUtils.equals(this.city, otherLocation.getCity()) &&
            TextUtils.equals(this.country, otherLocation.getCountry()) &&
            TextUtils.equals(this.description, otherLocation.getDescription()) &&
            TextUtils.equals(this.emailAddress, otherLocation.getEmailAddress()) &&
            TextUtils.equals(this.countryCode, otherLocation.getCountryCode()) &&
            this.latitude == otherLocation.getLatitude() &&
            this.longitude == otherLocation.getLongitude()) return true;

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares. Adding 0.0 turns -0.0 into 0.0, so
        // values that == treats as equal also get the same boxed Double hash.
        return Arrays.hashCode(new Object[] {name, street, houseNr, postalCode, city, country,
                description, emailAddress, countryCode, latitude + 0.0, longitude + 0.0});
    }

    public boolean isOrigin() {
        return this.isOrigin;
    }

    public boolean isDestination() {
        return this.isDestination;
    }

    public String getTemplateSerial() {
        return this.templateSerial;
    }

    public void setOrigin(boolean flag) {
        this.isOrigin = flag;
    }

    public void setDestination(boolean flag) {
        this.isDestination = flag;
    }

    public void setTemplateSerial(String serial) {
        this.templateSerial = serial;
    }

    public void setRelationID(int id) {
        this.relationID = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly, or
        // every later field shifts. Booleans travel as the ints 1 and 0.
        dest.writeInt( this.localID );
        dest.writeString(this.street);
        dest.writeString(this.houseNr);
        dest.writeString(this.city);
        dest.writeString(this.postalCode);
        dest.writeString(this.name);
        dest.writeString(this.country);
        dest.writeString(this.description);
        dest.writeString(this.emailAddress);
        dest.writeString(this.countryCode);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.locationID);
        dest.writeInt(this.nabijheid ? 1 : 0);
        dest.writeInt(this.isOrigin ? 1 : 0);
        dest.writeInt(this.isDestination ? 1 : 0);
        dest.writeString(this.templateSerial);
        dest.writeInt(this.deleted ? 1 : 0);
        dest.writeInt(this.relationID);
    }

    public static final Creator<TBLocation> CREATOR = new Creator<TBLocation>() {
        @Override
        public TBLocation createFromParcel(Parcel source) {
            return new TBLocation(source);
        }

        @Override
        public TBLocation[] newArray(int size) {
            return new TBLocation[size];
        }
    };

    /**
     * Reads in writeToParcel's order; any int other than 1 becomes false.
     */
    public TBLocation(Parcel source) {
        this.localID = source.readInt();
        this.street  = source.readString();
        this.houseNr = source.readString();
        this.city = source.readString();
        this.postalCode = source.readString();
        this.name = source.readString();
        this.country = source.readString();
        this.description = source.readString();
        this.emailAddress = source.readString();
        this.countryCode = source.readString();
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
        this.locationID = source.readInt();
        this.nabijheid = source.readInt() == 1;
        this.isOrigin = source.readInt() == 1;
        this.isDestination = source.readInt() == 1;
        this.templateSerial = source.readString();
        this.deleted = source.readInt() == 1;
        this.relationID = source.readInt();
    }

    /**
     * Writes the sixteen keys that the JSON constructor reads. A JSONException is printed and sent
     * to Crashlytics instead of being thrown, and the return in finally hands back the object as
     * filled so far, so the caller always gets a JSONObject.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("localID", localID );
            json.put("locationID", locationID);
            json.put("street", this.street);
            json.put("houseNr", this.houseNr);
            json.put("city", this.city);
            json.put("postalCode", this.postalCode);
            json.put("name", this.name);
            json.put("country", this.country);
            json.put("description", this.description);
            json.put("emailAddress", this.emailAddress);
            json.put("countryCode", this.countryCode);
            json.put("latitude", this.latitude);
            json.put("longitude", this.longitude);
            json.put("nabijheid", this.nabijheid);
            json.put("deleted", this.deleted);
            json.put("relation_id", this.relationID);
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            return json;
        }
    }
}
