package com.bralatix.telematics.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.bralatix.autostart.AutostartManager;
import com.bralatix.drivekit.DateTimeHelper;
import com.bralatix.drivekit.Logger;
import com.bralatix.drivekit.TelematicsHelper;
import com.bralatix.drivekit.Trip;
import com.bralatix.telematics.core.ServiceWakingReceiver;
import com.bralatix.telematics.core.WebServicesAgent;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.StaticConfig;
import com.bralatix.telematics.utils.AlarmHelper;
import com.bralatix.telematics.utils.WakeLockHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service to upload ended trips to the remote web services
 */
public class UploaderService extends Service
{
	// ================================================================
	// = Constants
	// ================================================================
	
	// Logging
	private static final String LOG_TAG = "UploaderService";
	private static final int LOGGING_LEVEL = 0;
	
	// Wake lock used to keep the device awake
	private static final String WAKE_LOCK_TAG = "UploaderWakeLock";
	
	// When to schedule the retry upload
	// (in milliseconds)
	private static final long RETRY_DELAY_IN_MILLISECONDS = 900000; // 15 mins
	
	// ================================================================
	// = Instance Variables
	// ================================================================

	// Handy objects
	AlarmHelper mAlarmHelper;
	WebServicesAgent mWebServicesAgent;

	// Whether the upload task is currently running
	protected AtomicBoolean isRunning = new AtomicBoolean(false);
	
	// A helper for holding and releasing the wake lock
	static WakeLockHelper sWakeLockHelper;

	/**
	 * Bound to the looper of the thread that constructs the service.
	 */
	private Handler handler = new Handler();
	
	// ================================================================
	// = Public Static Methods
	// ================================================================
	
	public static void wakeUp(Context context)
	{
		if (!DataAgent.hasBeenSilenced())
		{
			Intent serviceWakeIntent = new Intent(context, UploaderService.class);
			serviceWakeIntent.setAction(StaticConfig.getIntentActionWakeUpUploader());
			Logger.i(LOG_TAG, "Waking Uploader Service ...");
			context.startService(serviceWakeIntent);
		}
		else
		{
			Logger.e(LOG_TAG, "Refusing to wake Uploader Service - device has been silenced");
		}
	}
	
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
		mWebServicesAgent = WebServicesAgent.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int startMode;
		Logger.i(LOG_TAG, "Uploader Service woken");
		
		// Wake Lock
		ensureWakeLockHeld(this);
		
		// An Intent to wake our Service up later
		final PendingIntent wakeupPendingIntent = getWakeupPendingIntent();
		
		// Any previously scheduled wakeups are no longer required
		mAlarmHelper.cancelAllFor(wakeupPendingIntent);
		
		/*
		In case the system has been silenced, double check here to ensure no upload is performed
		 */
		if (DataAgent.hasBeenSilenced())
		{
			Logger.e(LOG_TAG, "Refusing to perform any upload - device has been silenced");
			if (!isRunning.get())
				return shutDownAndReturnNotSticky();
		}


		// Are we already performing a upload?
		if (isRunning.get()){
			Logger.i(LOG_TAG, "Upload Task already running");
			startMode = Service.START_STICKY;
		}
		else if (!TelematicsHelper.thereIsNetworkConnectivity(this)){
			Logger.i(LOG_TAG, "No network connectivity - shutting down");
			startMode = shutDownAndReturnNotSticky();
		}
		// The app's Wi-Fi-only setting, kept in the autostart preferences, holds trips back off Wi-Fi
		else if (getSharedPreferences(AutostartManager.PREFERENCES_NAME, MODE_PRIVATE).getBoolean("UPLOAD_WIFI_ONLY_STATE_KEY", false)
				&& ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI){
			Logger.i(LOG_TAG, "Uploading on Wi-Fi only - shutting down");
			startMode = shutDownAndReturnNotSticky();
		}
		else
		{
			// Perform the actual upload in the background
			Logger.i(LOG_TAG, "Starting Upload Task");
			// A new thread starts on each call. The compareAndSet in run stops duplicates, since
			// the get() above and that check are not one atomic step.
			new Thread(uploadRunnable).start();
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
		wakeupIntent.setAction(StaticConfig.getIntentActionWakeUpUploader());
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this
		// receiver and action on each call.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, wakeupIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		return pendingIntent;
	}

