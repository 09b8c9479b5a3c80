/*
 * Runs GPS trip recording as an intent-driven state machine. Callers and the service's own alarms
 * start it with an action, and onStartCommand dispatches on that action. onLocationChanged moves
 * the state from awaiting a location, through awaiting the start speed, to moving and stationary.
 * While monitoring, the service runs in the foreground and keeps two alarms: one ends monitoring
 * after the start or stop timeout, the other restarts GPS when fixes stop arriving. Every state
 * change updates the shared static wake lock and broadcasts the extended state. stopMonitoring
 * ends any trip through DataAgent.
 */
package com.bralatix.telematics.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.bralatix.R;
import com.bralatix.drivekit.Constants;
import com.bralatix.drivekit.Logger;
import com.bralatix.drivekit.Trip;
import com.bralatix.drivekit.TripRecorderExtendedState;
import com.bralatix.drivekit.TripRecorderMessage;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.DynamicConfig;
import com.bralatix.telematics.data.StaticConfig;
import com.bralatix.telematics.utils.AlarmHelper;
import com.bralatix.telematics.utils.WakeLockHelper;

/**
 * Service that records a trip from the device's GPS. Monitoring waits for a fix, then for the
 * start speed; the trip is recorded while moving and ends after the stop timeout spent under the
 * stop speed, or on request. Every state change is broadcast to the app.
 */
public class TripRecorderService extends Service implements LocationListener, OnNmeaMessageListener
{
	// ================================================================
	// = Constants
	// ================================================================

	// Logging
	private static final String LOG_TAG = "TripRecorderService";

	// Wake lock used to keep the device awake
	private static final String WAKE_LOCK_TAG = "TripRecorderWakeLock";

	// Defaults for the dynamic config: speeds in km/h, timeouts in milliseconds
	private static final float DEFAULT_SPEED_START = 15f;
	/**
	 * These defaults are passed to DataAgent.getDynamicConfig at each startMonitoring. mConfig is
	 * read only then, so a config change applies from the next monitoring session.
	 */
	private static final int DEFAULT_TIMEOUT_START = 300000; // 5 mins without reaching the start speed
	private static final float DEFAULT_SPEED_STOP = 5f;
	/**
	 * The stop timeout starts at the first MOVING fix under the stop speed, 5 km/h by default.
	 * Only a fix at or above the start speed, 15 km/h by default, cancels it. A fix at 10 km/h
	 * therefore neither starts nor cancels it.
	 */
	private static final int DEFAULT_TIMEOUT_STOP = 900000; // 15 mins under the stop speed

	// GPS updates are restarted when no fix arrives within this time
	private static final long NO_FIX_TIMEOUT_IN_MILLISECONDS = 120000; // 2 mins

	/**
	 * startForeground reuses this id; stopForeground(true) removes the notification again.
	 */
	private static final int NOTIFICATION_ID = 1;

	// ================================================================
	// = Instance Variables
	// ================================================================

	AlarmHelper mAlarmHelper;
	LocationManager mLocationManager;

	TripRecorderExtendedState mExtendedState = new TripRecorderExtendedState();
	DynamicConfig mConfig;
	Trip mTrip;
	/**
	 * The latest RMC sentence, stored with the next recorded location; reset to null at each start
	 * of monitoring.
	 */
	String mLastNmeaRmc;

	// A helper for holding and releasing the wake lock
	static WakeLockHelper sWakeLockHelper;

	// ================================================================
	// = Public Static Methods
	// ================================================================

	public static void wakeUp(Context context)
	{
		// Sends the wake-up action. If that action matches none of the other branches in
		// onStartCommand, it only rebroadcasts the state.
		wakeUp(context, StaticConfig.getIntentActionWakeUpTripRecorder());
	}

	public static void wakeUp(Context context, String action)
	{
		// A silenced device gets no start at all, so there is no state broadcast either; the
		// refusal is only logged.
		if (!DataAgent.hasBeenSilenced())
		{
			Intent serviceWakeIntent = new Intent(context, TripRecorderService.class);
			serviceWakeIntent.setAction(action);
			Logger.i(LOG_TAG, "Waking Trip Recorder Service: " + action);
			context.startService(serviceWakeIntent);
		}
		else
		{
			Logger.e(LOG_TAG, "Refusing to wake Trip Recorder Service - device has been silenced");
		}
	}

