package com.torvevia.datafederator.server.util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Conversions of timestamps to their date part, their time part, a formatted text, or the
 * timestamp truncated to the day, in the default time zone.
 */
public class TimestampHelper {

    private TimestampHelper() {
    }

    /** The date part of the timestamp (time of day set to midnight). */
    public static Date toDate(Timestamp ts) {
        // Goes through trunc, so midnight is in the default time zone.
        return new Date(trunc(ts).getTime());
    }

    /** The time part of the timestamp, on 1970-01-01; fractions of a second are dropped. */
    public static Time toTime(Timestamp ts) {
        // For example 13:45:30.250 on any day gives 13:45:30 on 1970-01-01, local time.
        Calendar c = Calendar.getInstance();
        c.setTime(ts);
        c.set(1970, Calendar.JANUARY, 1);
        c.set(Calendar.MILLISECOND, 0);
        return new Time(c.getTimeInMillis());
    }

    /** The timestamp formatted with a SimpleDateFormat pattern, as TO_TIMESTAMP parses it. */
    public static String format(Timestamp ts, String pattern) {
        // A new format object on each call, because SimpleDateFormat is not thread-safe. Fractions
        // below a millisecond are lost.
        return new SimpleDateFormat(pattern).format(ts);
    }

    /** The timestamp truncated to the day. */
    public static Timestamp trunc(Timestamp ts) {
        // Only the millisecond value of the timestamp is read; extra nanoseconds are dropped.
        Calendar c = Calendar.getInstance();
        c.setTime(ts);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new Timestamp(c.getTimeInMillis());
    }
}
