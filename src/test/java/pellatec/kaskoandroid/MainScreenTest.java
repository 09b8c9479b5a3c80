package pellatec.kaskoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatix.TestDevice;
import com.bralatix.drivekit.Trip;
import com.bralatix.sdk.ObserverCallBack;
import com.bralatix.sdk.TripManager;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.services.HeartbeatService;
import com.bralatix.telematics.services.UploaderService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pellatec.kaskoandroid.utils.SDKListenerHelper;
import pellatec.kaskoandroid.views.MasterActivity;
import pellatec.kaskoandroid.views.benefit.Benefit;
import pellatec.kaskoandroid.views.initial.SplashActivity;
import pellatec.kaskoandroid.views.model.TripHistoryDetail;
import pellatec.kaskoandroid.views.trip.TripSummaryPanel;
import pellatec.kaskoandroid.views.util.MapsActivity;
import standin.StandInServer;

@RunWith(TestDevice.Runner.class)
public class MainScreenTest {

    private TestDevice device;
    private StandInServer server;
    private ActivityController<MasterActivity> controller;
    private MasterActivity master;
    /**
     * Start point of every test. Only latitude changes afterwards and longitude stays at 29.0, so
     * every trip runs due north.
     */
    private double latitude = 41.0;
    /**
     * GPS time of the last point in milliseconds. fix adds 1000 and uploadTrip adds 60000 per
     * point, so point times never repeat within a test.
     */
    private long gpsTime = 1765000000000L;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        server = StandInServer.start();
        // The controller is kept, not just the activity, because later steps pause, resume, stop
        // and recreate this screen.
        controller = device.start(TestUser.signUp(device), MasterActivity.class);
        master = controller.get();
        device.run(500);
    }

    /**
     * Reads the shown text of a view by id. The view must be a TextView or a subclass, or the cast
     * throws.
     */
    private String text(int id) {
        return ((TextView) master.findViewById(id)).getText().toString();
    }

    /** A GPS fix a second after the last, 1/3600 degree on per km/h. */
    private void fix(float speedInKph) {
        // At v km/h one second covers v/3600 km, and 111.2 km is about one degree of latitude. For
        // 40 km/h that is 0.0111 km, about 0.0001 degree.
        latitude += speedInKph / 3600 / 111.2;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(29.0);
        // Location speed is in metres per second, so 40 km/h becomes 11.1 m/s.
        location.setSpeed(speedInKph / 3.6f);
        location.setTime(gpsTime += 1000);
        // Each fix carries the device's current elapsed time rather than a fixed value.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) master.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The device runs for 1000 ms, the same step that was just added to gpsTime.
        device.run(1000);
    }

    @Test
    public void tripDrivenOnTheDriveTabIsListedWithItsScoreDetailAndMap() throws Exception {
        assertEquals(master.getString(R.string.driveTitle), text(R.id.headerTitle));
        master.findViewById(R.id.startStopButton).performClick();
        device.until(() -> text(R.id.txtStatus).equals(master.getString(R.string.new_trip_awaiting_location)));
        // A fix at 3 km/h supplies a location but not the minimum speed, so the status moves to
        // awaiting minimum speed and not yet to moving.
        fix(3f);
        assertEquals(master.getString(R.string.new_trip_awaiting_min_speed), text(R.id.txtStatus));
        // Together with the 3 km/h fix, these speeds add up to 573 km/h-seconds, that is 573/3600
        // ≈ 0.16 km north in all.
        for (float speed : new float[] {40, 50, 60, 140, 140, 40, 50, 50}) {
            fix(speed);
        }
        assertEquals(master.getString(R.string.new_trip_moving), text(R.id.txtStatus));
        assertFalse("00:00:00".equals(text(R.id.txtDriveTime)));

        master.findViewById(R.id.startStopButton).performClick();
        // Stopping asks for confirmation in a modal, and only its stop button ends the trip.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStopDriveModalStop).performClick();
        // The test waits for exactly one UPLOADED trip, so the stopped trip has passed through
        // upload before the list is checked.
        device.until(() -> DataAgent.getTripCountByState(master, Trip.State.UPLOADED) == 1);

        // Pausing and resuming sends the screen through onResume again before the trip tab is
        // opened.
        controller.pause().resume();
        master.findViewById(R.id.btnTabTrip).performClick();
        assertEquals(master.getString(R.string.trips), text(R.id.headerTitle));
        final ListView trips = (ListView) master.findViewById(R.id.listView_tripList);
        final TripManager tripManager = master.getApp().getTelematicsCore().getTripManager();
        // One row is not enough: the row is read only once the trip manager also reports the first
        // trip as PROCESSED.
        device.until(() -> trips.getAdapter().getCount() == 1 && tripManager.getSingleTrip(0).getTripSubmitStatus() == Trip.State.PROCESSED);
        device.run(100);
        // Robolectric's ListView shadow has to populate items before getChildAt returns rows.
        shadowOf(trips).populateItems();
        TripSummaryPanel row = (TripSummaryPanel) trips.getChildAt(0);
        assertEquals(R.drawable.score_2, shadowOf(((ImageView) row.findViewById(R.id.imgReport)).getDrawable()).getCreatedFromResId());
        assertEquals("0.1 km", ((TextView) row.findViewById(R.id.driveSaveTextView_profileDistance)).getText().toString());
        assertTrue(text(R.id.txtTripTime).matches("\\d\\d:\\d\\d:\\d\\d"));

        row.performClick();
        // device.next takes the TripHistoryDetail that the row click started from master.
        TripHistoryDetail detail = device.next(master, TripHistoryDetail.class);
        final ListView detailList = (ListView) detail.findViewById(R.id.listView_tripDetailList);
        // The detail list is awaited until it holds six items. Its second item carries the map
        // button.
        device.until(() -> detailList.getAdapter().getCount() == 6);
        shadowOf(detailList).populateItems();
        detailList.getChildAt(1).findViewById(R.id.btnShowMap).performClick();
        MapsActivity map = device.next(detail, MapsActivity.class);
        GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Only the first polyline is counted. Its eight points equal the eight fixes given after
        // the slow 3 km/h one.
        assertEquals(8, googleMap.getPolylines().get(0).getPoints().size());
        assertEquals(5, googleMap.getMarkers().size());
    }

    /** A trip of the given length north, as the recorder stores it, uploaded by the uploader. */
    private void uploadTrip(double km) throws Exception {
        // Wall-clock start of the stored trip. The recorded times are laid out from it one minute
        // apart.
        long start = System.currentTimeMillis();
        Trip trip = DataAgent.newTrip(master, start);
        DataAgent.updateTripState(master, trip, Trip.State.STARTED);
        for (int i = 0; i < 6; i++) {
            // Six points make five steps of km/5 each, so the trip spans exactly km north. For 100
            // km each step is 20/111.2 ≈ 0.18 degree.
            latitude += km / 5 / 111.2;
            DataAgent.addTripLocation(master, trip, new Trip.Location(gpsTime += 60000, start + i * 60000L, i * 60000L,
                    29.0, latitude, 8, 5f, 90 / 3.6f, null));
        }
        // The end time, start plus 300000 ms, matches the five one-minute steps between the six
        // points.
        DataAgent.endTripResultsInDeletion(master, trip, start, start + 300000L);
        UploaderService.wakeUp(master);
        // No trip left in ENDED means the uploader has taken this one.
        device.until(() -> DataAgent.getTripCountByState(master, Trip.State.ENDED) == 0);
    }

    /** The app left and opened again: the splash checks the subscription and opens the main screen. */
    private void reopen() throws Exception {
        controller.pause().stop();
        // A fresh SplashActivity stands for the app being opened again. Once it finishes,
        // device.start picks up the MasterActivity it started.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        device.until(splash::isFinishing);
        controller = device.start(splash, MasterActivity.class);
        master = controller.get();
    }

    @Test
    public void profileTabShowsTheKilometresThenTheScoresOnceTheFirstStageIsDone() throws Exception {
        // The first 100 km is checked on the home counter. Another 350 km brings the profile total
        // to 450 and shows the scores.
        uploadTrip(100);
        reopen();
        final TextView kilometres = (TextView) master.findViewById(R.id.txtKmCount);
        device.until(() -> kilometres.getText().toString().equals("100"));

        uploadTrip(350);
        reopen();
        master.findViewById(R.id.btnTabProfile).performClick();
        assertEquals(master.getString(R.string.profileTitle), text(R.id.headerTitle));
        device.until(() -> text(R.id.profileTxtTotalDistance).equals("450"));
        assertEquals("100", text(R.id.profileTxtScore));
        assertEquals(master.getString(R.string.expert_score_range_high), text(R.id.profileTxtAdviceHeader));
        assertEquals(master.getString(R.string.expert_score_advice_high), text(R.id.profileTxtAdviceHeaderAdvice));
        assertEquals("100", text(R.id.profilePacePoint));
        // The pace message starts hidden, and each click on its layout toggles it.
        assertEquals(View.GONE, master.findViewById(R.id.profilePaceMessage).getVisibility());
        master.findViewById(R.id.profilePaceLayout).performClick();
        assertEquals(View.VISIBLE, master.findViewById(R.id.profilePaceMessage).getVisibility());
        master.findViewById(R.id.profilePaceLayout).performClick();
        assertEquals(View.GONE, master.findViewById(R.id.profilePaceMessage).getVisibility());
    }

    @Test
    public void suspendedSubscriptionStopsAtItsModal() throws Exception {
        server.queueCommand(DataAgent.getSubscriptionId(), "suspend");
        DataAgent.setNextHeartbeatSystemTimeMillis(1L);
        HeartbeatService.wakeUp(master);
        device.until(() -> DataAgent.hasBeenSuspended());

        controller.pause().stop();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        device.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnSuspendedModalOk) != null);
        // While the suspended modal is open the splash starts no activity, so only the modal's
        // buttons lead on.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSuspendedModalCall).performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(splash).getNextStartedActivity().getAction());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSuspendedModalOk).performClick();
        // OK leads from the splash to Benefit rather than to the main screen.
        device.next(splash, Benefit.class);
    }

    @Test
    public void startingWithTheGpsOffAsksForTheLocationSettingsAndRecordsNothing() throws Exception {
        shadowOf((LocationManager) master.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        master.findViewById(R.id.startStopButton).performClick();
        device.run(500);
        assertEquals(master.getString(R.string.recording_failed_gps_disabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No recording was started, so there is nothing to stop.
        assertFalse(master.getApp().getTelematicsCore().getRecordingManager().isTripRecordingStoppable());
        assertEquals(master.getString(R.string.new_trip_prompt), text(R.id.txtStatus));
    }

    @Test
    public void tripListShowsATripStillBeingRecorded() throws Exception {
        // The trip is only created and its state is never moved on, so the list must show it with
        // the recording image.
        DataAgent.newTrip(master, System.currentTimeMillis());
        controller.pause().resume();
        master.findViewById(R.id.btnTabTrip).performClick();
        final ListView trips = (ListView) master.findViewById(R.id.listView_tripList);
        device.until(() -> trips.getAdapter().getCount() == 1);
        shadowOf(trips).populateItems();
        assertEquals(R.drawable.score_recording, shadowOf(((ImageView) trips.getChildAt(0).findViewById(R.id.imgReport)).getDrawable()).getCreatedFromResId());
    }

    /** Rotated on the profile tab before its first-usage modal was shown. */
    @Test
    public void tabsAreBuiltAgainWhenTheScreenIsRecreated() throws Exception {
        master.findViewById(R.id.btnTabProfile).performClick();
        // The preference file and key are used as the app spells them. Writing true marks the
        // first-usage modal as still to show.
        SharedPreferences prefs = master.getSharedPreferences("MYDRIVE_AUTOSTART", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("SHOW_FIRS_USAGE_MODAL", true).commit();
        controller.recreate();
        master = controller.get();
        device.run(500);
        assertEquals(master.getString(R.string.profileTitle), text(R.id.headerTitle));
        // After recreation the flag reads false, so the rebuilt profile tab consumed it. With true
        // as the default, a missing key would fail this check too.
        assertFalse(prefs.getBoolean("SHOW_FIRS_USAGE_MODAL", true));
        master.findViewById(R.id.btnTabDrive).performClick();
        assertEquals(master.getString(R.string.new_trip_prompt), text(R.id.txtStatus));
    }

    @Test
    public void observerLeavingInsideItsCallbackLetsTheOthersHearIt() {
        final SDKListenerHelper helper = master.getApp().getSDKCoreManagerListenerHelper();
        // An array holds the count because the lambda below can only capture effectively final
        // locals.
        final int[] heard = {0};
        helper.addObserver(new ObserverCallBack() {
            @Override
            public void notifyCallBack() {
                // The first observer removes itself while notifications are still being delivered.
                helper.removeObserver(this);
            }
        });
        helper.addObserver(() -> heard[0]++);
        helper.notifyCallBack();
        // The second observer hears the notification exactly once, even though the list changed
        // during delivery.
        assertEquals(1, heard[0]);
    }

    @Test
    public void tabsWalkthroughsAndMenu() throws Exception {
        master.findViewById(R.id.btnWalktrough).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        master.findViewById(R.id.btnTabProfile).performClick();
        assertEquals(master.getString(R.string.profileTitle), text(R.id.headerTitle));
        View menuItem = master.findViewById(R.id.btnMenuSettings);
        // The settings item stays hidden until the menu button opens the menu, and the main-page
        // button closes it again.
        assertFalse(menuItem.isShown());
        master.findViewById(R.id.butMenu).performClick();
        assertTrue(menuItem.isShown());
        master.findViewById(R.id.btnMainPage).performClick();
        assertFalse(menuItem.isShown());
    }
}
