package com.bralatix.drivekit;

import android.content.Intent;
import android.os.SystemClock;

/**
 * This class enfolds the extended state of the TripRecorder.
 * The state is extended in that it has a small amount of internal state which pertains to the activities it is doing,
 * plus the public state which relates to the external state such as whether it is currently recording or not.
 */
public class TripRecorderExtendedState {

	private static final int LOGGING_LEVEL = 0;
	private static final String LOG_TAG = "TripRecorderExtendedState";

	/**
	 * Zero marks a timestamp as unset. Real values come from SystemClock.elapsedRealtime() and are
	 * measured from boot.
	 */
	public static final long TIME_NONE = 0;

	/** The various states in which the trip recorder can exist. */
	public enum State {
		// is stoppable? is recording? requires wakelock? no fix timeout checked?
		INACTIVE                 (false,      false,      false,           false),
		IDLE                     (false,      false,      false,           false),
		/**
		 * Only MOVING and STATIONARY record. The two awaiting states still hold a wakelock and
		 * check the no-fix timeout without recording.
		 */
		AWAITING_LOCATION        (true,       false,      true,            true),
		AWAITING_MIN_SPEED        (true,       false,      true,            true),
		MOVING                   (true,       true,       true,            true),
		STATIONARY				 (true,		  true,		  true,			   true);

		private boolean mIsStoppable;
		private boolean mIsRecording;
		private boolean mRequiresWakeLock;
		private boolean mNoFixTimeoutShouldBeChecked;

		State(boolean isStoppable, boolean isRecording, boolean requiresWakeLock, boolean noFixTimeoutShouldBeChecked) {
			mIsStoppable = isStoppable;
			mIsRecording = isRecording;
			mRequiresWakeLock = requiresWakeLock;
			mNoFixTimeoutShouldBeChecked = noFixTimeoutShouldBeChecked;
		}

		/** Should this state allow the TripRecorder to be stopped? */
		public boolean isStoppable() {
			return mIsStoppable;
		}

		/** Is this state in which sensor data and driver behaviour is being recorded? */
		public boolean isRecording() {
			return mIsRecording;
		}

		/** Should this state cause a partial wakelock to placed on the system? */
		public boolean requiresWakeLock() {
			return mRequiresWakeLock;
		}

		/** Should the no-fix timeout be checked when in this state? */
		public boolean noFixTimeoutShouldBeChecked() {
			return mNoFixTimeoutShouldBeChecked;
		}
	}
	
	public static final State STATE_DEFAULT = State.INACTIVE; 
	
	private State mState;
	private long mBecameIdleTimeMillis;
	private long mStartedMonitoringTimeMillis;
	private long mGotLocationTimeMillis;
	private long mReachedMinSpeedTimeMillis;
	private long mBecameStationaryTimeMillis;

    /**
     * Construct an extended state and set it to the default state.
     */
    public TripRecorderExtendedState() {
        mState = STATE_DEFAULT;
    }
	
	/**
	 * Rebuilds a state from extras written by saveTo().
	 */
	public static TripRecorderExtendedState newFrom(Intent fromIntent) {
		return new TripRecorderExtendedState(fromIntent);
	}
	
	/** Construct an TripRecorderExtendedState object with the data from an intent. */
	private TripRecorderExtendedState(Intent fromintent) {
		loadFrom(fromintent);
	}
	
	/** Set the state. */
	public void setState(State state) {
		mState = state;
	}
	
	/** Return the current state of the TripRecorder. */
	public State getState() {
		return mState;
	}
	
	/** Clear all the times. */
	public void clearAllTimes() {
		mBecameIdleTimeMillis = TIME_NONE;
		mStartedMonitoringTimeMillis = TIME_NONE;
		mGotLocationTimeMillis = TIME_NONE;
		mReachedMinSpeedTimeMillis = TIME_NONE;
		mBecameStationaryTimeMillis = TIME_NONE;
	}

	/**
	 * Set the state to "awaiting location" and record the time at which monitoring started.
	 */
	public void changeStateToAwaitingLocation() {
		setState(TripRecorderExtendedState.State.AWAITING_LOCATION);
		// Only the monitoring start time is set here. Earlier times stay until changeStateToIdle()
		// clears them.
		mStartedMonitoringTimeMillis = SystemClock.elapsedRealtime();
	}

	/**
	 * Set the state to "awaiting minimum speed" and record the time at which the first GPS location
	 * was received.
	 */
	public void changeStateToAwaitingMinSpeed() {
		setState(TripRecorderExtendedState.State.AWAITING_MIN_SPEED);
		mGotLocationTimeMillis = SystemClock.elapsedRealtime();
	}

	/**
	 * Set the state to "moving" and record the time at which the minimum speed was reached.
	 */
	public void changeStateToMoving() {
		// Returning from STATIONARY keeps the first time the minimum speed was reached, so
		// getTimeSinceReachedMinSpeedMillis() spans the whole movement.
		if (mState != State.STATIONARY) { // don't record time if we're just transitioning from stationary to moving
			mReachedMinSpeedTimeMillis = SystemClock.elapsedRealtime();
		}
		setState(TripRecorderExtendedState.State.MOVING);
	}

