package com.bralatix.telematics.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.bralatix.drivekit.DateTimeHelper;
import com.bralatix.drivekit.Logger;
import com.bralatix.drivekit.TelematicsHelper;
import com.bralatix.telematics.core.ServiceWakingReceiver;
import com.bralatix.telematics.core.WebServicesAgent;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.StaticConfig;
import com.bralatix.telematics.utils.AlarmHelper;
import com.bralatix.telematics.utils.WakeLockHelper;

/**
 * Service to perform the daily heartbeat with the remote web services
 */
public class HeartbeatService extends Service
{
	// ================================================================
	// = Constants
	// ================================================================
	
	// Logging
	private static final String LOG_TAG = "HeartbeatService";
	private static final int LOGGING_LEVEL = 0;
	
	// Wake lock used to keep the device awake
	private static final String WAKE_LOCK_TAG = "HeartbeatWakeLock";
	
	// When to start performing heartbeats after the very first time
	// (in milliseconds)
	private static final long INITIAL_DELAY_IN_MILLISECONDS = 60000; // 1 minute
	
	// When to schedule the next heartbeat, if successful
	// (in milliseconds)
	private static final long SUCCESSFUL_DELAY_IN_MILLISECONDS = 86400000; // 1 day
	
	// When to schedule the next heartbeat, if a failure occurs
	// (in milliseconds)
	private static final long FAILURE_DELAY_IN_MILLISECONDS = 3600000; // 1 hour
	
	// ================================================================
	// = Instance Variables
	// ================================================================

	// Handy objects
	AlarmHelper mAlarmHelper;
	WebServicesAgent mWebServicesAgent;
	TelematicsHelper mTelematicsHelper;

	// A reference to a background task (null if no task currently running)
	HeartbeatTask mHeartbeatTask;
	
	// A helper for holding and releasing the wake lock
	static WakeLockHelper sWakeLockHelper;
	
	// ================================================================
	// = Public Static Methods
	// ================================================================
	
	public static void wakeUp(Context context)
	{
		if (!DataAgent.hasBeenSilenced())
		{
			Intent serviceWakeIntent = new Intent(context, HeartbeatService.class);
			serviceWakeIntent.setAction(StaticConfig.getIntentActionWakeUpHeartbeat());
			Logger.i(LOG_TAG, "Waking Heartbeat Service ...");
			context.startService(serviceWakeIntent);
		}
		else
		{
			Logger.e(LOG_TAG, "Refusing to wake Heartbeat Service - device has been silenced");
		}
	}
	
