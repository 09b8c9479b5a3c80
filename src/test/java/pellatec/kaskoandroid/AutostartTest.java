/*
 * Tests the app's autostart on a signed-up MasterActivity. Settings are changed through the
 * settings screen, activity-recognition results are delivered to whatever has asked for them, and
 * power, boot and connectivity broadcasts are sent. The assertions check the status text, how many
 * results were delivered, which services were started and the stored trip states.
 */
package pellatec.kaskoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bralatix.TestDevice;
import com.bralatix.drivekit.Trip;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.services.HeartbeatService;
import com.bralatix.telematics.services.UploaderService;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import pellatec.kaskoandroid.views.MasterActivity;
import pellatec.kaskoandroid.views.menu.SettingsActivity;
import standin.StandInServer;

@RunWith(TestDevice.Runner.class)
public class AutostartTest {

    private TestDevice device;
    private ActivityController<MasterActivity> controller;
    private MasterActivity master;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        StandInServer.start();
        // connect(false) puts the device on a connection other than Wi-Fi, which the Wi-Fi-only
        // test relies on.
        controller = device.start(TestUser.signUp(device), MasterActivity.class);
        master = controller.get();
        device.connect(false);
        device.run(500);
    }

    private String status() {
        return ((TextView) master.findViewById(R.id.txtStatus)).getText().toString();
    }

    /** The settings screen, opened from the menu, saved with OK; back on the main screen. */
    private void settings(boolean autostart, int batteryThreshold, boolean wifiOnly) {
        master.findViewById(R.id.butMenu).performClick();
        master.findViewById(R.id.btnMenuSettings).performClick();
        SettingsActivity settings = device.next(master, SettingsActivity.class);
        ((Switch) settings.findViewById(R.id.checkboxAutoStart)).setChecked(autostart);
        ((SeekBar) settings.findViewById(R.id.seekBattery)).setProgress(batteryThreshold);
        ((Switch) settings.findViewById(R.id.checkboxWifiOnly)).setChecked(wifiOnly);
        settings.findViewById(R.id.btnSettingsOk).performClick();
        controller.pause().resume();
        device.run(500);
    }

    /** What the device's sensors would report, three times over, to whoever asked for updates. */
    private int sense(int activity) throws Exception {
        int delivered = 0;
        for (int i = 0; i < 3; i++) {
            delivered += ActivityRecognitionClient.deliver(master, new ActivityRecognitionResult(
                    Arrays.asList(new DetectedActivity(activity, 80), new DetectedActivity(DetectedActivity.ON_FOOT, 10))));
            device.run(1000);
            Thread.sleep(200);
            device.run(100);
        }
        return delivered;
    }

    @Test
    public void inVehicleResultsStartARecordingByItselfAndStillResultsDoNot() throws Exception {
        settings(true, 50, false);
        assertEquals(3, sense(DetectedActivity.STILL));
        // Still results keep autostart waiting without starting a recording.
        assertEquals(master.getString(R.string.autostartactive), status());

        sense(DetectedActivity.IN_VEHICLE);
        device.until(() -> status().equals(master.getString(R.string.new_trip_awaiting_location)));
        // Once recording has started, updates are no longer requested, so a further delivery
        // reaches no one.
        device.until(() -> ActivityRecognitionClient.deliver(master, new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80)))) == 0);
    }

    @Test
    public void autostartOffOrALowBatteryUnpluggedRequestsNoResults() throws Exception {
        // With autostart off, no results are requested.
        settings(false, 50, false);
        assertEquals(0, sense(DetectedActivity.IN_VEHICLE));

        // A battery threshold of 90 also stops requests before any battery broadcast is sent.
        settings(true, 90, false);
        assertEquals(0, sense(DetectedActivity.IN_VEHICLE));
        // A sticky battery report of 80 of 100 on AC power, then a disconnect broadcast; after
        // these, results are requested again.
        master.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        master.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        device.run(500);
        assertEquals(3, sense(DetectedActivity.STILL));
    }

    @Test
    public void powerConnectedStartsARecording() throws Exception {
        // Connecting power alone starts a recording, with autostart left as sign-up set it.
        master.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        device.until(() -> status().equals(master.getString(R.string.new_trip_awaiting_location)));
    }

    @Test
    public void bootWakesTheHeartbeatOnlyAfterItHasRun() throws Exception {
        // The profile fetched at sign-up wakes the heartbeat; this device is to have never run it
        controller.pause();
        // Waits for the sign-up heartbeat to schedule itself, then resets the time to 0 to mark a
        // device that has never run it.
        device.until(() -> DataAgent.getNextHeartbeatSystemTimeMillis() > 0);
        DataAgent.setNextHeartbeatSystemTimeMillis(0L);
        // Clearing the list means only services started by the boot broadcast are seen.
        shadowOf(master.getApplication()).clearStartedServices();
        master.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast before the started services are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(master.getApplication()).getNextStartedService());

        // With a heartbeat time set, the boot broadcast has to start HeartbeatService.
        DataAgent.setNextHeartbeatSystemTimeMillis(System.currentTimeMillis() + 3600000L);
        master.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HeartbeatService.class.getName(), shadowOf(master.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tripIsKeptBackOnAMobileNetworkWithWifiOnlyAndUploadedOnWifi() throws Exception {
        // Autostart is off and Wi-Fi only is on; six locations are enough for the ended trip to be
        // kept.
        settings(false, 50, true);
        long start = System.currentTimeMillis();
        Trip trip = DataAgent.newTrip(master, start);
        for (int i = 0; i < 6; i++) {
            DataAgent.addTripLocation(master, trip, new Trip.Location(start + i * 1000L, start + i * 1000L, i * 1000L,
                    29.0, 41.0 + i * 0.0002, 8, 5f, 20f, null));
        }
        DataAgent.endTripResultsInDeletion(master, trip, start, start + 6000L);
        UploaderService.wakeUp(master);
        device.run(1000);
        Thread.sleep(300);
        device.run(100);
        // On the non-Wi-Fi connection, the uploader leaves the trip ENDED.
        assertEquals(1, DataAgent.getTripCountByState(master, Trip.State.ENDED));

        device.connect(true);
        // After switching to Wi-Fi, the connectivity broadcast is what lets the upload go ahead.
        master.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        device.until(() -> DataAgent.getTripCountByState(master, Trip.State.UPLOADED) == 1);
        assertTrue(DataAgent.getTripCountByState(master, Trip.State.ENDED) == 0);
    }
}