	/**
	 * Builds the helper lazily with the first context passed and keeps it in a static field, so
	 * the service and every caller of these static methods share one wake lock.
	 */
	public static void ensureWakeLockHeld(Context context)
	{
		// If we don't have a wake lock helper, create one
		if (sWakeLockHelper == null)
		{
			Logger.i(LOG_TAG, "Creating wake lock helper");
			sWakeLockHelper = new WakeLockHelper(context, WAKE_LOCK_TAG);
		}

		// Ensure the wake lock is held
		sWakeLockHelper.ensureWakeLockHeld();
	}

	public static void ensureWakeLockNotHeld()
	{
		if (sWakeLockHelper != null)
		{
			sWakeLockHelper.ensureWakeLockNotHeld();
		}
	}

	// ================================================================
	// = Service Life Cycle
	// ================================================================

	@Override
	public void onCreate()
	{
		super.onCreate();
		Logger.i(LOG_TAG, "Service created");

		mAlarmHelper = new AlarmHelper(this);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Handles one action per start, then decides whether the service stays. If the resulting state
	 * is not stoppable, the service stops itself and returns START_NOT_STICKY. Otherwise
	 * START_STICKY lets the system restart it with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A restarted sticky service gets a null intent, which is treated as a wake-up
		String action = (intent == null) ? StaticConfig.getIntentActionWakeUpTripRecorder() : intent.getAction();
		Logger.i(LOG_TAG, "Trip Recorder Service started: " + action);

		if (StaticConfig.getIntentActionStartTripMonitoringUser().equals(action) ||
			StaticConfig.getIntentActionStartTripMonitoringPower().equals(action))
		{
			startMonitoring();
		}
		else if (StaticConfig.getIntentActionEndTrip().equals(action))
		{
			stopMonitoring(TripRecorderMessage.NONE);
		}
		else if (StaticConfig.getIntentActionEndTripTimeout().equals(action))
		{
			// The end-trip timeout alarm serves as both the start timeout and the stop timeout. In
			// STATIONARY it ends the trip with no message. In a stoppable state that is not
			// recording, it ends monitoring with STOPPED_NOT_MOVING. In any other state it does
			// nothing.
			if (mExtendedState.getState() == TripRecorderExtendedState.State.STATIONARY)
				stopMonitoring(TripRecorderMessage.NONE);
			else if (mExtendedState.getState().isStoppable() && !mExtendedState.getState().isRecording())
				stopMonitoring(TripRecorderMessage.STOPPED_NOT_MOVING);
		}
		else if (StaticConfig.getIntentActionRestartGPSUpdates().equals(action))
		{
			// Acts only when the state says the no-fix timeout applies. It removes the updates
			// first, then requests them again, which also schedules the next no-fix alarm.
			if (mExtendedState.getState().noFixTimeoutShouldBeChecked())
			{
				Logger.i(LOG_TAG, "No GPS fix for a while - restarting GPS updates");
				mLocationManager.removeUpdates(this);
				requestLocationUpdates();
			}
		}
		else
		{
			broadcastExtendedState();
		}

		// A wake lock taken by a waker is kept only while the state needs it
		updateWakeLock();

		if (!mExtendedState.getState().isStoppable())
		{
			stopSelf();
			return Service.START_NOT_STICKY;
		}
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		mLocationManager.removeUpdates(this);
		mLocationManager.removeNmeaListener(this);
		super.onDestroy();
	}

	// ================================================================
	// = Monitoring
	// ================================================================

	private void startMonitoring()
	{
		// When both conditions hold, the refusal reports silenced ahead of suspended. It returns
		// before any state change, so an idle service then stops itself in onStartCommand.
		if (DataAgent.hasBeenSilenced() || DataAgent.hasBeenSuspended())
		{
			Logger.e(LOG_TAG, "Refusing to start monitoring - device silenced or suspended");
			broadcastMessage(DataAgent.hasBeenSilenced() ? TripRecorderMessage.STOPPED_SILENCED : TripRecorderMessage.STOPPED_SUSPENDED);
			return;
		}
		// A second start while monitoring only rebroadcasts the state, so the trip, config and
		// alarms already in progress are kept.
		if (mExtendedState.getState().isStoppable())
		{
			Logger.i(LOG_TAG, "Already monitoring");
			broadcastExtendedState();
			return;
		}

		// Trips left unfinished by an earlier run are repaired or removed
		DataAgent.cleanUpTripsExcept(this, null);

		mConfig = DataAgent.getDynamicConfig(DEFAULT_SPEED_START, DEFAULT_TIMEOUT_START, DEFAULT_SPEED_STOP, DEFAULT_TIMEOUT_STOP);
		mTrip = null;
		mLastNmeaRmc = null;

		// The restart-GPS alarm is scheduled inside requestLocationUpdates, and the end-trip alarm
		// here acts as the start timeout. The state changes last, so its broadcast goes out after
		// updates, the listener and the foreground notification are in place.
		requestLocationUpdates();
		mLocationManager.addNmeaListener(this, null);
		startForeground(NOTIFICATION_ID, newNotification());

		// Monitoring stops if the start speed is not reached in time
		scheduleAlarm(StaticConfig.getIntentActionEndTripTimeout(), mConfig.mydrive_timeout_start);
		changeState(TripRecorderExtendedState.State.AWAITING_LOCATION);
	}

