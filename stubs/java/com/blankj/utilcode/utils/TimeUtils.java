// Stand-in for AndroidUtilCode 1.x TimeUtils, which the registry does not serve; written for this
// build with only the members the app calls.
package com.blankj.utilcode.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date strings to and from milliseconds, in the device's time zone.
 */
public final class TimeUtils {

    /** The pattern used when none is given. */
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private TimeUtils() {
    }

    /** @return the time of a {@link #DEFAULT_PATTERN} string in ms, or -1 when it does not parse */
    public static long string2Millis(String time) {
        return string2Millis(time, DEFAULT_PATTERN);
    }

    /** @return the time of the string in ms, or -1 when it does not parse with the pattern */
    public static long string2Millis(String time, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static Date string2Date(String time) {
        return string2Date(time, DEFAULT_PATTERN);
    }

    public static Date string2Date(String time, String pattern) {
        return new Date(string2Millis(time, pattern));
    }

    public static String date2String(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
