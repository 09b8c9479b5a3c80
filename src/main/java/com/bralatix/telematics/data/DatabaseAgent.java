/*
 * Stores trips and their GPS locations in two SQLite tables, trip and trip_location, which are
 * linked by device_trip_id. The constructor only builds the open helper, and open() must run
 * before any other method because every query goes through mDatabase, which open() sets. Reads run
 * rawQuery and pass each cursor row to one of the static row mappers, which build a Trip or a
 * Trip.Location; most writes are execSQL strings built by concatenation, with text values passed
 * through DatabaseUtils.sqlEscapeString. A trip's state is stored as its enum ordinal. The state
 * and time updates, upload marking and short-trip deletion all act on rows keyed by device_trip_id
 * or server_trip_id.
 */
package com.bralatix.telematics.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bralatix.drivekit.Logger;
import com.bralatix.drivekit.Trip;
import com.bralatix.drivekit.TripSortOrder;

import java.util.ArrayList;

/**
 * Facade for accessing the Android SQLite database that is used to track trips and
 * trip locations.
 */
public class DatabaseAgent
{
    /**
     * tripIsTooShortAndHasBeenDeleted deletes a trip whose stored location count is below this
     * value, so a trip with 5 locations is removed and one with 6 is kept.
     */
    public static final int MINIMUM_REQUIRED_TRIP_LOCATIONS = 6;
    /**
     * Sentinel for maxLimit in getAllTrips that turns off the cap; any non-negative value limits
     * the list to that many trips.
     */
    public static final int NO_TRIP_COUNT_LIMIT = -1;

    private static final String LOG_TAG = "DatabaseAgent";
    private static final int LOGGING_LEVEL = 1;

    /**
     * Null until open() runs; every query and update method dereferences it.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Created once in the constructor; open() gets the database from it and close() closes through
     * it.
     */
    private DatabaseOpenHelper mDatabaseOpenHelper;

    /**
     * Maps the cursor's current row to a new Trip. The first four columns are read with
     * getColumnIndexOrThrow, so a cursor without them throws IllegalArgumentException. The last
     * four use getColumnIndex and fall back to 0, null or 0.0f when the column is absent or NULL,
     * so a select with fewer columns still maps.
     */
    private static Trip newTripFromCursorRow( Cursor cursorRow )
            throws IllegalArgumentException
    {
        int columnIndex;

        columnIndex = cursorRow.getColumnIndexOrThrow( "device_trip_id" );
        int tripId = cursorRow.getInt( columnIndex );

        String name;

        columnIndex = cursorRow.getColumnIndexOrThrow( "name" );

        // name is nullable in the table, so a NULL is kept as a Java null; updateTripName writes
        // that NULL.
        if ( cursorRow.isNull( columnIndex ) ) {
            name = null;
        }
        else {
            name = cursorRow.getString( columnIndex );
        }

        columnIndex = cursorRow.getColumnIndexOrThrow( "state_ordinal" );
        // The stored ordinal indexes straight into Trip.State.values(), so reordering or inserting
        // enum constants changes the meaning of rows already saved, and an ordinal past the end
        // throws ArrayIndexOutOfBoundsException.
        Trip.State state = Trip.State.values()[ cursorRow.getInt( columnIndex ) ];

        columnIndex = cursorRow.getColumnIndexOrThrow( "start_time_millis" );
        long startTimeMillis = cursorRow.getLong( columnIndex );

        long endTimeMillis;
        String serverTripId;
        float distance;
        float score;

        // getColumnIndex returns -1 for a column the query did not select, which the check below
        // treats like a NULL value.
        columnIndex = cursorRow.getColumnIndex( "end_time_millis" );

        if ( ( columnIndex < 0 ) || ( cursorRow.isNull( columnIndex ) ) ) {
            endTimeMillis = 0;
        }
        else {
            endTimeMillis = cursorRow.getLong( columnIndex );
        }

        columnIndex = cursorRow.getColumnIndex( "server_trip_id" );

        if ( ( columnIndex < 0 ) || ( cursorRow.isNull( columnIndex ) ) ) {
            serverTripId = null;
        }
        else {
            serverTripId = cursorRow.getString( columnIndex );
        }

        columnIndex = cursorRow.getColumnIndex( "distance" );

        if ( ( columnIndex < 0 ) || ( cursorRow.isNull( columnIndex ) ) ) {
            distance = 0.0f;
        }
        else {
            distance = cursorRow.getFloat( columnIndex );
        }

        columnIndex = cursorRow.getColumnIndex( "score" );

        if ( ( columnIndex < 0 ) || ( cursorRow.isNull( columnIndex ) ) ) {
            score = 0.0f;
        }
        else {
            score = cursorRow.getFloat( columnIndex );
        }

        Trip trip = new Trip( tripId, name, state, startTimeMillis, endTimeMillis,
                serverTripId, distance, score );
        return trip;
    }

