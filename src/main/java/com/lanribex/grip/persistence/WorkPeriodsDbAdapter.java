/*
 * Saves work periods, each a period id with a start and an end date, in the work_periods table,
 * and supports lookup, ending a period and purging old periods by id. openWritable or openReadable
 * builds the MySQLiteHelper first. createOrUpdateWorkPeriod uses the stored handle, while the
 * other methods ask the helper for one each time. The rows returned by fetchWorkPeriodIdsOlderThan
 * carry the period_id values that deleteWorkPeriodsWithIds accepts.
 */
package com.lanribex.grip.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lanribex.grip.models.WorkPeriod;
import com.lanribex.library.DateTimeUtils;

import java.util.GregorianCalendar;
import java.util.List;

public class WorkPeriodsDbAdapter {

    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;

    private static final String DATABASE_TABLE_WORK_PERIODS = "work_periods";

    // Table Columns names
    public static final String PERIOD_ID = "period_id";
    public static final  String START = "start_date";
    public static final  String END = "end_date";
    public static final String _ID = "_id";

    public WorkPeriodsDbAdapter(Context ctx) {
        context = ctx;
    }

    public WorkPeriodsDbAdapter openWritable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public WorkPeriodsDbAdapter openReadable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Start and end go in as stringFromDate text. replace takes the place of any row that
     * conflicts on a unique column, and the return value is the row id or -1.
     */
    public long createOrUpdateWorkPeriod(WorkPeriod p){
        ContentValues values = new ContentValues();
        values.put(PERIOD_ID, p.getPeriodId());
        values.put(START, DateTimeUtils.stringFromDate(p.getStartDate()));
        values.put(END, DateTimeUtils.stringFromDate(p.getEndDate()));
        //insert or update
        return database.replace(DATABASE_TABLE_WORK_PERIODS, null, values);
    }

    public void deleteAllWorkPeriods() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(DATABASE_TABLE_WORK_PERIODS, null, null);
    }

    public Cursor fetchAllWorkPeriods() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_WORK_PERIODS + ";", null);

        return c;
    }

    public Cursor fetchWorkPeriodsByDate(GregorianCalendar date){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_WORK_PERIODS + " where " + START + " = " + "'" + DateTimeUtils.dateStringFromDate(date) + "'", null);

        return c;
    }

    /**
     * Matches on period_id, the same key that deleteWorkPeriodsWithIds and
     * updateEndDateForWorkPeriod use, not on _id.
     */
    public Cursor fetchWorkPeriodById(int id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_WORK_PERIODS + " where " + PERIOD_ID + " = " + id, null);

        return c;
    }

    /**
     * Returns whole rows, not only ids, whose start_date compares lower than now minus hoursOld
     * hours. The hour count is widened to long by 60L before the millisecond product is formed.
     */
    public Cursor fetchWorkPeriodIdsOlderThan(int hoursOld){
        GregorianCalendar nowCal = new GregorianCalendar();
        GregorianCalendar oldCal = new GregorianCalendar();
        oldCal.setTimeInMillis(nowCal.getTimeInMillis() - hoursOld*60L*60*1000);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_WORK_PERIODS + " where " + START + " < datetime('" + DateTimeUtils.stringFromDate(oldCal)  + "')", null);

        return c;
    }

    /**
     * Joins the ids into an IN list, so [4, 7, 9] becomes "(4, 7, 9)". An empty list gives "()",
     * which SQLite accepts and which deletes nothing, while a null list or a null element throws
     * NullPointerException.
     */
    public void deleteWorkPeriodsWithIds(List<Integer> trid){
        StringBuilder whereIn = new StringBuilder();
        whereIn.append('(');
        boolean first = true;
        for(int id : trid){
            if(first){
                first = false;
            }
            else
            {
                whereIn.append(", ");
            }
            whereIn.append(id);
        }
        whereIn.append(')');

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(DATABASE_TABLE_WORK_PERIODS, PERIOD_ID + " IN " + whereIn.toString(), null);
    }

    /**
     * Changes only end_date, for every row with this period_id, and leaves start_date as stored.
     * The new end is written as stringFromDate text, as in the create path.
     */
    public void updateEndDateForWorkPeriod(int periodId, GregorianCalendar endDate) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(END, DateTimeUtils.stringFromDate(endDate));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(DATABASE_TABLE_WORK_PERIODS, updateValues, PERIOD_ID + " = " + periodId, null);
    }
}
