/*
 * Maps GpsPoint objects to and from the gps_points table. openWritable or openReadable must be
 * called first, because they create the helper and database used by every other method. Inserts
 * and updates use the database opened there. Fetch and delete calls ask the helper for a readable
 * or writable database each time. Every fetch returns a raw Cursor, which the caller owns and must
 * close. close() closes the helper and with it the database.
 */
package com.lanribex.lib.freetrack.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lanribex.lib.freetrack.libs.DateTimeUtils;
import com.lanribex.lib.freetrack.models.GpsPoint;

public class GpsPointsDbAdapter {
	
	/**
	 * Column names shared with callers that read the returned cursors by name.
	 */
	public static final String ID = "_id";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String ALTITUDE = "altitude";
    public static final String ACCURACY = "accuracy";
	public static final String COURSE = "course";
	public static final String SPEED = "speed";
	public static final String TYPE = "type";
	public static final String MOVING = "moving";
	public static final String DATE = "date";
	public static final String SENT = "sent";
	public static final String TRACK_UUID = "track_uuid";
	public static final String SEGMENT_ID = "segment_id";
	
	private static final String DATABASE_TABLE_GPS_POINTS = "gps_points";
	
	private Context context;
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	
	public GpsPointsDbAdapter(Context context){
		this.context = context;
	}
	
	/**
	 * Each open call builds a fresh helper and replaces the previous one, so calling it twice
	 * without close() leaves the earlier helper open.
	 */
	public GpsPointsDbAdapter openWritable() throws SQLiteException {

		dbHelper = new SQLiteHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
		
	}

	public GpsPointsDbAdapter openReadable() throws SQLiteException {

		dbHelper = new SQLiteHelper(context);
		database = dbHelper.getReadableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Returns the new row id, or -1 if the insert fails. moving is stored explicitly as 1/0, while
	 * sent is stored through the boolean put overload, which SQLite keeps as 1/0, so the "sent =
	 * 0" queries match unsent points.
	 */
	public long createGpsPoint(GpsPoint gpsPoint){
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(LATITUDE, gpsPoint.getLatitude());
		initialValues.put(LONGITUDE, gpsPoint.getLongitude());
		initialValues.put(ALTITUDE, gpsPoint.getAltitude());
		initialValues.put(ACCURACY, gpsPoint.getAccuracy());
		initialValues.put(COURSE, gpsPoint.getCourse());
		initialValues.put(SPEED, gpsPoint.getSpeed());
		initialValues.put(TYPE, gpsPoint.getType());
		initialValues.put(MOVING, gpsPoint.isMoving() ? 1 : 0);
		initialValues.put(SENT, gpsPoint.isSent());
		// The date is stored as text. Ordering and max() on this column therefore compare strings
		// and depend on the format produced by DateTimeUtils.stringFromDate sorting
		// chronologically.
		initialValues.put(DATE, DateTimeUtils.stringFromDate(gpsPoint.getDate()));
		initialValues.put(TRACK_UUID, gpsPoint.getTrackGuid());
		initialValues.put(SEGMENT_ID, gpsPoint.getSegmentId());

		return database.insert(DATABASE_TABLE_GPS_POINTS, null, initialValues);
	}
	
	public Cursor fetchGpsPoint(int gpsPointId){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT * from "+DATABASE_TABLE_GPS_POINTS+" where "+ID+" ="+gpsPointId;
		Cursor myCursor = db.rawQuery(sql, null);
		return myCursor;
	}
	
	public void deleteAllGpsPoints(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(DATABASE_TABLE_GPS_POINTS, null, null);
	}
	
	public Cursor fetchAllGpsPoints(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT * FROM "+DATABASE_TABLE_GPS_POINTS;
		Cursor myCursor = db.rawQuery(sql, null);
		return myCursor;
	}
	
	public Cursor fetchGpsPointsForTrack(String trackUuid){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT * FROM "+DATABASE_TABLE_GPS_POINTS+" where "+TRACK_UUID+" = ?";
		// String.valueOf turns a null uuid into the text "null", so a null argument matches rows
		// holding that string rather than rows with NULL.
		Cursor myCursor = db.rawQuery(sql, new String[]{String.valueOf(trackUuid)});
		return myCursor;
	}
	
	public Cursor fetchUnsentGpsPointsForTrack(String trackUuid){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT * FROM "+DATABASE_TABLE_GPS_POINTS+" where "+TRACK_UUID+" = ? AND "+SENT+" = 0";
		Cursor myCursor = db.rawQuery(sql, new String[]{String.valueOf(trackUuid)});
		return myCursor;
	}
	
	public Cursor fetchAllUnsentGpsPoints(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT * FROM "+DATABASE_TABLE_GPS_POINTS+" where "+SENT+" = 0";
		Cursor myCursor = db.rawQuery(sql, null);
		return myCursor;
	}
	
	public void deleteGpsPoint(int gpsPointId){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(DATABASE_TABLE_GPS_POINTS, ID+" = "+gpsPointId, null);
	}
	
	public void deleteGpsPointsForTrack(String trackUuid){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(DATABASE_TABLE_GPS_POINTS, TRACK_UUID+" = ?", new String[]{String.valueOf(trackUuid)});
	}
	
	/**
	 * Returns a one-row cursor whose single column is the greatest date text for the track. It is
	 * SQL NULL when the track has no points.
	 */
	public Cursor fetchLastGpsPointDateForTrack(String trackUid){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT max("+DATE+") FROM "+DATABASE_TABLE_GPS_POINTS+" where "+TRACK_UUID+" = ?";
		Cursor myCursor = db.rawQuery(sql, new String[]{String.valueOf(trackUid)});
		return myCursor;
	}
	
	public long updateSegmentIdForGpsPoint(int gpsPointId, int newSegmentId){
		
		ContentValues newValues = new ContentValues();
		newValues.put(SEGMENT_ID, newSegmentId);
			
		// Returns the number of rows changed: 1 if the id exists, 0 otherwise.
		return database.update(DATABASE_TABLE_GPS_POINTS, newValues, ID + " = "+ gpsPointId, null);
		
	}
	
	/**
	 * newSentState is written as given. The unsent queries treat only 0 as unsent.
	 */
	public long updateSentStateForGpsPoint(int gpsPointId, int newSentState){
		
		ContentValues newValues = new ContentValues();
		newValues.put(SENT, newSentState);
			
		return database.update(DATABASE_TABLE_GPS_POINTS, newValues, ID + " = "+ gpsPointId, null);
		
	}

}
