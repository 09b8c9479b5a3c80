/*
 * Holds shared time and unit-conversion factors: millisecond counts built up from one second, and
 * float multipliers between miles, kilometres, meters and meters per second.
 */
package com.bralatix.drivekit;

public class Constants {

    private static final String LOG_TAG = "Constants";
    private static final int LOGGING_LEVEL = 0;

    public static final String TIME_ZONE_ID_UTC = "UTC";

    public static final long MILLISECONDS_PER_SECOND = 1000;
    /**
     * Each larger unit is built from the one before, so MILLISECONDS_PER_DAY works out to 24 × 60
     * × 60 × 1000 = 86,400,000.
     */
    public static final long MILLISECONDS_PER_MINUTE = 60 * MILLISECONDS_PER_SECOND;
    public static final long MILLISECONDS_PER_HOUR = 60 * MILLISECONDS_PER_MINUTE;
    public static final long MILLISECONDS_PER_DAY = 24 * MILLISECONDS_PER_HOUR;

    public static final long SECONDS_PER_MINUTE = 60;
    public static final long SECONDS_PER_HOUR = 60 * SECONDS_PER_MINUTE;

    public static final float MPH_TO_METERS_PER_SECOND_MULTIPLIER = 0.44704f;
    public static final float KPH_TO_METERS_PER_SECOND_MULTIPLIER = 0.27778f;

    public static final float MILES_TO_METERS_MULTIPLIER = 1609.344f ;
    public static final float METERS_TO_MILES_MULTIPLIER = 0.000621371f;

    public static final float METERS_PER_SECOND_TO_MPH_MULTIPLIER = 2.23694f;
    public static final float METERS_PER_SECOND_TO_KPH_MULTIPLIER = 3.6f;

    public static final float MILES_TO_KILOMETERS_MULTIPLIER = 1.609344f;
    public static final float KILOMETERS_TO_MILES_MULTIPLIER = 0.6213712f;

    /**
     * Multiplies in float precision, so 10 km gives about 6.213712 miles.
     */
    public static float km2miles(float km)
    {
        return (km * KILOMETERS_TO_MILES_MULTIPLIER);
    }
}
