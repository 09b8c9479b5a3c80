package com.bralatix.sdk;

import android.content.Context;
import android.os.Handler;

import com.bralatix.drivekit.Constants;
import com.bralatix.drivekit.TelematicsHelper;
import com.bralatix.drivekit.TripRecorderExtendedState;
import com.bralatix.drivekit.TripRecorderMessage;
import com.bralatix.sdk.internal.ManagerHelper;
import com.bralatix.sdk.internal.SystemAccess;

/**
 * Turns trip recorder state and messages into int states, user error codes and a ticking
 * elapsed-time display.
 */
public class RecordingManager implements IManager {
    // "Trip recording state" section
    public static final int STATE_INACTIVE = 1;
    /**
     * Values 1 to 6 correspond to TripRecorderExtendedState.State in getTripRecordingState. Keep
     * both in step.
     */
    public static final int STATE_IDLE = 2;
    public static final int STATE_AWAITING_LOCATION = 3;
    public static final int STATE_AWAITING_MIN_SPEED = 4;
    public static final int STATE_MOVING = 5;
    public static final int STATE_STATIONARY = 6;

    // attributes
    private TelematicsHelper mTelematicsHelper;
    private Context mAppContext;
    private ManagerHelper mManagerHelper;
    private Handler mHandlerForTick;

    long mRecordingStartedTime;
    long mElapsedRecordingTime;

    RecordingManager(Context appContext, TelematicsHelper telematicsHelper, SystemAccess systemAccess) {
        this.mManagerHelper = new ManagerHelper(systemAccess);
        this.mAppContext = appContext;
        this.mTelematicsHelper = telematicsHelper;
        mHandlerForTick = systemAccess.newHandler();
    }

    /**
     * add UI as observer
     * 
     * @param observer
     */
    @Override
    public void addObserver(ObserverCallBack observer) {
        mManagerHelper.addObserver(observer);
        // When silenced, the observer is registered but gets no recorder broadcasts and no ticks.
        if (!mTelematicsHelper.hasBeenSilenced()) {
            mTelematicsHelper.subscribeToTripRecorderBroadcastsSucceeded(mAppContext, recorderBroadcastSubscriber,
                    false);
            // The elapsed time is refreshed and ticking starts straight away, so a new observer
            // sees the current duration.
            updateElapsedTime();
            nextClockTick();
        }
    }

    /**
     * remove observer
     * 
     * @param observer
     */
    @Override
    public void removeObserver(ObserverCallBack _observer) {
        mManagerHelper.removeObserver(_observer);
        // Removing any observer stops ticks and unsubscribes, even if other observers remain.
        mHandlerForTick.removeCallbacks(clockTickRunnable);
        mTelematicsHelper.ensureUnsubscribedFromTripRecorderBroadcasts(mAppContext);
    }

    /**
     * Returns an error code to the UI for displaying messages to the user, i.e.: error dialogs
     * 
     * @return the error code
     */
    @Override
    public GeneralError getAndClearUserErrorCode() {
        return mManagerHelper.getAndClearUserErrorCode();
    }

    /**
     * On a regular interval check whether the recorder is moving, and if so update the duration timer
     */
    Runnable clockTickRunnable = new Runnable() {
        @Override
        public void run() {
            // The next tick is scheduled before updating, so the one-second cadence continues
            // after this run.
            nextClockTick();
            updateElapsedTime();
            mManagerHelper.notifyObserver();
        }
    };

    private void nextClockTick() {
        // Cleared first so at most one tick is ever pending.
        mHandlerForTick.removeCallbacks(clockTickRunnable);
        // Ticks continue only while recording can be stopped and minimum speed has been reached (a
        // non-zero timestamp). Otherwise ticking stops until the next state broadcast.
        if (isTripRecordingStoppable() && getCurrentExtendedState().getReachedMinSpeedTimeMillis() != 0) {
            mHandlerForTick.postDelayed(clockTickRunnable, Constants.MILLISECONDS_PER_SECOND);
        }
    }

    /**
     * If the DriveKit has been silenced then it will refuse trip recording.
     * 
     * @return True if the app has been silenced.
     */
    public boolean hasBeenSilenced() {
        return mTelematicsHelper.hasBeenSilenced();
    }

