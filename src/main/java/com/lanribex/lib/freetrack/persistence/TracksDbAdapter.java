/*
 * Stores and queries rows of a SQLite tracks table. openWritable or openReadable must run first,
 * because they create the helper and the database handle that every other method uses; close
 * releases them through the helper. Start and stop dates are written as strings from
 * DateTimeUtils.stringFromDate, and the date filters compare those strings with SQLite datetime()
 * values. Rows are found by row id or by UUID, and the query methods hand the raw Cursor back to
 * the caller.
 */
package com.lanribex.lib.freetrack.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lanribex.lib.freetrack.libs.DateTimeUtils;
import com.lanribex.lib.freetrack.models.Track;

import java.util.GregorianCalendar;

public class TracksDbAdapter 
{
	//tracks
	private final static String DATABASE_TABLE_TRACKS = "tracks";
	public static final String ID = "_id";
	public static final String START_DATE = "start_date";
	public static final String STOP_DATE = "stop_date";
	public static final String TRACK_UUID = "track_uuid";
		
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	private Context context;

	public TracksDbAdapter(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Each open call builds a new helper and overwrites the references left by any earlier open.
	 */
	public TracksDbAdapter openWritable() throws SQLiteException 
	{
		dbHelper = new SQLiteHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	public TracksDbAdapter openReadable() throws SQLiteException 
	{
		dbHelper = new SQLiteHelper(context);
		database = dbHelper.getReadableDatabase();
		return this;
	}

	public void close() 
	{
		dbHelper.close();
	}
	
	/**
	 * stop_date is left unset here; insert returns the new row id, or -1 when SQLite rejects the
	 * row.
	 */
	public long createTrack(Track track)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(START_DATE, DateTimeUtils.stringFromDate(track.getStartDate()));
		initialValues.put(TRACK_UUID, track.getTrackUUID());
		return database.insert(DATABASE_TABLE_TRACKS, null, initialValues);
	}
	
	/**
	 * replace inserts the row and overwrites an existing one only when a uniqueness constraint in
	 * the table's schema conflicts; it returns the row id or -1.
	 */
	public long updateTrack(Track track)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(START_DATE, DateTimeUtils.stringFromDate(track.getStartDate()));
		initialValues.put(STOP_DATE, DateTimeUtils.stringFromDate(track.getStopDate()));
		initialValues.put(TRACK_UUID, track.getTrackUUID());
		return database.replace(DATABASE_TABLE_TRACKS, null, initialValues);
	}
	
	public long updateStopdateForTrack(String trackUUID, GregorianCalendar stopDate)
	{
		ContentValues args = new ContentValues();
        args.put(STOP_DATE, DateTimeUtils.stringFromDate(stopDate));

        // Returns how many rows had a matching UUID, or 0 when none did.
        return database.update(DATABASE_TABLE_TRACKS, args, TRACK_UUID + " = ?", new String[]{String.valueOf(trackUUID)});
	}
	
	public Cursor fetchTrack(int id)
	{
		String sql ="SELECT * from " +  DATABASE_TABLE_TRACKS + " where " + ID + " =" + id;
		return database.rawQuery(sql, null);
	}
	
	public Cursor fetchTrack(String uuid)
	{
		String sql ="SELECT * from " +  DATABASE_TABLE_TRACKS + " where " + TRACK_UUID + " = ?";
		return database.rawQuery(sql, new String[]{String.valueOf(uuid)});
	}
	
	public void deleteAllTracks()
	{
		database.delete(DATABASE_TABLE_TRACKS,null, null);
	}
	
	/**
	 * Returns only finished tracks: rows with no stop date, or with a stop date not yet before
	 * now, are left out.
	 */
	public Cursor fetchAllTracks()
	{
		GregorianCalendar now = new GregorianCalendar();
		
		String sql ="SELECT * FROM " + DATABASE_TABLE_TRACKS + " WHERE "+ STOP_DATE + " is not null AND " + STOP_DATE + " < datetime('" + DateTimeUtils.stringFromDate(now) + "')";
		return database.rawQuery(sql, null);
	}
	
	public void deleteTrack(String trackUUID)
	{
		database.delete(DATABASE_TABLE_TRACKS,TRACK_UUID + " = ?" ,new String[]{String.valueOf(trackUUID)});
	}
	
	public Cursor fetchTracksOlderThan(int hours)
	{
		GregorianCalendar date = new GregorianCalendar();
		GregorianCalendar newDate = new GregorianCalendar();
		// The long literal keeps the millisecond product from overflowing int; for hours = 2 the
		// cutoff is 7,200,000 ms before now.
		newDate.setTimeInMillis(date.getTimeInMillis()-(hours*3600L*1000));
		
		// In SQLite a null stop_date compares as null, so tracks that are still open never appear
		// here.
		String sql ="SELECT * from " +  DATABASE_TABLE_TRACKS + 
				" where " + STOP_DATE + 
				" < datetime('" + DateTimeUtils.stringFromDate(newDate) + "')";;
		return database.rawQuery(sql, null);
	}
}
