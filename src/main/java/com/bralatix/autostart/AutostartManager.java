package com.bralatix.autostart;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.bralatix.autostart.database.DatabaseHelper;
import com.bralatix.autostart.utils.Logger;
import com.bralatix.drivekit.Constants;

/**
 * This class handles activity detection for the Drive Kit.
 */
public class AutostartManager {

    public static final String TAG = AutostartManager.class.getName();
    public static String PREFERENCES_NAME = "MYDRIVE_AUTOSTART";
    private static final int POLL_INTERVAL_DEFAULT = 30;
    private static final int CONFIDENCE_THRESHOLD_DEFAULT = 30;
    /**
     * 900,000 ms (15 minutes) between cached battery refreshes, unless a refresh is forced.
     */
    private static final int BATTERY_CHECK_INTERVAL = 15 * 60 * 1000;
    // Persistence keys.
    private static String PREFERENCES_KEY_ENABLED = "MYDRIVE_AUTOSTART_ENABLED";
    private static String PREFERENCES_KEY_BATTERY_THRESHOLD = "MYDRIVE_AUTOSTART_BATTERY_THRESHOLD";
    private static String PREFERENCES_KEY_POLL_INTERVAL_SECONDS = "MYDRIVE_AUTOSTART_POLL_INTERVAL_SECONDS";
    private static String PREFERENCES_KEY_CONFIDENCE_THRESHOLD = "MYDRIVE_AUTOSTART_CONFIDENCE_THRESHOLD";
    private static String PREFERENCES_KEY_BATTERY_STATE = "MYDRIVE_AUTOSTART_BATTERY_STATE";
    private static String PREFERENCES_KEY_CHARGING_STATE = "MYDRIVE_AUTOSTART_CHARGING_STATE";
    private static String PREFERENCES_KEY_BATTERY_UPDATE_TIME = "MYDRIVE_AUTOSTART_BATTERY_UPDATE_TIME";
    private final int BATTERY_THRESHOLD_DEFAULT = 60;
    private static AutostartManager autostartManager;
    private boolean googlePlayServicesAvailable;
    private Context mContext;
    private SharedPreferences sharedPrefs;
    private DatabaseHelper databaseHelper;

    private ActivityDetectionRequester activityDetectionRequester;
    private ActivityDetectionRemover activityDetectionRemover;

    /**
     * getInstance() passes the application context, so the shared instance never keeps a caller's
     * own context.
     */
    public AutostartManager(Context context) {
        Logger.Log("i", TAG, "constructor", context, "");
        mContext = context;
        databaseHelper = new DatabaseHelper(mContext);
        activityDetectionRequester = new ActivityDetectionRequester();
        activityDetectionRemover = new ActivityDetectionRemover();
    }

    /**
     * Get an instance of this class
     *
     * @param context App context
     * @return this
     */
    public static synchronized AutostartManager getInstance(Context context) {
        // Synchronized so that concurrent first calls end up with one shared instance.
        if (autostartManager == null) {
            autostartManager = new AutostartManager(context.getApplicationContext());
        }
        return autostartManager;
    }

