/*
 * Turns the current row of a planning cursor into a Planning object with its id and its start and
 * end dates.
 */
package com.lanribex.grip.data;

import android.database.Cursor;

import com.lanribex.grip.domain.Planning;
import com.lanribex.library.DateTimeUtils;

import java.util.GregorianCalendar;

public class PlanningManager {
    public static Planning getPlanningFromCursor(Cursor c) {
        int id = c.getInt(0);
        // Column 1 is not read. Start and end times are stored as strings in columns 2 and 3 and
        // parsed by DateTimeUtils.
        String startTime = c.getString(2);
        String endTime = c.getString(3);
        GregorianCalendar startDate = DateTimeUtils.dateFromString(startTime);
        GregorianCalendar endDate = DateTimeUtils.dateFromString(endTime);
        Planning planning = new Planning(startDate, endDate);
        planning.setId(id);
        return planning;
    }
}
