/*
 * Stores each activity recognition update as database rows and, when enough recent rows exist,
 * groups them into one scored event that can start trip recording. onHandleIntent first checks
 * that autostart is enabled and that the battery is high enough or plugged in, and stops the
 * updates if the battery check fails. It then logs every probable activity and runs the analysis
 * only when Wi-Fi is neither connected nor connecting. The analysis sums confidence per type over
 * ungrouped rows from the last 90 seconds and saves a group when a moving type wins. It then tags
 * those rows with the group id, runs a cleanup at most hourly and starts the trip recorder for an
 * in-vehicle result.
 */
package com.bralatix.autostart;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.bralatix.autostart.database.ARCallback;
import com.bralatix.autostart.database.ARCallbackDao;
import com.bralatix.autostart.database.AREventGroup;
import com.bralatix.autostart.database.AREventGroupDao;
import com.bralatix.autostart.utils.Logger;
import com.bralatix.telematics.data.StaticConfig;
import com.bralatix.telematics.services.TripRecorderService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores activity recognition updates, groups recent ones and requests a trip start
 * when the device is detected to be in a vehicle.
 */
public class ActivityRecognitionIntentService extends IntentService {
    public static final String TAG = ActivityRecognitionIntentService.class.getName();

    /**
     * Compared in analyse with the summed confidence of all types in the window, not with one
     * reading; for example, three in_vehicle rows at 15 each give 45 and clear it.
     */
    public static final float RECORDING_START_MIN_CONFIDENCE = 35;

    private final int SECOND = 1000;
    private final int MINUTE = 60000;
    /**
     * 90,000 ms; only ungrouped rows newer than now minus this value are analysed.
     */
    private final int mAnalysisTimeInterval = 90 * SECOND;
    /**
     * 3,600,000 ms must pass between two cleanups.
     */
    private final long cleanupInterval = 60 * MINUTE;

    private boolean cleanUpEnabled = true;
    private AutostartManager autostartManager;
    private SharedPreferences mPrefs;
    private ARCallbackDao arCallbackDao;
    private AREventGroupDao arEventGroupDao;

    /**
     * Preferences key for the time of the last cleanup in milliseconds; a missing key reads as 0,
     * so the first group created triggers a cleanup.
     */
    private final String lastCleanupTimeStateKey = "lastCleanupTimeStateKey";


    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    /**
     * Called when a new activity detection update is available.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get a reference to the Activity Recognition Manager
        initIfRequired();

        Logger.Log("i", TAG, "onHandleIntent", this, intent == null ? "null" : intent.toString());

        // Returning here stores nothing, so no rows accumulate while autostart is disabled.
        if (!autostartManager.isEnabled()) {
            Logger.Log("w", TAG, "onHandleIntent", this, "Not processing because autostartManager is not enabled");
            return;
        }

        // Stop if the battery is below the threshold and not plugged in
        if (!autostartManager.isBatteryAboveThreshold()) {
            Logger.Log("w", TAG, "onHandleIntent", this,
                    "Stopping autostart because battery level below threshold");
            // stop() asks the recognition client to remove updates for the shared request pending
            // intent, so no further results arrive until start() runs again.
            autostartManager.stop();
            return;
        }

        // cleanup() reads mPrefs, so it must be set before analyse() runs.
        mPrefs = AutostartManager.getInstance(this).getSharedPreferences();

        // Check if the intent contains an update
        if (ActivityRecognitionResult.hasResult(intent)) {

            // Get the update
            ActivityRecognitionResult result =
                    ActivityRecognitionResult.extractResult(intent);
            // Results are stored even on Wi-Fi; only the analysis is skipped, so these rows can
            // still be grouped by a later run within the 90 second window.
            logActivityRecognitionResult(result);

            // Don't analyse while connected to wifi
            if (!isConnectedToWiFi()) {
                Logger.Log("w", TAG, "onHandleIntent", this, "Analysing activity results");
                analyse();
            } else {
                Logger.Log("w", TAG, "onHandleIntent", this, "NOT analysing activity results as connected to wifi");
            }
        }
    }

    /**
     * Fetches the manager and both data access objects once per service instance; every other
     * method assumes they are set.
     */
    private void initIfRequired() {
        // Get a reference to the Activity Recognition Manager
        if (autostartManager == null) {
            autostartManager = AutostartManager.getInstance(this);
        }

        if (arCallbackDao == null) {
            arCallbackDao = autostartManager.getDatabaseHelper().getARCallbackDao();
        }

        if (arEventGroupDao == null) {
            arEventGroupDao = autostartManager.getDatabaseHelper().getAREventGroupDao();
        }
    }

