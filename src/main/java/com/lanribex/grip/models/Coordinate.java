package com.lanribex.grip.models;

import android.location.Location;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GPS position: latitude and longitude in degrees. Its JSON form is the "location" of an event
 * in workperiod/logevents and the "mCoordinate" of an event stored as JSON.
 */
public class Coordinate {

    private double mLatitude;
    private double mLongitude;

    public Coordinate(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public Coordinate(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public Coordinate(Coordinate coordinate) {
        this(coordinate.getLatitude(), coordinate.getLongitude());
    }

    /**
     * Reads the layout written by toBundle.
     */
    public Coordinate(Bundle bundle) {
        this(bundle.getDouble("latitude"), bundle.getDouble("longitude"));
    }

    /**
     * Reads the layout written by toJSONObject. Missing keys give 0.
     */
    public Coordinate(JSONObject json) {
        this(json.optDouble("latitude", 0), json.optDouble("longitude", 0));
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public Location toLocation() {
        Location location = new Location("");
        location.setLatitude(mLatitude);
        location.setLongitude(mLongitude);
        return location;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", mLatitude);
        bundle.putDouble("longitude", mLongitude);
        return bundle;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("latitude", mLatitude);
        json.put("longitude", mLongitude);
        return json;
    }
}
