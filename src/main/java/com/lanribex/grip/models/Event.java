/*
 * Models one logged vehicle activity (a numeric type code, start and optional end time, optional
 * coordinate and several text fields) and converts it between an Android Bundle, a JSONObject kept
 * in SharedPreferences and a database row read through EventsDbAdapter. Constructors fill unknown
 * ids with -1 and unset strings with "", and the Bundle and JSON constructors read the same keys
 * that toBundle and toJson write. syncEvents reads all unsynced rows, groups them by period id and
 * calls sendEvents once per group. sendEvents posts one request per period and, on success,
 * matches each reply entry to an event by local id to store the server id and mark the row synced.
 * A single "current" event is kept under one preferences key: saveInPreferences writes it, load
 * reads it and clearPreferences blanks it.
 */
package com.lanribex.grip.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.Log;
import com.lanribex.grip.network.AMv3HttpClient;
import com.lanribex.grip.network.GripV3HttpClient;
import com.lanribex.grip.persistence.EventsDbAdapter;
import com.lanribex.library.DateTimeUtils;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    /**
     * The integer codes are what toBundle, toJson and sendEvents write, and fromValue turns them
     * back into constants.
     */
    public enum EventType {
        registerVehicle(1),
        unregisterVehicle(2),
        startMoving(3),
        stopMoving(4),
        loading(5),
        unloading(6),
        rest(7);

        private int mValue;

        EventType (int value) {
            mValue = value;
        }

        public int getValue () { return mValue; }

        /**
         * Any code outside 1 to 7 returns null instead of throwing, so a Bundle or JSON holding an
         * unknown code yields an Event with a null type.
         */
        public static EventType fromValue(int value) {

            switch (value) {
                case 1:
                    return EventType.registerVehicle;
                case 2:
                    return EventType.unregisterVehicle;
                case 3:
                    return EventType.startMoving;
                case 4:
                    return EventType.stopMoving;
                case 5:
                    return EventType.loading;
                case 6:
                    return EventType.unloading;
                case 7:
                    return EventType.rest;
                default:
                    return null;
            }
        }
    }

    /**
     * Stays -1 until assigned elsewhere; sendEvents sends it as "refId" and onSuccess matches the
     * server's "refid" against it.
     */
    private int mLocalId;
    /**
     * Stays -1 until the server answers; only onSuccess in sendEvents sets it, and while it is -1
     * the upload leaves out "id".
     */
    private int mEventId;
    /**
     * Key for grouping in syncEvents and sent as "workperiodId", so every event in one request
     * shares this value.
     */
    private int mPeriodId;
    /**
     * -1 means no subject; the upload then leaves out "subjectId".
     */
    private int mSubjectId;
    private EventType mType;
    private GregorianCalendar mStartDate;
    /**
     * Null while the activity is still open, in which case getDurationMillis returns 0 and toJson
     * leaves the key out.
     */
    private GregorianCalendar mEndDate;
    /**
     * Null when no position was given; the Bundle form marks this with the "hasmCoordinate" flag.
     */
    private Coordinate mCoordinate;
    private String mDetails;
    private String mWaybillSerial;
    private String mWeighingSerial;
    /**
     * Defaults to -1, but unlike the ids above it is always sent as is, -1 included.
     */
    private int mEstimatedWeightId;
    private String mNote;
    /**
     * Only setNote clears this flag; the other setters change data without clearing it.
     */
    private boolean mSynced;

    /**
     * Stores the given calendars and coordinate by reference, so later changes by the caller to
     * those objects show up in this event.
     */
    public Event (int localId, int eventId, int periodId, int subjectId, EventType type, GregorianCalendar startDate, GregorianCalendar endDate, Coordinate coordinate, String details, String waybillSerial, String weighingSerial, int estimatedWeightId, String note, boolean synced) {
        mLocalId = localId;
        mEventId = eventId;
        mPeriodId = periodId;
        mSubjectId = subjectId;
        mType = type;
        mStartDate = startDate;
        mEndDate = endDate;
        mCoordinate = coordinate;
        mDetails = details;
        mWaybillSerial = waybillSerial;
        mWeighingSerial = weighingSerial;
        mEstimatedWeightId = estimatedWeightId;
        mNote = note;
        mSynced = synced;
    }

    /**
     * Each convenience constructor delegates to the full one with -1 for local id, event id and
     * estimated weight, "" for weighing serial and note, and synced false; an omitted end date or
     * coordinate becomes null.
     */
    public Event (int periodId, EventType type, GregorianCalendar startDate, GregorianCalendar endDate, Coordinate coordinate, String details) {
        this(-1, -1, periodId, -1, type, startDate, endDate, coordinate, details, "", "", -1, "", false);
    }

    public Event (int periodId, EventType type, GregorianCalendar startDate, Coordinate coordinate, String details) {
        this(-1, -1, periodId, -1, type, startDate, null, coordinate, details, "", "", -1, "", false);
    }

    public Event (int periodId, EventType type, GregorianCalendar startDate, GregorianCalendar endDate, String details) {
        this(-1, -1, periodId, -1, type, startDate, endDate, null, details, "", "", -1, "", false);
    }

    public Event (int periodId, EventType type, GregorianCalendar startDate, String details) {
        this(-1, -1, periodId, -1, type, startDate, null, null, details, "", "", -1, "", false);
    }

    /**
     * Same pattern as above, but the caller supplies the subject id instead of -1.
     */
    public Event (int periodId, int subjectId, EventType type, GregorianCalendar startDate, GregorianCalendar endDate, Coordinate coordinate, String details) {
        this(-1, -1, periodId, subjectId, type, startDate, endDate, coordinate, details, "", "", -1, "", false);
    }

    public Event (int periodId, int subjectId, EventType type, GregorianCalendar startDate, Coordinate coordinate, String details) {
        this(-1, -1, periodId, subjectId, type, startDate, null, coordinate, details, "", "", -1, "", false);
    }

    public Event (int periodId, int subjectId, EventType type, GregorianCalendar startDate, GregorianCalendar endDate, String details) {
        this(-1, -1, periodId, subjectId, type, startDate, endDate, null, details, "", "", -1, "", false);
    }

    public Event (int periodId, int subjectId, EventType type, GregorianCalendar startDate, String details) {
        this(-1, -1, periodId, subjectId, type, startDate, null, null, details, "", "", -1, "", false);
    }

    /**
     * These variants also take a waybill serial; the remaining defaults match those above.
     */
    public Event (int periodId, EventType type, GregorianCalendar startDate, GregorianCalendar endDate, Coordinate coordinate, String details, String waybillSerial) {
        this(-1, -1, periodId, -1, type, startDate, endDate, coordinate, details, waybillSerial, "", -1, "", false);
    }

    public Event (int periodId, EventType type, GregorianCalendar startDate, Coordinate coordinate, String details, String waybillSerial) {
        this(-1, -1, periodId, -1, type, startDate, null, coordinate, details, waybillSerial, "", -1, "", false);
    }

    public Event (int periodId, EventType type, GregorianCalendar startDate, GregorianCalendar endDate, String details, String waybillSerial) {
        this(-1, -1, periodId, -1, type, startDate, endDate, null, details, waybillSerial, "", -1, "", false);
    }

    public Event (int periodId, EventType type, GregorianCalendar startDate, String details, String waybillSerial) {
        this(-1, -1, periodId, -1, type, startDate, null, null, details, waybillSerial, "", -1, "", false);
    }

    public Event (int periodId, int subjectId, EventType type, GregorianCalendar startDate, GregorianCalendar endDate, Coordinate coordinate, String details, String waybillSerial) {
        this(-1, -1, periodId, subjectId, type, startDate, endDate, coordinate, details, waybillSerial, "", -1, "", false);
    }

    public Event (int periodId, int subjectId, EventType type, GregorianCalendar startDate, Coordinate coordinate, String details, String waybillSerial) {
        this(-1, -1, periodId, subjectId, type, startDate, null, coordinate, details, waybillSerial, "", -1, "", false);
    }

    public Event (int periodId, int subjectId, EventType type, GregorianCalendar startDate, GregorianCalendar endDate, String details, String waybillSerial) {
        this(-1, -1, periodId, subjectId, type, startDate, endDate, null, details, waybillSerial, "", -1, "", false);
    }

    public Event (int periodId, int subjectId, EventType type, GregorianCalendar startDate, String details, String waybillSerial) {
        this(-1, -1, periodId, subjectId, type, startDate, null, null, details, waybillSerial, "", -1, "", false);
    }

    /**
     * Reads the keys written by toBundle; a missing type code falls back to 7, so an empty Bundle
     * gives a rest event.
     */
    public Event (Bundle bundle) {
        mLocalId = bundle.getInt("mLocalId", -1);
        mEventId = bundle.getInt("mEventId", -1);
        mPeriodId = bundle.getInt("mPeriodId", -1);
        mSubjectId = bundle.getInt("mSubjectId", -1);
        mType = EventType.fromValue(bundle.getInt("mType", 7)); //7 == EventType.rest

        // getLong returns 0 when the key is missing, so the start then becomes the Unix epoch
        // rather than null.
        long startMillis = bundle.getLong("mStartDate");
        mStartDate = new GregorianCalendar();
        mStartDate.setTimeInMillis(startMillis);

        // The flag decides, not the "mEndDate" value, because toBundle still stores a placeholder
        // of -1 when there is no end date.
        if (bundle.getBoolean("hasmEndDate", false)) {
            long endMillis = bundle.getLong("mEndDate");
            mEndDate = new GregorianCalendar();
            mEndDate.setTimeInMillis(endMillis);
        } else {
            mEndDate = null;
        }

        // Likewise toBundle stores an empty Bundle when there is no coordinate, so only the flag
        // shows whether one exists.
        if (bundle.getBoolean("hasmCoordinate", false)) {
            mCoordinate = new Coordinate(bundle.getBundle("mCoordinate"));
        } else {
            mCoordinate = null;
        }

        mDetails = bundle.getString("mDetails", "");
        mWaybillSerial = bundle.getString("mWaybillSerial", "");
        mWeighingSerial = bundle.getString("mWeighingSerial", "");
        mEstimatedWeightId = bundle.getInt("mEstimatedWeightId", -1);
        mNote = bundle.getString("mNote", "");
        mSynced = bundle.getBoolean("mSynced", false);
    }

    /**
     * Makes new calendars with the source's time zone and instant and copies the coordinate, so
     * changing one event's dates or position leaves the other alone; the source must have a
     * non-null start date.
     */
    public Event (Event event) {
        mLocalId = event.getLocalId();
        mEventId = event.getEventId();
        mPeriodId = event.getPeriodId();
        mSubjectId = event.getSubjectId();
        mType = event.getType();

        mStartDate = new GregorianCalendar(event.getStartDate().getTimeZone());
        mStartDate.setTimeInMillis(event.getStartDate().getTimeInMillis());

        if (event.getEndDate() != null) {
            mEndDate = new GregorianCalendar(event.getEndDate().getTimeZone());
            mEndDate.setTimeInMillis(event.getEndDate().getTimeInMillis());
        } else {
            mEndDate = null;
        }

        if (event.getCoordinate() != null) {
            mCoordinate = new Coordinate(event.getCoordinate());
        } else {
            mCoordinate = null;
        }
        
        mDetails = event.getDetails();
        mWaybillSerial = event.getWaybillSerial();
        mWeighingSerial = event.getWeighingSerial();
        mEstimatedWeightId = event.getEstimatedWeightId();
        mNote = event.getNote();
        mSynced = event.isSynced();
    }

    /**
     * Reverses toJson; since toJson leaves out null end dates and coordinates, key presence
     * decides them here. New calendars use the default time zone, so only the instant survives a
     * round trip, not the original zone.
     */
    public Event (JSONObject json) {
        mLocalId = json.optInt("mLocalId", -1);
        mEventId = json.optInt("mEventId", -1);
        mPeriodId = json.optInt("mPeriodId", -1);
        mSubjectId = json.optInt("mSubjectId", -1);
        mType = EventType.fromValue(json.optInt("mType", 7)); //7 == EventType.rest

        long startMillis = json.optLong("mStartDate");
        mStartDate = new GregorianCalendar();
        mStartDate.setTimeInMillis(startMillis);

        if (json.has("mEndDate")) {
            long endMillis = json.optLong("mEndDate");
            mEndDate = new GregorianCalendar();
            mEndDate.setTimeInMillis(endMillis);
        } else {
            mEndDate = null;
        }

        if (json.has("mCoordinate")) {
            // optJSONObject returns null when the value is not an object, for example a JSON null,
            // and the coordinate is then left null.
            JSONObject coordinate = json.optJSONObject("mCoordinate");
            if (coordinate != null) {
                mCoordinate = new Coordinate(coordinate);
            } else {
                mCoordinate = null;
            }
        } else {
            mCoordinate = null;
        }

        mDetails = json.optString("mDetails", "");
        mWaybillSerial = json.optString("mWaybillSerial", "");
        mWeighingSerial = json.optString("mWeighingSerial", "");
        mEstimatedWeightId = json.optInt("mEstimatedWeightId", -1);
        mNote = json.optString("mNote", "");
        mSynced = json.optBoolean("mSynced", false);
    }

    public int getLocalId () { return mLocalId; }
    public int getEventId () { return mEventId; }
    public int getPeriodId () { return mPeriodId; }
    public int getSubjectId () { return mSubjectId; }
    public EventType getType () { return mType; }
    public GregorianCalendar getStartDate () { return mStartDate; }
    public GregorianCalendar getEndDate () { return mEndDate; }
    public Coordinate getCoordinate () { return mCoordinate; }
    public String getDetails () { return mDetails; }
    public String getWaybillSerial () { return mWaybillSerial; }
    public String getWeighingSerial () { return mWeighingSerial; }
    public int getEstimatedWeightId () { return mEstimatedWeightId; }
    public String getNote () { return mNote; }
    public boolean isSynced () { return mSynced; }

    /**
     * Clearing the synced flag marks the event as needing upload again once it is written back to
     * the database.
     */
    public void setNote (String note) {
        mNote = note;
        mSynced = false;
    }

    public void setEndDate (GregorianCalendar endDate) {
        mEndDate = endDate;
    }

    public void setCoordinate (Coordinate coordinate) {
        mCoordinate = coordinate;
    }

    public void setWeighingSerial (String weighingSerial) {
        mWeighingSerial = weighingSerial;
    }

    public void setEstimatedWeightId (int estimatedWeightId) {
        mEstimatedWeightId = estimatedWeightId;
    }

    /**
     * Returns the span in milliseconds, for example a start at 10:00:00 and an end at 10:30:00
     * give 1,800,000; an open event returns 0.
     */
    public long getDurationMillis () {
        if (mStartDate != null && mEndDate != null) {
            return mEndDate.getTimeInMillis() - mStartDate.getTimeInMillis();
        }
        else {
            return (long)0;
        }
    }

    /**
     * Always writes both presence flags plus placeholder values so every key exists; needs a
     * non-null type and start date, which are read without checks.
     */
    public Bundle toBundle () {
        Bundle bundle = new Bundle();
        bundle.putInt("mLocalId", mLocalId);
        bundle.putInt("mEventId", mEventId);
        bundle.putInt("mPeriodId", mPeriodId);
        bundle.putInt("mSubjectId", mSubjectId);
        bundle.putInt("mType", mType.getValue());
        bundle.putLong("mStartDate", mStartDate.getTimeInMillis());
        if (mEndDate != null) {
            bundle.putBoolean("hasmEndDate", true);
            bundle.putLong("mEndDate", mEndDate.getTimeInMillis());
        } else {
            bundle.putBoolean("hasmEndDate", false);
            bundle.putLong("mEndDate", -1);
        }
        if (mCoordinate != null) {
            bundle.putBoolean("hasmCoordinate", true);
            bundle.putBundle("mCoordinate", mCoordinate.toBundle());
        } else {
            bundle.putBoolean("hasmCoordinate", false);
            bundle.putBundle("mCoordinate", new Bundle());
        }
        bundle.putString("mDetails", mDetails);
        bundle.putString("mWaybillSerial", mWaybillSerial);
        bundle.putString("mWeighingSerial", mWeighingSerial);
        bundle.putInt("mEstimatedWeightId", mEstimatedWeightId);
        bundle.putString("mNote", mNote);
        bundle.putBoolean("mSynced", mSynced);

        return bundle;
    }

    /**
     * Nulls are left out rather than written; if put fails, the exception is reported and the
     * object built so far is returned.
     */
    public JSONObject toJson () {
        JSONObject json = new JSONObject();

        try {
            json.put("mLocalId", mLocalId);
            json.put("mEventId", mEventId);
            json.put("mPeriodId", mPeriodId);
            json.put("mSubjectId", mSubjectId);
            json.put("mType", mType.getValue());
            json.put("mStartDate", mStartDate.getTimeInMillis());
            if (mEndDate != null)
                json.put("mEndDate", mEndDate.getTimeInMillis());
            if (mCoordinate != null)
                json.put("mCoordinate", mCoordinate.toJSONObject());
            json.put("mDetails", mDetails);
            json.put("mWaybillSerial", mWaybillSerial);
            json.put("mWeighingSerial", mWeighingSerial);
            json.put("mEstimatedWeightId", mEstimatedWeightId);
            json.put("mNote", mNote);
            json.put("mSynced", mSynced);
        } catch (JSONException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return json;
    }

    /**
     * Returns null when nothing is stored, when the value was blanked by clearPreferences, or when
     * the stored text is not valid JSON.
     */
    public static Event load (Context context) {
        // Mode 0 is Context.MODE_PRIVATE; the same file name and key are used by clearPreferences
        // and saveInPreferences.
        SharedPreferences preferences = context.getSharedPreferences("Grip.Event", 0);
        String jsonData = preferences.getString("currentEvent", "");
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject json = new JSONObject(jsonData);
                return new Event(json);
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        } else
            return null;
    }

    /**
     * Writes "" instead of removing the key, which load treats the same as no saved event.
     */
    public static void clearPreferences (Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Grip.Event", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("currentEvent", "");
        editor.apply();
    }

    /**
     * Overwrites the one stored slot, so only the last saved event can be loaded; apply writes
     * asynchronously.
     */
    public void saveInPreferences (Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Grip.Event", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("currentEvent", this.toJson().toString());
        editor.apply();
    }

    /**
     * Rows are read and grouped first, and the database is closed before any network request
     * starts.
     */
    public static void syncEvents (final Context context) {
        final Map<Integer, Set<Event>> eventsByPeriodId = new HashMap<>();

        EventsDbAdapter eventsDb = new EventsDbAdapter(context);
        eventsDb.openReadable();
        Cursor cursor = eventsDb.fetchUnSyncedEvents();
        // moveToFirst returns false on an empty result, so no event is read and no request is
        // sent.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Event event = EventsDbAdapter.getEventFromCursor(context, cursor);
                // Event does not override equals or hashCode, so the HashSet compares by identity
                // and each row read stays a separate entry.
                if (eventsByPeriodId.containsKey(event.getPeriodId())) {
                    eventsByPeriodId.get(event.getPeriodId()).add(event);
                } else {
                    Set<Event> set = new HashSet<>();
                    set.add(event);
                    eventsByPeriodId.put(event.getPeriodId(), set);
                }

                cursor.moveToNext();
            }
        }
        cursor.close();
        eventsDb.close();

        // One request per distinct period id; rows from periods 4, 4 and 9 lead to two calls, one
        // with two events and one with one.
        for (Map.Entry<Integer, Set<Event>> entry : eventsByPeriodId.entrySet()) {
            sendEvents(context, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Builds a body of the form workperiodId plus an events array, using server field names rather
     * than the m-prefixed keys of toJson.
     */
    private static void sendEvents (final Context context, final int periodId, final Set<Event> events) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("workperiodId", periodId);

            JSONArray eventsData = new JSONArray();
            for (Event e : events) {
                JSONObject event = new JSONObject();
                // A -1 id means the server has not assigned one yet, so the key is left out.
                if (e.getEventId() != -1)
                    event.put("id", e.getEventId());
                // Always sent so the reply's "refid" can be mapped back to this event.
                event.put("refId", e.getLocalId());
                if (e.getSubjectId() != -1)
                    event.put("subjectId", e.getSubjectId());
                event.put("type", e.getType().getValue());
                // Dates are sent as ISO 8601 strings with a time zone, not as the millisecond
                // values used by toJson and toBundle.
                event.put("start", DateTimeUtils.ISO8601StringWithTimezoneFromDate(e.getStartDate()));
                if (e.getEndDate() != null)
                    event.put("end", DateTimeUtils.ISO8601StringWithTimezoneFromDate(e.getEndDate()));
                if (e.getCoordinate() != null)
                    event.put("location", e.getCoordinate().toJSONObject());
                event.put("details", e.getDetails());
                event.put("waybill_serial", e.getWaybillSerial());
                event.put("weighing_serial", e.getWeighingSerial());
                // Sent even when -1, unlike the id and subject id above.
                event.put("estimated_weight_id", e.getEstimatedWeightId());
                event.put("note", e.getNote());

                eventsData.put(event);
            }
            jsonData.put("events", eventsData);
        } catch (JSONException e) {
            // On a JSON error the request is still posted with whatever was built before the
            // failure.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        AMv3HttpClient httpClient = AMv3HttpClient.getInstance(context);
        // The reply is handled asynchronously; until onSuccess runs, the rows stay unsynced in the
        // database.
        httpClient.post("workperiod/logevents", null, jsonData, null, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Each entry in "data" is matched to an event by local id with a linear scan that
                // stops at the first match; entries with no match are skipped. A JSON error stops
                // processing, but earlier entries stay synced, and the database is closed in
                // finally.
                EventsDbAdapter eventsDb = new EventsDbAdapter(context);
                try {
                    eventsDb.openWritable();
                    JSONArray responseData = response.getJSONArray("data");
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject data = responseData.getJSONObject(i);
                        int refId = data.getInt("refid");
                        int eventId = data.getInt("id");

                        for (Event e : events) {
                            if (e.getLocalId() == refId) {
                                // Set directly because there is no setter; eventSynced then gets
                                // the event carrying the server id.
                                e.mEventId = eventId;
                                eventsDb.eventSynced(e);
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    eventsDb.close();
                }
            }

            @Override
            public void onError(Error.ErrorType errorType, int errorCode, String errorMessage) {
                Log.d("Event", "Error while sending events (" + errorType.name() + ")");
            }
        });
    }
}