    /**
     * Fills the caller's Location through setLocation instead of allocating one, and returns that
     * same object. All nine columns must be present or IllegalArgumentException is thrown.
     */
    private static Trip.Location tripLocationFromCursorRow(
            Cursor c,
            Trip.Location tripLocationToReuse )
            throws IllegalArgumentException
    {
        int columnIndex;

        columnIndex = c.getColumnIndexOrThrow( "gps_time_millis" );
        long gpsTimeMillis = c.getLong( columnIndex );

        columnIndex = c.getColumnIndexOrThrow( "system_time_millis" );
        long systemTimeMillis = c.getLong( columnIndex );

        columnIndex = c.getColumnIndexOrThrow( "mono_time_millis" );
        long monoTimeMillis = c.getLong( columnIndex );

        columnIndex = c.getColumnIndexOrThrow( "longitude" );
        double longitude = c.getDouble( columnIndex );

        columnIndex = c.getColumnIndexOrThrow( "latitude" );
        double latitude = c.getDouble( columnIndex );

        columnIndex = c.getColumnIndexOrThrow( "satellites_in_fix" );
        int satellitesInFix = c.getInt( columnIndex );

        columnIndex = c.getColumnIndexOrThrow( "accuracy_in_meters" );
        float accuracyInMeters = c.getFloat( columnIndex );

        columnIndex = c.getColumnIndexOrThrow( "speed_in_meters_per_second" );
        float speedInMetersPerSecond = c.getFloat( columnIndex );

        columnIndex = c.getColumnIndexOrThrow( "nmea_rmc" );
        String nmeaRMCString = c.getString( columnIndex );

        tripLocationToReuse.setLocation( gpsTimeMillis, systemTimeMillis, monoTimeMillis,
                longitude, latitude, satellitesInFix,
                accuracyInMeters, speedInMetersPerSecond,
                nmeaRMCString );

        return tripLocationToReuse;
    }

    /**
     * A fresh Location per row means entries in a returned list never share state, unlike the
     * streaming variant, which reuses one object.
     */
    private static Trip.Location newTripLocationFromCursorRow( Cursor c )
            throws IllegalArgumentException
    {
        Trip.Location location = new Trip.Location();

        return tripLocationFromCursorRow( c, location );
    }

    /**
     * Does not open the database; callers must call open() before using any query method.
     */
    DatabaseAgent( Context context )
    {
        mDatabaseOpenHelper = new DatabaseOpenHelper( context );
    }

    /**
     * getWritableDatabase lets the helper create or upgrade the schema and throws SQLException
     * when the database cannot be opened for writing.
     */
    void open()
            throws SQLException
    {
        mDatabase = mDatabaseOpenHelper.getWritableDatabase();
    }

    void close()
    {
        mDatabaseOpenHelper.close();
    }

    /**
     * Inserts a row holding only the start time and the CREATED state, then reads it back so the
     * caller gets the generated device_trip_id and the column defaults.
     */
    Trip createTrip( long startTimeMillis )
    {
        Logger.d( LOG_TAG, "createTrip(): " + startTimeMillis );

        ContentValues insertedValues = new ContentValues();
        // The start time is stored as its decimal string.
        insertedValues.put( "start_time_millis", String.valueOf( startTimeMillis ) );
        insertedValues.put( "state_ordinal", Trip.State.CREATED.ordinal() );

        // insert returns the new row id or -1 on failure; the value is cast to int and then looked
        // up by getTripById.
        long deviceTripIdAsLong = mDatabase.insert( "trip", null, insertedValues );
        int deviceTripId = (int)deviceTripIdAsLong;
        return getTripById( deviceTripId );
    }

