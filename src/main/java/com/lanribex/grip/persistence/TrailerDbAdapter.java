/*
 * Stores trailer records in the trailers table of the database that MySQLiteHelper opens. A caller
 * first runs openWritable or openReadable, which create the helper and keep a database handle.
 * createOrUpdateTrailer writes through that kept handle, while the delete and fetch methods ask
 * the helper for a database again on each call. Fetch methods return live Cursors for the caller
 * to read and close, and close releases the helper.
 */
package com.lanribex.grip.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lanribex.grip.domain.Trailer;

public class TrailerDbAdapter {

    /**
     * Null until one of the open methods runs, so calling close or any delete or fetch method
     * before that throws NullPointerException.
     */
    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;

    private static final String DATABASE_TABLE_TRAILERS = "trailers";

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
    public static final String DATABASE_ID = "_id";

    public TrailerDbAdapter(Context ctx) {
        context = ctx;
    }

    public TrailerDbAdapter openWritable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public TrailerDbAdapter openReadable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Copies each trailer field into its column and hands the row to SQLite's replace, which
     * inserts it after first removing any row it clashes with on a unique column of the table. The
     * _id column is never set here. Returns the new row id, or -1 if the write fails.
     */
    public long createOrUpdateTrailer(Trailer trailer){
        ContentValues values = new ContentValues();
        values.put(BRAND, trailer.getBrand());
        values.put(MODEL, trailer.getModel());
        values.put(LICENSE, trailer.getLicense());
        values.put(COUNTRYCODE, trailer.getCountryCode());
        values.put(REFERENCE, trailer.getReference());
        values.put(TARRA, trailer.getTarra());
        values.put(VOLUME, trailer.getVolume());
        values.put(TONNAGE, trailer.getTonnage());
        values.put(VEHICLE_ID, trailer.getVehicleID());
        //insert or update
        return database.replace(DATABASE_TABLE_TRAILERS, null, values);
    }

    public void deleteAllTrailers() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(DATABASE_TABLE_TRAILERS, null, null);
    }

    /**
     * Matches on vehicle_id, not on the local _id that fetchTrailerById uses, so the two ids are
     * not interchangeable.
     */
    public void deleteTrailer(int vehicleId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(DATABASE_TABLE_TRAILERS, VEHICLE_ID +" = '" + vehicleId + "'" , null);
    }

    public Cursor fetchAllTrailers() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_TRAILERS, null);

        return c;
    }

    public Cursor fetchTrailerById(int id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_TRAILERS + " where " + DATABASE_ID + " = " + id + ";", null);

        return c;
    }


}
