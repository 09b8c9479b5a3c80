package com.bralatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The device side that Robolectric leaves to a test: a battery and GPS, started services run as the
 * system runs them, and alarms that go off.
 */
public final class TestDevice {

    /**
     * Runs a test on the device, in a new process: the last test's trip list subscription ends,
     * the singletons that a real process starts without are cleared and the platform's uncaught
     * exception handler is set, all before the Application starts. HttpClient and the stand-in server come from the
     * test's own class path: android-all holds a few old org.apache.http classes that don't fit
     * HttpClient 4.5, and one stand-in serves every sandbox.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.")
                    .doNotAcquirePackage("standin.")
                    .build();
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            Class.forName(TestDevice.class.getName(), true, sandbox.getRobolectricClassLoader()).getMethod("installPlatformHandler").invoke(null);
            // A trip list subscription polls on an AsyncTask thread that outlives the test
            Class<?> helper = Class.forName("com.bralatix.drivekit.TelematicsHelper", true, sandbox.getRobolectricClassLoader());
            Field instance = helper.getDeclaredField("sInstance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                helper.getMethod("unsubscribeFromTrips").invoke(instance.get(null));
            }
            for (String[] singleton : SINGLETONS) {
                Field field = Class.forName(singleton[0], true, sandbox.getRobolectricClassLoader()).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    private static final String[][] SINGLETONS = {
            {"com.bralatix.drivekit.KeyValueDatabaseAgent", "sInstance"},
            {"com.bralatix.drivekit.TelematicsHelper", "sInstance"},
            {"com.bralatix.telematics.core.WebServicesAgent", "sWebServicesAgent"},
            {"com.bralatix.telematics.data.StaticConfig", "sContext"},
            {"com.bralatix.telematics.data.DataAgent", "sUserProfileLoaded"},
            {"com.bralatix.drivekit.Logger", "sConfigured"},
            {"com.bralatix.drivekit.Logger", "sContext"},
            {"com.bralatix.drivekit.Logger", "sLogPrintWriter"},
            {"com.bralatix.autostart.AutostartManager", "autostartManager"},
            {"com.bralatix.telematics.services.TripRecorderService", "sWakeLockHelper"},
            {"com.bralatix.telematics.services.UploaderService", "sWakeLockHelper"},
            {"com.bralatix.telematics.services.HeartbeatService", "sWakeLockHelper"},
    };

    /**
     * AppCompat 23.2.1 gives every AppCompatActivity TintResources, made with the Resources
     * constructor that loads drawable classes through the system class loader. Here that loader
     * holds the compile-time copy of android-all, so a framework drawable inflated by class name
     * (a ProgressDialog's spinner) fails as "not a Drawable". Later AppCompat versions keep the
     * activity's own Resources from API 21 on; so does this, on the SDK 35 host. Registered in
     * robolectric.properties.
     */
    @Implements(className = "android.support.v7.app.AppCompatActivity")
    public static class ShadowAppCompatActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected Resources getResources() {
            return activity.getBaseContext().getResources();
        }
    }

    /** The platform's handler of uncaught exceptions, there before the app starts; it keeps the last. */
    public static final Thread.UncaughtExceptionHandler PLATFORM_HANDLER = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            lastUncaught = exception;
        }
    };
    public static volatile Throwable lastUncaught;

    public static void installPlatformHandler() {
        Thread.setDefaultUncaughtExceptionHandler(PLATFORM_HANDLER);
    }

    public final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private int startId;

    public TestDevice() {
        app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Connects the device to a mobile network, or to Wi-Fi. */
    public void connect(boolean wifi) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wireless = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wireless);
        shadowOf(connectivity).setActiveNetworkInfo(wifi ? wireless : mobile);
    }

    /** Starts the activity that the given one started last, which must be of the given class. */
    public <T extends Activity> ActivityController<T> start(Activity from, Class<T> expected) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), started == null ? null : started.getComponent().getClassName());
        return Robolectric.buildActivity(expected, started).setup();
    }

    public <T extends Activity> T next(Activity from, Class<T> expected) {
        return start(from, expected).get();
    }

    /** Runs the services that were started, then the main looper for the given time. */
    public void run(long millis) {
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runStartedServices();
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                if (controller != null) {
                    controller.destroy();
                }
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(started).startCommand(0, ++startId);
        }
    }

    /** Runs the device, 50 ms at a time, until the condition holds; fails after 20 s of real time. */
    public void until(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > deadline) {
                fail("The device did not get there in time");
            }
            Thread.sleep(20);
            run(50);
        }
    }

    private List<PendingIntent> alarms(String action) {
        List<PendingIntent> alarms = new ArrayList<PendingIntent>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.add(alarm.operation);
            }
        }
        return alarms;
    }

    public boolean hasAlarm(String action) {
        return !alarms(action).isEmpty();
    }

    /** Sets off the alarms whose intent has the given action. */
    public void fireAlarms(String action) throws Exception {
        for (PendingIntent alarm : alarms(action)) {
            alarm.send();
        }
        run(0);
    }
}
