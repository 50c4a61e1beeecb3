/*
 * Models a work period, the span between clocking in and clocking out, and carries the static
 * operations that start, end, load and prune periods. Starting and ending post a client-side
 * timestamp to the server through AMv3HttpClient. On success they write the period to the local
 * WorkPeriodsDbAdapter table and record the open period's server id in PreferencesHelper, or reset
 * that id to -1 when the period ends. Loading takes two passes: retrieveAllWorkPeriods reads bare
 * periods, then retrieveEventsForPeriods returns copies with their events attached from
 * EventsDbAdapter. cleanWorkHistory deletes periods past a lookback window together with their
 * events.
 */
package com.lanribex.grip.models;

import android.content.Context;
import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.network.AMv3HttpClient;
import com.lanribex.grip.network.GripV3HttpClient;
import com.lanribex.grip.persistence.EventsDbAdapter;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.persistence.WorkPeriodsDbAdapter;
import com.lanribex.library.DateTimeUtils;
import com.lanribex.library.TBV3ErrorMessageParser;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a work the itinerary of a User 'clocking-in' for work and 'clocking-out'.
 */
public class WorkPeriod {
    /**
     * Row id in the local table; -1 when the period was built by the two-argument constructor.
     */
    private int mLocalId;
    /**
     * Server-issued id. This, not the local id, is what events are fetched by and what
     * PreferencesHelper stores as the current period.
     */
    private int mPeriodId;
    private GregorianCalendar mStartDate;
    /**
     * Null while the period is still open; getDurationMillis then measures up to the current time.
     */
    private GregorianCalendar mEndDate;
    /**
     * Empty unless the period was built by the copy constructor, which retrieveEventsForPeriods
     * uses to attach events.
     */
    private List<Event> mEvents;

    // region Constructors
    public WorkPeriod(int localId, int periodId, GregorianCalendar startDate,
               GregorianCalendar endDate) {
        this.mLocalId = localId;
        this.mPeriodId = periodId;
        this.mStartDate = startDate;
        this.mEndDate = endDate;
        this.mEvents = new ArrayList<>();
    }

    /**
     * Builds an open period with local id -1 and no end date, as startWorkPeriod does once the
     * server returns an id.
     */
    public WorkPeriod(int periodId, GregorianCalendar startDate) {
        this(-1, periodId, startDate, null);
    }

    /**
     * Copies the ids and dates of baseWP but stores the given events list itself, not a copy. The
     * calendar objects are shared with baseWP too, so changing one changes the other.
     */
    public WorkPeriod(WorkPeriod baseWP, List<Event> events) {
        this.mLocalId = baseWP.getLocalId();
        this.mPeriodId = baseWP.getPeriodId();
        this.mStartDate = baseWP.getStartDate();
        this.mEndDate = baseWP.getEndDate();
        this.mEvents = events;
    }
    // endregion

    public int getLocalId() {
        return mLocalId;
    }

    public int getPeriodId() {
        return mPeriodId;
    }

    public GregorianCalendar getStartDate() {
        return mStartDate;
    }

    public GregorianCalendar getEndDate() {
        return mEndDate;
    }

    public List<Event> getEvents() {
        return mEvents;
    }

    /**
     * Example: start 09:00 and end 17:30 give 30,600,000 ms. With no end date the same subtraction
     * uses the current time, so the value keeps growing on each call.
     */
    public long getDurationMillis() {
        if(this.mEndDate == null) {
            return new GregorianCalendar().getTimeInMillis() - this.mStartDate.getTimeInMillis();
        }
        else {
            return this.mEndDate.getTimeInMillis() - this.mStartDate.getTimeInMillis();
        }
    }

