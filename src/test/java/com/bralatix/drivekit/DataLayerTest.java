package com.bralatix.drivekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.DynamicConfig;

import com.bralatix.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(TestDevice.Runner.class)
@Config(application = Application.class)
public class DataLayerTest {

    private Context context;

    @Before
    public void setUp() {
        context = new TestDevice().app;
        DataAgent.init(context, new UserProfile());
    }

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

        KeyValueDatabaseAgent reopened = new KeyValueDatabaseAgent(context);
        assertEquals(config.mydrive_trip_url, reopened.getString(DataAgent.DB_KEY_TRIP_URL, ""));
        assertEquals(20f, DataAgent.getDynamicConfig(1f, 1, 1f, 1).mydrive_speed_start, 0f);

        DataAgent.deleteAllData(context);
        assertEquals("", new KeyValueDatabaseAgent(context).getString(DataAgent.DB_KEY_TRIP_URL, ""));
        assertEquals(0, DataAgent.getTripCountByState(context, Trip.State.values()));
    }

    @Test
    public void tripWithFewerThanSixLocationsIsDeletedOnEnd() {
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
        Trip recording = tripWithLocations(0);
        tripWithLocations(0);
        tripWithLocations(3);

        DataAgent.cleanUpTripsExcept(context, recording);

        assertEquals(1, DataAgent.getTripCountByState(context, Trip.State.CREATED));
        assertEquals(1, DataAgent.getTripCountByState(context, Trip.State.ENDED));
        assertEquals(2, DataAgent.getTripCountByState(context, Trip.State.values()));
    }
}
