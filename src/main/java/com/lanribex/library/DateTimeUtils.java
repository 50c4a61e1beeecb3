/*
 * Converts between GregorianCalendar values and fixed-pattern strings, and builds display labels
 * for dates. Each string conversion builds a new SimpleDateFormat in the default locale and time
 * zone, so no formatter state is shared between calls. Most formatters return null for a null
 * date, while the two ISO 8601 ones return an empty string. getDisplayDateTimeString builds on
 * getDisplayDateString, which falls back to textualDateStringFromDate for any day other than
 * today, yesterday, the day before yesterday and tomorrow.
 */
package com.lanribex.library;

import android.content.Context;
import android.text.format.DateUtils;

import com.lanribex.componentslib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimeUtils {
	
	/**
	 * Parses year-month-day hour:minute:second in the default time zone; returns null for null
	 * input or when parsing fails, after printing the parse error.
	 */
	public static GregorianCalendar dateFromString(String dateString) {
		
		SimpleDateFormat mECDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		GregorianCalendar date = new GregorianCalendar();
		
		if (dateString == null)
			return null;
		
		try {
			date.setTime(mECDateFormat.parse(dateString));
		} catch (ParseException pe) {
			pe.printStackTrace();
			date = null;
		}
		
		return date;
	}

	public static GregorianCalendar dateFromMillis(long millis) {
		GregorianCalendar date = new GregorianCalendar();
		date.setTimeInMillis(millis);
		return date;
	}

	/**
	 * Reads day-month-year only, so the time fields come out as midnight; unlike dateFromString it
	 * returns null on a parse failure without printing anything.
	 */
	public static GregorianCalendar dateFromDateString(String dateString) {
		
		SimpleDateFormat mECDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		GregorianCalendar date = new GregorianCalendar();
		
		if (dateString == null)
			return null;
		
		try {
			date.setTime(mECDateFormat.parse(dateString));
		} catch (ParseException pe) {
			date = null;
		}
		
		return date;
	}
	
	/**
	 * Writes the same pattern dateFromString reads, so the two round-trip down to the second.
	 */
	public static String stringFromDate(GregorianCalendar date) {
		String result = null;
		
		if (date != null) {
			SimpleDateFormat mECDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			result =  mECDateFormat.format(date.getTime());
		}
		
		return result;
		
	}

	public static String timestampFromDate(GregorianCalendar date) {
		String result = null;

		if (date != null) {
			SimpleDateFormat mECDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
			result =  mECDateFormat.format(date.getTime());
		}

		return result;

	}
	
	/**
	 * Same fields as dateStringFromDate but year first, which makes the strings sort in date
	 * order.
	 */
	public static String invertedDateStringFromDate(GregorianCalendar date) {
		String result = null;
		
		if (date != null) {
			SimpleDateFormat mECDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			result =  mECDateFormat.format(date.getTime());
		}
		
		return result;
		
	}
	
	public static String timeStringFromDate(GregorianCalendar date) {
		String result = null;
		
		if (date != null) {
			SimpleDateFormat mECDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			result =  mECDateFormat.format(date.getTime());
		}
		
		return result;
		
	}
	
	public static String timeStringWithSecondsFromDate(GregorianCalendar date) {
		String result = null;
		
		if (date != null) {
			SimpleDateFormat mECDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			result =  mECDateFormat.format(date.getTime());
		}
		
		return result;
		
	}
	
	/**
	 * Joins the day label and the hour and minute with a comma and space, giving for example the
	 * today label followed by ", 14:05".
	 */
	public static String getDisplayDateTimeString(Context context, GregorianCalendar dateTime) {
		
		String result = null;
		
		result = getDisplayDateString(context, dateTime) + ", " + timeStringFromDate(dateTime);
		
		return result;
		
	}

	/**
	 * Picks a relative label by comparing the date's year and day-of-year with calendars shifted
	 * one day back, two days back and one day ahead of now; the time of day plays no part.
	 * Checking the year as well keeps a date on the same day-of-year in another year from being
	 * labelled yesterday or tomorrow.
	 */
	public static String getDisplayDateString(Context context, GregorianCalendar date) {

		Calendar yesterday = Calendar.getInstance();
		// Adding to DAY_OF_YEAR rolls over into the neighbouring year, so on the first day of a
		// year this calendar holds the last day of the previous one.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		Calendar dayBeforeYesterday = Calendar.getInstance();
		dayBeforeYesterday.add(Calendar.DAY_OF_YEAR, -2);
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.setTime(date.getTime());
		
		// DateUtils.isToday settles the today case from the millisecond value before the shifted
		// calendars are consulted.
		if (DateUtils.isToday(date.getTimeInMillis())) {
			return context.getResources().getString(R.string.today);
		} else if (yesterday.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR)
	            && yesterday.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)) {
			return context.getResources().getString(R.string.yesterday);
		} else if (dayBeforeYesterday.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR)
	            && dayBeforeYesterday.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)) {
			return context.getResources().getString(R.string.daybeforeyesterday);
		} else if (tomorrow.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR)
	            && tomorrow.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)) {
			return context.getResources().getString(R.string.tomorrow);
		} else {
			return textualDateStringFromDate(date);
		}

	}
	
	/**
	 * Formats the weekday name, the day of month without padding and the full month name, with no
	 * year; null for a null date or when neither pattern is accepted.
	 */
	public static String textualDateStringFromDate(GregorianCalendar date) {

		String result = null;
		
		if (date != null) {
			
			SimpleDateFormat mECDateFormat = null;
			
			// Standalone day name pattern first, fall back to the format pattern
			try {
				mECDateFormat = new SimpleDateFormat("cccc d MMMM", Locale.getDefault());
			} catch (IllegalArgumentException iae) {
			}
			
			// Reached only when the constructor rejected the standalone weekday pattern letter.
			if (mECDateFormat == null) {
				try {
					mECDateFormat = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault());
				} catch (IllegalArgumentException iae) {
				}
			}
			
			if (mECDateFormat != null) {
				result =  mECDateFormat.format(date.getTime());
			}
					
		}
		
		return result;
		
	}

	/**
	 * Local time with no zone offset; returns an empty string rather than null for a null date.
	 */
	public static String ISO8601StringFromDate(GregorianCalendar date) {
		String result = "";
		
		if (date != null) {
			SimpleDateFormat mECDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
			result =  mECDateFormat.format(date.getTime());
		}
		
		return result;
		
	}

	/**
	 * The pattern letter Z appends the numeric offset, such as +0100, directly after the seconds.
	 */
	public static String ISO8601StringWithTimezoneFromDate(GregorianCalendar date) {
		
		String result = "";

		if (date != null) {
            SimpleDateFormat mECDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
			result =  mECDateFormat.format(date.getTime());
		}

		return result;
		
	}
	
	/**
	 * Splits a duration into hours, minutes and seconds, each padded to two digits: 3725 gives 1
	 * hour and a remainder of 125, so 2 minutes and 5 seconds, formatted 01:02:05. Hours are not
	 * capped, so 360000 seconds gives 100:00:00.
	 */
	public static String timeStringFromSeconds(int seconds) {

		int nbOfHours = seconds / 3600;
		int modulo = seconds % 3600;
		int nbOfMinutes = modulo / 60;
		int nbOfSeconds = modulo % 60;
		
		String result = ((nbOfHours<10) ? "0" : "") + nbOfHours 
				+ ":" + ((nbOfMinutes<10) ? "0" : "") + nbOfMinutes 
				+ ":" + ((nbOfSeconds<10) ? "0" : "") + nbOfSeconds;
		
		return result;
		
	}

	/**
	 * Reads the same pattern ISO8601StringFromDate writes, returning null after printing the error
	 * when parsing fails.
	 */
	public static GregorianCalendar dateFromXmlString(String dateString) {
		SimpleDateFormat mECDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		GregorianCalendar date = new GregorianCalendar();
		
		try {
			date.setTime(mECDateFormat.parse(dateString));
		} catch (ParseException pe) {
			pe.printStackTrace();
			date = null;
		}
		
		return date;
	}

	/**
	 * Writes the pattern dateFromDateString reads, so a date survives the round trip with its time
	 * reset to midnight.
	 */
	public static String dateStringFromDate(GregorianCalendar date) {

		String result = null;

		if (date != null) {
			SimpleDateFormat mECDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
			result =  mECDateFormat.format(date.getTime());
		}

		return result;

	}
	
}
