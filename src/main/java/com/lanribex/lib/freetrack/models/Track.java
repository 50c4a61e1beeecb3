/*
 * Models a recorded GPS track and holds the static operations on tracks: local storage through the
 * track and GPS point database adapters, and three server requests (start, stop and position
 * upload). The server requests report their outcome only as broadcast intents. Each one builds a
 * JSON body, posts it through the shared FTHttpClient, and in its listener turns the response
 * status or the exception into a success or failure action, with an "error" text extra and a
 * "code" extra. All three enter a synchronized block on one static lock while they build and post.
 * The code in this class only ever raises the stored current-track status: start raises it to
 * CREATED and stop raises it to FINISHED.
 */
package com.lanribex.lib.freetrack.models;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;

import com.lanribex.lib.freetrack.R;
import com.lanribex.lib.freetrack.libs.DateTimeUtils;
import com.lanribex.lib.freetrack.libs.ErrorMessageBuilder;
import com.lanribex.lib.freetrack.network.FTHttpClient;
import com.lanribex.lib.freetrack.persistence.GpsPointsDbAdapter;
import com.lanribex.lib.freetrack.persistence.PreferencesHelper;
import com.lanribex.lib.freetrack.persistence.TracksDbAdapter;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks compare by start date, so sorting a list puts the earliest start first; compareTo calls
 * compareTo on this track's start date with the other's, so both tracks need a non-null start
 * date.
 */
public class Track implements Comparable<Track>
{
    /**
     * Track status values kept through PreferencesHelper; the server callbacks compare them with
     * "<", so their numeric order decides whether a reply may raise the stored status.
     */
    public static final int UNKNOWN = 0;
    public static final int STARTED = 1;
    public static final int CREATED = 2;
    public static final int STOPPED = 4;
    public static final int FINISHED = 5;
    /**
     * One monitor for the whole process, taken by startTrack, stopTrack and sendGpsPoints around
     * building and posting their request.
     */
    private static Object sTrackLock = new Object();

    /**
     * Database row id, filled in only by the loaders below from column 0; a newly constructed
     * track keeps the int default of 0.
     */
    private int id;
    private String trackUUID;
    private GregorianCalendar startDate;
    private GregorianCalendar stopDate;
    private ArrayList<GpsPoint> gpsPoints;
    private boolean createdServer;
    private boolean finishedServer;

    /**
     * Begins with an empty point list and a fresh random UUID; the loaders overwrite that UUID
     * with the stored one right after construction.
     */
    public Track(GregorianCalendar startDate)
    {
        super();
        this.startDate = startDate;
        gpsPoints = new ArrayList<GpsPoint>();
        trackUUID = this.createUUID();
    }

    public GregorianCalendar getStartDate()
    {
        return startDate;
    }

    public void setStartDate(GregorianCalendar startDate)
    {
        this.startDate = startDate;
    }

    public GregorianCalendar getStopDate()
    {
        return stopDate;
    }

    public void setStopDate(GregorianCalendar stopDate)
    {
        this.stopDate = stopDate;
    }

    public String getTrackUUID()
    {
        return trackUUID;
    }

    public void setTrackUUID(String trackUUID)
    {
        this.trackUUID = trackUUID;
    }

    /**
     * Returns the internal list itself, not a copy, so a caller that adds to it changes this
     * track.
     */
    public ArrayList<GpsPoint> getGpsPoints()
    {
        return gpsPoints;
    }

    public void setGpsPoints(ArrayList<GpsPoint> gpsPoints)
    {
        this.gpsPoints = gpsPoints;
    }

    public void addGpsPoint(GpsPoint gpsPoint)
    {
        gpsPoints.add(gpsPoint);
    }

