/*
 * Keeps truck records in the trucks table reached through MySQLiteHelper. openWritable or
 * openReadable must run before anything else, because they create the helper and store the
 * database handle that createOrUpdateTruck writes to. The delete and fetch methods instead request
 * a handle from the helper each time. Returned Cursors stay open until the caller closes them.
 */
package com.lanribex.grip.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lanribex.grip.models.Truck;

public class TruckDbAdapter {

    /**
     * Set only by the open methods; close and the delete and fetch methods dereference it.
     */
    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;

    private static final String DATABASE_TABLE_TRUCKS = "trucks";

    // Table Columns names
    public static final String BRAND = "brand";
    public static final String MODEL = "model";
    public static final String LICENSE = "license";
    public static final String COUNTRYCODE = "countrycode";
    public static final String REFERENCE = "reference";
    public static final String VOLUME = "volume";
    public static final String TONNAGE = "tonnage";
    public static final String TARRA = "tarra";
    public static final String VEHICLE_ID = "vehicle_id";
    public static final String LOCAL_ID = "_id";

    public TruckDbAdapter(Context ctx) {
        context = ctx;
    }

    public TruckDbAdapter openWritable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public TruckDbAdapter openReadable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Builds one row from the truck and passes it to replace, which acts as an insert-or-replace.
     * A truck that clashes with an existing row on a unique column therefore takes that row's
     * place instead of failing. The local _id column is not set here, and the result is the row id
     * or -1 on error.
     */
    public long createOrUpdateTruck(Truck truck){
        ContentValues values = new ContentValues();
        values.put(BRAND, truck.getBrand());
        values.put(MODEL, truck.getModel());
        values.put(LICENSE, truck.getLicense());
        values.put(COUNTRYCODE, truck.getCountryCode());
        values.put(REFERENCE, truck.getReference());
        values.put(TARRA, truck.getTarra());
        values.put(VOLUME, truck.getVolume());
        values.put(TONNAGE, truck.getTonnage());
        values.put(VEHICLE_ID, truck.getVehicleID());
        //insert or update
        return database.replace(DATABASE_TABLE_TRUCKS, null, values);
    }

    public void deleteAllTrucks() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(DATABASE_TABLE_TRUCKS, null, null);
    }

    /**
     * Deletes every row whose vehicle_id equals the given id. fetchTruckById looks rows up by _id
     * instead, so the two ids are not interchangeable.
     */
    public void deleteTruck(int vehicleId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(DATABASE_TABLE_TRUCKS, VEHICLE_ID +" = '" + vehicleId + "'" , null);
    }

    public Cursor fetchAllTrucks() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_TRUCKS, null);

        return c;
    }

    public Cursor fetchTruckById(int id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_TRUCKS + " where " + LOCAL_ID + " = " + id + ";", null);

        return c;
    }


}
