/*
 * Turns start-moving and stop-moving callbacks from the Freetrack detector into events queued
 * through EventService. Each callback does nothing unless a non-negative work period ID is stored
 * in preferences. Otherwise it builds a startMoving or stopMoving event for that period. It
 * attaches a coordinate when a location is supplied and the active waybill serial when one exists.
 * Those two checks choose among four Event constructors.
 */
package com.lanribex.grip.service;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Coordinate;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.lib.freetrack.service.FreetrackService;

import java.util.GregorianCalendar;

public class FreetrackDetectionListener implements FreetrackService.FreetrackStartStopDetectionListener {

    /**
     * Held for the listener's lifetime and used both for the waybill lookup, through its
     * application context, and for starting EventService.
     */
    Context mContext;

    public FreetrackDetectionListener(Context context) {
        mContext = context;
    }

    @Override
    public void onStartMovingDetected(Location start) {
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        int workPeriodId = prefs.getWorkPeriodId();
        // Only IDs of zero or more produce an event, so -1 or lower drops the callback silently.
        if (workPeriodId > -1) {
            String waybillSerial = Trip.getActiveWaybillSerial(mContext.getApplicationContext());
            // A null or empty serial selects the constructors without a waybill argument. For
            // example, with no active waybill and a non-null start, the result is a startMoving
            // event carrying only a coordinate.
            if (TextUtils.isEmpty(waybillSerial)) {
                if (start == null) {
                    // The start event is stamped with the time this callback runs, unlike the stop
                    // event, which can use the detector's own time.
                    EventService.handleEvent(mContext, new Event(workPeriodId,
                                    Event.EventType.startMoving, new GregorianCalendar(), ""));
                } else {
                    EventService.handleEvent(mContext, new Event(workPeriodId,
                            Event.EventType.startMoving, new GregorianCalendar(),
                            new Coordinate(start), ""));
                }
            } else {
                if (start == null) {
                    EventService.handleEvent(mContext, new Event(workPeriodId,
                            Event.EventType.startMoving, new GregorianCalendar(), "", waybillSerial));
                } else {
                    EventService.handleEvent(mContext, new Event(workPeriodId,
                            Event.EventType.startMoving, new GregorianCalendar(),
                            new Coordinate(start), "", waybillSerial));
                }
            }
        }
    }

    @Override
    public void onStopMovingDetected(Location end, GregorianCalendar pt) {
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        int workPeriodId = prefs.getWorkPeriodId();
        if (workPeriodId > -1) {
            String waybillSerial = Trip.getActiveWaybillSerial(mContext.getApplicationContext());
            // A null detection time falls back to the current time, so every stop event carries a
            // timestamp.
            if (pt == null) {
                pt = new GregorianCalendar();
            }
            if (TextUtils.isEmpty(waybillSerial)) {
                if (end == null) {
                    EventService.handleEvent(mContext, new Event(workPeriodId,
                                    Event.EventType.stopMoving, pt, ""));
                } else {
                    EventService.handleEvent(mContext, new Event(workPeriodId,
                                    Event.EventType.stopMoving, pt, new Coordinate(end), ""));
                }
            } else {
                if (end == null) {
                    EventService.handleEvent(mContext, new Event(workPeriodId,
                                    Event.EventType.stopMoving, pt, "", waybillSerial));
                } else {
                    EventService.handleEvent(mContext, new Event(workPeriodId,
                            Event.EventType.stopMoving, pt, new Coordinate(end), "", waybillSerial));
                }
            }
        }
    }
}
