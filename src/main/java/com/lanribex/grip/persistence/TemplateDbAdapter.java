/*
 * Stores ListTemplate objects in the templates table and exposes template and location lookups as
 * raw Cursors. Each template row flattens its origin and destination into a name plus a latitude
 * and a longitude, so reading a row back yields only what these columns hold. openWritable or
 * openReadable must run first. createOrUpdateTemplate uses the handle kept from that call, and the
 * other methods go through the helper it creates.
 */
package com.lanribex.grip.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lanribex.grip.domain.ListTemplate;

public class TemplateDbAdapter {

    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;
    private static final String DATABASE_TABLE_TEMPLATES = "templates";
    private static final String DATABASE_TABLE_LOCATIONS = "locations";

    public static final String DATABASE_ID = "_id";
    public static final String SERIAL = "serial";
    public static final String PRODUCT = "product";
    public static final String REFERENCE = "reference";
    public static final String WASTE_CODE_STRING = "wastecode";
    public static final String ORIGIN_LOCATION_NAME = "origin_location_name";
    public static final String ORIGIN_LOCATION_LATITUDE = "origin_location_latitude";
    public static final String ORIGIN_LOCATION_LONGITUDE = "origin_location_longitude";
    public static final String DESTINATION_LOCATION_NAME = "destination_location_name";
    public static final String DESTINATION_LOCATION_LATITUDE = "destination_location_latitude";
    public static final String DESTINATION_LOCATION_LONGITUDE = "destination_location_longitude";

    public TemplateDbAdapter(Context context) {
        this.context = context;
    }

    public TemplateDbAdapter openWritable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public TemplateDbAdapter openReadable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * serial is unique in the templates table. replace deletes an existing row with the same
     * serial and inserts this one, which gives it a new _id. A null serial never conflicts and
     * always adds a row.
     */
    public long createOrUpdateTemplate(ListTemplate list) {
        ContentValues newValues = new ContentValues();
        newValues.put(SERIAL, list.getSerial());
        newValues.put(PRODUCT, list.getProduct());
        newValues.put(REFERENCE, list.getReference());
        newValues.put(WASTE_CODE_STRING, list.getAsn());
        // Without an origin, the three origin columns are left out and stay NULL in the new row.
        if (list.getOrigin() != null) {
            newValues.put(ORIGIN_LOCATION_NAME, list.getOrigin().getName());
            if (list.getOrigin().getCoordinate() != null) {
                newValues.put(ORIGIN_LOCATION_LATITUDE, list.getOrigin().getCoordinate().getLatitude());
                newValues.put(ORIGIN_LOCATION_LONGITUDE, list.getOrigin().getCoordinate().getLongitude());
            } else {
                // -1000 lies outside any valid latitude or longitude, so a location that has no
                // coordinate can be told apart from a real position. A null location leaves these
                // columns NULL instead.
                newValues.put(ORIGIN_LOCATION_LATITUDE, -1000);
                newValues.put(ORIGIN_LOCATION_LONGITUDE, -1000);
            }
        }
        if (list.getDestination() != null) {
            newValues.put(DESTINATION_LOCATION_NAME, list.getDestination().getName());
            if (list.getDestination().getCoordinate() != null) {
                newValues.put(DESTINATION_LOCATION_LATITUDE, list.getDestination().getCoordinate().getLatitude());
                newValues.put(DESTINATION_LOCATION_LONGITUDE, list.getDestination().getCoordinate().getLongitude());
            } else {
                newValues.put(DESTINATION_LOCATION_LATITUDE, -1000);
                newValues.put(DESTINATION_LOCATION_LONGITUDE, -1000);
            }
        }
        return database.replace(DATABASE_TABLE_TEMPLATES, null, newValues);
    }

    public void deleteAllTemplates() {
        dbHelper.getWritableDatabase().delete(DATABASE_TABLE_TEMPLATES, null, null);
    }

    public void deleteAllRelationLocations() {
        // Removes only location rows whose database_id is -1. All other locations stay.
        dbHelper.getWritableDatabase().delete(DATABASE_TABLE_LOCATIONS, "database_id = -1", null);
    }

    public Cursor fetchAllTemplates() {
        return dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DATABASE_TABLE_TEMPLATES, null);
    }

    public Cursor fetchLocationById(int databaseId) {
        // Matches on the database_id column, not on _id. The id is appended to the SQL text, and
        // since it is an int, only a number can end up in the query. Several rows can share one
        // database_id, because the locations key also includes template_serial and the origin and
        // destination flags.
        return dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DATABASE_TABLE_LOCATIONS + " where database_id = " + databaseId + ";", null);
    }

}