    // Ordering of tracks should reflect their ascending start date order.
    @Override
    public int compareTo(Track another)
    {
        // A negative result means this track started earlier; equal start instants give 0.
        return this.getStartDate().compareTo(another.getStartDate());
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * Produces a random UUID in the canonical 36-character hyphenated form.
     */
    public static String createUUID()
    {
        return UUID.randomUUID().toString();
    }

    // Is true when the start of this track has been sent to the server.
    public boolean isCreatedServer()
    {
        return createdServer;
    }

    // Is true when the end of this track has been sent to the server.
    public boolean isFinishedServer()
    {
        return finishedServer;
    }

    public void setCreatedServer(boolean serverCreated)
    {
        this.createdServer = serverCreated;
    }

    public void setFinishedServer(boolean serverFinished)
    {
        this.finishedServer = serverFinished;
    }

    /**
     * Synchronizing on this object elsewhere serializes that code with the three server calls in
     * this class.
     */
    public static Object getTrackLock()
    {
        return sTrackLock;
    }

    // --------------------------------------------------------------------------------
    // STATIC METHODS THAT WORK ON A TRACK
    // --------------------------------------------------------------------------------

    public static void saveTrack(Context context, Track track)
    {
        // Each call opens its own writable adapter, inserts the track and closes the adapter
        // again.
        TracksDbAdapter tracksDbAdapter = new TracksDbAdapter(context);
        tracksDbAdapter.openWritable();
        tracksDbAdapter.createTrack(track);
        tracksDbAdapter.close();
    }

    /**
     * Changes only the local row; the server learns the stop date through stopTrack, which
     * finishAbortedTrack calls right after this.
     */
    public static void updateStopDateForTrack(Context context, String trackUUID, GregorianCalendar stopDate)
    {
        TracksDbAdapter tracksDbAdapter = new TracksDbAdapter(context);
        tracksDbAdapter.openWritable();
        tracksDbAdapter.updateStopdateForTrack(trackUUID, stopDate);
        tracksDbAdapter.close();
    }

    /**
     * Deletes the track row first and then its GPS points by the same UUID, each step through its
     * own writable adapter.
     */
    public static void deleteTrack(Context context, String trackUUID)
    {
        TracksDbAdapter tracksDbAdapter = new TracksDbAdapter(context);
        tracksDbAdapter.openWritable();
        tracksDbAdapter.deleteTrack(trackUUID);
        tracksDbAdapter.close();

        GpsPointsDbAdapter gpsPointsDbAdapter = new GpsPointsDbAdapter(context);
        gpsPointsDbAdapter.openWritable();
        gpsPointsDbAdapter.deleteGpsPointsForTrack(trackUUID);
        gpsPointsDbAdapter.close();
    }

    // --------------------------------------------------------------------------------
    // METHODS THAT COMMUNICATE WITH THE SERVER
    // --------------------------------------------------------------------------------

    public static void startTrack(final Context context, final String trackUUID)
    {
        // Posts the track UUID to app/track/start/. The lock covers building the body and handing
        // it to the client; whether the listener runs inside that block depends on FTHttpClient.
        final Object lock = Track.getTrackLock();
        synchronized(lock)
        {
            final PreferencesHelper preferencesHelper = new PreferencesHelper(context);
            final Resources resources = context.getResources();

            JSONObject params = new JSONObject();
            try
            {
                // If put fails, the exception is only printed and the request is still posted with
                // whatever params holds.
                params.put("track", trackUUID);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            FTHttpClient ftHttpClient = FTHttpClient.getInstance(context);
            ftHttpClient.post("app/track/start/", params, new FTHttpClient.FTHttpRequestListener()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    // Starts as an intent with no action. Each reporting branch replaces it, and
                    // the finally block broadcasts whatever it holds at the end.
                    Intent broadcastIntent = new Intent();
                    try
                    {
                        // getString throws when "status" is missing, and the catch below reports
                        // that as FA302.
                        String requestStatus = response.getString("status");
                        switch(requestStatus)
                        {
                            case "OK":
                                // Raises the status only when it is lower, so a reply that arrives
                                // after the stored status has reached STOPPED (4) or FINISHED (5)
                                // leaves it there instead of dropping it to CREATED (2).
                                if (preferencesHelper.getCurrentTrackStatus() < Track.CREATED)
                                {
                                    preferencesHelper.setCurrentTrackStatus(Track.CREATED);
                                }
                                broadcastIntent = new Intent()
                                        .setAction("com.lanribex.lib.freetrack.trackstartsucceeded");
                                break;
                            case "ERROR":
                                // getInt throws when "code" is missing or not numeric, which lands
                                // in the catch and reports FA302.
                                int errorCode = response.getInt("code");
                                switch (errorCode)
                                {
                                    // For the three codes with their own cases, a dedicated
                                    // broadcast goes out here and broadcastIntent keeps its
                                    // initial value, which the finally block then sends.
                                    case 12007:

                                        // The user does not have a valid FreeTrack license.
                                        context.sendBroadcast(new Intent()
                                                .setAction("com.lanribex.lib.freetrack.licenseexpired"));
                                        break;

                                    case 11003:

                                        // The provided session key is incorrect.
                                        context.sendBroadcast(new Intent()
                                                .setAction("com.lanribex.lib.freetrack.sessioninvalid"));
                                        break;

                                    case 601:

                                        // The session is unknown to the server.
                                        context.sendBroadcast(new Intent()
                                                .setAction("com.lanribex.lib.freetrack.sessionunknown"));
                                        break;

                                    default:

                                        // Another error occurred. Show this message to the user.
                                        JSONObject messages = response.getJSONObject("messages");
                                        String errorMessage = messages.getString("en");
                                        broadcastIntent = new Intent()
                                                .setAction("com.lanribex.lib.freetrack.trackstartfailed");
                                        // The server's English text and the numeric code go
                                        // through ErrorMessageBuilder, and the code extra gets an
                                        // FW prefix; for example, code 42 becomes "FW42".
                                        broadcastIntent.putExtra("error", ErrorMessageBuilder.getCustomFTErrorMessage(context, errorCode, errorMessage));
                                        broadcastIntent.putExtra("code", "FW" + errorCode);
                                        break;
                                }
                                break;
                            // String switches are case-sensitive, so any status other than exactly
                            // "OK" or "ERROR", "ok" included, is reported as FA303.
                            default:
                                broadcastIntent = new Intent()
                                        .setAction("com.lanribex.lib.freetrack.trackstartfailed");
                                broadcastIntent.putExtra("error", resources.getString(R.string.start_track_error_json_msg));
                                broadcastIntent.putExtra("code", "FA303");
                                break;
                        }
                    }
                    catch (JSONException e)
                    {
                        broadcastIntent = new Intent()
                                .setAction("com.lanribex.lib.freetrack.trackstartfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.start_track_error_json_msg));
                        broadcastIntent.putExtra("code", "FA302");
                    }
                    finally
                    {
                        context.sendBroadcast(broadcastIntent);
                    }
                }

                @Override
                public void onError(Exception exception)
                {
                    Intent broadcastIntent = new Intent()
                            .setAction("com.lanribex.lib.freetrack.trackstartfailed");
                    // The timeout types are tested before IOException because both are IOException
                    // subclasses; with IOException first, every timeout would be reported as
                    // FA301.
                    if (exception instanceof ConnectTimeoutException)
                    {
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_connect_timeout_error_msg));
                        broadcastIntent.putExtra("code", "FA304");
                    }
                    else if (exception instanceof SocketTimeoutException)
                    {
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_socket_timeout_error_msg));
                        broadcastIntent.putExtra("code", "FA305");
                    }
                    else if (exception instanceof IOException)
                    {
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_error_io_msg));
                        broadcastIntent.putExtra("code", "FA301");
                    }
                    else
                    {
                        broadcastIntent.putExtra("error", resources.getString(R.string.start_track_error_json_msg));
                        broadcastIntent.putExtra("code", "FA302");
                    }
                    context.sendBroadcast(broadcastIntent);
                }
            });
        }
    }

    /**
     * Same flow as startTrack, but against app/track/stop/, with the stop actions and FA31x codes.
     * The stop date is optional in the body.
     */
    public static void stopTrack(final Context context, final String trackUUID, final GregorianCalendar stopDate)
    {
        final Object lock = Track.getTrackLock();
        synchronized(lock)
        {
            final PreferencesHelper preferencesHelper = new PreferencesHelper(context);
            final Resources resources = context.getResources();

            JSONObject params = new JSONObject();
            try
            {
                params.put("track", trackUUID);
                if (stopDate != null)
                {
                    // Sent as ISO 8601 text with its time zone via DateTimeUtils; when stopDate is
                    // null the key is left out and the body carries only the track UUID.
                    params.put("stopdate", DateTimeUtils.ISO8601StringWithTimezoneFromDate(stopDate));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            FTHttpClient ftHttpClient = FTHttpClient.getInstance(context);
            ftHttpClient.post("app/track/stop/", params, new FTHttpClient.FTHttpRequestListener()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    Intent broadcastIntent = new Intent();
                    try
                    {
                        String requestStatus = response.getString("status");
                        switch (requestStatus)
                        {
                            case "OK":
                                // FINISHED is the highest constant, so any lower stored value,
                                // such as CREATED (2) or STOPPED (4), becomes 5.
                                if (preferencesHelper.getCurrentTrackStatus() < Track.FINISHED)
                                {
                                    preferencesHelper.setCurrentTrackStatus(Track.FINISHED);
                                }
                                broadcastIntent = new Intent()
                                        .setAction("com.lanribex.lib.freetrack.trackstopsucceeded");
                                break;
                            case "ERROR":
                                // As in startTrack, a missing or non-numeric code falls through to
                                // the catch, here reported as FA312.
                                int errorCode = response.getInt("code");
                                switch (errorCode)
                                {
                                    case 12007:

                                        // The user does not have a valid FreeTrack license.
                                        context.sendBroadcast(new Intent()
                                                .setAction("com.lanribex.lib.freetrack.licenseexpired"));
                                        break;

                                    case 11003:

                                        // The provided session key is incorrect.
                                        context.sendBroadcast(new Intent()
                                                .setAction("com.lanribex.lib.freetrack.sessioninvalid"));
                                        break;

                                    case 601:

                                        // The session is unknown to the server.
                                        context.sendBroadcast(new Intent()
                                                .setAction("com.lanribex.lib.freetrack.sessionunknown"));
                                        break;

                                    default:

                                        // Another error occurred. Show this message to the user.
                                        JSONObject messages = response.getJSONObject("messages");
                                        String errorMessage = messages.getString("en");
                                        broadcastIntent = new Intent()
                                                .setAction("com.lanribex.lib.freetrack.trackstopfailed");
                                        broadcastIntent.putExtra("error", ErrorMessageBuilder.getCustomFTErrorMessage(context, errorCode, errorMessage));
                                        broadcastIntent.putExtra("code", "FW" + errorCode);
                                        break;
                                }
                                break;
                            // Any status other than exactly "OK" or "ERROR" is reported as FA313
                            // with the stop error text.
                            default:
                                broadcastIntent = new Intent()
                                        .setAction("com.lanribex.lib.freetrack.trackstopfailed");
                                broadcastIntent.putExtra("error", resources.getString(R.string.stop_track_error_json_msg));
                                broadcastIntent.putExtra("code", "FA313");
                                break;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        broadcastIntent = new Intent()
                                .setAction("com.lanribex.lib.freetrack.trackstopfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.stop_track_error_json_msg));
                        broadcastIntent.putExtra("code", "FA312");
                    }
                    finally
                    {
                        context.sendBroadcast(broadcastIntent);
                    }
                }

                @Override
                public void onError(Exception exception)
                {
                    Intent broadcastIntent = new Intent()
                            .setAction("com.lanribex.lib.freetrack.trackstopfailed");
                    // Same order of checks as in startTrack, with codes FA314, FA315 and FA311,
                    // and FA312 for anything that is not an IOException.
                    if (exception instanceof ConnectTimeoutException)
                    {
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_connect_timeout_error_msg));
                        broadcastIntent.putExtra("code", "FA314");
                    }
                    else if (exception instanceof SocketTimeoutException)
                    {
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_socket_timeout_error_msg));
                        broadcastIntent.putExtra("code", "FA315");
                    }
                    else if (exception instanceof IOException)
                    {
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_error_io_msg));
                        broadcastIntent.putExtra("code", "FA311");
                    }
                    else
                    {
                        broadcastIntent.putExtra("error", resources.getString(R.string.stop_track_error_json_msg));
                        broadcastIntent.putExtra("code", "FA312");
                    }
                    context.sendBroadcast(broadcastIntent);
                }
            });
        }
    }

    /**
     * Reads the first matching row by column position (0 id, 1 start date, 2 stop date, 3 UUID),
     * so it depends on the column order of the adapter's query. Returns null when no row matches,
     * and closes the cursor and the adapter on both paths.
     */
    public static Track getTrack(Context context, String trackUUID)
    {
        TracksDbAdapter tracksDbAdapter = new TracksDbAdapter(context);
        tracksDbAdapter.openReadable();
        Cursor cursor = tracksDbAdapter.fetchTrack(trackUUID);
        if (cursor.moveToFirst())
        {
            int id = cursor.getInt(0);
            GregorianCalendar startDate = DateTimeUtils.dateFromString(cursor.getString(1));
            GregorianCalendar stopDate = DateTimeUtils.dateFromString(cursor.getString(2));
            String trackUUIDReceived = cursor.getString(3);
            // The constructor's random UUID is replaced with the stored one on the next lines.
            Track track = new Track(startDate);
            track.setStopDate(stopDate);
            track.setTrackUUID(trackUUIDReceived);
            track.setId(id);
            cursor.close();
            tracksDbAdapter.close();
            return track;
        }
        cursor.close();
        tracksDbAdapter.close();
        return null;
    }

    /**
     * Closes out a track that was not stopped normally. The date in column 0 of the adapter's
     * last-point query becomes the stop date; it is written locally first and then sent to the
     * server. When the track has no points the cursor is empty, and nothing is updated or sent.
     */
    public static void finishAbortedTrack(Context context, String trackUUID)
    {
        GpsPointsDbAdapter gpsPointsDbAdapter = new GpsPointsDbAdapter(context);
        gpsPointsDbAdapter.openReadable();
        Cursor gpsPointCursor = gpsPointsDbAdapter.fetchLastGpsPointDateForTrack(trackUUID);
        if (gpsPointCursor.moveToFirst())
        {
            GregorianCalendar stopDate = DateTimeUtils.dateFromString(gpsPointCursor.getString(0));
            updateStopDateForTrack(context, trackUUID, stopDate);
            // stopTrack only queues the request, so this method returns before the server answers;
            // the result arrives as a trackstop broadcast.
            stopTrack(context, trackUUID, stopDate);
        }
        gpsPointCursor.close();
        gpsPointsDbAdapter.close();
    }

    /**
     * Collects the tracks returned for the value 48 into memory, closes the cursor and its
     * adapter, and only then deletes each track together with its GPS points. This way
     * deleteTrack's writable adapters are opened only after the readable cursor is closed.
     */
    public static void cleanUpTrackHistory(Context context)
    {
        ArrayList<Track> tracks = new ArrayList<Track>();
        TracksDbAdapter tracksDbAdapter = new TracksDbAdapter(context);
        tracksDbAdapter.openReadable();
        Cursor cursor = tracksDbAdapter.fetchTracksOlderThan(48);
        // On an empty cursor, isAfterLast is true right after moveToFirst, so the loop body never
        // runs and nothing is deleted.
        for (cursor.moveToFirst(); !cursor.isAfterLast() ; cursor.moveToNext())
        {
            int id = cursor.getInt(0);
            GregorianCalendar startDate = DateTimeUtils.dateFromString(cursor.getString(1));
            GregorianCalendar stopDate = DateTimeUtils.dateFromString(cursor.getString(2));
            String aTrackUUID = cursor.getString(3);
            Track track = new Track(startDate);
            track.setStopDate(stopDate);
            track.setTrackUUID(aTrackUUID);
            track.setId(id);
            tracks.add(track);
        }
        cursor.close();
        tracksDbAdapter.close();
        for (Track t : tracks)
        {
            deleteTrack(context, t.getTrackUUID());
        }
    }

    /**
     * Uploads positions not yet sent: for every track when trackUUID is null, otherwise for that
     * track only. Returns before any request or broadcast when there is nothing to send. On an OK
     * reply, exactly the list built here is marked as sent, so points recorded after the query
     * stay unsent for a later call.
     */
    public static void sendGpsPoints(final Context context, String trackUUID)
    {
        final Object lock = Track.getTrackLock();
        synchronized(lock)
        {
            final Resources resources = context.getResources();

            ArrayList<GpsPoint> gpsPoints;
            if (trackUUID == null)
            {
                gpsPoints = GpsPoint.getAllUnsentGpsPoints(context);
            }
            else
            {
                gpsPoints = GpsPoint.getUnsentGpsPointsForTrack(context, trackUUID);
            }

            if (gpsPoints.size() == 0)
            {
                return;
            }

            JSONObject params = new JSONObject();

            try
            {
                JSONArray gpsPointsJSON = new JSONArray();

                // DecimalFormat and DecimalFormatSymbols make sure that the numbers will be output with a period.
                // This is important since some languages use a comma for the decimal separator.
                DecimalFormat decimalFormat = new DecimalFormat("0.#");
                DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
                decimalFormatSymbols.setDecimalSeparator('.');
                decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);

                // Coordinates always get six decimals, so 52.1 becomes "52.100000". The "0.#"
                // pattern keeps at most one decimal for speed and altitude, so 3.46 becomes "3.5"
                // and 12.0 becomes "12". All of these values are sent as strings.
                DecimalFormat decimalFormatCoord = new DecimalFormat("0.000000");
                decimalFormatCoord.setDecimalFormatSymbols(decimalFormatSymbols);

                for (GpsPoint gpsPoint : gpsPoints)
                {
                    JSONObject gpsPointJSON = new JSONObject();
                    gpsPointJSON.put("segment", gpsPoint.getSegmentId());
                    // Point dates use the same ISO 8601 with time zone format as the stop date in
                    // stopTrack.
                    gpsPointJSON.put("date", DateTimeUtils.ISO8601StringWithTimezoneFromDate(gpsPoint.getDate()));
                    gpsPointJSON.put("lat", decimalFormatCoord.format(gpsPoint.getLatitude()));
                    gpsPointJSON.put("lng", decimalFormatCoord.format(gpsPoint.getLongitude()));
                    gpsPointJSON.put("speed", decimalFormat.format(gpsPoint.getSpeed()));
                    gpsPointJSON.put("altitude", decimalFormat.format(gpsPoint.getAltitude()));
                    // Accuracy and course are cast to int, which truncates toward zero, so 7.9
                    // becomes 7.
                    gpsPointJSON.put("accuracy", (int) gpsPoint.getAccuracy());
                    gpsPointJSON.put("course", (int) gpsPoint.getCourse());
                    gpsPointsJSON.put(gpsPointJSON);
                }
                // With a null trackUUID, JSONObject.put removes the key, so the body then carries
                // only "positions".
                params.put("track", trackUUID);
                params.put("positions", gpsPointsJSON);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // A final reference so the anonymous listener can mark exactly the points in this
            // request.
            final ArrayList<GpsPoint> gpsPointsToSend = gpsPoints;

            FTHttpClient ftHttpClient = FTHttpClient.getInstance(context);
            ftHttpClient.post("app/gps/save/", params, new FTHttpClient.FTHttpRequestListener()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    Intent broadcastIntent = new Intent();
                    try
                    {
                        String requestStatus = response.getString("status");
                        switch (requestStatus)
                        {
                            case "OK":
                                // The sent state is set only here; on any error reply or exception
                                // the points keep their unsent state and are returned again by the
                                // next unsent query.
                                GpsPoint.updateSentStateForGpsPoints(context, gpsPointsToSend, 1);
                                broadcastIntent = new Intent()
                                        .setAction("com.lanribex.lib.freetrack.sendgpspointssucceeded");
                                break;
                            case "ERROR":
                                int errorCode = response.getInt("code");
                                switch (errorCode)
                                {
                                    case 12007:

                                        // The user does not have a valid FreeTrack license.
                                        context.sendBroadcast(new Intent()
                                                .setAction("com.lanribex.lib.freetrack.licenseexpired"));
                                        break;

                                    case 11003:

                                        // The provided session key is incorrect.
                                        context.sendBroadcast(new Intent()
                                                .setAction("com.lanribex.lib.freetrack.sessioninvalid"));
                                        break;

                                    case 601:

                                        // The session is unknown to the server.
                                        context.sendBroadcast(new Intent()
                                                .setAction("com.lanribex.lib.freetrack.sessionunknown"));
                                        break;

                                    default:

                                        // Another error occurred. Show this message to the user.
                                        JSONObject messages = response.getJSONObject("messages");
                                        String errorMessage = messages.getString("en");
                                        broadcastIntent = new Intent()
                                                .setAction("com.lanribex.lib.freetrack.sendgpspointsfailed");
                                        broadcastIntent.putExtra("error", ErrorMessageBuilder.getCustomFTErrorMessage(context, errorCode, errorMessage));
                                        broadcastIntent.putExtra("code", "FW" + errorCode);
                                        break;
                                }
                                break;
                            // Any status other than exactly "OK" or "ERROR" is reported as FA403;
                            // a missing status or code is reported as FA402 through the catch.
                            default:
                                broadcastIntent = new Intent()
                                        .setAction("com.lanribex.lib.freetrack.sendgpspointsfailed");
                                broadcastIntent.putExtra("error", resources.getString(R.string.send_gps_points_error_json_msg));
                                broadcastIntent.putExtra("code", "FA403");
                                break;
                        }
                    }
                    catch (JSONException e)
                    {
                        broadcastIntent = new Intent()
                                .setAction("com.lanribex.lib.freetrack.sendgpspointsfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.send_gps_points_error_json_msg));
                        broadcastIntent.putExtra("code", "FA402");
                    }
                    finally
                    {
                        context.sendBroadcast(broadcastIntent);
                    }
                }

                @Override
                public void onError(Exception exception)
                {
                    Intent broadcastIntent = new Intent()
                            .setAction("com.lanribex.lib.freetrack.sendgpspointsfailed");
                    // Same order of checks as in the other two calls, with codes FA404, FA405 and
                    // FA401, and FA402 for anything that is not an IOException.
                    if (exception instanceof ConnectTimeoutException)
                    {
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_connect_timeout_error_msg));
                        broadcastIntent.putExtra("code", "FA404");
                    }
                    else if (exception instanceof SocketTimeoutException)
                    {
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_socket_timeout_error_msg));
                        broadcastIntent.putExtra("code", "FA405");
                    }
                    else if (exception instanceof IOException)
                    {
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_error_io_msg));
                        broadcastIntent.putExtra("code", "FA401");
                    }
                    else
                    {
                        broadcastIntent.putExtra("error", resources.getString(R.string.send_gps_points_error_json_msg));
                        broadcastIntent.putExtra("code", "FA402");
                    }
                    context.sendBroadcast(broadcastIntent);
                }
            });
        }
    }

    // --------------------------------------------------------------------------------
    // METHODS THAT WORK ON ALL TRACKS
    // --------------------------------------------------------------------------------

    public static ArrayList<Track> getAllTracks(Context context)
    {
        // Builds every stored track the same way getTrack does; an empty table gives an empty
        // list. The sort uses compareTo, so every stored row needs a start date that parses to a
        // non-null value.
        ArrayList<Track> tracks = new ArrayList<Track>();
        TracksDbAdapter tracksDbAdapter = new TracksDbAdapter(context);
        tracksDbAdapter.openReadable();
        Cursor cursor = tracksDbAdapter.fetchAllTracks();
        for (cursor.moveToFirst(); !cursor.isAfterLast() ; cursor.moveToNext())
        {
            int id = cursor.getInt(0);
            GregorianCalendar startDate = DateTimeUtils.dateFromString(cursor.getString(1));
            GregorianCalendar stopDate = DateTimeUtils.dateFromString(cursor.getString(2));
            String trackUUIDReceived = cursor.getString(3);
            Track track = new Track(startDate);
            track.setStopDate(stopDate);
            track.setTrackUUID(trackUUIDReceived);
            track.setId(id);
            tracks.add(track);
        }
        cursor.close();
        tracksDbAdapter.close();
        // Ordering should be reversed in order that the newest track will be first.
        Collections.sort(tracks);
        // Reversing after the ascending sort puts the newest start date first; for example, starts
        // on days 1, 3 and 2 come back in the order 3, 2, 1.
        Collections.reverse(tracks);
        return tracks;
    }
}
