/*
 * Stores TBLocation records in the SQLite locations table and reads them back as raw cursors. A
 * caller first opens the adapter with openWritable or openReadable, which creates the helper that
 * every other method uses. It then writes with createOrUpdateLocation and queries by location id
 * or relation id. Removal comes in two forms: deleteLocation drops the matching rows, while
 * updateDeletedForLocation only sets a deleted flag, which fetchLocationsWithRelationID filters
 * out.
 */
package com.lanribex.grip.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lanribex.grip.domain.TBLocation;

public class LocationDbAdapter {
	public static final String _ID = "_id";

	/**
	 * Column holding the location's own id, as opposed to the local row id in _ID; lookups,
	 * deletes and flag updates in this class all match on it.
	 */
	public static final String LOCATION_ID = "database_id";
	public static final String RELATION_ID = "relation_id";
	public static final String NAME = "name";
	public static final String STREET = "street";
	public static final String HOUSENR = "housenr";
	public static final String POSTALCODE = "postalcode";
	public static final String CITY = "city";
	public static final String COUNTRY = "country";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String EMAILADDRESS = "emailaddress";
	public static final String COUNTRYCODE = "countrycode";
	public static final String TEMPLATE_SERIAL = "template_serial";
	public static final String IS_ORIGIN = "is_origin";
	public static final String IS_DESTINATION = "is_destination";
	public static final String DESCRIPTION = "description";
	public static final String NABIJHEID = "nabijheid";
	
	/**
	 * A 1 or 0 flag that createOrUpdateLocation never writes; in this class only
	 * updateDeletedForLocation sets it.
	 */
	public static final String DELETED = "deleted";

	private Context context;

	/**
	 * Set by the open methods; only createOrUpdateLocation writes through it, while the other
	 * methods ask dbHelper for a database on each call.
	 */
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	
	private static final String DATABASE_TABLE_LOCATIONS = "locations";
	
	private static final String DATABASE_TABLE_TEMPLATES = "templates";

	public LocationDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Must run before any other instance method, since they use dbHelper or database, which stay
	 * null until then.
	 */
	public LocationDbAdapter openWritable() throws SQLiteException {
		dbHelper = new MySQLiteHelper(context);
		database = dbHelper.getWritableDatabase();

		return this;
	}
	
	public LocationDbAdapter openReadable() throws SQLiteException {
		dbHelper = new MySQLiteHelper(context);
		database = dbHelper.getReadableDatabase();

		return this;
	}
	
	public void close() {
		dbHelper.close();
	}
	
    /**
     * Writes the location through SQLite's replace and returns the row id, or -1 on failure. No
     * _id is supplied, and the deleted flag is not part of the values.
     */
    public long createOrUpdateLocation(TBLocation location) {

    	ContentValues initialValues = new ContentValues();
    	initialValues.put(LOCATION_ID, location.getLocationId());
    	initialValues.put(NAME, location.getName());
    	initialValues.put(STREET, location.getStreet());
    	initialValues.put(HOUSENR, location.getHouseNr());
    	initialValues.put(POSTALCODE, location.getPostalCode());
    	initialValues.put(CITY, location.getCity());
    	initialValues.put(COUNTRY, location.getCountry());
    	initialValues.put(LATITUDE, location.getLatitude());
    	initialValues.put(LONGITUDE, location.getLongitude());
    	initialValues.put(DESCRIPTION, location.getDescription());
    	// Booleans are stored as 1 or 0, here and for the origin and destination flags.
    	initialValues.put(NABIJHEID, (location.isNabijheid() ? 1 : 0));
    	initialValues.put(EMAILADDRESS, location.getEmailAddress());
    	initialValues.put(COUNTRYCODE, location.getCountryCode());
    	initialValues.put(TEMPLATE_SERIAL, location.getTemplateSerial());
    	initialValues.put(IS_ORIGIN, location.isOrigin() ? 1 : 0);
    	initialValues.put(IS_DESTINATION, location.isDestination() ? 1 : 0);
    	initialValues.put(RELATION_ID, location.getRelationID());

    	return database.replace(DATABASE_TABLE_LOCATIONS, null, initialValues);
    }
    
	public void deleteAllLocations() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete(DATABASE_TABLE_LOCATIONS, null, null);
	}
    
    /**
     * Returns every row, including rows flagged deleted and rows whose location id is -1.
     */
    public Cursor fetchAllLocations() {
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	
    	Cursor result = db.rawQuery("SELECT * FROM locations;", null);
    	
    	return result;
    }

    public Cursor fetchLocationsWithRelationID(int relationID) {
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	
    	// Returns the relation's locations, leaving out rows whose location id is -1 and rows
    	// flagged deleted.
    	Cursor result = db.rawQuery("SELECT * FROM locations WHERE " + LOCATION_ID + " != -1 AND " + RELATION_ID + " = " + relationID + " AND " + DELETED + " == 0;", null);
    	
    	return result;
    }

	public Cursor fetchLocationById(int locationId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor result = db.rawQuery("SELECT * FROM locations where " + LOCATION_ID + " = " + locationId + ";", null);
		
		return result;
	}

	/**
	 * The cursor holds a single column, the email address, with one row for each location that has
	 * this id.
	 */
	public Cursor fetchEmailAddressForLocation(int locationId) {
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	
    	Cursor result = db.rawQuery("SELECT " + EMAILADDRESS + " FROM " + DATABASE_TABLE_LOCATIONS + " where " + LOCATION_ID + " = " + locationId + ";", null);
    	
    	return result;
	}

	/**
	 * Removes the rows outright, unlike updateDeletedForLocation, which keeps them and only sets
	 * the flag.
	 */
	public void deleteLocation(int locationId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete(DATABASE_TABLE_LOCATIONS, LOCATION_ID + " = " + locationId, null);
	}

	/**
	 * Sets the deleted flag on every row with this location id. fetchLocationsWithRelationID
	 * leaves flagged rows out, while fetchAllLocations and fetchLocationById still return them.
	 */
	public void updateDeletedForLocation(int locationId, boolean isDeleted) {
		ContentValues initialValues = new ContentValues();

    	initialValues.put(DELETED, (isDeleted ? 1 : 0));
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.update(DATABASE_TABLE_LOCATIONS, initialValues, LOCATION_ID + " == " + locationId, null);
	}
}