    public boolean isGooglePlayServicesAvailable(Context context) {
        return getGooglePlayServicesAvailableResultCode(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Any exception from the Play services check is reported as INTERNAL_ERROR, which
     * isGooglePlayServicesAvailable() then treats as unavailable.
     */
    private int getGooglePlayServicesAvailableResultCode(Context context) {
        int resultCode = ConnectionResult.INTERNAL_ERROR;
        try {
            resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultCode;
    }

    /**
     * Returns null when Play services are available, or when the error cannot be resolved by the
     * user.
     */
    public Dialog getGooglePlayServicesErrorDialog(Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        if (!isGooglePlayServicesAvailable(activity) && GooglePlayServicesUtil.isUserRecoverableError(getGooglePlayServicesAvailableResultCode(activity))) {
            return GooglePlayServicesUtil.getErrorDialog(getGooglePlayServicesAvailableResultCode(activity), activity, requestCode, cancelListener);
        } else {
            return null;
        }
    }

    /**
     * Is enabled?
     *
     * @return Enabled?
     */
    public boolean isEnabled() {
        return getSharedPreferences().getBoolean(PREFERENCES_KEY_ENABLED, false);
    }

    /**
     * Set enablement
     *
     * @param enabled Enable / disable the AR event listener
     */
    public void setEnabled(boolean enabled) {
        googlePlayServicesAvailable = isGooglePlayServicesAvailable(mContext);
        // The stored flag is false whenever Play services are missing, even if enabling was
        // requested. The read-back below then decides between start and stop.
        getSharedPreferences().edit().putBoolean(PREFERENCES_KEY_ENABLED, enabled && googlePlayServicesAvailable).commit();
        if (isEnabled()) {
            start();
        } else {
            stop();
        }
    }

    /**
     * Get the battery threshold
     *
     * @return The battery threshold above which the client should listen for activity recognition callbacks
     */
    public int getBatteryThreshold() {
        return getSharedPreferences().getInt(PREFERENCES_KEY_BATTERY_THRESHOLD, BATTERY_THRESHOLD_DEFAULT);
    }

    /**
     * Sets the battery threshold above which the client should listen for activity recognition callbacks
     *
     * @param batteryThreshold The battery threshold above which the client should listen for activity recognition callbacks
     */
    public void setBatteryThreshold(int batteryThreshold) {
        getSharedPreferences().edit().putInt(PREFERENCES_KEY_BATTERY_THRESHOLD, batteryThreshold).commit();
    }

    /**
     * Is battery above threshold or plugged in?
     *
     * @return Battery above threshold or plugged in?
     */
    boolean isBatteryAboveThreshold() {
        return isBatteryAboveThreshold(false);
    }

    /**
     * Being plugged into AC or USB passes regardless of level. Cached values are refreshed only
     * when older than 15 minutes or when forced.
     */
    boolean isBatteryAboveThreshold(boolean force) {
        boolean aboveThreshold = false;
        if (force || needsBatteryUpdate()) {
            refreshChargeState(mContext);
        }

        aboveThreshold = getBatteryLevel() >= getBatteryThreshold();
        aboveThreshold |= getChargeState() == BatteryManager.BATTERY_PLUGGED_AC;
        aboveThreshold |= getChargeState() == BatteryManager.BATTERY_PLUGGED_USB;

        return aboveThreshold;
    }

    /**
     * Set that the battery level has been updated.
     *
     * @param batteryLevel latest battery level
     */
    void setBatteryLevel(float batteryLevel) {
        getSharedPreferences().edit().putFloat(PREFERENCES_KEY_BATTERY_STATE, batteryLevel).commit();
        setBatteryUpdateTime();
    }

    /**
     * Get the most recently recorded battery level
     */
    float getBatteryLevel() {
        // BATTERY_THRESHOLD_DEFAULT is also the fallback level. With nothing stored, the level 60
        // meets the default threshold of 60.
        return getSharedPreferences().getFloat(PREFERENCES_KEY_BATTERY_STATE, BATTERY_THRESHOLD_DEFAULT);
    }

    /**
     * Refresh the battery level and plug state from the sticky battery intent
     */
    void refreshChargeState(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver this only returns the sticky ACTION_BATTERY_CHANGED intent, and
        // nothing stays registered.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Level relative to scale as a percentage. For example, level 45 of scale 200 gives 22.5.
        float batteryPercentage = ((float) level / (float) scale) * 100;
        setBatteryLevel(batteryPercentage);
        setChargeState(chargePlug);
    }

    void setChargeState(int chargeState) {
        getSharedPreferences().edit().putInt(PREFERENCES_KEY_CHARGING_STATE, chargeState).commit();
        setBatteryUpdateTime();
    }

    int getChargeState() {
        // This default applies before the first refresh. isBatteryAboveThreshold() counts only the
        // AC and USB constants as plugged in.
        return getSharedPreferences().getInt(PREFERENCES_KEY_CHARGING_STATE, 4);
    }


    /**
     * save the current time to preferences as the latest battery update
     */
    private void setBatteryUpdateTime() {
        getSharedPreferences().edit().putLong(PREFERENCES_KEY_BATTERY_UPDATE_TIME, System.currentTimeMillis()).commit();
    }

    private long getBatteryUpdateTime() {
        return getSharedPreferences().getLong(PREFERENCES_KEY_BATTERY_UPDATE_TIME, 0);
    }

    /**
     * Need to check for battery updates?
     *
     * @return needs battery check
     */
    boolean needsBatteryUpdate() {
        // The stored time defaults to 0, so the first check always asks for a refresh.
        return (System.currentTimeMillis() - getBatteryUpdateTime()) > BATTERY_CHECK_INTERVAL;
    }


    /**
     * Confidence threshold to listen to
     *
     * @param confidenceThreshold confidence to listen to, 0 - 100
     */
    public void setConfidenceThreshold(int confidenceThreshold) {
        getSharedPreferences().edit().putInt(PREFERENCES_KEY_CONFIDENCE_THRESHOLD, confidenceThreshold).commit();
    }

    /**
     * Get confidence threshold to listen to
     *
     * @return confidence to listen to, 0 - 100
     */
    public int getConfidenceThreshold() {
        return getSharedPreferences().getInt(PREFERENCES_KEY_CONFIDENCE_THRESHOLD, CONFIDENCE_THRESHOLD_DEFAULT);
    }

    /**
     * Set the poll interval to check for user activity
     *
     * @param pollIntervalSeconds seconds to poll for user activity
     */
    public void setPollIntervalSeconds(int pollIntervalSeconds) {
        getSharedPreferences().edit().putInt(PREFERENCES_KEY_POLL_INTERVAL_SECONDS, pollIntervalSeconds).commit();
    }

    /**
     * Get the poll interval to check for user activity
     *
     * @return seconds to poll for user activity
     */
    public int getPollIntervalSeconds() {
        return getSharedPreferences().getInt(PREFERENCES_KEY_POLL_INTERVAL_SECONDS, POLL_INTERVAL_DEFAULT);

    }

    /**
     * Get the poll interval to check for user activity
     *
     * @return milliseconds to poll for user activity
     */
    public long getPollIntervalMilliseconds() {
        // For example, the default of 30 s gives 30,000 ms, the interval passed to
        // requestActivityUpdates().
        return getPollIntervalSeconds() * Constants.MILLISECONDS_PER_SECOND;
    }

    /**
     * Get preferences
     *
     * @return shared prefs
     */
    SharedPreferences getSharedPreferences() {
        // Opened lazily. ActivityRecognitionIntentService also reads this same preferences file
        // through the manager.
        if (sharedPrefs == null) {
            sharedPrefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        return sharedPrefs;
    }

    private void connectionFailed(ActivityDetection originator, ConnectionResult result) {
    }

    /**
     * Request the periodic calls
     */
    void start() {
        // Forces a fresh battery reading. Connecting is asynchronous, and the updates are only
        // requested in ActivityDetectionRequester.onConnected().
        if (isEnabled() && isBatteryAboveThreshold(true)) {
            Logger.Log("i", TAG, "start", mContext, "Starting...");
            activityDetectionRequester.requestConnection();
        } else {
            Logger.Log("w", TAG, "start", mContext, "Requested to start but unable to. isEnabled:" + isEnabled() + " isBatteryAboveThreshold()" + isBatteryAboveThreshold());
        }

    }

    /**
     * Stop requesting periodic calls
     */
    void stop() {
        // Uses the requester's PendingIntent, creating it if needed, so the removal targets the
        // same intent the updates were requested with.
        activityDetectionRemover.removeUpdates(activityDetectionRequester.getRequestPendingIntent());
    }

    DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    /**
     * Abstract activity detection listener.
     */
    private abstract class ActivityDetection implements GooglePlayServicesClient.ConnectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener {

        private ActivityRecognitionClient mActivityRecognitionClient;

        /**
         * Created lazily with this object as both callbacks. onDisconnected() clears it, so the
         * next use builds a new client.
         */
        protected ActivityRecognitionClient getActivityRecognitionClient() {
            if (mActivityRecognitionClient == null) {
                mActivityRecognitionClient = new ActivityRecognitionClient(mContext, this, this);
            }
            return mActivityRecognitionClient;
        }

        protected void setActivityRecognitionClient(ActivityRecognitionClient activityRecognitionClient) {
            this.mActivityRecognitionClient = activityRecognitionClient;
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            connectionFailed(this, connectionResult);
        }
    }

    /**
     * Class for connecting to Location Services and requesting updates after connection
     */
    private class ActivityDetectionRequester extends ActivityDetection {

        private PendingIntent requestPendingIntent;

        private ActivityDetectionRequester() {
        }

        /**
         * Request periodic calls to get the current activity
         * This request is sent via a pending intent, and serviced by
         * {@link ActivityRecognitionIntentService}
         */
        private void requestConnection() {
            // Skips connect while a connection is open or in progress, so repeated start() calls
            // do not connect twice.
            if (!getActivityRecognitionClient().isConnected() && !getActivityRecognitionClient().isConnecting()) {
                getActivityRecognitionClient().connect();
            }
        }

        @Override
        public void onConnected(Bundle bundle) {
            // Send a periodic request for activity recognition callbacks
            getActivityRecognitionClient().requestActivityUpdates(getPollIntervalMilliseconds(), getRequestPendingIntent());
            // Disconnects as soon as the request has been made, so the client is held only for
            // this call.
            requestDisconnection();
        }

        private void requestDisconnection() {
            getActivityRecognitionClient().disconnect();
        }

        @Override
        public void onDisconnected() {
            setActivityRecognitionClient(null);
        }

        /**
         * Get the pending intent
         *
         * @return pending intent
         */
        public PendingIntent getRequestPendingIntent() {
            // The pending intent passed to requestActivityUpdates() in onConnected() and to removeActivityUpdates() on stop.
            if (requestPendingIntent == null) {
                // Built once per manager and then reused, so requestActivityUpdates() and
                // removeActivityUpdates() receive the same PendingIntent.
                Intent intent = new Intent(mContext, ActivityRecognitionIntentService.class);
                requestPendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                requestPendingIntent.cancel();

                // Cancel any existing pending intent and create a fresh one
                Intent updateIntent = new Intent(mContext, ActivityRecognitionIntentService.class);
                requestPendingIntent = PendingIntent.getService(mContext, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            return requestPendingIntent;
        }
    }

    /**
     * Class for connecting to Location Services and disconnecting from receiving updates
     */
    private class ActivityDetectionRemover extends ActivityDetection implements GooglePlayServicesClient.ConnectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener {
        private PendingIntent mCurrentPendingIntent;

        private ActivityDetectionRemover() {
        }

        /**
         * Keeps the intent so that onConnected() can remove it after an asynchronous connect. A
         * null intent does nothing.
         */
        public void removeUpdates(PendingIntent requestIntent) {
            mCurrentPendingIntent = requestIntent;

            if (mCurrentPendingIntent != null) {
                if (getActivityRecognitionClient().isConnected()) {
                    getActivityRecognitionClient().removeActivityUpdates(mCurrentPendingIntent);
                    getActivityRecognitionClient().disconnect();
                } else {
                    getActivityRecognitionClient().connect();
                }
            }
        }
        @Override
        public void onConnected(Bundle bundle) {
            if (mCurrentPendingIntent != null) {
                getActivityRecognitionClient().removeActivityUpdates(mCurrentPendingIntent);
                getActivityRecognitionClient().disconnect();
            }
        }

        @Override
        public void onDisconnected() {
            setActivityRecognitionClient(null);
        }
    }
}