    /**
     * Inserts a complete trip that has a server id but no name, then returns the first row found
     * for that server id.
     */
    Trip newTrip( Trip.State state, long startTimeMillis, long endTimeMillis,
                              String serverTripId, float distance, float score )
    {
        // String.valueOf turns a null serverTripId into the text null before escaping, and
        // getTripByServerId does the same, so the insert and the lookup still match.
        mDatabase.execSQL( "INSERT INTO trip ( state_ordinal, start_time_millis, end_time_millis, server_trip_id, distance, score ) VALUES ( " +
                state.ordinal() + ", " + startTimeMillis + ", " + endTimeMillis + ", " + DatabaseUtils.sqlEscapeString( String.valueOf( serverTripId ) ) + ", " + distance + ", " + score + " ) " );

        return getTripByServerId( serverTripId );
    }

    /**
     * Runs any select and maps only the first row; returns null when the query yields no rows.
     */
    Trip getTrip( String sqlSelectStatement )
    {
        Trip trip = null;
        Cursor cursor = mDatabase.rawQuery( sqlSelectStatement, null );

        if ( cursor.moveToFirst() ) {
            trip = newTripFromCursorRow( cursor );
        }

        cursor.close();
        return trip;
    }

    Trip getTripById( int deviceTripId )
    {
        // The int id is concatenated directly, so no escaping is needed.
        return getTrip( "SELECT * FROM trip WHERE device_trip_id = " + deviceTripId );
    }

    Trip getTripByServerId( String serverTripId )
    {
        return getTrip( "SELECT * FROM trip WHERE server_trip_id = " + DatabaseUtils.sqlEscapeString( String.valueOf( serverTripId ) ) );
    }

    void deleteTripAndLocations( Trip trip )
    {
        deleteTripAndLocations( trip.getDeviceTripId() );
    }

    /**
     * Locations are removed before the trip row, so a trip and its points go together.
     */
    void deleteTripAndLocations( int deviceTripId )
    {
        deleteTripLocations( deviceTripId );
        mDatabase.execSQL( "DELETE FROM trip WHERE device_trip_id = " +
                String.valueOf( deviceTripId ) );
    }

    /**
     * Delete all trip locations for a trip
     */
    void deleteTripLocations( int deviceTripId )
    {
        mDatabase.execSQL( "DELETE FROM trip_location WHERE device_trip_id = " +
                String.valueOf( deviceTripId ) );
    }

    /**
     * Delete all trip locations for a trip
     */
    void deleteTripLocations( Trip trip )
    {
        deleteTripLocations( trip.getDeviceTripId() );
    }

    /**
     * Delete any trip locations for uploaded trips
     */
    void deleteAnyUploadedTripLocations()
    {
        // Correlated subquery that removes locations whose parent trip is UPLOADED or PROCESSED;
        // the trip rows themselves stay.
        mDatabase.execSQL( "DELETE FROM trip_location " +
                "WHERE EXISTS ( SELECT 1 FROM trip " +
                "WHERE trip.device_trip_id = trip_location.device_trip_id AND trip.state_ordinal IN ( " +
                Trip.State.UPLOADED.ordinal() + ", " + Trip.State.PROCESSED.ordinal() + " ) )" );
    }

    /**
     * COUNT(*) always yields one row, so the 0 default only shows if that row is missing.
     */
    int getLocationCountFor( Trip trip )
    {
        Logger.d( LOG_TAG, "locationCountFor(): " + trip.getDeviceTripId() );

        String selectLocationCountStatement = "SELECT COUNT(*) FROM trip_location " +
                "WHERE device_trip_id = " + String.valueOf( trip.getDeviceTripId() );

        Cursor cursor = mDatabase.rawQuery( selectLocationCountStatement, null );

        int locationCount = 0;

        if ( cursor.moveToFirst() ) {
            locationCount = cursor.getInt( 0 );
        }

        cursor.close();

        return locationCount;
    }

