/*
 * Holds process-wide settings, set once by init and then read through static getters. init stores
 * the context, package name, build type, API host with its derived base URL, token, notification
 * class and log file name, and it ignores later calls once a context is held. Intent action
 * strings are built by putting the package name before fixed suffixes, so they differ for each
 * installed package. Before init, the stored getters return null and the action strings begin with
 * "null". The app version and user agent are read from the package manager on every call.
 */
package com.bralatix.telematics.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.log4j.Level;

public final class StaticConfig
{
	private static final String LOG_TAG = "StaticConfig";
	private static final int LOGGING_LEVEL = 0;
	/**
	 * Each suffix is appended to the package name by its getter below, giving the full intent
	 * action string.
	 */
	private static final String INTENT_ACTION_SUFFIX_START_TRIP_MONITORING_USER = ".services.TripRecorderService.startMonitoringUser";
	private static final String INTENT_ACTION_SUFFIX_START_TRIP_MONITORING_POWER = ".services.TripRecorderService.startMonitoringPower";
	private static final String INTENT_ACTION_SUFFIX_END_TRIP = ".services.TripRecorderService.endTrip";
	private static final String INTENT_ACTION_SUFFIX_END_TRIP_TIMEOUT = ".services.TripRecorderService.endTripTimeout";
	private static final String INTENT_ACTION_SUFFIX_RESTART_GPS_UPDATES = ".services.TripRecorderService.restartGPSUpdates";
	private static final String INTENT_ACTION_SUFFIX_TRIP_RECORDER_EXTENDED_STATE = ".services.TripRecorderService.extendedState";
	private static final String INTENT_ACTION_SUFFIX_TRIP_RECORDER_MESSAGE = ".services.TripRecorderService.message";
	private static final String INTENT_ACTION_SUFFIX_WAKE_UP_HEARTBEAT = ".services.HeartbeatService.wakeUp";
	private static final String INTENT_ACTION_SUFFIX_WAKE_UP_TRIP_RECORDER = ".services.TripRecorderService.wakeUp";
	private static final String INTENT_ACTION_SUFFIX_WAKE_UP_UPLOADER = ".services.UploaderService.wakeUp";
	private static final String INTENT_ACTION_SUFFIX_START_LOG_CAPTURE = ".services.LogCaptureService.startCapture";
	private static final String INTENT_ACTION_SUFFIX_STOP_LOG_CAPTURE = ".services.LogCaptureService.stopCapture";

	/**
	 * Also acts as the set-once flag: init only writes the fields while this is null.
	 */
	private static Context sContext;
	private static String sApplicationPackageName;
	private static BuildType sBuildType;
	private static String sAPIHost;
	private static String sAPIBaseURL;
	private static String sAppToken;
	private static Class<?> sNotificationStartClass;
	private static String sDebugLogFileName;

	private static final boolean LOCATION_SHOULD_BE_INCLUDED_IN_HEARTBEAT = true;

	/**
	 * Callers pass both a production and a development value to getParameter, and the constant
	 * picks one. For example, DEVELOPMENT returns the second argument.
	 */
	public static enum BuildType
	{
		PRODUCTION
		{
			@Override
			public String getParameter(String productionVal, String developmentVal)
			{
				return productionVal;
			}
		},
		
		DEVELOPMENT
		{
			@Override
			public String getParameter(String productionVal, String developmentVal)
			{
				return developmentVal;
			}
		};

		public abstract String getParameter(String prodValue, String devValue);
	}

	/**
	 * Only the first call with a context takes effect. Later calls, even with different arguments,
	 * leave every field unchanged.
	 */
	public static void init(Context context, BuildType buildType, String apiHost, String appToken, Class<?> notificationStartClass, String debugLogFileName)
	{
		if (sContext == null)
		{
			sContext = context;
			sApplicationPackageName = context.getPackageName();
			sBuildType = buildType;
			sAPIHost = apiHost;
			// The base URL always uses https and ends in "/api/", so endpoint paths can be
			// appended to it directly.
			sAPIBaseURL = "https://" + apiHost + "/api/";
			sAppToken = appToken;
			sNotificationStartClass = notificationStartClass;
			sDebugLogFileName = debugLogFileName;
		}
	}