	private void stopMonitoring(TripRecorderMessage message)
	{
		// Returns at once when not monitoring, so a provider-disabled or status callback arriving
		// after a stop broadcasts nothing more.
		if (!mExtendedState.getState().isStoppable())
			return;

		mLocationManager.removeUpdates(this);
		mLocationManager.removeNmeaListener(this);
		// Both alarms are cancelled so neither one starts the service again after it stops.
		cancelAlarm(StaticConfig.getIntentActionEndTripTimeout());
		cancelAlarm(StaticConfig.getIntentActionRestartGPSUpdates());

		if (mTrip != null)
		{
			// DataAgent decides from the start and end times whether the trip is kept. A deleted
			// trip replaces the caller's message with TRIP_DELETED_AS_TOO_SHORT; only a kept trip
			// wakes the uploader.
			if (DataAgent.endTripResultsInDeletion(this, mTrip, mTrip.getStartTimeMillis(), System.currentTimeMillis()))
			{
				Logger.i(LOG_TAG, "Trip deleted as too short");
				message = TripRecorderMessage.TRIP_DELETED_AS_TOO_SHORT;
			}
			else
			{
				UploaderService.wakeUp(this);
			}
			mTrip = null;
		}

		stopForeground(true);
		changeState(TripRecorderExtendedState.State.IDLE);
		// NONE marks an end with no message: only the IDLE state broadcast is sent.
		if (message != TripRecorderMessage.NONE)
			broadcastMessage(message);
		stopSelf();
	}

	private void requestLocationUpdates()
	{
		// GPS provider only, every 1000 ms with no minimum distance, so fixes keep arriving while
		// standing still and keep pushing back the no-fix alarm.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		scheduleAlarm(StaticConfig.getIntentActionRestartGPSUpdates(), NO_FIX_TIMEOUT_IN_MILLISECONDS);
	}

	/**
	 * Every transition runs through here, so the wake lock is updated before the new state is
	 * broadcast. Any state not listed, IDLE included, falls to the default branch.
	 */
	private void changeState(TripRecorderExtendedState.State state)
	{
		switch (state)
		{
			case AWAITING_LOCATION:
				mExtendedState.changeStateToAwaitingLocation();
				break;
			case AWAITING_MIN_SPEED:
				mExtendedState.changeStateToAwaitingMinSpeed();
				break;
			case MOVING:
				mExtendedState.changeStateToMoving();
				break;
			case STATIONARY:
				mExtendedState.changeStateToStationary();
				break;
			default:
				mExtendedState.changeStateToIdle();
				break;
		}
		Logger.i(LOG_TAG, "State: " + state);
		updateWakeLock();
		broadcastExtendedState();
	}

	private void updateWakeLock()
	{
		if (mExtendedState.getState().requiresWakeLock())
			ensureWakeLockHeld(this);
		else
			ensureWakeLockNotHeld();
	}

	// ================================================================
	// = GPS
	// ================================================================

