/*
 * Stores Event objects in the SQLite events table and reads them back. A caller first opens the
 * adapter with openWritable or openReadable, which creates the helper that every other method
 * depends on. It then writes with createOrUpdateEvent, queries with the fetch methods (which
 * return raw cursors) and turns each row into an Event with getEventFromCursor. A missing end date
 * is stored as an empty string and a missing coordinate as -1000 for both latitude and longitude,
 * and the read and sync paths decode these same markers. eventSynced sets the synced flag only
 * while the stored row still matches the event.
 */
package com.lanribex.grip.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.lanribex.grip.models.Coordinate;
import com.lanribex.grip.models.Event;
import com.lanribex.library.DateTimeUtils;

import java.util.GregorianCalendar;
import java.util.List;

public class EventsDbAdapter {
	/**
	 * Kept so the open methods can build a new helper from it.
	 */
	private final Context context;

	/**
	 * Set by the open methods; only createOrUpdateEvent writes through it, while the other queries
	 * ask dbHelper for a database on each call.
	 */
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	
	private static final String DATABASE_TABLE_EVENTS = "events";

	public static final String _ID = "_id";

	public static final String EVENT_ID = "event_id";
	public static final String PERIOD_ID = "period_id";
	public static final String SUBJECT_ID = "subject_id";
	public static final String TYPE = "type";
	public static final String START = "start_date";
	public static final String END = "end_date";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String DETAILS = "details";
	public static final String WAYBILL_SERIAL = "waybill_serial";
	public static final String WEIGHING_SERIAL = "weighing_serial";
	public static final String ESTIMATED_WEIGHT_ID = "estimated_weight_id";
	public static final String NOTE = "note";
	
	/**
	 * Stored as 1 or 0; fetchUnSyncedEvents selects the rows where it is 0.
	 */
	public static final String SYNCED = "synced";
	
	public EventsDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Must be called before any other instance method, since they dereference dbHelper or
	 * database, which stay null until an open method runs.
	 */
	public EventsDbAdapter openWritable() throws SQLiteException {
		dbHelper = new MySQLiteHelper(context);
		database = dbHelper.getWritableDatabase();

		return this;
	}
	
	public EventsDbAdapter openReadable() throws SQLiteException {
		dbHelper = new MySQLiteHelper(context);
		database = dbHelper.getReadableDatabase();

		return this;
	}
	
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Inserts or replaces a row through SQLite's replace and returns the new row id, or -1 on
	 * failure. A local id of -1 or less leaves _id out so the database picks one; a known id makes
	 * the existing row with that id be replaced.
	 */
	public long createOrUpdateEvent(Event event) {
		ContentValues initialValues = new ContentValues();
		
		if (event.getLocalId() > -1)
			initialValues.put(_ID, event.getLocalId());

		initialValues.put(EVENT_ID, event.getEventId());
		initialValues.put(PERIOD_ID, event.getPeriodId());
		initialValues.put(SUBJECT_ID, event.getSubjectId());
		initialValues.put(TYPE, event.getType().getValue());
		initialValues.put(START, DateTimeUtils.stringFromDate(event.getStartDate()));

		if (event.getEndDate() != null)
			initialValues.put(END, DateTimeUtils.stringFromDate(event.getEndDate()));
		else
			initialValues.put(END, "");

		if (event.getCoordinate() != null) {
			initialValues.put(LATITUDE, event.getCoordinate().getLatitude());
			initialValues.put(LONGITUDE, event.getCoordinate().getLongitude());
		}
		else {
			// -1000 lies outside every valid latitude and longitude, so it marks a missing
			// coordinate; getEventFromCursor and eventSynced use the same value.
			initialValues.put(LATITUDE, -1000);
			initialValues.put(LONGITUDE, -1000);
		}

		initialValues.put(DETAILS, event.getDetails());
		initialValues.put(WAYBILL_SERIAL, event.getWaybillSerial());
		initialValues.put(WEIGHING_SERIAL, event.getWeighingSerial());
		initialValues.put(ESTIMATED_WEIGHT_ID, event.getEstimatedWeightId());

		initialValues.put(NOTE, event.getNote());

		initialValues.put(SYNCED, event.isSynced() ? 1 : 0);
		
		return database.replace(DATABASE_TABLE_EVENTS, null, initialValues);
	}

