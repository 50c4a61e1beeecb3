/*
 * Stores finished trip results in the triphistory table and reads them back as Cursors. After
 * openWritable or openReadable have created the MySQLiteHelper and a database handle,
 * createTripResult inserts through that handle, while the fetch and delete methods get a handle
 * from the helper on each call. Dates are written as text produced by
 * DateTimeUtils.stringFromDate. The date lookup and the age-based purge both compare against that
 * text through SQLite's date and datetime functions.
 */
package com.lanribex.grip.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lanribex.grip.domain.TripResult;
import com.lanribex.library.DateTimeUtils;

import java.util.GregorianCalendar;

public class TripResultsDbAdapter {

    private Context context;
    /**
     * Created by the open methods; calling close or any fetch or delete before one of them has run
     * leaves this null and throws NullPointerException.
     */
    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;

    private static final String DATABASE_TABLE_TRIPHISTORY = "triphistory";


    // Table Columns names
    public static final String STATUS = "status";
    public static final String FINISH_DATE = "finishdate";
    public static final String ORIGIN_NAME = "origin";
    public static final String ORIGIN_ADDRESS = "origin_address";
    public static final String ORIGIN_POSTAL = "origin_postal";
    public static final String ORIGIN_CITY = "origin_city";
    public static final String ORIGIN_TYPE = "origin_type";
    public static final String DESTINATION_NAME = "destination";
    public static final String DESTINATION_ADDRESS = "destination_address";
    public static final String DESTINATION_POSTAL = "destination_postal";
    public static final String DESTINATION_CITY = "destination_city";
    public static final String DESTINATION_TYPE = "destination_type";
    public static final String LICENSE = "license";
    public static final String REPETITIVE = "repetitive";
    public static final String TRIPCOUNT = "tripcount";
    public static final String PRODUCT = "product";
    public static final String WASTECODE = "wastecode";
    public static final String PROCESS_METHOD = "processmethod";
    public static final String EURALCODE = "euralcode";
    public static final String REFERENCE = "reference";
    public static final String REFERENCE_NUMBER = "reference_number";
    public static final String WAYBILL_SERIAL = "weighbill_serial";
    public static final String KEY = "key";
    public static final String AMOUNT = "amount";
    public static final String ESTIMATED_AMOUNT = "estimated_amount";
    public static final String UNIT_TYPE = "unit_type";
    public static final String LOCAL_ID = "_id";
    public static final String GOODS_ITEM_DESIGNATION = "goods_item_designation";

    public TripResultsDbAdapter(Context ctx) {
        context = ctx;
    }

    public TripResultsDbAdapter openWritable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public TripResultsDbAdapter openReadable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Always inserts a new row rather than replacing one, so saving the same trip twice gives two
     * rows. The result is the new row id, or -1 when SQLite rejects the insert.
     */
    public long createTripResult(TripResult tr){

        ContentValues values = new ContentValues();
        values.put(STATUS, tr.getStatus());
        values.put(FINISH_DATE, DateTimeUtils.stringFromDate(tr.getFinishDate()));
        values.put(ORIGIN_NAME, tr.getOriginName());
        values.put(ORIGIN_ADDRESS, tr.getOriginAddress());
        values.put(ORIGIN_POSTAL, tr.getOriginPostal());
        values.put(ORIGIN_CITY, tr.getOriginCity());
        values.put(ORIGIN_TYPE, tr.getOriginType());
        values.put(DESTINATION_NAME, tr.getDestinationName());
        values.put(DESTINATION_ADDRESS, tr.getDestinationAddress());
        values.put(DESTINATION_POSTAL, tr.getDestinationPostal());
        values.put(DESTINATION_CITY, tr.getDestinationCity());
        values.put(DESTINATION_TYPE, tr.getDestinationType());
        values.put(LICENSE, tr.getLicense());
        // SQLite has no boolean storage class, so the flag is kept as 1 for true and 0 for false.
        values.put(REPETITIVE, tr.isRepetitive() ? 1 : 0);
        values.put(TRIPCOUNT, tr.getTripCount());
        values.put(PRODUCT, tr.getProduct());
        values.put(WASTECODE, tr.getWastecode());
        values.put(PROCESS_METHOD, tr.getProcessMethod());
        values.put(EURALCODE, tr.getEuralCode());
        values.put(REFERENCE, tr.getReference());
        values.put(REFERENCE_NUMBER, tr.getReferenceNumber());
        values.put(WAYBILL_SERIAL, tr.getWaybillSerial());
        values.put(KEY, tr.getKey());
        // The amount column takes the descriptive amount text, while the numeric estimate goes to
        // estimated_amount below.
        values.put(AMOUNT, tr.getAmountDescription());
        // The unit type and the estimated amount are dereferenced here, so a trip result with
        // either of them null throws NullPointerException before anything is written.
        values.put(UNIT_TYPE, tr.getUnitType().getValue());
        values.put(GOODS_ITEM_DESIGNATION, tr.getGoodsItemDesignation());
        values.put(ESTIMATED_AMOUNT, tr.getEstimatedAmount().doubleValue());

        return database.insert(DATABASE_TABLE_TRIPHISTORY, null, values);
    }

    public void deleteAllTripResults() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(DATABASE_TABLE_TRIPHISTORY, null, null);
    }

    public Cursor fetchAllTripResults() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_TRIPHISTORY, null);

        return c;
    }

    /**
     * Matches rows whose finishdate falls on the same day as date. Both sides are written with
     * stringFromDate and reduced to their date part by SQLite's date().
     */
    public Cursor fetchTripResultsByDate(GregorianCalendar date){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_TRIPHISTORY + " where date(" + FINISH_DATE + ") = date(?)", new String[] {DateTimeUtils.stringFromDate(date)});

        return c;
    }

    /**
     * Filters on the local _id column; the id is an int, so it is written straight into the SQL
     * text.
     */
    public Cursor fetchTripResultById(int id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_TRIPHISTORY + " where " + LOCAL_ID + " = " + id, null);

        return c;
    }

    /**
     * Removes trips that finished more than hoursOld hours before now. An hoursOld of 0 uses the
     * current moment as the cutoff, and a negative value moves the cutoff into the future.
     */
    public void deleteTripResultsOlderThan(int hoursOld)
    {
        GregorianCalendar nowCal = new GregorianCalendar();
        GregorianCalendar oldCal = new GregorianCalendar();
        // The 60L switches the product to long arithmetic from the first multiplication, so large
        // ages cannot overflow. For example, 48 hours gives 48 × 3,600,000 = 172,800,000 ms, while
        // any age above 596 hours would pass Integer.MAX_VALUE in int arithmetic.
        oldCal.setTimeInMillis(nowCal.getTimeInMillis() - hoursOld*60L*60*1000);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The cutoff is formatted the same way as the stored finishdate and passed through
        // datetime(). Rows whose finishdate compares lower than it are deleted.
        db.delete(DATABASE_TABLE_TRIPHISTORY, FINISH_DATE + " < datetime('" + DateTimeUtils.stringFromDate(oldCal)  + "')", null);
    }


}
