/*
 * Reads and writes the notes table created by MySQLiteHelper, turning Note objects into rows and
 * returning query results as raw Cursors. A caller must call openWritable or openReadable before
 * any other method, because each of them builds the helper that every method and close rely on.
 * createOrUpdateNote writes through the database handle stored at open time. The other methods ask
 * the helper for a database on each call.
 */
package com.lanribex.grip.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lanribex.grip.domain.Note;
import com.lanribex.library.DateTimeUtils;

import java.util.GregorianCalendar;

public class NotesDbAdapter {

    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;
    private static final String DATABASE_TABLE_NOTES = "notes";

    /**
     * Column names, matching the notes create statement in MySQLiteHelper.
     */
    public static final String DATABASE_ID = "_id";
    public static final String WEIGHBILL_SERIAL = "weighbill_serial";
    public static final String NOTE_TEXT = "note_text";
    public static final String USER = "user";
    public static final String RELATION = "relation";
    public static final String TIMESTAMP = "timestamp";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ALTITUDE = "altitude";
    public static final String SYNCED = "synced";
    public static final String STATUS = "status";

    public NotesDbAdapter(Context context) {
        this.context = context;
    }

    /**
     * Builds a new helper on every call. It returns this so the call can be chained onto the
     * constructor.
     */
    public NotesDbAdapter openWritable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public NotesDbAdapter openReadable() throws SQLiteException {
        dbHelper = new MySQLiteHelper(context);
        database = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Apart from _id, which is not set here, the notes table has no unique column. replace
     * therefore finds no conflict and each call adds a new row. The result is the new row id, or
     * -1 if the write fails.
     */
    public long createOrUpdateNote(Note note) {
        ContentValues newValues = new ContentValues();
        newValues.put(WEIGHBILL_SERIAL, note.getWeighbillSerial());
        newValues.put(NOTE_TEXT, note.getNoteText());
        newValues.put(USER, note.getUser());
        newValues.put(RELATION, note.getRelation());
        newValues.put(TIMESTAMP, DateTimeUtils.stringFromDate(note.getTimestamp()));
        newValues.put(LATITUDE, note.getLatitude());
        newValues.put(LONGITUDE, note.getLongitude());
        newValues.put(ALTITUDE, note.getAltitude());
        newValues.put(SYNCED, note.isSynced() ? 1 : 0);
        newValues.put(STATUS, note.getStatus());
        return database.replace(DATABASE_TABLE_NOTES, null, newValues);
    }

    public void deleteAllNotes() {
        dbHelper.getWritableDatabase().delete(DATABASE_TABLE_NOTES, null, null);
    }

    public Cursor fetchAllNotes() {
        return dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DATABASE_TABLE_NOTES, null);
    }

    public Cursor fetchNoteById(long id) {
        return dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DATABASE_TABLE_NOTES + " where " + DATABASE_ID + " = " + id, null);
    }

    /**
     * Returns the number of rows changed, which is 0 when no note has this id.
     */
    public long updateWeighbillSerialForNote(long id, String value) {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put(WEIGHBILL_SERIAL, value);
        return dbHelper.getWritableDatabase().update(DATABASE_TABLE_NOTES, updatedValues, DATABASE_ID + " = " + id, null);
    }

    public long updateSyncStateForNote(long id, boolean value) {
        ContentValues updatedValues = new ContentValues();
        // The Boolean is stored as 1 or 0, the values fetchUnsyncedNotes tests against.
        updatedValues.put(SYNCED, value);
        return dbHelper.getWritableDatabase().update(DATABASE_TABLE_NOTES, updatedValues, DATABASE_ID + " = " + id, null);
    }

    public Cursor fetchNotesByWeighbillSerial(String weighbillSerial) {
        // String.valueOf turns a null serial into the text "null". A null argument therefore
        // matches only rows holding that literal text, not rows whose serial is NULL.
        return dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DATABASE_TABLE_NOTES + " where " + WEIGHBILL_SERIAL + " = ?", new String[]{String.valueOf(weighbillSerial)});
    }

    public Cursor fetchUnsyncedNotes() {
        return dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DATABASE_TABLE_NOTES + " where " + SYNCED + " = 0", null);
    }

    public void deleteNotesOlderThan(int hours) {
        GregorianCalendar today = new GregorianCalendar();
        GregorianCalendar sufficiently_old = new GregorianCalendar();
        // The cast to long before multiplying avoids int overflow. 24 hours gives 86,400,000 ms,
        // and int arithmetic would overflow above 596 hours.
        sufficiently_old.setTimeInMillis(today.getTimeInMillis() - ((long) hours * 60) * 60 * 1000);
        // datetime() normalises the cutoff text, and rows whose timestamp text compares lower are
        // deleted. If datetime() cannot parse the string, it returns NULL and no row matches.
        dbHelper.getWritableDatabase().delete(DATABASE_TABLE_NOTES, TIMESTAMP + " < datetime('" + DateTimeUtils.stringFromDate(sufficiently_old) + "')", null);
    }

}