	public void deleteAllEvents() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete(DATABASE_TABLE_EVENTS, null, null);
	}
	
	public Cursor fetchEventsByPeriodId(int periodId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor result = db.rawQuery("SELECT * FROM events where period_id = " + periodId, null);
		
		return result;
	}
	
	public Cursor fetchEventById(int eventId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor result = db.rawQuery("SELECT * FROM events where event_id = " + eventId, null);
		
		return result;
	}

	public Cursor fetchUnSyncedEvents() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor result = db.rawQuery("SELECT * FROM events where synced = 0", null);
		
		return result;
	}
	
	/**
	 * Builds an Event from the cursor's current row by column position. The cursor must therefore
	 * hold all event columns in the order _id, event_id, period_id, subject_id, type, start_date,
	 * end_date, latitude, longitude, details, waybill_serial, weighing_serial,
	 * estimated_weight_id, note, synced, as the fetch methods' SELECT * returns when the table has
	 * that order.
	 */
	public static Event getEventFromCursor(Context context, Cursor cursor) {
		int localId = cursor.getInt(0);
		int eventId = cursor.getInt(1);
		int periodId = cursor.getInt(2);
		int subjectId = cursor.getInt(3);
		Event.EventType type = Event.EventType.fromValue(cursor.getInt(4));
		GregorianCalendar startDate = DateTimeUtils.dateFromString(cursor.getString(5));
		String endDateString = cursor.getString(6);
		
		GregorianCalendar endDate = null;
		if (!TextUtils.isEmpty(endDateString)) {
			endDate = DateTimeUtils.dateFromString(endDateString);
		}

		double latitude = cursor.getDouble(7);
		double longitude = cursor.getDouble(8);
		
		Coordinate coordinate = null;
		// A coordinate is built only when neither value equals the -1000 marker; for example, 52.1
		// with -1000 gives a null coordinate.
		if (!(latitude == -1000) && !(longitude == -1000)) {
			coordinate = new Coordinate(latitude, longitude);
		}
		
		String details = cursor.getString(9);
		String waybillSerial = cursor.getString(10);
		String weighingSerial = cursor.getString(11);
		int estimatedWeightId = cursor.getInt(12);
		String note = cursor.getString(13);
		// Any stored value other than 1 reads as not synced.
		boolean synced = (cursor.getInt(14) == 1);
		
		Event event = new Event(localId, eventId, periodId, subjectId, type, startDate, endDate, coordinate, details, waybillSerial, weighingSerial, estimatedWeightId, note, synced);
		
		return event;
	}

	/**
	 * Deletes every event whose period id is in the list by building an IN list; for ids 3 and 7
	 * the clause becomes period_id IN (3, 7).
	 */
	public void deleteEventsWithPeriodIds(List<Integer> periodIds) {
		StringBuilder builder = new StringBuilder();
		builder.append('(');
		boolean isFirst = true;
		for (int periodId: periodIds) {
			if (isFirst) {
				isFirst = false;
			}
			else {
				builder.append(", ");
			}
			
			builder.append(periodId);
		}
		builder.append(')');
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete(DATABASE_TABLE_EVENTS, PERIOD_ID + " IN " + builder.toString(), null);
	}

	/**
	 * Marks an event as synced and stores its event id, but only if the row still holds exactly
	 * the values this event carries, so a row edited after the event was read is not flagged as
	 * synced.
	 */
	public void eventSynced(Event event) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(EVENT_ID, event.getEventId());
		initialValues.put(SYNCED, 1);

		double latitude = -1000;
		double longitude = -1000;

		if (event.getCoordinate() != null) {
			latitude = event.getCoordinate().getLatitude();
			longitude = event.getCoordinate().getLongitude();
		}

		String whereClause;
		StringBuilder sb = new StringBuilder();
		// Every stored column is compared, with a missing coordinate turned into -1000 to match
		// what createOrUpdateEvent wrote.
		sb.append(_ID + " = " + event.getLocalId())
			.append(" AND " + PERIOD_ID + " = " + event.getPeriodId())
			.append(" AND " + SUBJECT_ID + " = " + event.getSubjectId())
			.append(" AND " + TYPE + " = " + event.getType().getValue())
			.append(" AND " + START + " = " + escapedSQLString(DateTimeUtils.stringFromDate(event.getStartDate())))
			.append(" AND " + END + " = " + escapedSQLString(DateTimeUtils.stringFromDate(event.getEndDate())))
			.append(" AND " + LATITUDE + " = " + latitude)
			.append(" AND " + LONGITUDE + " = " + longitude)
			.append(" AND " + DETAILS + " = " + escapedSQLString(event.getDetails()))
			.append(" AND " + WAYBILL_SERIAL + " = " + escapedSQLString(event.getWaybillSerial()))
			.append(" AND " + WEIGHING_SERIAL + " = " + escapedSQLString(event.getWeighingSerial()))
			.append(" AND " + ESTIMATED_WEIGHT_ID + " = " + event.getEstimatedWeightId())
			.append(" AND " + NOTE + " = " + escapedSQLString(event.getNote()));
		whereClause = sb.toString();
		
		int changed = dbHelper.getWritableDatabase().update(DATABASE_TABLE_EVENTS, initialValues, whereClause, null);

		// No row matched, meaning the row has changed or is gone. The event id is still written to
		// the row with this local id, but its synced flag is left as it was.
		if (changed == 0) {
			initialValues.remove(SYNCED);
			
			dbHelper.getWritableDatabase().update(DATABASE_TABLE_EVENTS, initialValues, _ID + " = " + event.getLocalId(), null);
		}
	}

	/**
	 * Wraps a value in single quotes and doubles any quote inside it, so it's becomes 'it''s';
	 * null becomes the empty literal ''.
	 */
	private static String escapedSQLString(String value) {
        if (value != null) {
            return String.format("'%s'", value.replaceAll("'", "''"));
        }
        return "''";
    }
}
