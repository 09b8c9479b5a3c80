/*
 * Opens every activity of the app once for a signed-up user and checks that none is destroyed
 * after setup. It then hosts the trip history fragment on its own. Screens that need input get it
 * in their intent. The detail and map screens receive a processed trip summary with a score of 4
 * and a two-point polyline, and the error screen receives a message.
 */
package pellatec.kaskoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.bralatix.TestDevice;
import com.bralatix.drivekit.Trip;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pellatec.kaskoandroid.views.MasterActivity;
import pellatec.kaskoandroid.views.benefit.Benefit;
import pellatec.kaskoandroid.views.initial.RegisterActivity;
import pellatec.kaskoandroid.views.initial.SplashActivity;
import pellatec.kaskoandroid.views.menu.ContactActivity;
import pellatec.kaskoandroid.views.menu.FAQActivity;
import pellatec.kaskoandroid.views.menu.SettingsActivity;
import pellatec.kaskoandroid.views.menu.TermsActivity;
import pellatec.kaskoandroid.views.model.MyDriveTripSummary;
import pellatec.kaskoandroid.views.model.TripHistoryDetail;
import pellatec.kaskoandroid.views.trip.HistoryFragment;
import pellatec.kaskoandroid.views.util.ErrorActivity;
import pellatec.kaskoandroid.views.util.MapsActivity;
import pellatec.kaskoandroid.views.util.NotificationActivity;
import standin.StandInServer;

@RunWith(TestDevice.Runner.class)
public class ScreensTest {

    @Test
    public void everyScreenOpensForARegisteredUser() throws Exception {
        TestDevice device = new TestDevice();
        StandInServer.start();
        TestUser.signUp(device);

        MyDriveTripSummary trip = new MyDriveTripSummary();
        trip.setTripState(Trip.State.PROCESSED);
        trip.setScore(4f);
        trip.setPolyLineOptions(new PolylineOptions().add(new LatLng(41.0, 29.0)).add(new LatLng(41.01, 29.01)));
        // Changing the score on a copy must leave the original at 4, so both screens get the
        // summary unchanged.
        trip.copy().setScore(1f);
        assertEquals(4f, trip.getScore(), 0f);
        Intent[] screens = {
                new Intent().setClass(RuntimeEnvironment.getApplication(), SplashActivity.class),
                new Intent().setClass(RuntimeEnvironment.getApplication(), Benefit.class),
                new Intent().setClass(RuntimeEnvironment.getApplication(), RegisterActivity.class),
                new Intent().setClass(RuntimeEnvironment.getApplication(), MasterActivity.class),
                new Intent().setClass(RuntimeEnvironment.getApplication(), TripHistoryDetail.class).putExtra("tripSummaryObj", trip),
                new Intent().setClass(RuntimeEnvironment.getApplication(), MapsActivity.class).putExtra(MapsActivity.TRIP_SUMMARY_EXTRA_NAME, trip),
                new Intent().setClass(RuntimeEnvironment.getApplication(), NotificationActivity.class),
                new Intent().setClass(RuntimeEnvironment.getApplication(), ErrorActivity.class).putExtra(ErrorActivity.MESSAGE_EXTRA_NAME, "Hata"),
                new Intent().setClass(RuntimeEnvironment.getApplication(), ContactActivity.class),
                new Intent().setClass(RuntimeEnvironment.getApplication(), SettingsActivity.class),
                new Intent().setClass(RuntimeEnvironment.getApplication(), TermsActivity.class),
                new Intent().setClass(RuntimeEnvironment.getApplication(), FAQActivity.class),
        };
        for (Intent screen : screens) {
            // The activity class is read back from the intent's component, so one loop serves
            // every screen.
            Activity activity = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen)
                    .setup().get();
            device.run(100);
            // When the check fails, the message names the failing screen's class.
            assertFalse(activity.getClass().getSimpleName(), activity.isDestroyed());
        }

        // The trip list in a host that gives it no trips
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // executePendingTransactions attaches the fragment now rather than on a later pass of the
        // main looper.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, HistoryFragment.newInstance()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        device.run(100);
        assertFalse(host.isDestroyed());
    }
}