    /**
     * Any exception from the query is logged and reported as false, and the finally block closes
     * the cursor even when rawQuery or getInt throws. More than one matching row still returns
     * true but logs an error.
     */
    boolean haveTripForServerId( String serverTripId )
    {
        Cursor cursor = null;
        boolean haveTrip = false;

        try {
            String sql = "SELECT COUNT(*) FROM trip WHERE server_trip_id = " + DatabaseUtils.sqlEscapeString( String.valueOf( serverTripId ) );
            cursor = mDatabase.rawQuery( sql, null );

            if ( cursor.moveToFirst() ) {
                int rowCount = cursor.getInt( 0 );
                haveTrip = ( rowCount > 0 );

                if ( rowCount > 1 ) {
                    Logger.e( LOG_TAG, "More than one row returned for trip query" );
                }
            }
        }
        catch ( Exception e ) {
            Log.e( LOG_TAG, "Unable to get trip for device_trip_id", e );
            haveTrip = false;
        }
        finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        return haveTrip;
    }

    /**
     * Overwrites state, distance, score and both times on every row with this server id, then
     * returns the first matching row.
     */
    Trip updateTripByServerId( String serverTripId,
                               Trip.State state,
                               float distance,
                               float score,
                               long startTimeMillis,
                               long endTimeMillis )
    {
        mDatabase.execSQL( "UPDATE trip SET state_ordinal = " + state.ordinal() + ", distance = " + distance + ", score = " + score + ", start_time_millis = " + startTimeMillis + ", end_time_millis = " + endTimeMillis + " WHERE server_trip_id = " + DatabaseUtils.sqlEscapeString( String.valueOf( serverTripId ) ) );

        return getTripByServerId( serverTripId );
    }

    /**
     * Reads rows from any select in cursor order, up to maxLimit trips. With maxLimit 2 the check
     * runs 2 != 0 (now 1), 1 != 0 (now 0), then 0 != 0 stops it, giving 2 trips; maxLimit 0 gives
     * an empty list.
     */
    ArrayList<Trip> getAllTrips( String sqlText, int maxLimit )
    {
        Logger.d( LOG_TAG, "getAllTrips( sqlText = '" + sqlText + "' )" );
        int tripCountLimit = maxLimit;
        Cursor cursor = mDatabase.rawQuery( sqlText, null );
        ArrayList<Trip> trips = new ArrayList<Trip>();

        // moveToNext is tested first, so the limit is only counted down while rows remain.
        while ( ( cursor.moveToNext() ) && ( ( tripCountLimit == NO_TRIP_COUNT_LIMIT ) || ( tripCountLimit-- != 0 ) ) ) {
            trips.add( newTripFromCursorRow( cursor ) );
        }

        cursor.close();
        return trips;
    }

    ArrayList<Trip> getAllTrips( int maxLimit )
    {
        return getAllTrips( "SELECT * FROM trip", maxLimit );
    }

    /**
     * The TripSortOrder expression is spliced into ORDER BY as is and sorted descending; there is
     * no WHERE clause, so every trip is a candidate before the limit applies.
     */
    ArrayList<Trip> getAllTripsInReverseOrder( TripSortOrder sortOrder,
                                                       int maxLimit )
    {
        return getAllTrips( "SELECT * FROM trip ORDER BY " + sortOrder.getSortExpression() + " DESC",
                maxLimit );
    }

    /**
     * Builds a WHERE suffix for the trip table: no states gives an empty string (all rows), one
     * state gives " WHERE state_ordinal = 2", and ordinals 2 and 4 give " WHERE state_ordinal IN (
     * 2, 4 )". The leading space is needed because callers append it straight after "FROM trip".
     */
    private String getStateWhereClause( Trip.State ...states )
    {
        String stateWhereClause;

        if ( ( states == null ) || ( states.length < 1 ) ) {
            stateWhereClause = "";
        }
        else {
            StringBuilder whereClauseBuilder = new StringBuilder( " WHERE state_ordinal " );

            if ( states.length == 1 ) {
                whereClauseBuilder.append( "= " ).append( states[ 0 ].ordinal() );
            }
            else {
                whereClauseBuilder.append( "IN ( " ).append( states[ 0 ].ordinal() );

                for ( int i = 1; i < states.length; i++ ) {
                    whereClauseBuilder.append( ", " ).append( states[ i ].ordinal() );
                }

                whereClauseBuilder.append( " )" );
            }

            stateWhereClause = whereClauseBuilder.toString();
        }

        return stateWhereClause;
    }

