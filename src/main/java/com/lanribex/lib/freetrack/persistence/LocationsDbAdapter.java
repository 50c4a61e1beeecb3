/*
 * Stores raw android Location fixes in the locations table and reads them back as Cursors,
 * optionally limited to a time window. Like the GPS point adapter, it must be opened before use.
 * Inserts go through the opened database, and reads and deletes fetch one from the helper. Each
 * optional Location field is saved alongside a 0/1 has_ flag, so readers can tell a real zero from
 * a value the fix never had.
 */
package com.lanribex.lib.freetrack.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import java.util.GregorianCalendar;

public class LocationsDbAdapter {

	public static final String ID = "_id";
	public static final String TIME = "time";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String ALTITUDE = "altitude";
	public static final String ACCURACY = "accuracy";
	public static final String HAS_ACCURACY = "has_accuracy";
	public static final String HAS_ALTITUDE = "has_altitude";
	public static final String HAS_BEARING = "has_bearing";
	public static final String HAS_SPEED = "has_speed";
	public static final String COURSE = "course";
	public static final String SPEED = "speed";
	public static final String PROVIDER = "provider";

	private static final String DATABASE_TABLE_LOCATIONS = "locations";

	private Context context;
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;

	public LocationsDbAdapter(Context context) {
		this.context = context;
	}

	public LocationsDbAdapter openWritable() throws SQLiteException {

		dbHelper = new SQLiteHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;

	}

	public LocationsDbAdapter openReadable() throws SQLiteException {

		dbHelper = new SQLiteHelper(context);
		database = dbHelper.getReadableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns the new row id, or -1 on failure. The time is the fix's epoch milliseconds, and the
	 * bearing is stored under the course column.
	 */
	public long createLocation(Location location) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(LATITUDE, location.getLatitude());
		initialValues.put(LONGITUDE, location.getLongitude());
		initialValues.put(ALTITUDE, location.getAltitude());
		initialValues.put(ACCURACY, location.getAccuracy());
		initialValues.put(COURSE, location.getBearing());
		initialValues.put(SPEED, location.getSpeed());
		initialValues.put(TIME, location.getTime());
		initialValues.put(PROVIDER, location.getProvider());
		initialValues.put(HAS_ACCURACY, location.hasAccuracy() ? 1 : 0);
		initialValues.put(HAS_ALTITUDE, location.hasAltitude() ? 1 : 0);
		initialValues.put(HAS_BEARING, location.hasBearing() ? 1 : 0);
		initialValues.put(HAS_SPEED, location.hasSpeed() ? 1 : 0);

		return database.insert(DATABASE_TABLE_LOCATIONS, null, initialValues);
	}

	public void deleteAllLocations() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(DATABASE_TABLE_LOCATIONS, null, null);

	}

	public Cursor fetchAllLocations() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + DATABASE_TABLE_LOCATIONS;
		Cursor myCursor = db.rawQuery(sql, null);
		return myCursor;
	}

	/**
	 * Both bounds are exclusive. With from = 1000 ms and to = 2000 ms, rows at times 1001 to 1999
	 * are returned, while fixes at exactly 1000 or 2000 are not. The values are embedded as
	 * numbers, so the comparison is numeric.
	 */
	public Cursor fetchLocations(GregorianCalendar from, GregorianCalendar to) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + DATABASE_TABLE_LOCATIONS + " WHERE "
				+ TIME + " > " + from.getTimeInMillis() + " AND " + TIME
				+ " < " + to.getTimeInMillis();
		Cursor myCursor = db.rawQuery(sql, null);
		return myCursor;
	}
}
