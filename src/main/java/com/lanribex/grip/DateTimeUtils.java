/*
 * Formats a millisecond duration as whole hours and zero-padded minutes, dropping seconds;
 * 5,430,000 ms gives "1:30".
 */
package com.lanribex.grip;

import java.util.Locale;

public class DateTimeUtils {

    public static String getStringFromDuration(long duration) {
        long hours = duration / (1000 * 60 * 60);
        long minutes = (duration % (1000 * 60 * 60)) / (1000 * 60);
        return String.format(Locale.getDefault(),"%d:%02d", hours, minutes);
    }
}
