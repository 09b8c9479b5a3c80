package com.bralatix.telematics.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bralatix.drivekit.Logger;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.StaticConfig;
import com.bralatix.telematics.services.HeartbeatService;
import com.bralatix.telematics.services.TripRecorderService;
import com.bralatix.telematics.services.UploaderService;

/**
 * This BroadcastReceiver awakens the required service at the appropriate time. In essence it is to
 * cover these scenarios:
 * <li>After a boot: In which case it should wake/restart the Heartbeat so that the uploads can
 * begin again.
 * <li>Power connected: In which case it attempts to start monitoring the activity of the driver.
 * <li>Connectivity change: In which case it wakes the Heartbeat and the Uploader.
 * <li>Heartbeat wake up request.
 * <li>Uploader wake up request (its retry alarm).
 * 
 */
public class ServiceWakingReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "ServiceWakingReceiver";
    private static final int LOGGING_LEVEL = 1;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is only logged, and nothing is woken.
        if (null == intent) {
            Logger.e(LOG_TAG, "No intent supplied");
        } else {
            String action = intent.getAction();             
            Logger.i(LOG_TAG, "Action = " + action);
            
            
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // Check whether the heartbeat service has ever run.  If it has not then
                // do not wake it.
                long heartbeatSystemTimeMillis = DataAgent.getNextHeartbeatSystemTimeMillis();
                // A value of 0 or less means the heartbeat was never scheduled, so a boot does not
                // start it.
                if (0 < heartbeatSystemTimeMillis) {
                    wakeHeartbeat(context);
                } else {
                    Logger.i(LOG_TAG, "Heartbeat has never run - not waking it now");
                }
            } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                // The action used to start monitoring comes from StaticConfig, so the service sees
                // the action configured for power connection.
                wakeTripRecorder(context, StaticConfig.getIntentActionStartTripMonitoringPower());
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A connectivity change wakes both the heartbeat and the uploader. Any action that
                // matches no branch is only logged.
                wakeHeartbeat(context);
                wakeUploader(context);
            } else if (action.equals(StaticConfig.getIntentActionWakeUpHeartbeat())) {
            
                wakeHeartbeat(context);
            } else if (action.equals(StaticConfig.getIntentActionWakeUpUploader())) {
                wakeUploader(context);
            }
        }
    }
    
    /**
     * Wake up the TripRecorderService.
     * 
     * @param context
     * @param action The intent to attach to the wake request.
     */
    private void wakeTripRecorder(Context context, String action) {
        // The wake lock is taken before the service is woken. Keep this order in all three wake
        // methods.
        TripRecorderService.ensureWakeLockHeld(context);
        TripRecorderService.wakeUp(context, action);
    }
    
    /**
     * Wake up the HeartbeatService.
     * 
     * @param context
     */
    private void wakeHeartbeat(Context context) {
        HeartbeatService.ensureWakeLockHeld(context);
        HeartbeatService.wakeUp(context);
    }
    
    /**
     * Wake up the UploaderService.
     * 
     * @param context
     */
    private void wakeUploader(Context context) {
        UploaderService.ensureWakeLockHeld(context);
        UploaderService.wakeUp(context);
    }
}