	@Override
	public void onLocationChanged(Location location)
	{
		// Fixes that arrive after monitoring has ended are dropped before they touch alarms or the
		// trip.
		TripRecorderExtendedState.State state = mExtendedState.getState();
		if (!state.isStoppable())
			return;

		// Each fix schedules the restart-GPS alarm two minutes ahead again, so it fires only after
		// two minutes without a fix.
		scheduleAlarm(StaticConfig.getIntentActionRestartGPSUpdates(), NO_FIX_TIMEOUT_IN_MILLISECONDS);

		if (state == TripRecorderExtendedState.State.AWAITING_LOCATION)
		{
			changeState(TripRecorderExtendedState.State.AWAITING_MIN_SPEED);
			// Read again so that a first fix already at the start speed can start a trip at once.
			state = mExtendedState.getState();
		}

		// Location.getSpeed returns 0 for a fix without speed, so such a fix counts as below the
		// stop speed.
		float speedInKph = location.getSpeed() * Constants.METERS_PER_SECOND_TO_KPH_MULTIPLIER;

		// The checks use the state read before this fix caused any change. A trip started here
		// records this same fix, because mTrip is now set, but the MOVING and STATIONARY checks
		// below still see AWAITING_MIN_SPEED and skip it.
		if (state == TripRecorderExtendedState.State.AWAITING_MIN_SPEED && speedInKph >= mConfig.mydrive_speed_start)
		{
			mTrip = DataAgent.newTrip(this, System.currentTimeMillis());
			DataAgent.updateTripState(this, mTrip, Trip.State.STARTED);
			// The start timeout is cancelled once a trip starts; the same alarm action later
			// serves as the stop timeout.
			cancelAlarm(StaticConfig.getIntentActionEndTripTimeout());
			changeState(TripRecorderExtendedState.State.MOVING);
		}

		if (mTrip != null)
		{
			Bundle extras = location.getExtras();
			// The satellite count comes from the "satellites" extra, and is 0 when the extras or
			// the key are missing.
			int satellitesInFix = (extras == null) ? 0 : extras.getInt("satellites");
			DataAgent.addTripLocation(this, mTrip, new Trip.Location(location, System.currentTimeMillis(),
					SystemClock.elapsedRealtime(), satellitesInFix, mLastNmeaRmc));

			if (state == TripRecorderExtendedState.State.MOVING && speedInKph < mConfig.mydrive_speed_stop)
			{
				scheduleAlarm(StaticConfig.getIntentActionEndTripTimeout(), mConfig.mydrive_timeout_stop);
				changeState(TripRecorderExtendedState.State.STATIONARY);
			}
			else if (state == TripRecorderExtendedState.State.STATIONARY && speedInKph >= mConfig.mydrive_speed_start)
			{
				cancelAlarm(StaticConfig.getIntentActionEndTripTimeout());
				changeState(TripRecorderExtendedState.State.MOVING);
			}
		}
	}

	@Override
	public void onNmeaMessage(String message, long timestamp)
	{
		// The latest RMC sentence goes with the next fix
		if (message != null && message.length() > 6 && message.startsWith("RMC", 3))
			mLastNmeaRmc = message.trim();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		// Only OUT_OF_SERVICE stops monitoring; a temporarily unavailable provider is waited out.
		if (status == LocationProvider.OUT_OF_SERVICE)
			stopMonitoring(TripRecorderMessage.STOPPED_GPS_OUT_OF_SERVICE);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		// Disabling GPS ends monitoring at once and ends any trip in progress.
		stopMonitoring(TripRecorderMessage.STOPPED_GPS_SERVICE_DISABLED);
	}

	// ================================================================
	// = Broadcasts, alarms and the notification
	// ================================================================

	private void broadcastExtendedState()
	{
		Intent intent = new Intent(StaticConfig.getIntentActionTripRecorderExtendedState());
		mExtendedState.saveTo(intent);
		sendBroadcast(intent);
	}

	private void broadcastMessage(TripRecorderMessage message)
	{
		Intent intent = new Intent(StaticConfig.getIntentActionTripRecorderMessage());
		message.saveTo(intent);
		sendBroadcast(intent);
	}

	private PendingIntent getAlarmPendingIntent(String action)
	{
		Intent alarmIntent = new Intent(this, TripRecorderService.class);
		alarmIntent.setAction(action);
		// Request code 0 with FLAG_UPDATE_CURRENT: intents that differ only in extras match, so
		// scheduling and cancelling by action address the same alarm, and the two actions stay
		// apart.
		return PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void scheduleAlarm(String action, long delayMillis)
	{
		mAlarmHelper.sendIntentAfter(delayMillis, getAlarmPendingIntent(action));
	}

	private void cancelAlarm(String action)
	{
		mAlarmHelper.cancelAllFor(getAlarmPendingIntent(action));
	}

	private Notification newNotification()
	{
		Intent startIntent = new Intent(this, StaticConfig.getNotificationStartClass());
		// Tapping the ongoing notification opens the configured start activity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		return new Notification.Builder(this)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(getString(R.string.trip_recorder_notification_text))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
	}
}
