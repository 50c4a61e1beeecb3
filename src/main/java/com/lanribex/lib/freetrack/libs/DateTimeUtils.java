/*
 * Static helpers that convert between GregorianCalendar and text in several fixed patterns, and
 * format a count of seconds as a clock string. Each call builds its own SimpleDateFormat with the
 * default locale and the default time zone. Most parsers return null on null or unparseable input,
 * and most formatters return null on a null date. The two ISO 8601 formatters return an empty
 * string instead.
 */
package com.lanribex.lib.freetrack.libs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimeUtils
{

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" form that stringFromDate writes, so the two round-trip to
     * the second. It returns null when parsing fails, after printing the stack trace.
     */
    public static GregorianCalendar dateFromString(String dateString)
    {
        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        GregorianCalendar date = new GregorianCalendar();

        // The null check comes after the formatter and calendar are built, so those objects are
        // simply dropped on null input.
        if(dateString == null)return null;

        try {
            date.setTime(simpleDateFormatter.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        }

        return date;
    }

    public static GregorianCalendar dateFromMillis(long milliSeconds)
    {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(milliSeconds);
        return calendar;
    }

    /**
     * Parses a day-first date such as "31-12-2024". The time is midnight in the default zone, and
     * a parse failure returns null without logging.
     */
    public static GregorianCalendar dateFromDateString (String dateString)
    {
        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        GregorianCalendar date = new GregorianCalendar();

        if(dateString == null)return null;

        try {
            date.setTime(simpleDateFormatter.parse(dateString));
        } catch (ParseException e) {
            date = null;
        }

        return date;
    }

    public static String stringFromDate (GregorianCalendar date)
    {
        if(date != null)
        {
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return simpleDateFormatter.format(date.getTime());
        }
        return null;
    }


    public static String timestampFromDate (GregorianCalendar date)
    {
        if(date != null)
        {
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
            return simpleDateFormatter.format(date.getTime());
        }
        return null;
    }
    
    public static String invertedDateStringFromDate (GregorianCalendar date)
    {
        if(date != null)
        {
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            return simpleDateFormatter.format(date.getTime());
        }
        return null;
    }

    public static String dateStringFromDate (GregorianCalendar date)
    {
        if(date != null)
        {
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            return simpleDateFormatter.format(date.getTime());
        }
        return null;
    }

    public static String timeStringFromDate (GregorianCalendar date)
    {
        if(date != null)
        {
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return simpleDateFormatter.format(date.getTime());
        }
        return null;
    }

    public static String timeStringWithSecondsFromDate (GregorianCalendar date)
    {
        if(date != null)
        {
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            return simpleDateFormatter.format(date.getTime());
        }
        return null;
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, and pads each part below 10 with a
     * leading zero. For example, 3725 gives hr 1, rem 125, mn 2 and sec 5, so the result is
     * "01:02:05". Hours are never capped, so 360000 seconds gives "100:00:00".
     */
    public static String timeStringFromSeconds(int seconds)
    {
        int hr = seconds/3600;
        int rem = seconds%3600;
        int mn = rem/60;
        int sec = rem%60;
        return (hr<10 ? "0" : "") + hr + ":" + (mn<10 ? "0" : "") + mn + ":" + (sec<10 ? "0" : "") + sec;
    }

    /**
     * Parses local date-time text with a literal 'T' and no zone, such as "2024-01-02T03:04:05".
     * Unlike the other parsers, it has no null guard.
     */
    public static GregorianCalendar dateFromXmlString (String dateString)
    {
        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        GregorianCalendar date = new GregorianCalendar();

        try {
            date.setTime(simpleDateFormatter.parse(dateString));
        } catch (ParseException e) {
            date = null;
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Writes the same 'T' form that dateFromXmlString reads. A null date gives "" rather than
     * null.
     */
    public static String ISO8601StringFromDate (GregorianCalendar date) {
        if(date != null) {
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            return simpleDateFormatter.format(date.getTime());
        }
        return "";
    }

    public static String ISO8601StringWithTimezoneFromDate (GregorianCalendar date) {
        if(date != null) {
            // The Z pattern letter appends the default zone's RFC 822 offset, for example "+0100".
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            return simpleDateFormatter.format(date.getTime());
        }
        return "";
    }


}
