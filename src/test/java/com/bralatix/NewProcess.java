package com.bralatix;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new Application but keeps the classes loaded, so the singletons
 * that a real process starts without are cleared before each test.
 */
public final class NewProcess {

    private static final String[][] SINGLETONS = {
            {"com.bralatix.drivekit.KeyValueDatabaseAgent", "sInstance"},
            {"com.bralatix.drivekit.TelematicsHelper", "sInstance"},
            {"com.bralatix.telematics.core.WebServicesAgent", "sWebServicesAgent"},
            {"com.bralatix.telematics.data.StaticConfig", "sContext"},
            {"com.bralatix.telematics.data.DataAgent", "sUserProfileLoaded"},
            {"com.bralatix.autostart.AutostartManager", "autostartManager"},
            {"com.bralatix.telematics.services.TripRecorderService", "sWakeLockHelper"},
            {"com.bralatix.telematics.services.UploaderService", "sWakeLockHelper"},
            {"com.bralatix.telematics.services.HeartbeatService", "sWakeLockHelper"},
    };

    public static void start() {
        try {
            for (String[] singleton : SINGLETONS) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
