/*
 * Persists weighings in the weighings table and offers lookups by serial, by waybill serial, by
 * day and by exact match, plus an age-based purge. openWritable or openReadable must come first:
 * they build the MySQLiteHelper and keep the handle that createOrUpdateWeighing writes through,
 * while each lookup and delete asks the helper for its own handle. Timestamps are stored as
 * DateTimeUtils.stringFromDate text, and the purge and the exact-match lookup compare against that
 * form.
 */
package com.lanribex.grip.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lanribex.grip.domain.Weighing;
import com.lanribex.library.DateTimeUtils;

import java.util.GregorianCalendar;

public class WeighingsDbAdapter {

    /**
     * Null until an open method runs; close and all the lookup and delete methods call through it.
     */
    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;

    private static final String DATABASE_TABLE_WEIGHINGS = "weighings";

    // Table Columns names
    public static final String WEIGHING_SERIAL = "weighing_serial";
    public static final String WEIGHBILL_SERIAL = "weighbill_serial";
    public static final String URL = "url";
    public static final String TIMESTAMP = "timestamp";
    public static final String TYPE = "type";
    public static final String WEIGHT_1 = "weight1";
    public static final String WEIGHT_2 = "weight2";
    public static final String NETTO_WEIGHT = "nettoweight";
    public static final String UNIT_TYPE = "unit_type";
    public static final String DENSITY = "density";
    public static final String DATABASE_ID = "_id";

    public WeighingsDbAdapter(Context ctx) {
        context = ctx;
    }

    public WeighingsDbAdapter openWritable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public WeighingsDbAdapter openReadable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Type and unit type are stored as their getValue() codes, so a weighing with either of them
     * null throws NullPointerException, and the timestamp is stored as text. replace removes any
     * row that clashes on a unique column before inserting, and returns the new row id or -1 on
     * failure.
     */
    public long createOrUpdateWeighing(Weighing w){

        ContentValues values = new ContentValues();
        values.put(WEIGHING_SERIAL, w.getWeighingSerial());
        values.put(WEIGHBILL_SERIAL, w.getWeighbillSerial());
        values.put(URL, w.getUrl());
        values.put(TIMESTAMP, DateTimeUtils.stringFromDate(w.getTimestamp()));
        values.put(TYPE, w.getType().getValue());
        values.put(WEIGHT_1, w.getWeight1());
        values.put(WEIGHT_2, w.getWeight2());
        values.put(NETTO_WEIGHT, w.getNettoWeight());
        values.put(UNIT_TYPE, w.getUnitType().getValue());
        values.put(DENSITY, w.getDensity());

        return database.replace(DATABASE_TABLE_WEIGHINGS, null, values);
    }


    public void deleteAllWeighings() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(DATABASE_TABLE_WEIGHINGS, null, null);
    }

    public Cursor fetchAllWeighings() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_WEIGHINGS, null);

        return c;
    }

    public Cursor fetchWeighingsByDate(GregorianCalendar date){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Uses plain string equality between the timestamp column and the text that
        // dateStringFromDate produces, so only rows stored with exactly that text match.
        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_WEIGHINGS + " where " + TIMESTAMP + " = " + "'" + DateTimeUtils.dateStringFromDate(date) + "'", null);

        return c;
    }

    public Cursor fetchWeighingBySerial(String serial){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // String.valueOf turns a null serial into the text "null", so the bind array never holds
        // null and such a call looks for that text.
        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_WEIGHINGS + " where " + WEIGHING_SERIAL + " = ?",
                new String[]{String.valueOf(serial)});

        return c;
    }

    /**
     * Narrows the result to one weighing by requiring the waybill serial, the timestamp and the
     * net weight all to match. Only the serial is bound as a parameter; the timestamp goes through
     * datetime() and the weight is written in as an integer.
     */
    public Cursor fetchWeighingByWaybillSerialDatetimeAndWeight(String waybillSerial, GregorianCalendar timestamp, int nettoWeight){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_WEIGHINGS + " where " + WEIGHBILL_SERIAL + " = ?"
                    + " AND " + TIMESTAMP + " = datetime('" + DateTimeUtils.stringFromDate(timestamp) + "')"
                    + " AND " + NETTO_WEIGHT + " = " + nettoWeight, new String[]{String.valueOf(waybillSerial)});

        return c;
    }

    public Cursor fetchWeighingsForWeighbill(String waybillSerial){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_WEIGHINGS + " where " + WEIGHBILL_SERIAL + " = ?",
                new String[]{String.valueOf(waybillSerial)});

        return c;
    }

    /**
     * Deletes weighings whose timestamp sorts before now minus hoursOld hours; with an hoursOld of
     * 24, the cutoff is this moment yesterday. The 60L keeps the millisecond product in long
     * arithmetic, so large ages cannot overflow.
     */
    public void deleteWeighingsOlderThan(int hoursOld)
    {
        GregorianCalendar nowCal = new GregorianCalendar();
        GregorianCalendar oldCal = new GregorianCalendar();
        oldCal.setTimeInMillis(nowCal.getTimeInMillis() - hoursOld*60L*60*1000);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(DATABASE_TABLE_WEIGHINGS, TIMESTAMP + " < datetime('" + DateTimeUtils.stringFromDate(oldCal)  + "')", null);
    }
}
