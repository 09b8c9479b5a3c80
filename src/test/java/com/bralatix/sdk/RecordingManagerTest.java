/*
 * Drives RecordingManager through whole trips on a TestDevice by feeding simulated GPS fixes and
 * firing its alarms. The test then checks the recording states it passes through, the errors it
 * reports and the trips it leaves in storage. An observer records each change of state and keeps
 * the last user error, because reading the error also clears it.
 */
package com.bralatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.os.SystemClock;

import com.bralatix.drivekit.Trip;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.StaticConfig;
import com.bralatix.telematics.services.TripRecorderService;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import com.bralatix.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

@RunWith(TestDevice.Runner.class)
@Config(application = Application.class)
public class RecordingManagerTest {

    private Application app;
    private RecordingManager recordingManager;
    private TestDevice device;
    /**
     * Holds the states in the order they were entered, with no consecutive repeats.
     */
    private final List<Integer> states = new ArrayList<Integer>();
    private GeneralError lastError;

    /**
     * The core is initialised before connectivity is turned off, and recordingManager is only read
     * after that, so the observer is attached to the initialised manager.
     */
    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        app = device.app;
        TelematicsCore core = new TelematicsCore(app);
        core.initalise(true, Activity.class);
        // Offline, so that the uploader leaves the ended trips in place
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        recordingManager = core.getRecordingManager();
        recordingManager.addObserver(new ObserverCallBack() {
            @Override
            public void notifyCallBack() {
                int state = recordingManager.getTripRecordingState();
                // Only a change of state is appended, so repeated notifications in one state add a
                // single entry.
                if (states.isEmpty() || states.get(states.size() - 1) != state) {
                    states.add(state);
                }
                // getAndClearUserErrorCode consumes the error, so the observer keeps it in
                // lastError for assertions made later.
                GeneralError error = recordingManager.getAndClearUserErrorCode();
                if (error != null) {
                    lastError = error;
                }
            }
        });
        // Lets work left over from initialisation run before any test step.
        device.run(0);
    }

    /**
     * Sends one GPS fix, converting km/h to m/s by dividing by 3.6 (40 km/h becomes about 11.1
     * m/s), and then advances the device by 1000 ms, so fixes are one second apart.
     */
    private void fix(float speedInKph) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.0);
        location.setLongitude(29.0);
        location.setSpeed(speedInKph / 3.6f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(5f);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        device.run(1000);
    }

    /**
     * Every test starts a recording this way, and the first state is expected to be awaiting a
     * location.
     */
    private void startRecording() {
        recordingManager.startRecordingTrip();
        device.run(0);
        assertEquals(RecordingManager.STATE_AWAITING_LOCATION, recordingManager.getTripRecordingState());
    }

    @Test
    public void recordsATripThroughItsStatesAndEndsItForUpload() throws Exception {
        startRecording();
        // At 3 km/h the first fix moves the trip only to awaiting the minimum speed; a 40 km/h fix
        // is what makes it moving.
        fix(3f);
        assertEquals(RecordingManager.STATE_AWAITING_MIN_SPEED, recordingManager.getTripRecordingState());
        fix(40f);
        assertEquals(RecordingManager.STATE_MOVING, recordingManager.getTripRecordingState());
        String elapsedAtStart = recordingManager.getElapsedTimeAsString();
        // Six more seconds of fixes while moving must change the elapsed-time text.
        for (int i = 0; i < 6; i++) {
            fix(50f);
        }
        assertFalse(elapsedAtStart.equals(recordingManager.getElapsedTimeAsString()));

        recordingManager.stopRecordingTrip();
        device.run(0);

        assertEquals(RecordingManager.STATE_IDLE, recordingManager.getTripRecordingState());
        assertTrue(states.containsAll(Arrays.asList(RecordingManager.STATE_AWAITING_LOCATION,
                RecordingManager.STATE_AWAITING_MIN_SPEED, RecordingManager.STATE_MOVING)));
        List<Trip> ended = DataAgent.getTripsByState(app, Trip.State.ENDED);
        assertEquals(1, ended.size());
        // The upload bytes are gzip-compressed JSON; its data array holds the points sent for the
        // trip.
        byte[] upload = DataAgent.tripDataBuilderFromTrip(app, ended.get(0), "sub", "1").getDataAsByteArray();
        JSONObject json = new JSONObject(IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(upload)), "UTF-8"));
        // Eight fixes were sent in total, but seven points are expected in the upload.
        assertEquals(7, json.getJSONArray("data").length());
    }

    @Test
    public void tooShortTripIsDeletedWithError301() {
        // Only two fixes are recorded, fewer than six, so stopping deletes the trip and reports
        // ERROR_TRIP_TOO_SHORT through the observer.
        startRecording();
        fix(40f);
        fix(40f);
        recordingManager.stopRecordingTrip();
        device.run(0);

        assertEquals(0, DataAgent.getTripCountByState(app, Trip.State.values()));
        assertEquals(RecordingError.ERROR_TRIP_TOO_SHORT, lastError.getErrorCode());
    }

    @Test
    public void stationaryPastTheStopTimeoutEndsTheTrip() throws Exception {
        startRecording();
        // Six fixes at 40 km/h give the trip enough locations to be kept. The 2 km/h fix that
        // follows makes it stationary, and firing the end-trip timeout alarm then ends it.
        for (int i = 0; i < 6; i++) {
            fix(40f);
        }
        fix(2f);
        assertEquals(RecordingManager.STATE_STATIONARY, recordingManager.getTripRecordingState());
        device.fireAlarms(StaticConfig.getIntentActionEndTripTimeout());

        assertEquals(RecordingManager.STATE_IDLE, recordingManager.getTripRecordingState());
        assertEquals(1, DataAgent.getTripCountByState(app, Trip.State.ENDED));
    }

    @Test
    public void noMovementTimeoutAndGpsOffStopMonitoring() throws Exception {
        startRecording();
        // The trip never reaches moving speed, and the same timeout alarm returns the manager to
        // idle.
        fix(3f);
        device.fireAlarms(StaticConfig.getIntentActionEndTripTimeout());
        assertEquals(RecordingManager.STATE_IDLE, recordingManager.getTripRecordingState());

        startRecording();
        // Turning off the GPS provider while awaiting a location ends monitoring and reports
        // ERROR_GPS_DISABLED.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.run(0);
        assertEquals(RecordingManager.STATE_IDLE, recordingManager.getTripRecordingState());
        assertEquals(RecordingError.ERROR_GPS_DISABLED, lastError.getErrorCode());
    }

    @Test
    public void silencedDeviceDoesNotStart() {
        // Once the device is marked silenced, neither a direct start call nor the service's
        // power-start action leaves a recording that can be stopped.
        DataAgent.setHasBeenSilenced(true);
        recordingManager.startRecordingTrip();
        device.run(0);
        assertFalse(recordingManager.isTripRecordingStoppable());
        app.startService(new Intent(app, TripRecorderService.class).setAction(StaticConfig.getIntentActionStartTripMonitoringPower()));
        device.run(0);
        assertFalse(recordingManager.isTripRecordingStoppable());
    }
}