	/**
	 * Returns START_NOT_STICKY. It stops the service and releases the wake lock.
	 */
	private int shutDownAndReturnNotSticky(){
		Logger.i(LOG_TAG, "Shutting down");
		// Stop our self and return NOT_STICKY
		stopSelf();
				
		// Wake Lock
		ensureWakeLockNotHeld();
		
		return Service.START_NOT_STICKY;
	}
	
	// ================================================================
	// = Inner Classes
	// ================================================================
	
	/**
	 * Task to perform the upload in the background
	 */
	protected Runnable uploadRunnable = new Runnable()
	{

		@Override
		public void run() {

			// Only one upload thread can pass this at a time. A thread that loses the race logs
			// and leaves the flag untouched.
			if (isRunning.compareAndSet(false,true)){

				try {
					Logger.i(LOG_TAG, "Trip upload task starting...");
					final boolean anyUploadFailed = uploadAllTrips();

					// The Handler belongs to the thread that built the service, which is the main
					// thread. Retry scheduling and stopSelf therefore run there, not on the upload
					// thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (anyUploadFailed)
								submitRetryUpload();
							shutDownAndReturnNotSticky();
						}
					});

				} catch (Exception ex){
					Logger.e(LOG_TAG, ex.getMessage());
				}

				// Reached after the upload and after a caught exception, so the flag is cleared on
				// every path through the try.
				if (!isRunning.compareAndSet(true,false))
					Logger.e(LOG_TAG, "Could not reset isRunning as expected");

			} else Logger.e(LOG_TAG, "Could not start because \"isRunning\" is true - expected false");
		}

		/**
		 * Uploads all trips in the ENDED state; returns true if any upload failed
		 */
		private boolean uploadAllTrips(){

			boolean anyUploadFailed = false;

			// UPLOADING trips are moved back to ENDED before the query, so a trip left mid-upload
			// is sent again in this pass.
			DataAgent.changeUploadingTripsToEnded(UploaderService.this);
			List<Trip> uploadTripList = DataAgent.getTripsByState(UploaderService.this,
					Trip.State.ENDED);

			if (uploadTripList != null && uploadTripList.size() >=1){
				Logger.i(LOG_TAG, "Found " + uploadTripList.size() + " trip(s) for upload");

				for (Trip tripToUpload : uploadTripList){

					if (uploadSingleTrip(tripToUpload))
						Logger.i(LOG_TAG, "Trip " + tripToUpload.getDeviceTripId() + " uploaded ok");
					else {
						// One failed trip marks the whole pass failed and leads to a single retry
						// alarm. The remaining trips are still attempted.
						anyUploadFailed = true;
						Logger.e(LOG_TAG, "Trip " + ((tripToUpload == null) ? "null" :tripToUpload.getDeviceTripId()) + " upload failed");
					}
				}
			}
			else
				Logger.i(LOG_TAG, "No trips found in ENDED state");

			return anyUploadFailed;
		}

		/**
		 * Uploads a single trip and updates its state; returns true if the upload succeeded
		 */
		private boolean uploadSingleTrip(Trip tripToUpload){

			boolean uploadedOk = false;

			try {
					Logger.i(LOG_TAG, "Attempting to upload trip " + tripToUpload.getDeviceTripId());
					WebServicesAgent webServicesAgent = WebServicesAgent.getInstance(UploaderService.this);
					// Marked UPLOADING before the post. Each failure branch below moves it to a
					// discarded state or back to ENDED. If an exception is thrown first, the trip
					// stays UPLOADING until the reset at the start of the next pass.
					DataAgent.updateTripState(UploaderService.this, tripToUpload, Trip.State.UPLOADING);

					// elapsedRealtime is not affected by wall-clock changes. The duration is used
					// only for logging.
					long startTimeInMilliSeconds = SystemClock.elapsedRealtime();
					WebServicesAgent.PostTripResult resultCode = webServicesAgent.postTrip(UploaderService.this,
							tripToUpload, DataAgent.getTripURL());
					DateTimeHelper dateTimeHelper;
					String errorString ;

					switch (resultCode) {
						case SUCCEEDED:
							long elapsedMillis = SystemClock.elapsedRealtime() - startTimeInMilliSeconds;
							dateTimeHelper = new DateTimeHelper();
							String elapsedTimeString = dateTimeHelper.durationInMillisToFormattedString(elapsedMillis, true);
							Logger.i(LOG_TAG, "Successfully uploaded trip in " + elapsedTimeString + " : " + tripToUpload.toString());
							uploadedOk = true;
							break;

						case FAILED_CLIENT_ERROR:
							errorString = "Unable to upload trip: " + resultCode.name();
							Logger.e(LOG_TAG, errorString);
							// A discarded trip is no longer ENDED, so later passes do not send it
							// again. This pass still counts it as failed.
							DataAgent.updateUnsuccessfullyUploadedTrip(UploaderService.this, tripToUpload,
									Trip.State.DISCARDED_CLIENT_ERROR);
							break;

						case FAILED_SERVER_ERROR:
							errorString = "Unable to upload trip: " + resultCode.name();
							Logger.e(LOG_TAG, errorString);
							DataAgent.updateUnsuccessfullyUploadedTrip(UploaderService.this, tripToUpload,
									Trip.State.DISCARDED_SERVER_ERROR);
							break;

						case FAILED_OTHER_STATUS_CODE:
							errorString = "Unable to upload trip: " + resultCode.name();
							Logger.e(LOG_TAG, errorString);
							DataAgent.updateUnsuccessfullyUploadedTrip(UploaderService.this, tripToUpload,
									Trip.State.DISCARDED_CLIENT_ERROR);
							break;

						case FAILED_OTHER:
							errorString = "Unable to upload trip: " + resultCode.name();
							Logger.e(LOG_TAG, errorString);
							DataAgent.updateUnsuccessfullyUploadedTrip(UploaderService.this, tripToUpload,
									Trip.State.DISCARDED_CLIENT_ERROR);
							break;

						// Returned to ENDED so the retry pass picks it up again.
						case FAILED_NO_NETWORK:
							Logger.i(LOG_TAG, "Unable to upload trip due to lack of network connectivity: " + tripToUpload.toString());
							DataAgent.updateTripState(UploaderService.this, tripToUpload, Trip.State.ENDED);
							break;

						// Any other result also returns the trip to ENDED for another try.
						default:
							Logger.e(LOG_TAG, "Received unknown resultCode from webServicesAgent.postTrip:" + ((resultCode == null) ? "null" : resultCode.name()));
							DataAgent.updateTripState(UploaderService.this, tripToUpload, Trip.State.ENDED);
							break;
					}

			}
			catch (Exception exception) {
				Logger.e(LOG_TAG, "Unable to upload trip", exception);
			}

			return uploadedOk;
		}
	};

	protected void uploadTaskCompleted(boolean anyUploadsFailed){

		if (anyUploadsFailed){
			Logger.e(LOG_TAG, "At least one upload failed. Resubmitting... ");
			submitRetryUpload();
		}
		else
			Logger.i(LOG_TAG, "Upload task completed with no errors.");

		shutDownAndReturnNotSticky();
	}

	protected void submitRetryUpload(){

		Logger.e(LOG_TAG, "Resubmitting trips upload");
		// Relative delay of 900,000 ms, which is 15 minutes. The alarm reaches
		// ServiceWakingReceiver with the uploader action.
		mAlarmHelper.sendIntentAfter(RETRY_DELAY_IN_MILLISECONDS, getWakeupPendingIntent());
	}

}