    /**
     * Do not startRecordingTrip if we have been suspended. If this returns true then startRecordingTrip will do nothing.
     * 
     * @return true if trip recording is suspended
     */
    public boolean hasBeenSuspended() {
        return mTelematicsHelper.hasBeenSuspended();
    }

    public void startRecordingTrip() {
        // Does nothing, and does not notify observers, while silenced or suspended.
        if (mTelematicsHelper.hasBeenSilenced() || mTelematicsHelper.hasBeenSuspended()) {
            return;
        }
        mTelematicsHelper.requestStartTripMonitoring(mAppContext);

        // Reset "elapsed time".
        mElapsedRecordingTime = 0;
        mManagerHelper.notifyObserver();
    }

    public void stopRecordingTrip() {
        // Unlike start, this is not blocked by silence or suspension.
        mTelematicsHelper.requestStopTripMonitoring(mAppContext);
    }

    /**
     * Can the user currently force recording to stop?
     */
    public boolean isTripRecordingStoppable() {
        return getCurrentExtendedState().getState().isStoppable();
    }

    /**
     * @return The trip recording state
     */
    public int getTripRecordingState() {
        int tripState = STATE_INACTIVE;
        TripRecorderExtendedState.State state = getCurrentExtendedState().getState();
        switch (state) {
        case INACTIVE:
            tripState = STATE_INACTIVE;
            break;
        case IDLE:
            tripState = STATE_IDLE;
            break;
        case AWAITING_LOCATION:
            tripState = STATE_AWAITING_LOCATION;
            break;
        case AWAITING_MIN_SPEED:
            tripState = STATE_AWAITING_MIN_SPEED;
            break;
        case MOVING:
            tripState = STATE_MOVING;
            break;
        case STATIONARY:
            tripState = STATE_STATIONARY;
            break;
        // Any state not listed here is reported as STATE_INACTIVE.
        default:
            tripState = STATE_INACTIVE;
        }
        return tripState;
    }

    /**
     * @return The duration of the trip so far, formatted as a string
     */
    public String getElapsedTimeAsString() {
        return TelematicsHelper.durationInMillisToFormattedString(mElapsedRecordingTime);
    }

    /**
     * Updates the member variable mElapsedRecordingTime
     */
    private void updateElapsedTime() {
        // Outside the moving condition the last value is kept, so the display freezes rather than
        // resetting.
        if (isTripRecordingStoppable() && getCurrentExtendedState().getReachedMinSpeedTimeMillis() != 0) {
            // We are moving - update the elapsed duration
            mElapsedRecordingTime = getCurrentExtendedState().getTimeSinceReachedMinSpeedMillis();
        }
    }

    /**
     * @return The latest extended state from the recorder
     */
    private TripRecorderExtendedState getCurrentExtendedState() {
        return mTelematicsHelper.getLastReceivedExtenededState();
    }

    /**
     * Receives state changes and messages from the trip recorder
     */
    private TelematicsHelper.ITripRecorderBroadcastSubscriber recorderBroadcastSubscriber =
            new TelematicsHelper.ITripRecorderBroadcastSubscriber() {

                @Override
                public void onTripRecorderExtendedState(TripRecorderExtendedState extendedState, boolean stateHasChanged) {
                    mManagerHelper.notifyObserver();
                    // A state change can restart ticking that stopped while the recorder was not
                    // moving.
                    nextClockTick();
                }

                @Override
                public void onTripRecorderMessage(TripRecorderMessage message) {
                    switch (message) {
                    case STOPPED_GPS_OUT_OF_SERVICE:
                    // Both GPS stop reasons are reported as the same ERROR_GPS_DISABLED code.
                    case STOPPED_GPS_SERVICE_DISABLED:
                        mManagerHelper.setNewUserMessage(new RecordingError(RecordingError.ERROR_GPS_DISABLED));
                        break;
                    case TRIP_DELETED_AS_TOO_SHORT:
                        mManagerHelper.setNewUserMessage(new RecordingError(RecordingError.ERROR_TRIP_TOO_SHORT));
                        break;
                    // Other messages set no error but still notify observers.
                    default:
                        break;
                    }
                    mManagerHelper.notifyObserver();
                }
            };

}