	/**
	 * Set the state to "stationary" and record the time at which it became stationary.
	 */
	public void changeStateToStationary() {
		setState(TripRecorderExtendedState.State.STATIONARY);
		mBecameStationaryTimeMillis = SystemClock.elapsedRealtime();
	}

	/**
	 * Set the state to "idle" and record the time we became idle and also clear the
	 * various timing markers, discarding the old values.
	 */
	public void changeStateToIdle() {
		setState(State.IDLE);
		// The clear must come before the idle time is set, because clearAllTimes() also zeroes the
		// idle time.
		clearAllTimes();
		mBecameIdleTimeMillis = SystemClock.elapsedRealtime();
	}

	/**
	 * Return the amount of time elapsed since we became idle, in milliseconds
	 * @return elapsed time in milliseconds
	 */
	public long getTimeSinceBecameIdleMillis() {
		// While the idle time is unset, this returns the full time since boot, e.g. 3,600,000 one
		// hour after boot.
		return SystemClock.elapsedRealtime() - mBecameIdleTimeMillis;
	}

	/**
	 * Return the time at which we became moving.
	 * @return Time since boot at which we reached the min speed, or zero if we have never reached the minimum speed
	 * this session.
	 */
	public long getReachedMinSpeedTimeMillis() {
		return mReachedMinSpeedTimeMillis;
	}

	/**
	 * Return the amount of time since we reached the minimum speed, in milliseconds.
	 * @return elapsed time in milliseconds
	 */
	public long getTimeSinceReachedMinSpeedMillis() {
		// Before the minimum speed has been reached, this is the time since boot, not zero. Check
		// getReachedMinSpeedTimeMillis() against TIME_NONE first.
		return SystemClock.elapsedRealtime() - mReachedMinSpeedTimeMillis;
	}

	/**
	 * Return the amount of time since we became stationary, in milliseconds.
	 * @return elapsed time in milliseconds
	 */
	public long getTimeSinceBecameStationaryMillis() {
		return SystemClock.elapsedRealtime() - mBecameStationaryTimeMillis;
	}

	public static final String INTENT_EXTRA_NAME_STATE_ORDINAL              = "StateOrdinal";
	public static final String INTENT_EXTRA_NAME_BECAME_IDLE_TIME_MILLIS    = "BecameIdleTimeMillis";
	public static final String INTENT_EXTRA_NAME_STARTED_MONITORING_TIME_MILLIS    = "StartedMonitoringTimeMillis";
	public static final String INTENT_EXTRA_NAME_GOT_LOCATION_TIME_MILLIS    = "GotLocationTimeMillis";
	public static final String INTENT_EXTRA_NAME_REACHED_MIN_SPEED_TIME_MILLIS    = "ReachedMinSpeedTimeMillis";
	public static final String INTENT_EXTRA_NAME_BECAME_STATIONARY_TIME_MILLIS = "BecameStationaryTimeMillis";
	
	/** Save the internal state of this object to an intent. */
	public void saveTo(Intent intent) {
		// The state is stored by ordinal, so the State constants must keep their order for saved
		// intents to load back correctly.
		intent.putExtra(INTENT_EXTRA_NAME_STATE_ORDINAL, mState.ordinal());
        intent.putExtra(INTENT_EXTRA_NAME_BECAME_IDLE_TIME_MILLIS, mBecameIdleTimeMillis);
        intent.putExtra(INTENT_EXTRA_NAME_STARTED_MONITORING_TIME_MILLIS, mStartedMonitoringTimeMillis);
        intent.putExtra(INTENT_EXTRA_NAME_GOT_LOCATION_TIME_MILLIS, mGotLocationTimeMillis);
        intent.putExtra(INTENT_EXTRA_NAME_REACHED_MIN_SPEED_TIME_MILLIS, mReachedMinSpeedTimeMillis);
		intent.putExtra(INTENT_EXTRA_NAME_BECAME_STATIONARY_TIME_MILLIS, mBecameStationaryTimeMillis);

	}

	/** Load the internal state from an intent into this object. */ 
	public void loadFrom(Intent intent) {
		// Missing extras give INACTIVE and TIME_NONE. An ordinal out of range throws
		// ArrayIndexOutOfBoundsException.
		mState = State.values()[intent.getIntExtra(INTENT_EXTRA_NAME_STATE_ORDINAL, STATE_DEFAULT.ordinal())];
		mBecameIdleTimeMillis = intent.getLongExtra(INTENT_EXTRA_NAME_BECAME_IDLE_TIME_MILLIS, TIME_NONE);
		mStartedMonitoringTimeMillis = intent.getLongExtra(INTENT_EXTRA_NAME_STARTED_MONITORING_TIME_MILLIS, TIME_NONE);
		mGotLocationTimeMillis = intent.getLongExtra(INTENT_EXTRA_NAME_GOT_LOCATION_TIME_MILLIS, TIME_NONE);
		mReachedMinSpeedTimeMillis = intent.getLongExtra(INTENT_EXTRA_NAME_REACHED_MIN_SPEED_TIME_MILLIS, TIME_NONE);
		mBecameStationaryTimeMillis = intent.getLongExtra(INTENT_EXTRA_NAME_BECAME_STATIONARY_TIME_MILLIS, TIME_NONE);
	}
}
