/*
 * Represents one GPS fix and loads and saves fixes through GpsPointsDbAdapter. The static readers
 * open the adapter readable, walk a cursor whose columns they read by position, build a point for
 * each row, close the cursor and adapter, and sort the list by date. saveGpsPoint and
 * updateSentStateForGpsPoints open the adapter writable for one insert or for one update per
 * point. The id and sent fields mirror the local row, and the readers restore them with setters
 * after construction.
 */
package com.lanribex.lib.freetrack.models;

import android.content.Context;
import android.database.Cursor;

import com.lanribex.lib.freetrack.libs.DateTimeUtils;
import com.lanribex.lib.freetrack.persistence.GpsPointsDbAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

/**
 * Points are ordered by date only, so sorting requires a non-null date on every point.
 */
public class GpsPoint
        implements Comparable<GpsPoint>
{
    // Simple class to handle GPS coordinates
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private float course;
    private float speed;
    /**
     * Always 0 after construction. The readers overwrite it with the stored value.
     */
    private int type;
    private GregorianCalendar date;
    private String trackGuid;
    private boolean moving;
    private int segmentId;

    /**
     * Left at 0 until setId is called. The readers set it from column 0, which
     * updateSentStateForGpsPoints then uses to find the row.
     */
    private int id; // ID in local DB
    private boolean sent;

    public GpsPoint(double latitude, double longitude, double altitude, float accuracy, float course, float speed, GregorianCalendar date, boolean moving, String trackGuid, int segmentId)
    {
        super();
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.course = course;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        type = 0;
        this.date = date;
        this.moving = moving;
        this.trackGuid = trackGuid;
        this.segmentId = segmentId;
        // New points start unsent, while the readers copy the stored flag back with setSent.
        sent = false;
    }

    public boolean isSent()
    {
        return sent;
    }

    public void setSent(boolean sent)
    {
        this.sent = sent;
    }

    public float getAccuracy()
    {
        return accuracy;
    }

    public double getAltitude()
    {
        return altitude;
    }

    public float getCourse()
    {
        return course;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public float getSpeed()
    {
        return speed;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public GregorianCalendar getDate()
    {
        return date;
    }

    public boolean isMoving()
    {
        return moving;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getTrackGuid()
    {
        return trackGuid;
    }

    /**
     * Compares the two dates with Calendar.compareTo, that is, by time in milliseconds. A null
     * date on either point throws NullPointerException, which can happen when dateFromString fails
     * on the stored text.
     */
    public int compareTo(GpsPoint point)
    {
        return date.compareTo(point.getDate());
    }

    public int getSegmentId()
    {
        return segmentId;
    }

    /**
     * Reads the rows that fetchUnsentGpsPointsForTrack returns for one track.
     */
    public static ArrayList<GpsPoint> getUnsentGpsPointsForTrack(Context context, String trackGuid)
    {
        ArrayList<GpsPoint> points = new ArrayList<GpsPoint>();
        GpsPointsDbAdapter dbAdapter = new GpsPointsDbAdapter(context);
        dbAdapter.openReadable();
        Cursor cursor = dbAdapter.fetchUnsentGpsPointsForTrack(trackGuid);
        // On an empty cursor, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        // Iterate rows
        while(!cursor.isAfterLast())
        {
            // The column indexes 0 to 12 must match the column order of the adapter's query.
            // Integer columns 9 and 10 count as true only when they equal exactly 1.
            int id = cursor.getInt(0);
            double latitude = cursor.getDouble(1);
            double longitude = cursor.getDouble(2);
            double altitude = cursor.getDouble(3);
            float accuracy = cursor.getFloat(4);
            float course = cursor.getFloat(5);
            float speed = cursor.getFloat(6);
            int type = cursor.getInt(7);
            // The date text must be in the "yyyy-MM-dd HH:mm:ss" form, or date becomes null and
            // the later sort fails.
            GregorianCalendar date = DateTimeUtils.dateFromString(cursor.getString(8));
            boolean moving = cursor.getInt(9) == 1;
            boolean sent = cursor.getInt(10) == 1;
            String trackGuidString = cursor.getString(11);
            int segmentId = cursor.getInt(12);

            GpsPoint point = new GpsPoint(latitude, longitude, altitude, accuracy, course, speed, date, moving, trackGuidString, segmentId);
            point.setSent(sent);
            point.setType(type);
            point.setId(id);
            points.add(point);
            cursor.moveToNext();
        }
        cursor.close();
        dbAdapter.close();
        // Collections.sort is stable, so points with equal dates keep their cursor order.
        Collections.sort(points);
        return points;
    }
    
    /**
     * Reads the same columns as the track reader, but across every track that
     * fetchAllUnsentGpsPoints returns.
     */
    public static ArrayList<GpsPoint> getAllUnsentGpsPoints(Context context)
    {
        ArrayList<GpsPoint> points = new ArrayList<GpsPoint>();
        GpsPointsDbAdapter dbAdapter = new GpsPointsDbAdapter(context);
        dbAdapter.openReadable();
        Cursor cursor = dbAdapter.fetchAllUnsentGpsPoints();
        cursor.moveToFirst();

        // Iterate rows
        while(!cursor.isAfterLast())
        {
            int id = cursor.getInt(0);
            double latitude = cursor.getDouble(1);
            double longitude = cursor.getDouble(2);
            double altitude = cursor.getDouble(3);
            float accuracy = cursor.getFloat(4);
            float course = cursor.getFloat(5);
            float speed = cursor.getFloat(6);
            int type = cursor.getInt(7);
            GregorianCalendar date = DateTimeUtils.dateFromString(cursor.getString(8));
            boolean moving = cursor.getInt(9) == 1;
            boolean sent = cursor.getInt(10) == 1;
            String trackGuid = cursor.getString(11);
            int segmentId = cursor.getInt(12);
            GpsPoint point = new GpsPoint(latitude, longitude, altitude, accuracy, course, speed, date, moving, trackGuid, segmentId);
            point.setSent(sent);
            point.setType(type);
            point.setId(id);
            points.add(point);
            cursor.moveToNext();
        }
        cursor.close();
        dbAdapter.close();
        Collections.sort(points);
        return points;
    }

    /**
     * Sends each point's id with the same amount value, one update per point on a single writable
     * connection. An empty list only opens and closes the adapter.
     */
    public static void updateSentStateForGpsPoints (Context context, ArrayList<GpsPoint> points, int amount)
    {
        GpsPointsDbAdapter dbAdapter = new GpsPointsDbAdapter(context);
        dbAdapter.openWritable();

        for(GpsPoint point : points)
        {
            dbAdapter.updateSentStateForGpsPoint(point.getId(), amount);
        }
        dbAdapter.close();
    }

    /**
     * Opens a writable connection for this one insert and closes it afterwards, so repeated calls
     * reopen it each time.
     */
    public static void saveGpsPoint(Context context, GpsPoint point)
    {
        GpsPointsDbAdapter dbAdapter = new GpsPointsDbAdapter(context);
        dbAdapter.openWritable();
        dbAdapter.createGpsPoint(point);
        dbAdapter.close();
    }

    /**
     * Returns every stored point of the track, sent or not, sorted by date.
     */
    public static ArrayList<GpsPoint> getGpsPointsForTrack(Context context, String trackGuid)
    {
        ArrayList<GpsPoint> points = new ArrayList<GpsPoint>();

        GpsPointsDbAdapter dbAdapter = new GpsPointsDbAdapter(context);
        dbAdapter.openReadable();
        Cursor cursor = dbAdapter.fetchGpsPointsForTrack(trackGuid);
        cursor.moveToFirst();

        // Iterate rows
        while(!cursor.isAfterLast())
        {
            int id = cursor.getInt(0);
            double latitude = cursor.getDouble(1);
            double longitude = cursor.getDouble(2);
            double altitude = cursor.getDouble(3);
            float accuracy = cursor.getFloat(4);
            float course = cursor.getFloat(5);
            float speed = cursor.getFloat(6);
            int type = cursor.getInt(7);
            GregorianCalendar date = DateTimeUtils.dateFromString(cursor.getString(8));
            boolean moving = cursor.getInt(9) == 1;
            boolean sent = cursor.getInt(10) == 1;
            String trackGuidString = cursor.getString(11);
            int segmentId = cursor.getInt(12);

            GpsPoint point = new GpsPoint(latitude, longitude, altitude, accuracy, course, speed, date, moving, trackGuidString, segmentId);
            point.setSent(sent);
            point.setType(type);
            point.setId(id);
            points.add(point);
            cursor.moveToNext();
        }
        cursor.close();
        dbAdapter.close();
        Collections.sort(points);

        return points;
    }
}
