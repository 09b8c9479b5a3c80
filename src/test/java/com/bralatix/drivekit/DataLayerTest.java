/*
 * Exercises the storage layer through DataAgent: settings saved to the key-value store, trips
 * created with locations and then ended or cleaned up, and older database files upgraded in place.
 * It also checks log capture and message-type flags. Each test starts from DataAgent.init with a
 * fresh UserProfile on a new TestDevice.
 */
package com.bralatix.drivekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.DynamicConfig;
import com.bralatix.telematics.data.StaticConfig;

import com.bralatix.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(TestDevice.Runner.class)
@Config(application = Application.class)
public class DataLayerTest {

    private Context context;

    @Before
    public void setUp() {
        context = new TestDevice().app;
        DataAgent.init(context, new UserProfile());
    }

    /**
     * Creates a trip starting at 1000 ms and adds count locations 1000 ms apart; the fourth
     * constructor argument steps by 0.001 per location, so consecutive points differ.
     */
    private Trip tripWithLocations(int count) {
        Trip trip = DataAgent.newTrip(context, 1000L);
        for (int i = 0; i < count; i++) {
            DataAgent.addTripLocation(context, trip,
                    new Trip.Location(1000L + i * 1000L, 1000L + i * 1000L, i * 1000L, 29.0 + i * 0.001, 41.0, 7, 5f, 15f, null));
        }
        return trip;
    }

    @Test
    public void settingsPersistAndDeleteAllDataWipesThem() {
        DynamicConfig config = new DynamicConfig();
        config.mydrive_trip_url = "https://api.telematics.example/trips";
        config.mydrive_speed_start = 20f;
        DataAgent.saveDynamicConfig(config);
        tripWithLocations(1);
        // A profile update is written here so that the test can check deleteAllData resets the
        // email to UserProfile.DEFAULT_EMAIL.
        DataAgent.updateUserProfile(context, "Ali Veli", "ali@example.com");

        // A new KeyValueDatabaseAgent reads the URL back, so the check covers what was stored and
        // not only the saved config object.
        KeyValueDatabaseAgent reopened = new KeyValueDatabaseAgent(context);
        assertEquals(config.mydrive_trip_url, reopened.getString(DataAgent.DB_KEY_TRIP_URL, ""));
        // The stored speed of 20 is expected back, not the 1f passed in as an argument.
        assertEquals(20f, DataAgent.getDynamicConfig(1f, 1, 1f, 1).mydrive_speed_start, 0f);

        // One call is expected to clear key-value settings, trips in every state and the user
        // profile.
        DataAgent.deleteAllData(context);
        assertEquals("", new KeyValueDatabaseAgent(context).getString(DataAgent.DB_KEY_TRIP_URL, ""));
        assertEquals(0, DataAgent.getTripCountByState(context, Trip.State.values()));
        assertEquals(UserProfile.DEFAULT_EMAIL, DataAgent.getUserProfile(context).getEmail());
    }

