/*
 * Static helpers that move notes between the local notes database and the server. Each method
 * opens its own NotesDbAdapter, does one job, and closes it before returning, so the methods share
 * no state. Three readers turn cursor rows into Note objects by fixed column position: by id, by
 * weighbill serial, and for unsynced notes. sendNote posts a note as JSON to "waybill/add_note",
 * and only a successful reply leads to updateSyncStateForNote. That call finds the row by the
 * note's database id, so the note passed in should be one read back through these methods, which
 * set that id.
 */
package com.lanribex.grip.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.network.AMv3HttpClient;
import com.lanribex.grip.network.GripV3HttpClient;
import com.lanribex.grip.persistence.NotesDbAdapter;
import com.lanribex.library.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteManager {
    private static final String TAG = "NoteManager";

    /**
     * Opens a writable connection and lets the adapter insert or update the row for this note.
     * Whether it inserts or updates is decided inside createOrUpdateNote. The connection is closed
     * before the id the adapter reports is returned.
     */
    public static long saveNote(Context context, Note note) {
        NotesDbAdapter adapter = new NotesDbAdapter(context);
        adapter.openWritable();
        long noteId = adapter.createOrUpdateNote(note);
        adapter.close();
        return noteId;
    }

    /**
     * Returns null when no row matches the id; otherwise only the first row is turned into a Note.
     * Columns are read by position (0 id, 1 serial, 2 text, 3 user, 4 relation, 5 date, 6 to 8
     * latitude, longitude and altitude, 9 synced, 10 relation type), so this order must match the
     * query behind fetchNoteById.
     */
    public static Note getNoteById(Context context, long noteId) {
        Note note = null;
        NotesDbAdapter adapter = new NotesDbAdapter(context);
        adapter.openReadable();
        Cursor c = adapter.fetchNoteById(noteId);
        if (c.moveToFirst()) {
            String weighbillNumber;
            String user;
            String relation;
            String noteText;
            GregorianCalendar date;
            double latitude;
            double longitude;
            double altitude;
            boolean synced;
            int relationType;
            int dbId;
            dbId = c.getInt(0);
            weighbillNumber = c.getString(1);
            noteText = c.getString(2);
            user = c.getString(3);
            relation = c.getString(4);
            date = DateTimeUtils.dateFromString(c.getString(5));
            latitude = c.getDouble(6);
            longitude = c.getDouble(7);
            altitude = c.getDouble(8);
            // The sync flag is stored as an integer and only 1 reads as true, so 0 or any other
            // value gives an unsynced note.
            synced = (c.getInt(9) == 1);
            relationType = c.getInt(10);

            // The constructor takes only the core fields, so user, sync state, relation and
            // database id are set afterwards. The database id is what updateSyncStateForNote later
            // uses to find the row.
            note = new Note(noteText, weighbillNumber, latitude, longitude, altitude, date, relationType);
            note.setUser(user);
            note.setSynced(synced);
            note.setRelation(relation);
            note.setDbId(dbId);
        }
        c.close();
        adapter.close();

        return note;
    }

    /**
     * Replaces the weighbill serial stored on the note row with the given id, using its own
     * connection that is closed before returning.
     */
    public static void updateWeighbillSerialForNote(Context context, String newSerial, long noteId) {
        NotesDbAdapter adapter = new NotesDbAdapter(context);
        adapter.openReadable();
        adapter.updateWeighbillSerialForNote(noteId, newSerial);
        adapter.close();
    }

    /**
     * Reads every row the serial query returns, with the same column layout as getNoteById, and
     * returns them sorted by Note's natural ordering. An unknown serial gives an empty list,
     * because moveToFirst on an empty cursor leaves isAfterLast true and the loop never runs.
     */
    public static ArrayList<Note> getAllNotesForWeighbill(Context context, String weighbillNumber) {
        ArrayList<Note> notes = new ArrayList<Note>();
        NotesDbAdapter adapter = new NotesDbAdapter(context);
        adapter.openReadable();
        Cursor c = adapter.fetchNotesByWeighbillSerial(weighbillNumber);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String user;
            String noteText;
            String relation;
            GregorianCalendar date;
            double latitude;
            double longitude;
            double altitude;
            boolean synced;
            int relationType;
            int dbId;
            dbId = c.getInt(0);
            // The parameter variable is reused to hold each row's own serial column.
            weighbillNumber = c.getString(1);
            noteText = c.getString(2);
            user = c.getString(3);
            relation = c.getString(4);
            date = DateTimeUtils.dateFromString(c.getString(5));
            latitude = c.getDouble(6);
            longitude = c.getDouble(7);
            altitude = c.getDouble(8);
            synced = (c.getInt(9) == 1);
            relationType = c.getInt(10);

            Note note = new Note(noteText, weighbillNumber, latitude, longitude, altitude, date, relationType);
            note.setUser(user);
            note.setSynced(synced);
            note.setRelation(relation);
            note.setDbId(dbId);

            notes.add(note);

            c.moveToNext();
        }
        c.close();
        adapter.close();

        Collections.sort(notes);

        return notes;
    }

    /**
     * Builds the request body from the note's serial, text and coordinates and posts it without
     * waiting for the answer. The database is touched only later, in the success callback.
     */
    public static void sendNote(final Context context, final Note note) {
        //Transform note to JSONObject
        JSONObject data = new JSONObject();
        try {
            data.put("waybill_serial", note.getWeighbillSerial());
            data.put("message", note.getNoteText());
            data.put("latitude", note.getLatitude());
            data.put("longitude", note.getLongitude());
            data.put("altitude", note.getAltitude());
        } catch (JSONException e) {
            Log.d(TAG, "sendNote: Exception while creating JSON contents", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        //Send request
        AMv3HttpClient.getInstance(context).post("waybill/add_note", null, data, null,
                new GripV3HttpClient.GripV3HttpRequestListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // Runs once the server accepts the note and marks the row with the note's
                        // database id as synced.
                        updateSyncStateForNote(context, note, true);
                    }

                    @Override
                    public void onError(com.lanribex.grip.models.Error.ErrorType type, int responseCode, String error) {
                        //Errors are ignored; the note stays unsynced
                    }
                });
    }

    /**
     * Applies the same row mapping to the rows fetchUnsyncedNotes returns and sorts them by Note's
     * natural ordering. When no rows come back it returns an empty list.
     */
    public static ArrayList<Note> getAllUnsyncedNotes(Context context) {
        ArrayList<Note> notes = new ArrayList<Note>();
        NotesDbAdapter adapter = new NotesDbAdapter(context);
        adapter.openReadable();
        Cursor c = adapter.fetchUnsyncedNotes();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String weighbillSerial;
            String user;
            String noteText;
            String relation;
            GregorianCalendar date;
            double latitude;
            double longitude;
            double altitude;
            boolean synced;
            int relationType;
            int dbId;
            dbId = c.getInt(0);
            weighbillSerial = c.getString(1);
            noteText = c.getString(2);
            user = c.getString(3);
            relation = c.getString(4);
            date = DateTimeUtils.dateFromString(c.getString(5));
            latitude = c.getDouble(6);
            longitude = c.getDouble(7);
            altitude = c.getDouble(8);
            synced = (c.getInt(9) == 1);
            relationType = c.getInt(10);

            Note note = new Note(noteText, weighbillSerial, latitude, longitude, altitude, date, relationType);
            note.setUser(user);
            note.setSynced(synced);
            note.setRelation(relation);
            note.setDbId(dbId);

            notes.add(note);

            c.moveToNext();
        }
        c.close();
        adapter.close();

        Collections.sort(notes);

        return notes;
    }

    /**
     * Writes the sync flag for the row found by the note's database id, through a connection
     * opened and closed here. sendNote calls it from its success callback.
     */
    public static void updateSyncStateForNote(Context context, Note note, boolean synced) {
        NotesDbAdapter notesDbAdapter = new NotesDbAdapter(context);
        notesDbAdapter.openReadable();
        notesDbAdapter.updateSyncStateForNote(note.getDbId(), synced);
        notesDbAdapter.close();
    }
}