	/**
	 * The helper is static and shared by every instance of this service. It is created once from
	 * the first context given and reused afterwards.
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

	/**
	 * Callable before any wake lock was ever taken.
	 */
	public static void ensureWakeLockNotHeld()
	{
		// If we don't have a wake lock helper (so no wake lock can be held) then just return
		if (sWakeLockHelper == null)
		{
			Logger.i(LOG_TAG, "No wake lock helper, so no wake lock held");
		}
		else
		{
			// Ensure there isn't a wake lock held (need to release one if there is)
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

		// Handy objects
		mAlarmHelper = new AlarmHelper(this);
		mTelematicsHelper = TelematicsHelper.getInstance(this);
		mWebServicesAgent = WebServicesAgent.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int startMode;
		Logger.i(LOG_TAG, "Heartbeat Service woken");
		
		// Wake Lock
		ensureWakeLockHeld(this);
		
		// An Intent to wake our Service up later
		final PendingIntent wakeupPendingIntent = getWakeupPendingIntent();
		
		// Any previous wakeups are no longer required, as we would not be running here unless
		// something has woken us up
		mAlarmHelper.cancelAllFor(wakeupPendingIntent);
		
		// In case the system has been silenced, double check here to ensure no heartbeat is sent
		if (DataAgent.hasBeenSilenced())
		{
			Logger.e(LOG_TAG, "Refusing to perform any heartbeat - device has been silenced");
			if (mHeartbeatTask == null)
				return shutDownAndReturnNotSticky();
		}
		
		// Work out when to next perform the heartbeat task
		long nextHeartbeatTimeInMilliseconds = DataAgent.getNextHeartbeatSystemTimeMillis();
		long currentTimeInMilliseconds = System.currentTimeMillis();
		
		// If we don't have a registration authorisation key, we might as well give up
		if (!mTelematicsHelper.haveRegistrationAuthKey())
		{
			Logger.i(LOG_TAG, "App is not yet authorised - shutting down service");
			return shutDownAndReturnNotSticky();
		}
		
		// Is this the first heartbeat? If so, schedule it after an initial delay
		if (nextHeartbeatTimeInMilliseconds < 1L)
		{
			Logger.i(LOG_TAG, "First heartbeat - delaying before running task");
			scheduleWakeupAfter(INITIAL_DELAY_IN_MILLISECONDS, wakeupPendingIntent);
			startMode = shutDownAndReturnNotSticky();
		}
		// If the next scheduled heartbeat time is in the future and no more than a day away,
		// re-schedule the wakeup for that time
		else if ((nextHeartbeatTimeInMilliseconds > currentTimeInMilliseconds) &&
			((nextHeartbeatTimeInMilliseconds - currentTimeInMilliseconds) <=
			SUCCESSFUL_DELAY_IN_MILLISECONDS))
		{
			Logger.i(LOG_TAG, "Re-scheduling heartbeat");
			scheduleWakeupAt(nextHeartbeatTimeInMilliseconds, wakeupPendingIntent);
			startMode = shutDownAndReturnNotSticky();
		}
		// Are we already performing a heartbeat?
		else if (mHeartbeatTask == null)
		{
			// Perform the actual heartbeat in the background
			Logger.i(LOG_TAG, "Starting heartbeat Task");
			// mHeartbeatTask is set here and cleared in onPostExecute, both on the main thread. A
			// second start while the task runs sees it non-null and begins no second task.
			mHeartbeatTask = new HeartbeatTask();
			mHeartbeatTask.execute((Void) null);
			// Sticky while the task runs. A restarted service re-evaluates the stored next time on
			// entry.
			startMode = Service.START_STICKY;
		}
		else
		{
			Logger.i(LOG_TAG, "Heartbeat task already running");
			startMode = Service.START_STICKY;
		}
		
		return startMode;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Logger.i(LOG_TAG, "Rejecting bind");
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger.i(LOG_TAG, "Service being destroyed");
	}
	
	// ================================================================
	// = Private Methods
	// ================================================================
	
	private PendingIntent getWakeupPendingIntent()
	{
		// An Intent to wake us up
		Intent wakeupIntent = new Intent(this, ServiceWakingReceiver.class);
		wakeupIntent.setAction(StaticConfig.getIntentActionWakeUpHeartbeat());
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this
		// receiver and action, and makes a new one on each call.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, wakeupIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		return pendingIntent;
	}
	
	private int shutDownAndReturnNotSticky()
	{
		// Stop our self and return NOT_STICKY
		stopSelf();
		
		// Wake Lock
		ensureWakeLockNotHeld();
		
		return Service.START_NOT_STICKY;
	}
	
	private void scheduleWakeupAt(long wakeupSystemTimeMillis, PendingIntent wakeupPendingIntent)
	{
		Logger.i(LOG_TAG, "Scheduling next hearbeat at " + wakeupSystemTimeMillis + " ms");
		// The time is stored before the alarm is set. A start that arrives early finds it and only
		// re-arms the alarm, so no heartbeat is sent ahead of it.
		DataAgent.setNextHeartbeatSystemTimeMillis(wakeupSystemTimeMillis);
		mAlarmHelper.sendIntentAt(wakeupSystemTimeMillis, wakeupPendingIntent);
	}
	
	private void scheduleWakeupAfter(long wakeupDelayTimeMillis, PendingIntent wakeupPendingIntent)
	{
		DateTimeHelper dateTimeHelper = new DateTimeHelper();
		Logger.i(LOG_TAG, "Scheduling next hearbeat for now + " + wakeupDelayTimeMillis + " ms ( " +
			dateTimeHelper.durationInMillisToFormattedString(wakeupDelayTimeMillis) + " )");
		// Uses wall-clock time, the same clock onStartCommand compares against. Example: success
		// at T stores T + 86,400,000.
		scheduleWakeupAt(System.currentTimeMillis() + wakeupDelayTimeMillis, wakeupPendingIntent);
	}
	
	// ================================================================
	// = Inner Classes
	// ================================================================
	
	/**
	 * Task to perform the heartbeat in the background
	 */
	private class HeartbeatTask extends AsyncTask<Void,Void,Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				Logger.i(LOG_TAG, "Performing heartbeat");
				// An exception from the agent counts as a failure, so the next attempt follows the
				// one-hour failure delay.
				if (mWebServicesAgent.heartbeatSuccessful())
				{
					Logger.i(LOG_TAG, "Hearbeat completed OK");
					return true;
				}
				else
				{
					Logger.i(LOG_TAG, "Hearbeat failed");
				}
			}
			catch (Exception exception)
			{
				Logger.e(LOG_TAG, "Unable to perform heartbeat", exception);
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			// No longer running our task
			mHeartbeatTask = null;
			
			// Work out when to schedule the next heartbeat
			long delaymillis;
			if (success)
			{
				delaymillis = SUCCESSFUL_DELAY_IN_MILLISECONDS;
			}
			else
			{
				delaymillis = FAILURE_DELAY_IN_MILLISECONDS;
			}
			// A new PendingIntent is built because the one from onStartCommand is not kept. The
			// delay is 1 day after success and 1 hour after failure.
			scheduleWakeupAfter(delaymillis, getWakeupPendingIntent());
			
			// Shut down the service
			shutDownAndReturnNotSticky();
			Logger.i(LOG_TAG, "Hearbeat complete");
		}
	}
}