	public static String getApplicationPackgeName()
	{
		return sApplicationPackageName;
	}

	public static BuildType getBuildType()
	{
		return sBuildType;
	}

	public static String getAPIHost()
	{
		return sAPIHost;
	}

	public static String getAPIBaseURL()
	{
		return sAPIBaseURL;
	}

	public static String getAppToken()
	{
		return sAppToken;
	}

	public static Class<?> getNotificationStartClass()
	{
		return sNotificationStartClass;
	}

	/**
	 * For a package p this yields p followed by ".services.TripRecorderService.restartGPSUpdates".
	 * The other action getters follow the same pattern with their own suffix.
	 */
	public static String getIntentActionRestartGPSUpdates()
	{
		return sApplicationPackageName + INTENT_ACTION_SUFFIX_RESTART_GPS_UPDATES;
	}

	public static String getIntentActionStartTripMonitoringUser()
	{
		return sApplicationPackageName + INTENT_ACTION_SUFFIX_START_TRIP_MONITORING_USER;
	}

	public static String getIntentActionStartTripMonitoringPower()
	{
		return sApplicationPackageName + INTENT_ACTION_SUFFIX_START_TRIP_MONITORING_POWER;
	}

	public static String getIntentActionEndTrip()
	{
		return sApplicationPackageName + INTENT_ACTION_SUFFIX_END_TRIP;
	}

	public static String getIntentActionEndTripTimeout()
	{
		return sApplicationPackageName + INTENT_ACTION_SUFFIX_END_TRIP_TIMEOUT;
	}

	public static String getIntentActionTripRecorderExtendedState()
	{
		return sApplicationPackageName + INTENT_ACTION_SUFFIX_TRIP_RECORDER_EXTENDED_STATE;
	}

	public static String getIntentActionTripRecorderMessage()
	{
		return sApplicationPackageName + INTENT_ACTION_SUFFIX_TRIP_RECORDER_MESSAGE;
	}

	public static String getIntentActionWakeUpHeartbeat()
	{
		return sApplicationPackageName + INTENT_ACTION_SUFFIX_WAKE_UP_HEARTBEAT;
	}

	public static String getIntentActionWakeUpTripRecorder()
	{
		return sApplicationPackageName + INTENT_ACTION_SUFFIX_WAKE_UP_TRIP_RECORDER;
	}

	public static String getIntentActionWakeUpUploader()
	{
		return sApplicationPackageName + INTENT_ACTION_SUFFIX_WAKE_UP_UPLOADER;
	}

	public static String getIntentActionStartLogCapture()
	{
		return sApplicationPackageName + INTENT_ACTION_SUFFIX_START_LOG_CAPTURE;
	}

	public static String getIntentActionStopLogCapture()
	{
		return sApplicationPackageName + INTENT_ACTION_SUFFIX_STOP_LOG_CAPTURE;
	}

	/**
	 * Requires init to have run, because it dereferences sContext. The fallback string is returned
	 * only when the package manager does not know the package name.
	 */
	public static String getAppVersion()
	{
		String appVersion = "0.000.00 ERRROR";
		try
		{
			PackageInfo pi = sContext.getPackageManager().getPackageInfo(sApplicationPackageName, PackageManager.GET_META_DATA);
			appVersion = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// keep the fallback version string
		}
		return appVersion;
	}

	public static String getUserAgent()
	{
		// The result has the form "Telematics Android (version) [manufacturer:product]", and the
		// version is looked up again on each call.
		return "Telematics Android" + " (" + getAppVersion() + ") [" + Build.MANUFACTURER + ":" + Build.PRODUCT + "]";
	}

	public static boolean locationShouldBeIncludedInHeartbeat()
	{
		return LOCATION_SHOULD_BE_INCLUDED_IN_HEARTBEAT;
	}

	public static String getDebugLogFileName()
	{
		return sDebugLogFileName;
	}

	public static Level getLogLevel()
	{
		// Fixed at DEBUG regardless of the build type passed to init.
		return Level.DEBUG;
	}

}