    /**
     * Called with no states, this returns every trip, and never applies a count limit.
     */
    ArrayList<Trip> getTripsByState( Trip.State ...states )
    {
        String stateWhereClause = getStateWhereClause( states );
        return getAllTrips( "SELECT * FROM trip" + stateWhereClause, NO_TRIP_COUNT_LIMIT );
    }

    /**
     * Uses the same WHERE clause as getTripsByState, so the count matches the list size for the
     * same states.
     */
    int getTripCountByState( Trip.State ...states )
    {
        String stateWhereClause = getStateWhereClause( states );
        Cursor cursor = mDatabase.rawQuery( "SELECT COUNT(*) FROM trip" + stateWhereClause, null );
        int tripCount = 0;

        if ( cursor.moveToFirst() ) {
            tripCount = cursor.getInt( 0 );
        }

        cursor.close();
        return tripCount;
    }

    /**
     * Maps only the first row into a new Location; returns null when nothing matches.
     */
    Trip.Location getTripLocation( String sqlSelectStatement )
    {
        Cursor cursor = mDatabase.rawQuery( sqlSelectStatement, null );
        Trip.Location location = null;

        if ( cursor.moveToFirst() ) {
            location = newTripLocationFromCursorRow( cursor );
        }

        cursor.close();
        return location;
    }

    /**
     * Loads every location of the trip in location_id order into a list, allocating one object per
     * row, so memory grows with trip length.
     */
    ArrayList<Trip.Location> getLocationsInOrderFor( Trip trip )
    {
        Logger.d( LOG_TAG, "getLocationsFor(): " + trip.getDeviceTripId() );
        String selectTripLocationOrderClause = "SELECT * FROM trip_location " +
                "WHERE device_trip_id = " +
                String.valueOf( trip.getDeviceTripId() ) +
                " ORDER BY device_trip_id, location_id";

        Cursor cursor = mDatabase.rawQuery( selectTripLocationOrderClause, null );
        ArrayList<Trip.Location> locations = new ArrayList<Trip.Location>();

        while ( ( cursor.moveToNext() ) ) {
            locations.add( newTripLocationFromCursorRow( cursor ) );
        }

        cursor.close();

        return locations;
    }

    /**
     * Streaming variant: every row overwrites the same locationToReuse object, which is then
     * passed to the consumer. A consumer that keeps values must copy them before returning,
     * because the next row replaces them.
     */
    void getLocationsInOrderFor( Trip trip,
                                 Trip.Location locationToReuse,
                                 final TripLocationConsumer tripLocationConsumer )
    {
        Logger.d( LOG_TAG, "getLocationsFor(): " + trip.getDeviceTripId() );
        String selectTripLocationOrderClause = "SELECT * FROM trip_location " +
                "WHERE device_trip_id = " +
                String.valueOf( trip.getDeviceTripId() ) +
                " ORDER BY device_trip_id, location_id";

        Cursor cursor = mDatabase.rawQuery( selectTripLocationOrderClause, null );

        while ( ( cursor.moveToNext() ) ) {
            Trip.Location location = tripLocationFromCursorRow( cursor, locationToReuse );
            tripLocationConsumer.onTripLocation( trip, location );
        }

        cursor.close();
    }