    /** Databases as versions 2, 5 and 8 left them, each with one ended trip. */
    @Test
    public void olderDatabasesUpgradeToTheCurrentSchemaAndKeepTheirTrips() {
        // For each version, the old schema is written straight to trips.db with SQLite, stamped
        // with its version and closed. DataAgent then opens the file and has to upgrade it.
        for (int version : new int[] {2, 5, 8}) {
            File file = context.getDatabasePath("trips.db");
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // Version 2 used tables named trips and locations, with other column names than the
            // trip and trip_location tables of later versions.
            if (version == 2) {
                old.execSQL("CREATE TABLE trips ( _id integer primary key, state integer, ignition_on integer, ignition_off integer )");
                old.execSQL("CREATE TABLE locations ( _id integer primary key, trip_id integer, time integer, lat real, lng real, satellites integer, hpre real, call_status integer )");
                old.execSQL("INSERT INTO trips VALUES ( 1, 2, 1000, 6000 )");
                old.execSQL("INSERT INTO locations VALUES ( 1, 1, 1000, 41.0, 29.0, 7, 5.0, 0 )");
            } else {
                old.execSQL("CREATE TABLE trip ( device_trip_id integer primary key autoincrement, state_ordinal integer, start_time_millis integer, end_time_millis integer, server_trip_id text null, distance real null, score real null )");
                old.execSQL("CREATE TABLE trip_location ( location_id integer primary key autoincrement, device_trip_id integer, gps_time_millis integer, latitude real, longitude real )");
                old.execSQL("CREATE UNIQUE INDEX trip_idx_1 ON trip ( device_trip_id )");
                old.execSQL("CREATE UNIQUE INDEX trip_idx_2 ON trip ( server_trip_id )");
                // Only version 8 already has trip_idx_3, so the upgrade has to handle that index
                // both when it exists and when it does not.
                if (version == 8) {
                    old.execSQL("CREATE INDEX trip_idx_3 ON trip ( state_ordinal )");
                }
                old.execSQL("INSERT INTO trip ( state_ordinal, start_time_millis, end_time_millis ) VALUES ( 2, 1000, 6000 )");
            }
            // The version number stored in the file is what the upgrade reads to choose its
            // starting point.
            old.setVersion(version);
            old.close();

            // This first read through DataAgent triggers the upgrade. The single trip, stored with
            // state ordinal 2, has to come back as ENDED.
            assertEquals("from v" + version, 1, DataAgent.getTripsByState(context, Trip.State.ENDED).size());
            SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            List<String> schema = new ArrayList<String>();
            Cursor cursor = upgraded.rawQuery("SELECT name FROM sqlite_master WHERE name NOT LIKE 'sqlite%' ORDER BY name", null);
            while (cursor.moveToNext()) {
                schema.add(cursor.getString(0));
            }
            cursor.close();
            // SQLite rejects a query naming a column that does not exist, so this statement checks
            // that the upgrade added name and nmea_rmc. No rows are read.
            cursor = upgraded.rawQuery("SELECT name, nmea_rmc FROM trip, trip_location", null);
            cursor.close();
            upgraded.close();
            // The expected list is the full schema, sorted by name, as it is after an upgrade from
            // any of the three versions.
            assertEquals("from v" + version, Arrays.asList("android_metadata", "trip", "trip_idx_1", "trip_idx_2", "trip_idx_3", "trip_idx_4", "trip_location", "trip_location_idx_1"), schema);
            // Removing the file lets the next version in the loop start from an empty database.
            SQLiteDatabase.deleteDatabase(file);
        }
    }

    @Test
    public void logCaptureStartedBeforeAnyLogCallWritesTheLog() {
        // StaticConfig is set up, including a log file name, before capture starts and before any
        // Logger call.
        StaticConfig.init(context, StaticConfig.BuildType.PRODUCTION, "api.telematics.example", "token", null, "debug.log.gz");
        Logger.startLogCapture();
        Logger.i("DataLayerTest", "captured");
        // stopLogCapture returns the captured log, which must not be empty once a line has been
        // logged.
        assertTrue(Logger.stopLogCapture().length() > 0);
    }

    @Test
    public void messagesOfAnUnknownTypeAddNoFlag() {
        // "roundabout" matches no MessageType, so the combined flags equal the braking flag alone.
        assertEquals(Trip.MessageType.BRAKING.flag, Trip.getMessageTypesAsFlags(Arrays.asList(
                new Trip.Message(1000L, "braking", 29.0, 41.0), new Trip.Message(2000L, "roundabout", 29.0, 41.0))));
    }

    @Test
    public void tripWithFewerThanSixLocationsIsDeletedOnEnd() {
        // Five locations is one fewer than the six needed to keep a trip, so ending it deletes the
        // trip and returns true.
        Trip trip = tripWithLocations(5);
        assertTrue(DataAgent.endTripResultsInDeletion(context, trip, 1000L, 5000L));
        assertEquals(0, DataAgent.getTripCountByState(context, Trip.State.values()));
    }

    @Test
    public void tripWithSixLocationsEndsAsEnded() {
        Trip trip = tripWithLocations(6);
        assertFalse(DataAgent.endTripResultsInDeletion(context, trip, 1000L, 6000L));
        assertEquals(1, DataAgent.getTripCountByState(context, Trip.State.ENDED));
    }

    @Test
    public void cleanUpRepairsUnfinishedTripsAndDeletesEmptyOnesButTheRecordingOne() {
        // Three trips are created: the one being recorded, another empty one, and one with three
        // locations. The cleanup keeps the recording trip as CREATED, deletes the other empty trip
        // and ends the trip that has locations, which leaves two trips.
        Trip recording = tripWithLocations(0);
        tripWithLocations(0);
        tripWithLocations(3);

        DataAgent.cleanUpTripsExcept(context, recording);

        assertEquals(1, DataAgent.getTripCountByState(context, Trip.State.CREATED));
        assertEquals(1, DataAgent.getTripCountByState(context, Trip.State.ENDED));
        assertEquals(2, DataAgent.getTripCountByState(context, Trip.State.values()));
    }
}