    private boolean isConnectedToWiFi() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A connecting network counts too, so analysis stops as soon as Wi-Fi starts to connect.
        return mWifi != null && mWifi.isConnectedOrConnecting();
    }

    /**
     * STILL, TILTING and UNKNOWN count as not moving; every other type, such as ON_FOOT,
     * ON_BICYCLE or IN_VEHICLE, counts as moving.
     */
    private boolean isMoving(int type) {
        boolean moving;
        switch (type) {
            case DetectedActivity.STILL:
            case DetectedActivity.TILTING:
            case DetectedActivity.UNKNOWN:
                moving = false;
                break;
            default:
                moving = true;
                break;
        }
        return moving;
    }

    /**
     * Store the activity detection result in the database
     *
     * @param result The result extracted from the incoming Intent
     */
    private void logActivityRecognitionResult(ActivityRecognitionResult result) {

        // Get the list of the probable activities associated with the current state of the
        // device. Each activity is associated with a confidence level, which is an int between
        // 0 and 100.
        for (DetectedActivity detectedActivity : result.getProbableActivities()) {

            // UNKNOWN entries are dropped here, so stored rows never carry that type.
            int type = detectedActivity.getType();
            // Skip unknown activities
            if (type != DetectedActivity.UNKNOWN) {
                int confidence = detectedActivity.getConfidence();
                String activityName = getNameFromType(type);

                // Write to db
                ARCallback arCallback = new ARCallback();
                arCallback.setConfidence(confidence);
                // 0 marks the row as not yet grouped; analyse later replaces it with the event
                // group's id.
                arCallback.setGroupId(0);
                arCallback.setTimestamp(System.currentTimeMillis());
                arCallback.setType(type);
                arCallback.setActivityName(activityName);
                arCallback.setMoving(isMoving(type) ? 1 : 0);

                try {
                    arCallbackDao.create(arCallback);
                } catch (SQLException e) {
                    // A failed insert is only logged, and the loop goes on with the next activity.
                    Logger.Log("e", TAG, "logActivityRecognitionResult", this, e);
                }
            }
        }
    }

    private void analyse() {
        Logger.Log("i", TAG, "analyse", this, "Starting...");

        List<ARCallback> recentCallbacks = arCallbackDao.getSinceTimeWithNoGroupId(getApplicationContext(), System.currentTimeMillis() - mAnalysisTimeInterval);
        // Fewer than three rows means no grouping; the rows stay ungrouped and can count in the
        // next run while still inside the window.
        Log.i("analyse", "recentCallbacks = " + (recentCallbacks == null ? "null" : "size:" + recentCallbacks.size()));

        // Need at least 3 callbacks
        if (recentCallbacks != null && recentCallbacks.size() > 2) {
            Log.i("analyse", "Processing...");
            float totalConfidence = 0;
            // Build confidence totals per type
            HashMap<Integer, Float> confidencesPerType = new HashMap<Integer, Float>(recentCallbacks.size());
            for (ARCallback arCallback : recentCallbacks) {
                Float confidenceTotal = confidencesPerType.get(arCallback.getType());
                // Sums confidence per type; for example, in_vehicle 40, in_vehicle 30 and on_foot
                // 20 give in_vehicle 70 and on_foot 20.
                confidencesPerType.put(arCallback.getType(), confidenceTotal == null ? (float) arCallback.getConfidence() : confidenceTotal + arCallback.getConfidence());
            }

            // Get max confidence type
            float maxConfidence = 0;
            int maxType = -1;
            for (Map.Entry<Integer, Float> confidenceEntry : confidencesPerType.entrySet()) {
                // The strict comparison means a tie keeps whichever type the HashMap yields first.
                if (confidenceEntry.getValue() > maxConfidence) {
                    maxConfidence = confidenceEntry.getValue();
                    maxType = confidenceEntry.getKey();
                }
                // The total covers every type, so the example above totals 90.
                totalConfidence += confidenceEntry.getValue();
            }

            // The positive total guards the division below; a winner that is not moving, such as
            // STILL, creates no group and leaves the rows ungrouped.
            if (isMoving(maxType) && totalConfidence > 0) {
                // In the example, 70 / 90 gives about 0.78.
                float confidenceFactor = maxConfidence / totalConfidence;

                AREventGroup arEventGroup = new AREventGroup();
                arEventGroup.setTimestamp(System.currentTimeMillis());
                arEventGroup.setType(maxType);
                arEventGroup.setTypeConfidence(maxConfidence);
                arEventGroup.setTotalConfidence(totalConfidence);
                arEventGroup.setConfidenceFactor(confidenceFactor);
                arEventGroup.setUserResponse(AREventGroup.USER_RESPONSE.PENDING.getOrdValue());
                arEventGroup.setActivityName(getNameFromType(arEventGroup.getType()));
                arEventGroup.setCallbackCount(recentCallbacks.size());
                try {
                    // The group is created first so that getId() returns the id written into each
                    // row.
                    arEventGroupDao.create(arEventGroup);
                    for (ARCallback arCallback : recentCallbacks) {
                        arCallback.setGroupId(arEventGroup.getId());
                        arCallback.update();
                    }
                } catch (SQLException e) {
                    // If an update fails partway, the earlier rows keep the new group id while the
                    // later ones stay ungrouped.
                    Log.e("analyse", e.getMessage());
                }

                // Cleanup is only attempted after a moving group has been saved.
                cleanup();

                // Uses the total across all types, not maxConfidence; in the example in_vehicle
                // wins and 90 is at least 35, so recording starts.
                if (maxType == DetectedActivity.IN_VEHICLE && totalConfidence >= RECORDING_START_MIN_CONFIDENCE) {
                    startRecording();
                }
            }
        }
    }

    private void startRecording() {
        Logger.Log("i", TAG, "startRecording", this, "Requesting trip start...");
        Intent intent = new Intent(this, TripRecorderService.class);
        // The trip recorder acts on the start action read from StaticConfig.
        intent.setAction(StaticConfig.getIntentActionStartTripMonitoringPower());
        startService(intent);
    }

    private void cleanup() {
        // With no stored time the check is 0 + 3,600,000 < now, which passes.
        if (cleanUpEnabled && mPrefs.getLong(lastCleanupTimeStateKey, 0) + cleanupInterval < System.currentTimeMillis()) {
            // Save preferences
            SharedPreferences.Editor stateEditor = mPrefs.edit();
            // The time is saved before the deletes, so even a failed cleanup waits a full interval
            // before the next try.
            stateEditor.putLong(lastCleanupTimeStateKey, System.currentTimeMillis());
            stateEditor.commit();

            // Clean up
            int deletedRowsArCallbacks = arCallbackDao.cleanup();

            // Clean up groups
            int deletedRowsArEventGroups = arEventGroupDao.cleanup();
            Log.i("analyse", "Deleted " + deletedRowsArCallbacks + " from ARCallback and expired" + deletedRowsArEventGroups + " in AREventGroup");
        }
    }

    /**
     * Map detected activity types to strings
     *
     * @param activityType The detected activity type
     * @return A user-readable name for the type
     */
    private String getNameFromType(int activityType) {
        // Both UNKNOWN and any unlisted type map to "unknown", and every branch assigns a value,
        // so the result is never null.
        String activityName = null;
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                activityName = "in_vehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
                activityName = "on_bicycle";
                break;
            case DetectedActivity.ON_FOOT:
                activityName = "on_foot";
                break;
            case DetectedActivity.STILL:
                activityName = "still";
                break;
            case DetectedActivity.UNKNOWN:
                activityName = "unknown";
                break;
            case DetectedActivity.TILTING:
                activityName = "tilting";
                break;
            default:
                activityName = "unknown";
                break;
        }
        return activityName;
    }
}