    /**
     * Appends one location row; numbers are concatenated as Java prints them, and a null NMEA
     * sentence is written as SQL NULL rather than the text null.
     */
    void addLocationFor( Trip trip, Trip.Location location )
    {
        mDatabase.execSQL( "INSERT INTO trip_location ( device_trip_id, gps_time_millis, system_time_millis, mono_time_millis, longitude, latitude, satellites_in_fix, accuracy_in_meters, speed_in_meters_per_second, nmea_rmc ) VALUES ( " +
                trip.getDeviceTripId() + ", " + location.getGPSTimeMillis() + ", " + location.getSystemTimeMillis() + ", " + location.getMonoTimeMillis() + ", " +
                location.getLongitude() + ", " + location.getLatitude() + ", " + location.getSatellitesInFix() + ", " +
                location.getAccuracyInMeters() + ", " + location.getSpeedInMetersPerSecond() + ", " + ( location.getNMEARMCString() == null ? "NULL" : DatabaseUtils.sqlEscapeString( location.getNMEARMCString() ) ) + " )" );
    }

    /**
     * Changes only the state to ENDED; the end time is set separately through updateTripEndTime or
     * updateTripStateAndTimes.
     */
    void markTripAsComplete( Trip trip )
    {
        updateTripState( trip.getDeviceTripId(), Trip.State.ENDED );
    }

    /**
     * Rewrites only state_ordinal for the given row; all other columns stay as they were.
     */
    private void updateTripState( int deviceTripId, Trip.State state )
    {
        Logger.d( LOG_TAG, "Marking trip " + deviceTripId + " as " + state.toString() );

        mDatabase.execSQL( "UPDATE trip SET state_ordinal = " +
                state.ordinal() +
                " WHERE device_trip_id = " +
                deviceTripId );
    }

    void updateTripState( Trip trip )
    {
        updateTripState( trip.getDeviceTripId(), trip.getState() );
    }

    /**
     * Writes state and both times in one UPDATE, so they change together for the row.
     */
    private void updateTripStateAndTimes( int deviceTripId, Trip.State state, long startTimeMillis,
                                          long endTimeMillis )
    {
        Logger.d( LOG_TAG, "Marking trip " + deviceTripId +
                " as " + state.toString() +
                ", start time = " + startTimeMillis +
                " ms, end time = " + endTimeMillis + " ms" );

        mDatabase.execSQL( "UPDATE trip SET state_ordinal = " +
                state.ordinal() +
                ", start_time_millis = " +
                startTimeMillis + ", end_time_millis = " + endTimeMillis +
                " WHERE device_trip_id = " + deviceTripId );
    }

    void updateTripStateAndTimes( Trip trip )
    {
        updateTripStateAndTimes( trip.getDeviceTripId(), trip.getState(),
            trip.getStartTimeMillis(), trip.getEndTimeMillis() );
    }

    /**
     * Sets UPLOADED together with the server id; a null id is stored as the text null through
     * String.valueOf.
     */
    void updateUploadedTrip( Trip trip, String serverTripId )
    {
        Logger.d( LOG_TAG, "Marking trip " + trip.getDeviceTripId() + " as UPLOADED" );

        mDatabase.execSQL( "UPDATE trip SET state_ordinal = " +
                Trip.State.UPLOADED.ordinal() +
                ", server_trip_id = " + DatabaseUtils.sqlEscapeString( String.valueOf( serverTripId ) ) + " " +
                "WHERE device_trip_id = " +
                trip.getDeviceTripId() );
    }

    /**
     * Update the name of a trip, pass in null for no name
     *
     * @param trip -- trip to update
     * @param name -- optional name, can be null
     */
    void updateTripName( Trip trip, String name )
    {
        String sqlName;

        // The unquoted SQL null literal clears the column, which newTripFromCursorRow reads back
        // as a Java null; any other name is quoted by sqlEscapeString.
        if ( name == null ) {
            sqlName = "null";
        }
        else {
            sqlName = DatabaseUtils.sqlEscapeString( name );
        }

        Logger.d( LOG_TAG, "Updating trip name -> " + sqlName );
        mDatabase.execSQL( "UPDATE trip SET name = " + sqlName + " WHERE device_trip_id = " + trip.getDeviceTripId() );
    }