    // region Static Methods
    public static void startWorkPeriod(final Context context, final StartWorkPeriodListener listener) {
        // Taken before the request, so the stored start is the moment of the call rather than the
        // moment the server answered. The callback captures this same object and saves it locally.
        final GregorianCalendar startAt = new GregorianCalendar();
        JSONObject params = new JSONObject();
        try {
            params.put("start", DateTimeUtils.ISO8601StringWithTimezoneFromDate(startAt));
        }
        catch (JSONException exception) {
            // A failure to build the body is only reported; the request is still posted with
            // whatever params holds.
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        AMv3HttpClient.getInstance(context).post("workperiod/start", null, params, null, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A response without workperiodId throws here, before anything is saved, and
                    // the listener receives the JSON error instead.
                    int workPeriodId = response.getInt("workperiodId");
                    WorkPeriod workPeriod = new WorkPeriod(workPeriodId, startAt);

                    WorkPeriodsDbAdapter workPeriodsDbAdapter = new WorkPeriodsDbAdapter(context);
                    workPeriodsDbAdapter.openWritable();
                    workPeriodsDbAdapter.createOrUpdateWorkPeriod(workPeriod);
                    workPeriodsDbAdapter.close();
                    // Marks this period as the current open one; endWorkPeriod and
                    // cleanWorkHistory reset the marker to -1.
                    PreferencesHelper.getInstance().setWorkPeriodId(workPeriodId);

                    if (listener != null) {
                        listener.onSuccess(workPeriod);
                    }
                } catch (JSONException exception) {
                    if (listener != null) {
                        listener.onError(new Error(Error.ErrorType.JSONError, "G752", context.getResources().getString(R.string.start_day_error_json)));
                    }
                }
            }

            @Override
            public void onError(Error.ErrorType errorType, int errorCode, String errorReason) {
                String errorMessage;
                String error_code;
                // Maps the transport error to a message and a short code. Server errors keep the
                // server's number with an A prefix, so 409 becomes A409. The three network
                // failures share one code and message, and any other type falls to the default.
                switch(errorType) {
                    case ServerError:
                        errorMessage = TBV3ErrorMessageParser.getCustomAMErrorMessage(context, errorCode, errorReason);
                        error_code = "A" + errorCode;
                        break;
                    case JSONError:
                        errorMessage = context.getResources().getString(R.string.start_day_error_json);
                        error_code = "G752";
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        errorMessage = context.getResources().getString(R.string.request_error_io);
                        error_code = "G751";
                        break;
                    default:
                        errorMessage = context.getResources().getString(R.string.start_day_error_json);
                        error_code = "G753";
                        break;
                }

                Error error = new Error(errorType, error_code, errorMessage);
                Log.e(User.class.getName(), error.toString());

                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Closes the period with server id periodId. The local end date is written only after the
     * server accepts the update, so a failed request leaves the period open both locally and in
     * preferences.
     */
    public static void endWorkPeriod(final Context context, final int periodId, final EndWorkPeriodListener listener) {
        final GregorianCalendar endAt = new GregorianCalendar();
        JSONObject params = new JSONObject();
        try {
            params.put("workperiodId", periodId);
            params.put("end", DateTimeUtils.ISO8601StringWithTimezoneFromDate(endAt));
        }
        catch (JSONException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        AMv3HttpClient.getInstance(context).post("workperiod/update", null, params, null, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                WorkPeriodsDbAdapter workPeriodsDbAdapter = new WorkPeriodsDbAdapter(context);
                workPeriodsDbAdapter.openWritable();
                // Uses the endAt captured before the request, so the local row matches the value
                // sent in the body.
                workPeriodsDbAdapter.updateEndDateForWorkPeriod(periodId, endAt);
                workPeriodsDbAdapter.close();
                // Clears the current-period marker unconditionally, whether or not periodId was
                // the stored one.
                PreferencesHelper.getInstance().setWorkPeriodId(-1);

                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(Error.ErrorType errorType, int errorCode, String errorReason) {
                String errorMessage;
                String error_code;
                // Same mapping as in startWorkPeriod, with the stop-day message and its own codes.
                switch(errorType) {
                    case ServerError:
                        errorMessage = TBV3ErrorMessageParser.getCustomAMErrorMessage(context, errorCode, errorReason);
                        error_code = "A" + errorCode;
                        break;
                    case JSONError:
                        errorMessage = context.getResources().getString(R.string.stop_day_error_json);
                        error_code = "G762";
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        errorMessage = context.getResources().getString(R.string.request_error_io);
                        error_code = "G761";
                        break;
                    default:
                        errorMessage = context.getResources().getString(R.string.stop_day_error_json);
                        error_code = "G763";
                        break;
                }

                Error error = new Error(errorType, error_code, errorMessage);
                Log.e(User.class.getName(), error.toString());

                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Reads every stored period without its events. Any exception is reported to Crashlytics and
     * the periods read so far are returned, so callers may get an empty or partial list rather
     * than an error.
     */
    public static List<WorkPeriod> retrieveAllWorkPeriods(Context context) {
        List<WorkPeriod> workPeriods = new ArrayList<>();

        WorkPeriodsDbAdapter workPeriodsDbAdapter = new WorkPeriodsDbAdapter(context);
        // Set only after openReadable succeeds, so the finally block never closes an adapter that
        // failed to open.
        boolean closeDB = false;

        try {
            workPeriodsDbAdapter.openReadable();
            closeDB = true;

            // Fetch all WorkPeriods.
            Cursor workPeriodsDbCursor = workPeriodsDbAdapter.fetchAllWorkPeriods();
            if (workPeriodsDbCursor.moveToFirst()) {
                while (!workPeriodsDbCursor.isAfterLast()) {
                    // Column positions follow fetchAllWorkPeriods: local id, server id, then start
                    // and end dates as strings.
                    int workPeriodLocalId = workPeriodsDbCursor.getInt(0);
                    int workPeriodId = workPeriodsDbCursor.getInt(1);
                    String workPeriodStartDateString = workPeriodsDbCursor.getString(2);
                    GregorianCalendar workPeriodStartDate = DateTimeUtils.dateFromString(workPeriodStartDateString);
                    String workPeriodEndDateString = workPeriodsDbCursor.getString(3);
                    GregorianCalendar workPeriodEndDate = DateTimeUtils.dateFromString(workPeriodEndDateString);

                    workPeriods.add(new WorkPeriod(workPeriodLocalId, workPeriodId, workPeriodStartDate, workPeriodEndDate));

                    workPeriodsDbCursor.moveToNext();
                }
            }
            workPeriodsDbCursor.close();
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        } finally {
            if (closeDB) {
                workPeriodsDbAdapter.close();
            }
        }

        return workPeriods;
    }

    /**
     * Returns new WorkPeriod objects in the same order as periods, each holding the events for its
     * server id, and leaves the input objects untouched. On an exception the result stops at the
     * last fully processed period.
     */
    public static List<WorkPeriod> retrieveEventsForPeriods(Context context, List<WorkPeriod> periods) {
        List<WorkPeriod> workPeriodsWithEvents = new ArrayList<>();

        EventsDbAdapter eventsDbAdapter = new EventsDbAdapter(context);
        boolean closeDB = false;

        try {
            eventsDbAdapter.openReadable();
            closeDB = true;

            // Fetch Events for each Work Period.
            for(WorkPeriod period : periods) {
                List<Event> eventsForPeriod = new ArrayList<>();

                // Events are matched on the server period id, not the local row id.
                Cursor eventsDbCursor = eventsDbAdapter.fetchEventsByPeriodId(period.getPeriodId());
                if (eventsDbCursor.moveToFirst()) {
                    while (!eventsDbCursor.isAfterLast()) {
                        int eventLocalId = eventsDbCursor.getInt(0);
                        int eventId = eventsDbCursor.getInt(1);
                        int userId = eventsDbCursor.getInt(2);
                        int workPeriodId = eventsDbCursor.getInt(3);
                        Event.EventType eventType = Event.EventType.fromValue(eventsDbCursor.getInt(4));
                        String startDateString = eventsDbCursor.getString(5);
                        GregorianCalendar startDate = DateTimeUtils.dateFromString(startDateString);
                        String endDateString = eventsDbCursor.getString(6);
                        GregorianCalendar endDate = DateTimeUtils.dateFromString(endDateString);
                        Double latitude = eventsDbCursor.getDouble(7);
                        Double longitude = eventsDbCursor.getDouble(8);
                        // -1000 marks a missing coordinate component
                        Coordinate coordinate = null;
                        if (latitude != -1000 && longitude != -1000) {
                            coordinate = new Coordinate(latitude, longitude);
                        }
                        String notes = eventsDbCursor.getString(9);
                        String source = eventsDbCursor.getString(10);
                        String reference = eventsDbCursor.getString(11);
                        int eventStatus = eventsDbCursor.getInt(12);
                        String label = eventsDbCursor.getString(13);
                        // The synced flag is stored as an integer, and only 1 counts as true.
                        boolean synced = eventsDbCursor.getInt(14) == 1;

                        eventsForPeriod.add(new Event(eventLocalId, eventId, userId, workPeriodId, eventType, startDate, endDate,
                                coordinate, notes, source, reference, eventStatus, label, synced));

                        eventsDbCursor.moveToNext();
                    }
                }
                eventsDbCursor.close();

                workPeriodsWithEvents.add(new WorkPeriod(period, eventsForPeriod));
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        } finally {
            if (closeDB) {
                eventsDbAdapter.close();
            }
        }

        return workPeriodsWithEvents;
    }

    /**
     * Uses a default window of 48 hours.
     */
    public static void cleanWorkHistory(Context context) {
        int lookbackHours = 48;
        cleanWorkHistory(context, lookbackHours);
    }

    /**
     * Removes every period that fetchWorkPeriodIdsOlderThan(lookbackHours) returns, along with its
     * events. Unlike the retrieve methods it has no try block, so database errors reach the
     * caller.
     */
    public static void cleanWorkHistory(Context context, int lookbackHours) {
        WorkPeriodsDbAdapter workPeriodsDbAdapter = new WorkPeriodsDbAdapter(context);

        workPeriodsDbAdapter.openReadable();
        ArrayList<Integer> deleteWorkPeriodIds = new ArrayList<>();

        Cursor workPeriodsCursor = workPeriodsDbAdapter.fetchWorkPeriodIdsOlderThan(lookbackHours);
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs and both delete calls get an empty list.
        workPeriodsCursor.moveToFirst();

        while (!workPeriodsCursor.isAfterLast()) {
            // Collects column 1, the id that the following steps compare with the preferences
            // value and pass to both delete calls.
            deleteWorkPeriodIds.add(workPeriodsCursor.getInt(1));
            workPeriodsCursor.moveToNext();
        }
        workPeriodsCursor.close();
        workPeriodsDbAdapter.close();

        // If the current work period is older than lookbackHours, remove its id
        if (deleteWorkPeriodIds.contains(PreferencesHelper.getInstance().getWorkPeriodId())) {
            PreferencesHelper.getInstance().setWorkPeriodId(-1);
        }

        // Delete all associated events and then work periods
        EventsDbAdapter eventsDbAdapter = new EventsDbAdapter(context);
        eventsDbAdapter.openWritable();
        eventsDbAdapter.deleteEventsWithPeriodIds(deleteWorkPeriodIds);
        eventsDbAdapter.close();
        // The same adapter object is reopened, this time writable, after being closed above.
        workPeriodsDbAdapter.openWritable();
        workPeriodsDbAdapter.deleteWorkPeriodsWithIds(deleteWorkPeriodIds);
        workPeriodsDbAdapter.close();
    }
    // endregion

    // region Callback Interfaces
    public interface StartWorkPeriodListener {
        /**
         * Receives the newly created open period, already saved locally and marked as current.
         */
        void onSuccess(WorkPeriod workPeriod);
        void onError(Error error);
    }

    /**
     * Success carries no data; the local row already has its end date when this fires.
     */
    public interface EndWorkPeriodListener {
        void onSuccess();
        void onError(Error error);
    }
    // endregion
}
