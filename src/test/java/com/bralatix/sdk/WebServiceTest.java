/*
 * Runs the SDK's network work against StandInServer. The tests cover registration and duplicate
 * emails, heartbeat commands and their acknowledgements, and trip upload with retry, followed by
 * listing, detail and scores. Helpers register a device, force a heartbeat and store a recorded
 * trip, and the tests wait on device.until for background work. The server is started in setUp
 * before TelematicsCore is initialised.
 */
package com.bralatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.bralatix.TestDevice;
import com.bralatix.drivekit.TelematicsHelper;
import com.bralatix.drivekit.Trip;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.StaticConfig;
import com.bralatix.telematics.services.HeartbeatService;
import com.bralatix.telematics.services.UploaderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import standin.StandInServer;

@RunWith(TestDevice.Runner.class)
@Config(application = Application.class)
public class WebServiceTest {

    private TestDevice device;
    private Application app;
    private TelematicsCore core;
    private StandInServer server;
    /**
     * A no-op observer; tests add it to a manager and then poll that manager's state instead of
     * reacting to the callback.
     */
    private final ObserverCallBack observer = new ObserverCallBack() {
        @Override
        public void notifyCallBack() {
        }
    };

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        app = device.app;
        server = StandInServer.start();
        core = new TelematicsCore(app);
        core.initalise(true, Activity.class);
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.start();
    }

    /**
     * Waits until registration is no longer in progress and returns the error it consumed, which
     * is null on success.
     */
    private GeneralError register(String email) throws Exception {
        final CoreManager coreManager = core.getCoreManager();
        coreManager.registerAndAuthenticate("Ali Veli \uD83D\uDE97", email, new HashMap<String, String>());
        device.until(() -> !coreManager.isRegistrationInProgress());
        return coreManager.getAndClearUserErrorCode();
    }

    /**
     * Registers with a unique email and returns the server's record for the subscription ID the
     * device received.
     */
    private StandInServer.Device activatedDevice() throws Exception {
        register(UUID.randomUUID() + "@example.com");
        return server.deviceBySubscription(DataAgent.getSubscriptionId());
    }

    /**
     * Setting the next heartbeat time to 1 makes it due at once; the wait ends when the service
     * has scheduled a later time.
     */
    private void heartbeat() throws Exception {
        DataAgent.setNextHeartbeatSystemTimeMillis(1L);
        HeartbeatService.wakeUp(app);
        device.until(() -> DataAgent.getNextHeartbeatSystemTimeMillis() > 1L);
    }

    /** A trip as the recorder stores it: 60 to 140 km/h in a second, 140 km/h, then down to 40. */
    private Trip recordedTrip() {
        long start = System.currentTimeMillis();
        int[] speeds = {30, 40, 50, 60, 140, 140, 40, 30, 20, 10};
        Trip trip = DataAgent.newTrip(app, start);
        DataAgent.updateTripState(app, trip, Trip.State.STARTED);
        for (int i = 0; i < speeds.length; i++) {
            DataAgent.addTripLocation(app, trip, new Trip.Location(start + i * 1000L, start + i * 1000L, i * 1000L,
                    29.0, 41.0 + i * 0.0003, 8, 5f, speeds[i] / 3.6f, null));
        }
        DataAgent.endTripResultsInDeletion(app, trip, start, start + speeds.length * 1000L);
        return trip;
    }

    @Test
    public void activatesADeviceAndRefusesTheSameEmailAgain() throws Exception {
        String email = UUID.randomUUID() + "@example.com";
        // A null error means registration succeeded.
        assertEquals(null, register(email));
        assertTrue(core.getCoreManager().isAuthenticated());
        StandInServer.Device registered = server.deviceBySubscription(DataAgent.getSubscriptionId());
        assertEquals(registered.tripKey, DataAgent.getTripKey());
        // The trip upload URL is the one the server gave at registration.
        assertEquals(StandInServer.API + "/upload/trips", DataAgent.getTripURL());

        core.getCoreManager().logout();
        // After logout, registering the same email again has to fail as a duplicate and leave the
        // device unauthenticated.
        assertEquals(ActivationError.ERROR_DUPLICATE_EMAIL, register(email).getErrorCode());
        assertFalse(core.getCoreManager().isAuthenticated());
    }

    @Test
    public void heartbeatRunsAndAcknowledgesTheQueuedCommands() throws Exception {
        StandInServer.Device registered = activatedDevice();
        // Four commands are queued for the first heartbeat to run.
        for (String type : new String[] {"config", "debug_on", "debug_off", "suspend"}) {
            server.queueCommand(registered.subscriptionId, type);
        }
        heartbeat();
        assertTrue(DataAgent.hasBeenSuspended());
        // debug_on followed by debug_off in one heartbeat is expected to upload one log,
        // containing the Debug Off message.
        assertEquals(1, registered.logs.size());
        assertTrue(new String(registered.logs.get(0), "UTF-8").contains("Debug Off command received"));

        server.queueCommand(registered.subscriptionId, "unsuspend");
        server.queueCommand(registered.subscriptionId, "terminate");
        heartbeat();

        // Acknowledgements arrive in queue order across both heartbeats and the queue ends empty.
        // unsuspend clears the suspended flag, while terminate leaves the device silenced.
        assertEquals(Arrays.asList("config", "debug_on", "debug_off", "suspend", "unsuspend", "terminate"), registered.acknowledged);
        assertTrue(registered.commands.isEmpty());
        assertFalse(DataAgent.hasBeenSuspended());
        assertTrue(DataAgent.hasBeenSilenced());
    }

    @Test
    public void endedTripIsUploadedRetriedListedAndScored() throws Exception {
        StandInServer.Device registered = activatedDevice();
        recordedTrip();

        // With the server stopped, the upload fails, the uploader schedules its retry alarm, and
        // the trip stays ENDED.
        StandInServer.stop();
        UploaderService.wakeUp(app);
        device.until(() -> device.hasAlarm(StaticConfig.getIntentActionWakeUpUploader()));
        assertEquals(1, DataAgent.getTripCountByState(app, Trip.State.ENDED));
        StandInServer.start();
        // Firing the retry alarm once the server is back uploads the trip, which then carries the
        // server's trip ID.
        device.fireAlarms(StaticConfig.getIntentActionWakeUpUploader());
        device.until(() -> DataAgent.getTripCountByState(app, Trip.State.UPLOADED) == 1);
        assertEquals(registered.trips.get(0).id, DataAgent.getTripsByState(app, Trip.State.UPLOADED).get(0).getServerTripId());

        final TripManager tripManager = core.getTripManager();
        tripManager.addObserver(observer);
        // Waits until the trip list holds the one trip and the server has marked it PROCESSED.
        device.until(() -> tripManager.getNumberOfTrips() == 1
                && tripManager.getSingleTrip(0).getTripSubmitStatus() == Trip.State.PROCESSED);
        assertEquals(2f, tripManager.getSingleTrip(0).getScore(), 0f);
        assertEquals(0.3f, tripManager.getSingleTrip(0).getDistanceInKilometers(), 0.01f);

        assertTrue(tripManager.setSelectedTrip(0));
        device.until(tripManager::isMapRouteAvailable);
        // The route has one point for each of the ten stored locations, and the first of the three
        // event messages is an acceleration.
        assertEquals(10, tripManager.getMapRoute().getPoints().size());
        assertEquals(3, tripManager.getNumberOfEventMessages());
        assertEquals(Trip.MessageType.ACCELERATION, tripManager.getEventMessage(0).getType());

        // A detail that has arrived leaves the helper free for the next one
        TelematicsHelper helper = TelematicsHelper.getInstance(app);
        final Trip[] detailed = new Trip[1];
        TelematicsHelper.ITripDetailSubscriber subscriber = (trip, succeeded) -> detailed[0] = trip;
        Trip trip = DataAgent.getTripsByState(app, Trip.State.PROCESSED).get(0);
        // Both requests are accepted: the second one is made only after the first detail has
        // arrived.
        assertTrue(helper.requestTripDetailSucceeded(app, trip, true, true, subscriber));
        device.until(() -> detailed[0] != null);
        assertTrue(helper.requestTripDetailSucceeded(app, trip, true, true, subscriber));

        final ScoreManager scoreManager = core.getScoreManager();
        scoreManager.addObserver(observer);
        // A total distance above 0.29 km shows the trip has been counted before the score
        // properties are read.
        device.until(() -> scoreManager.getTotalDistanceInKm() > 0.29f);
        assertEquals(90f, scoreManager.getScoreProperty(ScoreManager.PROPERTY_PACE), 0.01f);
        assertEquals(20f, scoreManager.getScoreProperty(ScoreManager.PROPERTY_CALMNESS), 0.01f);
    }

    @Test
    public void tripListWaitingForAnUnsentTripLeavesTheProfileToArrive() throws Exception {
        // The trip is left ENDED; the score manager is still expected to notify its observer while
        // that trip waits.
        activatedDevice();
        recordedTrip();
        core.getTripManager().addObserver(observer);
        final int[] notified = {0};
        core.getScoreManager().addObserver(() -> notified[0]++);
        device.until(() -> notified[0] > 0);
        assertEquals(1, DataAgent.getTripCountByState(app, Trip.State.ENDED));
    }
}
