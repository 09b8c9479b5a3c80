/*
 * Fetches the user's registration profile from the backend and caches it in SharedPreferences,
 * then answers discount and status questions from that cache. Each query method first calls
 * checkUserProfile without forcing. That call refetches only when the stored last-update time is
 * older than the configured interval and both a network connection and a subscription id are
 * available; otherwise the cached values, or their defaults, are returned. A successful fetch also
 * sets the suspended and silenced flags on DataAgent from the registration status. The URL getters
 * supply the fixed service endpoints.
 */
package pellatec.kaskoandroid.utils;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.bralatix.telematics.data.DataAgent;

import pellatec.kaskoandroid.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MiddlewareUtil {
    /**
     * Discount stages as stored under the discount-status key; 1 is also the default read back
     * when nothing has been stored yet.
     */
    public static final int DISCOUNT_STATUS_D1_NOT_COMPLETED = 1;
    public static final int DISCOUNT_STATUS_D2_NOT_COMPLETED = 2;
    public static final int DISCOUNT_STATUS_D3_GOING_FOR_RENEWAL_DISCOUNT = 3;
    /**
     * Single-letter registration status codes as returned in the profile's regStatus field.
     */
    public static final String STATUS_ACTIVE = "A";
    public static final String STATUS_CANCELLED = "C";
    public static final String STATUS_SUSPENDED = "S";
    public static final String STATUS_OVERWRITED = "O";

    public static final boolean USE_PRODUCTION = true;


    public static String getRegisterUrl() {
        return "https://backend.example/AppService/rest/registration/signup";
    }

    public static String getFeedbackUrl() {
        return "https://backend.example/AppService/rest/feedbacks/";
    }


    public static String getErrorReportUrl() {
        return "https://backend.example/AppService/rest/feedbacks/errorreport/";
    }

    // profile servisi
    public static String getProfileUrl() {
        return "https://backend.example/AppService/rest/registration/profile/";
    }

    /**
     * Serials that isDeveloperPhone treats as developer devices.
     */
    private static final ArrayList<String> DEVELOPER_SERIALS = new ArrayList<String>() {{
        add("4d0049a5496280d3");
    }};

    /**
     * Pass isForced to fetch regardless of how recently the profile was stored; the network and
     * subscription-id checks still apply. Returns without changes on any failure.
     */
    public static void checkUserProfile(Resources resources, SharedPreferences mPrefs, ConnectivityManager conMgr, boolean isForced) {
        if (!isForced && !profileUpdateNeeded(mPrefs))
            return;

        // Without a network connection or a non-blank subscription id no request is made, and the
        // cached values stay as they are.
        if (!CoreErrorHelper.internetAvailable(conMgr) || DataAgent.getSubscriptionId() == null || DataAgent.getSubscriptionId().trim().length() == 0) {
            return;
        }
        try {
            // The subscription id forms the path, and the device serial is sent as a query
            // parameter.
            String url = MiddlewareUtil.getProfileUrl() + DataAgent.getSubscriptionId() + "?deviceSerial=" + Build.SERIAL.toString();
            JSONObject profileResponse = HttpClient.get(url);
            String errorMessage;
            // A null response gets a local error text, which never equals "null", so nothing is
            // stored.
            if (profileResponse != null) {
                errorMessage = profileResponse.getString("errorMessage").toString();
            } else {
                errorMessage = resources.getString(R.string.islem_gerceklestirilemiyor);
            }

            // Success is signalled by an errorMessage field that reads as the text "null"; any
            // other message leaves the cache and the DataAgent flags untouched.
            if ("null".equals(errorMessage)) {
                String regStatus = profileResponse.getString("regStatus");
                Integer d2days = profileResponse.getInt("d2days");
                Integer discountStatus = profileResponse.getInt("discountStatus");
                Integer d2tripCount = profileResponse.getInt("d2tripCount");

                SharedPreferences.Editor editor = mPrefs.edit();

                // Active clears both flags, cancelled sets only silenced, and suspended sets only
                // suspended.
                if (STATUS_ACTIVE.equals(regStatus)) {
                    DataAgent.setHasBeenSuspended(false);
                    DataAgent.setHasBeenSilenced(false);
                } else if (STATUS_CANCELLED.equals(regStatus)) {
                    DataAgent.setHasBeenSuspended(false);
                    DataAgent.setHasBeenSilenced(true);
                } else if (STATUS_SUSPENDED.equals(regStatus)) {
                    DataAgent.setHasBeenSuspended(true);
                    DataAgent.setHasBeenSilenced(false);
                } else if (STATUS_OVERWRITED.equals(regStatus)) {
                }

                // All four values and the timestamp go out in one commit. A missing field throws
                // before this point, so none of them is stored and the next call retries.
                editor.putString(Constants.PROFILE_STATUS_STATE_KEY, regStatus);
                editor.putInt(Constants.D2DAYS_STATE_KEY, d2days);
                editor.putInt(Constants.DISCOUNT_STATUS_STATE_KEY, discountStatus);
                editor.putInt(Constants.D2TRIPS_STATE_KEY, d2tripCount);
                // This timestamp is what profileUpdateNeeded compares against to throttle
                // refetches.
                editor.putLong(Constants.LAST_PROFILE_UPDATE_IN_MS_STATE_KEY, System.currentTimeMillis());
                editor.commit();

            }
        } catch (JSONException e) {
            // Covers missing or mistyped fields in the response; the failure is only logged.
            Log.e("IntentUtils", e.getMessage(), e);
        }
    }

    /**
     * Removes every stored key, including the profile timestamp, so the next check refetches.
     */
    public static void clearSharedPreferencesData(SharedPreferences mPrefs) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * With no stored timestamp, the default 0 makes the elapsed time equal the full current epoch
     * time. Example: a last update at 1,000,000 ms and now at 1,600,000 ms gives 600,000 ms
     * elapsed, which must exceed PROFILE_UPDATE_INTERVAL_IN_MS to trigger a refetch.
     */
    private static boolean profileUpdateNeeded(SharedPreferences mPrefs) {
        Long now = System.currentTimeMillis();
        Long DEFAULT = 0L;
        Long lastUpdate = mPrefs.getLong(Constants.LAST_PROFILE_UPDATE_IN_MS_STATE_KEY, DEFAULT);

        return ((now - lastUpdate) > Constants.PROFILE_UPDATE_INTERVAL_IN_MS);
    }

    /**
     * True once the stored discount status is anything other than 1; with nothing stored, the
     * default 1 yields false.
     */
    public static boolean isD1Completed(Resources resources, SharedPreferences mPrefs, ConnectivityManager conMgr) {
        MiddlewareUtil.checkUserProfile(resources, mPrefs, conMgr, false);
        int d1NotCompletedValue = DISCOUNT_STATUS_D1_NOT_COMPLETED;
        int currentStatus = mPrefs.getInt(Constants.DISCOUNT_STATUS_STATE_KEY, d1NotCompletedValue);
        return (currentStatus != d1NotCompletedValue);
    }

    /**
     * True only for status 3; status 1, status 2 or nothing stored yields false.
     */
    public static boolean isD2Completed(Resources resources, SharedPreferences mPrefs, ConnectivityManager conMgr) {
        MiddlewareUtil.checkUserProfile(resources, mPrefs, conMgr, false);
        int d2CompletedValue = DISCOUNT_STATUS_D3_GOING_FOR_RENEWAL_DISCOUNT;
        int currentStatus = mPrefs.getInt(Constants.DISCOUNT_STATUS_STATE_KEY, DISCOUNT_STATUS_D1_NOT_COMPLETED);
        return (currentStatus == d2CompletedValue);
    }

    /**
     * Returns the cached d2days value, or 0 if it was never stored.
     */
    public static Integer activeDays(Resources resources, SharedPreferences mPrefs, ConnectivityManager conMgr) {
        MiddlewareUtil.checkUserProfile(resources, mPrefs, conMgr, false);
        int DEFAULT_ACTIVE_DAYS = 0;
        int activeDays = mPrefs.getInt(Constants.D2DAYS_STATE_KEY, DEFAULT_ACTIVE_DAYS);
        return activeDays;
    }

    /**
     * Returns the cached d2tripCount, or 0 if it was never stored.
     */
    public static Integer d2tripCount(Resources resources, SharedPreferences mPrefs, ConnectivityManager conMgr) {
        MiddlewareUtil.checkUserProfile(resources, mPrefs, conMgr, false);
        int DEFAULT_TRIP_COUNT = 0;
        int tripCount = mPrefs.getInt(Constants.D2TRIPS_STATE_KEY, DEFAULT_TRIP_COUNT);
        return tripCount;
    }

    /**
     * True only when the cached registration status is "O"; the empty default never matches.
     */
    public static boolean isDeviceOverwrited(Resources resources, SharedPreferences mPrefs, ConnectivityManager conMgr) {
        MiddlewareUtil.checkUserProfile(resources, mPrefs, conMgr, false);
        String status = mPrefs.getString(Constants.PROFILE_STATUS_STATE_KEY, "");
        return (STATUS_OVERWRITED.equals(status));
    }

    /**
     * True when this device's serial is in DEVELOPER_SERIALS or reads "unknown".
     */
    public static boolean isDeveloperPhone() {
        String phoneSerial = Build.SERIAL.toString();
        return (phoneSerial != null && (DEVELOPER_SERIALS.contains(phoneSerial) || "unknown".equals(phoneSerial)));
    }

}
