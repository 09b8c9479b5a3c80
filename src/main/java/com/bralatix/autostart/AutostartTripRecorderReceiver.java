/*
 * Turns trip recorder broadcasts and power plug changes into autostart start or stop requests on
 * the shared AutostartManager. An active recorder state stops activity updates, so recognition
 * does not run during a trip. An inactive state, a stop message or a power change asks for them to
 * start again. The two recorder broadcasts are handled while holding this receiver's lock.
 */
package com.bralatix.autostart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralatix.autostart.utils.Logger;
import com.bralatix.drivekit.TripRecorderExtendedState;
import com.bralatix.drivekit.TripRecorderMessage;
import com.bralatix.telematics.data.StaticConfig;

public class AutostartTripRecorderReceiver extends BroadcastReceiver {

    public static final String TAG = AutostartTripRecorderReceiver.class.getName();

    public AutostartTripRecorderReceiver() {
        Logger.Log("i", TAG, "constructor", null, "");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions are compared with equals against the values from StaticConfig; any other action
        // is ignored.
        if (action.equals(StaticConfig.getIntentActionTripRecorderExtendedState())) {
            synchronized (this) {
                processExtendedState(TripRecorderExtendedState.newFrom(intent), context);
            }
        } else if (action.equals(StaticConfig.getIntentActionTripRecorderMessage())) {
            synchronized (this) {
                processTripRecorderMessage(TripRecorderMessage.newFrom(intent), context);
            }
        } else if(action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED)){
            // Plugging in counts toward the battery check, and start() forces a fresh battery
            // read, so a power change can allow or block updates.
            Logger.Log("i", TAG, "onReceive", context, "Requesting start Autostartservice in response to intent action:" + action);
            requestStartAutostartService(context);
        }
    }

    private void processExtendedState(TripRecorderExtendedState tripRecorderExtendedState, Context context) {
        TripRecorderExtendedState.State state = tripRecorderExtendedState.getState();
        // These four states mean a trip is in progress; any other state asks for a restart.
        switch (state) {
            case AWAITING_LOCATION:
            case AWAITING_MIN_SPEED:
            case STATIONARY:
            case MOVING:
                Logger.Log("i", TAG, "processExtendedState", context, "Got active status");
                requestStopAutostartService(context);
                break;
            default:
                Logger.Log("i", TAG, "processExtendedState", context, "Got in-active status");
                requestStartAutostartService(context);
                break;
        }
    }

    private void processTripRecorderMessage(TripRecorderMessage tripRecorderMessage, Context context) {
        // Only the listed stop messages restart autostart; every other message does nothing.
        switch (tripRecorderMessage) {
            case STOPPED_SILENCED:
            case STOPPED_GPS_SERVICE_DISABLED:
            case STOPPED_GPS_OUT_OF_SERVICE:
            case TRIP_DELETED_AS_TOO_SHORT:
            case STOPPED_SUSPENDED:
                Logger.Log("i", TAG, "processTripRecorderMessage", context, "Got stopped status");
                requestStartAutostartService(context);
                break;
        }
    }

    private void requestStartAutostartService(Context context) {
        Logger.Log("i", TAG, "requestStartAutostartService", context, "Requesting start Autostartservice");
        // start() connects only when autostart is enabled and the battery check passes, so this
        // request can end as a logged warning.
        AutostartManager.getInstance(context).start();
    }

    private void requestStopAutostartService(Context context) {
        Logger.Log("i", TAG, "requestStopAutostartService", context, "Requesting stop Autostartservice");
        AutostartManager.getInstance(context).stop();
    }
}