    /**
     * Counts the trip's locations and, when there are fewer than MINIMUM_REQUIRED_TRIP_LOCATIONS,
     * deletes the trip and its locations. It returns true only when it deleted, so 3 locations
     * deletes and returns true, while 10 keeps the trip and returns false.
     */
    boolean tripIsTooShortAndHasBeenDeleted( Trip trip )
    {
        int locationCount = getLocationCountFor( trip );
        boolean tripIsTooShort = ( locationCount < MINIMUM_REQUIRED_TRIP_LOCATIONS );

        if ( tripIsTooShort ) {
            deleteTripAndLocations( trip );
        }

        return tripIsTooShort;
    }

    /**
     * The MIN aggregate returns a single row, so the value comes from that row's first column.
     */
    private long getFirstTripLocationTimeFor( Trip trip )
    {
        String sqlStatement = "SELECT MIN( gps_time_millis ) FROM trip_location WHERE device_trip_id = " +
                trip.getDeviceTripId();

        Cursor cursor = mDatabase.rawQuery( sqlStatement, null );
        long firstLocationTime = 0;

        if ( cursor.moveToFirst() ) {
            firstLocationTime = cursor.getLong( 0 );
        }

        cursor.close();
        return firstLocationTime;
    }

    /**
     * Mirrors getFirstTripLocationTimeFor with MAX to find the latest GPS time.
     */
    private long getLastTripLocationTimeFor( Trip trip )
    {
        String sqlStatement = "SELECT MAX( gps_time_millis ) FROM trip_location WHERE device_trip_id = " +
                trip.getDeviceTripId();

        Cursor cursor = mDatabase.rawQuery( sqlStatement, null );
        long lastLocationTime = 0;

        if ( cursor.moveToFirst() ) {
            lastLocationTime = cursor.getLong( 0 );
        }

        cursor.close();
        return lastLocationTime;
    }

    /**
     * Finds a location by exact GPS time; when several rows share that time, the first returned
     * row wins.
     */
    Trip.Location getTripLocation( Trip trip, long gpsTimeMillis )
    {
        String selectStatement = "SELECT * FROM trip_location WHERE device_trip_id = " +
                trip.getDeviceTripId() + " AND gps_time_millis = " + gpsTimeMillis;

        return getTripLocation( selectStatement );
    }

    /**
     * Two queries: the earliest GPS time, then the location recorded at that time.
     */
    Trip.Location getFirstTripLocationFor( Trip trip )
    {
        long firstLocationTime = getFirstTripLocationTimeFor( trip );
        return getTripLocation( trip, firstLocationTime );
    }

    /**
     * Same two-step lookup with the latest GPS time.
     */
    Trip.Location getLastTripLocationFor( Trip trip )
    {
        long lastLocationTime = getLastTripLocationTimeFor( trip );
        return getTripLocation( trip, lastLocationTime );
    }

    /**
     * Writes only end_time_millis, taken from the Trip object; state and start time are left
     * unchanged.
     */
    void updateTripEndTime( Trip trip )
    {
        Logger.d( LOG_TAG, "addTripIgnitionOff for " + trip.getDeviceTripId() + " set to " + trip.getEndTimeMillis() );

        mDatabase.execSQL( "UPDATE trip SET end_time_millis = " +
                trip.getEndTimeMillis() +
                " WHERE device_trip_id = " +
                trip.getDeviceTripId() );
    }

    /**
     * Update all trips in the UPLOADING state to be marked as ENDED
     */
    void changeUploadingTripsToEnded()
    {
        // Affects only rows currently in UPLOADING; server_trip_id and the other columns are left
        // unchanged.
        mDatabase.execSQL( "UPDATE trip SET state_ordinal = " +
                Trip.State.ENDED.ordinal() +
                " WHERE state_ordinal = " +
                Trip.State.UPLOADING.ordinal() );
    }

    /**
     * Clears both tables without conditions; no trip or location rows remain afterwards.
     */
    public void deleteAll()
    {
        mDatabase.execSQL( "DELETE FROM trip" );
        mDatabase.execSQL( "DELETE FROM trip_location" );
    }

    /**
     * Callback for the streaming getLocationsInOrderFor, called once per row in location_id order
     * with the same reused Location each time.
     */
    public interface TripLocationConsumer
    {
        void onTripLocation( Trip trip, Trip.Location location );
    }
}
