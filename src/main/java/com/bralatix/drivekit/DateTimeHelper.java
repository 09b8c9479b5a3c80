/*
 * Formats and parses UTC timestamps and renders durations as colon-separated clock strings. The
 * constructor builds three SimpleDateFormat instances pinned to UTC, and every method shares them.
 * The millisecond pattern is used only to format given times. The plain 'Z' pattern formats the
 * current time and is also the first parse attempt. The numeric-offset pattern is used only as the
 * parse fallback. SimpleDateFormat is not thread-safe, so these instances are mutable state of
 * each helper object.
 */
package com.bralatix.drivekit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeHelper {
    private static final String LOG_TAG = "DateTimeHelper";
    private static final int LOGGING_LEVEL = 0;
    /**
     * Works out to 99 h 59 m 59 s = 359,999,000 ms, the same value that
     * MAX_DISPLAYABLE_DURATION_STRING spells out.
     */
    public static final long MAX_DISPLAYABLE_DURATION = (99 * Constants.MILLISECONDS_PER_HOUR) +
                                                        (59 * Constants.MILLISECONDS_PER_MINUTE) +
                                                        (59 * Constants.MILLISECONDS_PER_SECOND);
    public static final String MAX_DISPLAYABLE_DURATION_STRING = "99:59:59";

    /**
     * The quoted 'Z' matches a literal letter Z, while the unquoted Z in TIME_FORMAT_3 reads a
     * numeric offset such as +0000.
     */
    private static final String TIME_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String TIME_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String TIME_FORMAT_3 = "yyyy-MM-dd'T'HH:mm:ssZ";
    private SimpleDateFormat mDateTimeFormat1;
    private SimpleDateFormat mDateTimeFormat2;
    private SimpleDateFormat mDateTimeFormat3;

    public DateTimeHelper() {
        TimeZone utcTimeZone = TimeZone.getTimeZone(Constants.TIME_ZONE_ID_UTC);

        mDateTimeFormat1 = new SimpleDateFormat(TIME_FORMAT_1);
        mDateTimeFormat1.setTimeZone(utcTimeZone);

        mDateTimeFormat2 = new SimpleDateFormat(TIME_FORMAT_2);
        mDateTimeFormat2.setTimeZone(utcTimeZone);

        mDateTimeFormat3 = new SimpleDateFormat(TIME_FORMAT_3);
        mDateTimeFormat3.setTimeZone(utcTimeZone);
    }

    public String utcTimeMillisToString(long utcTimeInMillis) {
        Date date = new Date(utcTimeInMillis);
        return mDateTimeFormat1.format(date);
    }

    public String currentDateTimeToDisplayString() {
        Date date = new Date();
        return mDateTimeFormat2.format(date);
    }

    /**
     * Returns null when neither pattern matches. A string with milliseconds, such as one produced
     * by utcTimeMillisToString, fails both patterns because a '.' follows the seconds.
     */
    public Date dateStringToDate(String dateString) {
        Date date = null;

        try {
            // First attempt to parse as 'yyyy-MM-dd'T'HH:mm:ss'Z'
            date = mDateTimeFormat2.parse(dateString);
        } catch (ParseException e) {
            try {
                // Next attempt to parse as 'yyyy-MM-dd'T'HH:mm:ssZ'
                date = mDateTimeFormat3.parse(dateString);
            } catch (ParseException e2) {
                // Date still null
            }
        }

        return date;
    }

    /**
     * A parse failure is logged and returned as 0, so callers cannot tell it apart from the epoch
     * itself.
     */
    public long dateStringToTimeMillis(String dateString) {
        long timeInMillis = 0;

        Date date = dateStringToDate(dateString);
        if (date == null) {
            Logger.e(LOG_TAG, "Unable to parse date '" + dateString + "'");
        } else {
            timeInMillis = date.getTime();
        }

        return timeInMillis;
    }

    /**
     * Negative input short-circuits to "< 00:00:00". Otherwise each unit is split off by division
     * and the remainder is carried on. Days appear only when nonzero, so 90,061,005 ms with millis
     * gives "1:01:01:01.005".
     */
    public String durationInMillisToFormattedString(long durationInMillis, boolean includeMillis) {
        String formattedDuration;

        if (durationInMillis < 0) {
            // Return minimum value
            formattedDuration = "< 00:00:00";
        } else {
            StringBuilder stringBuilder = new StringBuilder();

            long millisRemaining = durationInMillis;

            long days = millisRemaining / Constants.MILLISECONDS_PER_DAY;
            millisRemaining = millisRemaining % Constants.MILLISECONDS_PER_DAY;
            if (days > 0) {
                // Separate from hours with a colon
                stringBuilder.append(days).append(':');
            }

            // After days are split off, fewer than 24 hours remain, so the hours field never needs
            // more than two digits.
            long hours = millisRemaining / Constants.MILLISECONDS_PER_HOUR;
            millisRemaining = millisRemaining % Constants.MILLISECONDS_PER_HOUR;
            if (hours < 10) {
                // Add leading zero
                stringBuilder.append('0');
            }
            stringBuilder.append(hours).append(':');

            long minutes = millisRemaining / Constants.MILLISECONDS_PER_MINUTE;
            millisRemaining = millisRemaining % Constants.MILLISECONDS_PER_MINUTE;
            if (minutes < 10) {
                // Add leading zero
                stringBuilder.append('0');
            }
            stringBuilder.append(minutes).append(':');

            long seconds = millisRemaining / Constants.MILLISECONDS_PER_SECOND;
            millisRemaining = millisRemaining % Constants.MILLISECONDS_PER_SECOND;
            if (seconds < 10) {
                // Add leading zero
                stringBuilder.append('0');
            }
            stringBuilder.append(seconds);

            // Pads milliseconds to three digits: 7 becomes "007" and 45 becomes "045".
            if (includeMillis) {
                stringBuilder.append('.');
                if (millisRemaining < 100) {
                    // Add leading zero
                    stringBuilder.append('0');
                }
                if (millisRemaining < 10) {
                    // Add leading zero
                    stringBuilder.append('0');
                }
                // Zero takes this branch because the two pads above have already written "00",
                // which gives ".000".
                if (millisRemaining < 1) {
                    // No milliseconds remaining
                    stringBuilder.append('0');
                } else {
                    stringBuilder.append(millisRemaining);
                }
            }

            formattedDuration = stringBuilder.toString();
        }

        return formattedDuration;
    }

    public String durationInMillisToFormattedString(long durationInMillis) {
        return durationInMillisToFormattedString(durationInMillis, false);
    }
}
