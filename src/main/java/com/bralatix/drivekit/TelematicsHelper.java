/*
 * Gives UI code a single process-wide point of access to local storage, web services and the trip
 * recorder service, plus static helpers for number, duration and date text, power, network,
 * keyboard and URL query handling. Each long-running request runs as an AsyncTask held in a field
 * that also acts as a busy flag: a second request is refused while the field is set, the task's
 * onPostExecute clears it, and the matching ensure or unsubscribe method cancels and clears it
 * early. Trip recorder broadcasts reach one subscriber through a registered receiver that can also
 * post its own per-second timer ticks. Dialog and map helpers wrap AlertDialog, Toast and
 * GoogleMap calls.
 */
package com.bralatix.drivekit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bralatix.R;
import com.bralatix.telematics.core.WebServicesAgent;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.StaticConfig;
import com.bralatix.telematics.services.HeartbeatService;
import com.bralatix.telematics.services.TripRecorderService;
import com.bralatix.telematics.services.UploaderService;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Mediates between web services and data storage on the one hand and the UI on the other.
 */
public class TelematicsHelper
{
    /**
     * Tag passed to every Logger and Log call in this class.
     */
    private static final String LOG_TAG = "TelematicsHelper";
    private static final int LOGGING_LEVEL = 2;

    /**
     * Receives the outcome of an activation started by requestActivationSucceeded; it is called
     * from Activator.onPostExecute on the UI thread unless ensureActivationCancelled has cleared
     * it first.
     */
    public interface IActivationListener
    {
        public void onActivationResult(WebServiceActivationResult activationResult);
    }

    /**
     * Receives the outcome of requestArbitraryDataUpdateSucceeded, called from
     * UserProfileUpdater.onPostExecute on the UI thread.
     */
    public interface IArbitraryDataUpdateListener
    {
        public void onUpdateResult(WebServiceUpdateResult result);
    }

    public static final int BROADCAST_PENDING_INTENT_NO_REQUEST_CODE = 0;

    /**
     * Value getInformation reports when no subscription ID has been stored.
     */
    private static final String DEFAULT_SUBSCRIPTION_ID = "";

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static TelematicsHelper sInstance;

    /**
     * Both agents are fetched once in the constructor and shared by every background task below.
     */
    private KeyValueDatabaseAgent mKeyValueDatabaseAgent;
    private WebServicesAgent mWebServicesAgent;

    // Test-only overrides of haveRegistrationAuthKey()
    private boolean mTestForceNoRegistrationAuthKey;
    /**
     * haveRegistrationAuthKey tests the "no key" override first, so if both flags are set the
     * answer is false.
     */
    private boolean mTestForceHaveRegistrationAuthKey;

    /**
     * Non-null while an activation task is in flight; requestActivationSucceeded refuses to start
     * another while it is set, and it is cleared in onPostExecute or by ensureActivationCancelled.
     */
    private Activator mActivator;

    /**
     * Within one retrieval, onUserProfileUpdated is called only when a profile was obtained, and
     * always before onUserProfileRetrieverFinished.
     */
    public interface IUserProfileListener
    {
        public void onUserProfileRetrieverFinished(WebServiceProfileResult profileResult);  // Actioned on the UI thread
        public void onUserProfileUpdated(UserProfile userProfile);  // Actioned on the UI thread
    }

    /**
     * Each field is non-null only while its task is running, which blocks a second request of the
     * same kind.
     */
    private UserProfileRetriever mUserProfileRetriever;
    private UserProfileUpdater mUserProfileUpdater;

    /**
     * Subscriber for trip recorder broadcasts; only one can be registered at a time through
     * subscribeToTripRecorderBroadcastsSucceeded.
     */
    public interface ITripRecorderBroadcastSubscriber
    {
        /**
         * fromTimer is false when a broadcast triggered the call and true when the handler's own
         * timer tick did.
         */
        public void onTripRecorderExtendedState(TripRecorderExtendedState tripRecorderExtendedState, boolean fromTimer);
        public void onTripRecorderMessage(TripRecorderMessage tripRecorderMessage);  // Actions this on the UI thread
    }
    /**
     * Non-null exactly while a receiver is registered; it is set by the subscribe method and
     * cleared by ensureUnsubscribedFromTripRecorderBroadcasts.
     */
    private TripRecorderBroadcastHandler mTripRecorderBroadcastHandler;
    /**
     * Starts as a default-constructed state and is replaced on each extended-state broadcast, so
     * the getter has a value before any broadcast arrives.
     */
    private TripRecorderExtendedState mLastReceivedExtendedState;

    public interface ITripSubscriber
    {
        /**
         * tripStatesAsFlags is the result of Trip.getTripStatesAsFlags for the list, tested
         * against Trip.State flag masks; tripListContentsHaveChanged is true for the first publish
         * with no previous list or when the list no longer equals the last one published.
         */
        public void onPublishTrips(ArrayList<Trip> tripList, int tripStatesAsFlags, boolean tripListContentsHaveChanged);  // Actioned on the UI thread
        public void onTripPublisherFinished();  // Actioned on the UI thread
    }
    /**
     * Non-null while trips are being published; subscribeToTripsSucceeded refuses a second
     * subscriber while it is set.
     */
    private TripPublisher mTripPublisher;

    public interface ITripDetailSubscriber
    {
        public void onTripDetailRetrieverFinished(Trip trip, boolean retrievalSucceeded);  // Actioned on the UI thread
    }
    /**
     * Non-null while a trip detail request is in flight.
     */
    private TripDetailRetriever mTripDetailRetriever;

    // Used to nominate maximum number of trips to retrieve
    public final static int NO_TRIP_COUNT_LIMIT = -1;

    // Used as a minimum number to retrieve in case web service fails to report total trip count
    public final static int MIN_NUMBER_OF_TRIPS_TO_RETRIEVE = 20;

    /**
     * Zero is not a valid resource ID, so it marks "no title", "no button" or "no icon" in the
     * dialog helpers.
     */
    private static final int NO_BUTTON = 0;
    private static final int NO_ICON = 0;
    /**
     * A null Runnable means a dialog button only dismisses the dialog; see
     * DialogActionClickListener.onClick.
     */
    private static final Runnable NO_ACTION = null;
    private static final Runnable DISMISS_DIALOG = null;

    // Trip publication times
    public final static long TRIPS_UPDATE_TIME_LIMIT_MILLIS = 300000;  // Elapsed device time to keep updating list whilst trips are still being uploaded/processed
    /**
     * Used between re-reads of the local database in the first phase of TripPublisher.
     */
    public final static long TRIPS_SHORT_SLEEP_TIME_MILLIS = 5000;  // Period to wait between local database refreshes
    /**
     * Used between server refreshes in the second phase of TripPublisher.
     */
    public final static long TRIPS_LONG_SLEEP_TIME_MILLIS = 20000;  // Period to wait between server refreshes

    /**
     * Synchronized so that concurrent first calls create only one instance; the services are woken
     * only on that first creation, and later calls ignore their context argument.
     */
    public static synchronized TelematicsHelper getInstance(Context context)
    {
        if( sInstance == null )
        {
            // The context given here is what the key-value and web service agents are obtained
            // with.
            sInstance = new TelematicsHelper(context);

            // Wake up trip recorder
            TripRecorderService.wakeUp(context);

            // Wake up uploader
            UploaderService.wakeUp(context);
        }

        return sInstance;
    }

    /**
     * Protected so that outside code goes through getInstance; resets both test overrides and
     * seeds the last extended state before fetching the agents.
     */
    protected TelematicsHelper(Context context)
    {
        mTestForceNoRegistrationAuthKey = false;  // Force haveRegistrationAuthKey() to return no
        mTestForceHaveRegistrationAuthKey = false;  // Force haveRegistrationAuthKey() to return yes
        mLastReceivedExtendedState = new TripRecorderExtendedState();

        mKeyValueDatabaseAgent = KeyValueDatabaseAgent.getInstance(context);
        mWebServicesAgent = WebServicesAgent.getInstance(context);
    }

    /**
     * Uses durationInMillisToFormattedString to produce the text.
     */
    public static void setTextAsDurationString(TextView textView, long durationMillis)
    {
        textView.setText(TelematicsHelper.durationInMillisToFormattedString(durationMillis));
    }

    /**
     * Math.round on a float rounds half up to an int, so 2.5 gives "3" and -2.5 gives "-2".
     */
    public static String floatToRoundedString(float f)
    {
        return String.valueOf(Math.round(f));
    }

    /**
     * Scales by ten, rounds and scales back, so 2.25 becomes 22.5, then 23, then "2.3"; the result
     * is a float, so 3.0 prints as "3.0" rather than "3".
     */
    public static String floatTo1DPString(float f)
    {
        return String.valueOf(Math.round(f * 10.0F) / 10.0F);
    }

    /**
     * Left-pads with zeros to the requested width, for example 7 with 3 digits gives "007"; if the
     * number is already wider, or needs more than ten zeros, the error is logged and the unpadded
     * text is returned, so 1234 with 3 digits gives "1234".
     */
    public static String intToPaddedString(int num, int numDigitsRequired)
    {
        String base = String.valueOf(num);
        String padding = "0000000000";

        int baseLength = base.length();
        int numPaddingRequired = numDigitsRequired - baseLength;
        // Bounds the padding count by the ten-character zero string that substring takes from.
        if( numPaddingRequired >= 0 && numPaddingRequired <= padding.length() )
        {
            padding = padding.substring(0, numPaddingRequired);
            base = padding + base;
        }
        else
        {
            Logger.e(LOG_TAG, "Invalid prepend length: " + numPaddingRequired);
        }

        return base;
    }

    /**
     * Peels off groups of three digits from the right: 1234567 gives remainder 567, then 234, then
     * 1 with a quotient of 0, building ",567", ",234,567" and finally "1,234,567"; 0 returns "0".
     */
    public static String floatToThousandsSeparatedRoundedString(float f)
    {
        int div = Math.round(f);
        String outputStr = "";
        while( true )
        {
            int rem = div % 1000;
            div /= 1000;

            // Most significant group is not padded
            if( div <= 0 )
                return String.valueOf(rem) + outputStr;

            // Inner groups are zero-padded so that 1005 becomes "1,005" rather than "1,5".
            outputStr = "," + intToPaddedString(rem, 3) + outputStr;
        }
    }

    /**
     * Creates a new DateTimeHelper on each call to do the formatting.
     */
    public static String durationInMillisToFormattedString(long durationInMillis)
    {
        return new DateTimeHelper().durationInMillisToFormattedString(durationInMillis);
    }

    /**
     * Milliseconds until the next whole second; if MILLISECONDS_PER_SECOND is 1000, 12345 gives
     * 13000 - 12345 = 655, and an exact 12000 gives a full 1000 rather than 0.
     */
    public static long timeToNextSecondFrom(long tsMillis)
    {
        return ((tsMillis / Constants.MILLISECONDS_PER_SECOND) + 1) * Constants.MILLISECONDS_PER_SECOND - tsMillis;
    }

    /**
     * Calendar.getInstance uses the device's default time zone and locale, so the fields read
     * later are local.
     */
    public static Calendar utcTimeMillisToLocalCalendar(long utcTimeMillis)
    {
        Calendar startCalendar;

        startCalendar = Calendar.getInstance();

        // Using the Calendar makes the timestamp show the time in the timezone of the device
        startCalendar.setTimeInMillis(utcTimeMillis);

        return startCalendar;
    }

    /**
     * Formats as 24-hour local time, for example "14:05", using the default locale and time zone.
     */
    public static String utcTimeMillisToTimeString(Context context, long startTimeUtcMillis)
    {
        Calendar startCalendar = TelematicsHelper.utcTimeMillisToLocalCalendar(startTimeUtcMillis);

        Date startDate = startCalendar.getTime();

        // Create display dates
        StringBuffer startWhen = new StringBuffer();
        // The format overload that appends to a StringBuffer needs a FieldPosition; the position
        // it records is not used.
        FieldPosition dummyWhere = new FieldPosition(0);

        SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
        tf.format(startDate, startWhen, dummyWhere);
        return startWhen.toString();
    }

    /**
     * Returns "Today - HH:mm", "Yesterday - HH:mm", or the device's short date followed by " -
     * HH:mm"; day matching compares calendar year, month and date, so 23:59 yesterday still counts
     * as yesterday at 00:01 today.
     */
    public static String utcTimeMillisToWhenString(Context context, long startTimeUtcMillis)
    {
        Calendar startCalendar = TelematicsHelper.utcTimeMillisToLocalCalendar(startTimeUtcMillis);

        Date startDate = startCalendar.getTime();

        FieldPosition dummyWhere = new FieldPosition(0);

        int startYear = startCalendar.get(Calendar.YEAR);
        int startMonth = startCalendar.get(Calendar.MONTH);
        int startDay = startCalendar.get(Calendar.DATE);

        Calendar currentCalendar = Calendar.getInstance();
        int currentYear = currentCalendar.get(Calendar.YEAR);
        int currentMonth = currentCalendar.get(Calendar.MONTH);
        int currentDay = currentCalendar.get(Calendar.DATE);

        // Compute yesterday
        currentCalendar.add(Calendar.DATE, -1);
        int yesterdayYear = currentCalendar.get(Calendar.YEAR);
        int yesterdayMonth = currentCalendar.get(Calendar.MONTH);
        int yesterdayDay = currentCalendar.get(Calendar.DATE);

        StringBuffer startWhen = new StringBuffer();
        Resources res = context.getResources();

        // Check for today
        if( startYear == currentYear &&
            startMonth == currentMonth &&
            startDay == currentDay )
        {
            startWhen.append(res.getString(R.string.Today));
        }
        // Check for yesterday
        else if( startYear == yesterdayYear &&
            startMonth == yesterdayMonth &&
            startDay == yesterdayDay )
        {
            startWhen.append(res.getString(R.string.Yesterday));
        }
        // Output date
        else
        {
            // DateFormat.getDateFormat follows the device's date settings for the date part.
            SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateFormat(context);
            df.format(startDate, startWhen, dummyWhere);
        }

        // The separator is a literal part of the pattern, so the time is appended straight after
        // the day word or date.
        SimpleDateFormat tf = new SimpleDateFormat(" - HH:mm");
        tf.format(startDate, startWhen, dummyWhere);

        return startWhen.toString();
    }

    /**
     * True only for AC or USB power; any other EXTRA_PLUGGED value, including the default 0 used
     * when the extra is missing, counts as not connected.
     */
    public static boolean powerIsConnected(Context context)
    {
        // Are we charging / charged?
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for ACTION_BATTERY_CHANGED registers nothing and just
        // returns the last sticky battery intent.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        boolean powerIsConnected = status == BatteryManager.BATTERY_PLUGGED_AC ||
                                   status == BatteryManager.BATTERY_PLUGGED_USB;

        return powerIsConnected;
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which is treated as no
     * connectivity.
     */
    public static boolean thereIsNetworkConnectivity(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        return isConnected;
    }

    /**
     * Requests a forced soft keyboard; does nothing if the input method service is unavailable.
     */
    public static void showKeyboard(Context context)
    {
        // Show the keyboard
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if( imm != null )
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Returns the raw value after "name=", "" when the name and '=' end the string, and null when
     * a parameter is missing or the url or name is null or blank; for "p?id=5&n=7" and "n" the
     * scan passes "id" at '?', matches at '&' and returns "7", and the value is not
     * percent-decoded.
     */
    public static String extractParameterFromURL(String url, String paramName)
    {
        String paramValue = null;

        if( url != null && paramName != null && !paramName.trim().equals("") )
        {
            // Expect one of the following sequences...
            //  ".../?..." -- first parameter
            //  ".../?...&..." -- not first parameter
            int idx;
            int paramNameLength = paramName.length();
            int urlLength = url.length();

            // Search for the parameter indicator
            for( idx = 0; idx < urlLength; idx++ )
            {
                char urlChar = url.charAt(idx);
                if( urlChar == '?' || urlChar == '&' )
                {
                    // For the parameter indicator, see if parameter name and contiguous value exist
                    idx++;
                    // regionMatches returns false when the region would run past the end, so no
                    // separate length check is needed here.
                    if( url.regionMatches(idx, paramName, 0, paramNameLength) ) // Check for name
                    {
                        idx += paramNameLength;
                        if( idx < urlLength && url.charAt(idx) == '=' )  // Check for =
                        {
                            // The pre-increment moves past '=' to the first character of the
                            // value.
                            if( ++idx >= urlLength )  // Check if value exists
                                return "";
                            break;
                        }
                    }
                }
            }

            // If found parameter and value, read up to the next separator (normally '&')
            if( idx < urlLength )
            {
                // Find the end of the value
                int endIdx;
                // The value runs up to the next '&' or to the end of the url.
                for( endIdx = idx; endIdx < urlLength; endIdx++ )
                    if( url.charAt(endIdx) == '&' )
                        break;

                paramValue = url.substring(idx, endIdx);
            }
        }

        return paramValue;
    }

    /**
     * Persists the flag through the key-value store and reports whether the write succeeded.
     */
    public boolean setTermsAndConditionsAcceptedSucceeded(boolean termsAndConditionsAccepted)
    {
        return mKeyValueDatabaseAgent.setBooleanSucceeded(DataAgent.DB_KEY_TERMS_AND_CONDITIONS_ACCEPTED, termsAndConditionsAccepted);
    }
    /**
     * Reads false when the flag has never been stored.
     */
    public boolean termsAndConditionsAccepted()
    {
        return mKeyValueDatabaseAgent.getBoolean(DataAgent.DB_KEY_TERMS_AND_CONDITIONS_ACCEPTED, false);
    }


    /**
     * Uses the test overrides when set; otherwise a null or empty activated auth key from
     * DataAgent means the app is not registered.
     */
    public boolean haveRegistrationAuthKey()
    {
        boolean result = true;

        if( mTestForceNoRegistrationAuthKey )
            result = false;  // Override - used only for testing
        else if( mTestForceHaveRegistrationAuthKey )
            result = true;  // Override - used only for testing
        else
        {
            String authToken = DataAgent.getActivatedAuthKey();
            if( authToken == null || authToken.length() <= 0 )
                result = false;
        }

        return result;
    }
    /**
     * Test hook that forces haveRegistrationAuthKey to report no key.
     */
    public void setTestOnlyDoNotHaveRegistrationAuthKey(boolean doNotHaveRegistrationAuthKey)
    {
        mTestForceNoRegistrationAuthKey = doNotHaveRegistrationAuthKey;
    }
    /**
     * Test hook that forces haveRegistrationAuthKey to report a key, unless the "no key" override
     * is also set.
     */
    public void setTestOnlyForceHaveRegistrationAuthKey(boolean forceHaveRegistrationAuthKey)
    {
        mTestForceHaveRegistrationAuthKey = forceHaveRegistrationAuthKey;
    }

    /**
     * Delegates to DataAgent to remove all stored data.
     */
    public void deleteAllData(Context context)
    {
        DataAgent.deleteAllData(context);
    }

    // Get email address from any account
    public String getAnyAccountEmailAddress(Context context)
    {
        // Returns the name of the first account whose name matches the email pattern, or null if
        // none does.
        String emailAddress = null;

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        for( Account account : accounts )
        {
            if( Patterns.EMAIL_ADDRESS.matcher(account.name).matches() )
            {
                emailAddress = account.name;
                break;
            }
        }

        return emailAddress;
    }

    /**
     * Synchronized so the check of mActivator and its assignment cannot interleave between
     * callers; true means only that the task started, and the actual result arrives later through
     * the listener.
     */
    public synchronized boolean requestActivationSucceeded(Context context,
                                                           String firstName,
                                                           String emailAddress,
                                                           HashMap<String, String> extraData,
                                                           IActivationListener listener)
    {
        boolean requestedActivation;

        if( DataAgent.hasBeenSilenced() )
        {
            Logger.e(LOG_TAG, "Refusing to activate - device has been silenced");
            requestedActivation = false;
        }
        else if( mActivator != null )
        {
            Logger.e(LOG_TAG, "Cannot activate - an activator is already running");
            requestedActivation = false;
        }
        else
        {
            // Start an activator
            requestedActivation = true;
            // extraData may be null when the four-argument overload is used.
            mActivator = new Activator(context, firstName, emailAddress, extraData, listener);
            mActivator.execute();
        }

        return requestedActivation;
    }
    public boolean requestActivationSucceeded(Context context,
                                              String firstName,
                                              String emailAddress,
                                              IActivationListener listener)
    {
        return requestActivationSucceeded(context, firstName, emailAddress, null, listener);
    }
    /**
     * Clears the listener first so that a result already on its way to onPostExecute is not
     * delivered, then cancels with interruption; nulling the field lets a new activation start at
     * once.
     */
    public void ensureActivationCancelled()
    {
        if( mActivator != null )
        {
            mActivator.clearListeners();
            mActivator.cancel(true);
            mActivator = null;
        }
    }

    /**
     * Checks in order: an updater already running, a silenced device, then a missing registration
     * key; each refusal is logged and returns false without starting a task.
     */
    public boolean requestArbitraryDataUpdateSucceeded(Context context,
                                             HashMap<String, String> updateFields,
                                             IArbitraryDataUpdateListener listener)
    {
        boolean requestedUpdate;

        if( mUserProfileUpdater != null )
        {
            Logger.e(LOG_TAG, "User profile updater already running");
            requestedUpdate = false;
        }
        else if( DataAgent.hasBeenSilenced() )
        {
            Logger.e(LOG_TAG, "Refusing to update - device has been silenced");
            requestedUpdate = false;
        }
        else if( haveRegistrationAuthKey() == false )
        {
            Logger.e(LOG_TAG, "Cannot update user profile yet - app has not been registered");
            requestedUpdate = false;
        }
        else
        {
            requestedUpdate = true;
            mUserProfileUpdater = new UserProfileUpdater(context, updateFields, listener);
            mUserProfileUpdater.execute();
        }

        return requestedUpdate;
    }

    /**
     * Cancels and clears the updater; its onPostExecute skips the listener once cancelled.
     */
    public void ensureUserProfileUpdatingCancelled()
    {
        if( mUserProfileUpdater != null )
        {
            mUserProfileUpdater.cancel(true);
            mUserProfileUpdater = null;
        }
    }

    /**
     * Builds Information from the stored subscription ID and email, the package version name, and
     * the device model and OS release.
     */
    public Information getInformation(Context context)
    {
        String subscriptionId = mKeyValueDatabaseAgent.getString(DataAgent.DB_KEY_SUBSCRIPTION_ID, DEFAULT_SUBSCRIPTION_ID);
        String userEmailAddress = mKeyValueDatabaseAgent.getString(UserProfile.DB_KEY_EMAIL, "");

        // Stays empty when the package lookup below throws, since the exception is ignored.
        String appVersion = "";
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        }
        catch( Exception e ) { }

        String deviceModel = android.os.Build.MODEL;
        String osVersion = android.os.Build.VERSION.RELEASE;

        return new Information(subscriptionId, userEmailAddress, appVersion, deviceModel, osVersion);
    }

    /**
     * The title is set only with a non-zero title ID and the icon only together with a title; each
     * button is added only when its label ID is non-zero, and the message is always set.
     */
    public void displayPositiveNegativeAlertDialog(Context context,
                                                   int titleResourceId, int iconResourceId, int messageResourceId,
                                                   int negativeButtonStringResourceId, Runnable negativeAction,
                                                   int positiveButtonStringResourceId, Runnable positiveAction)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if( titleResourceId != NO_BUTTON )
        {
            builder.setTitle(titleResourceId);

            if( iconResourceId != NO_ICON )
                builder.setIcon(iconResourceId);
        }

        if( negativeButtonStringResourceId != NO_BUTTON )
            builder.setNegativeButton(negativeButtonStringResourceId, new DialogActionClickListener(negativeAction));

        if( positiveButtonStringResourceId != NO_BUTTON )
            builder.setPositiveButton(positiveButtonStringResourceId, new DialogActionClickListener(positiveAction));

        AlertDialog alertDialog = builder.setMessage(messageResourceId).create();

        alertDialog.show();
    }

    /**
     * Same dialog with no icon.
     */
    public void displayPositiveNegativeAlertDialog(Context context, int titleResourceId, int messageResourceId,
        int negativeButtonStringResourceId, Runnable negativeAction,
        int positiveButtonStringResourceId, Runnable positiveAction)
    {
        displayPositiveNegativeAlertDialog(context, titleResourceId, NO_ICON, messageResourceId,
            negativeButtonStringResourceId, negativeAction, positiveButtonStringResourceId, positiveAction);
    }

    /**
     * The dismiss label becomes the negative button with no action, and the action label becomes
     * the positive button running actionRunnable.
     */
    public void displayActionDismissAlertDialog(Context context,
        int titleResourceId, int iconResourceId, int messageResourceId,
        int dismissButtonStringResourceId, int actionButtonStringResourceId, Runnable actionRunnable)
    {
        displayPositiveNegativeAlertDialog(context, titleResourceId, iconResourceId, messageResourceId,
            dismissButtonStringResourceId, NO_ACTION, actionButtonStringResourceId, actionRunnable);
    }

    /**
     * Same as the previous overload without an icon.
     */
    public void displayActionDismissAlertDialog(Context context, int titleResourceId, int messageResourceId,
        int dismissStringResourceId, int actionButtonStringResourceId, Runnable actionRunnable)
    {
        displayPositiveNegativeAlertDialog(context, titleResourceId, NO_ICON, messageResourceId,
            dismissStringResourceId, NO_ACTION, actionButtonStringResourceId, actionRunnable);
    }

    /**
     * Shows a single negative button that only dismisses.
     */
    public void displayDismissAlertDialog(Context context, int titleResourceId, int iconResourceId,
                                          int messageResourceId, int dismissButtonStringResourceId)
    {
        displayPositiveNegativeAlertDialog(context, titleResourceId, iconResourceId, messageResourceId,
            dismissButtonStringResourceId, DISMISS_DIALOG, NO_BUTTON, NO_ACTION);
    }

    /**
     * Shows only the message and a dismiss button, since the title and action IDs are NO_BUTTON.
     */
    public void displaySingleButtonAlertDialog(Context context, int messageResourceId, int dismissStringResourceId)
    {
        displayActionDismissAlertDialog(context, NO_BUTTON, NO_ICON, messageResourceId, dismissStringResourceId, NO_BUTTON, null);
    }

    /**
     * Shared click handler for both dialog buttons.
     */
    private static class DialogActionClickListener implements DialogInterface.OnClickListener
    {
        private Runnable mActionRunnable;

        private DialogActionClickListener(Runnable actionRunnable)
        {
            mActionRunnable = actionRunnable;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Dismissing before running means the action sees the dialog already closed; a null
            // action only dismisses.
            dialog.dismiss();

            if( mActionRunnable != null )
                mActionRunnable.run();
        }
    }

    /**
     * Same dismiss-only dialog without an icon.
     */
    public void displayDismissAlertDialog(Context context,
                                          int titleResourceId, int messageResourceId,
                                          int dismissStringResourceId)
    {
        displayPositiveNegativeAlertDialog(context, titleResourceId, NO_ICON, messageResourceId,
            dismissStringResourceId, DISMISS_DIALOG, NO_BUTTON, NO_ACTION);
    }

    /**
     * Shows a single positive button that runs actionRunnable after dismissing.
     */
    public void displayActionAlertDialog(Context context, int titleResourceId, int iconResourceId, int messageResourceId,
        int actionButtonStringResourceId, Runnable actionRunnable)
    {
        displayPositiveNegativeAlertDialog(context, titleResourceId, iconResourceId, messageResourceId,
            NO_BUTTON, NO_ACTION, actionButtonStringResourceId, actionRunnable);
    }

    /**
     * Same action-only dialog without an icon.
     */
    public void displayActionAlertDialog(Context context, int titleResourceId, int messageResourceId,
        int actionButtonStringResourceId, Runnable actionRunnable)
    {
        displayPositiveNegativeAlertDialog(context, titleResourceId, NO_ICON, messageResourceId,
            NO_BUTTON, NO_ACTION, actionButtonStringResourceId, actionRunnable);
    }

    /**
     * Shows the text as a long toast; the overload below takes a string resource ID.
     */
    public void displayPopupMessage(Context context, CharSequence message)
    {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    public void displayPopupMessage(Context context, int messageResourceId)
    {
        Toast.makeText(context, messageResourceId, Toast.LENGTH_LONG).show();
    }

    /**
     * Only one subscriber at a time: a second call returns false while a receiver is registered,
     * even for a different subscriber. On success it registers for both trip recorder actions and
     * then wakes the recorder service.
     */
    public boolean subscribeToTripRecorderBroadcastsSucceeded(Context context,
                                                              ITripRecorderBroadcastSubscriber subscriber,
                                                              boolean timerExtendedStateUpdatesRequired)
    {
        boolean subscribed;

        Logger.d(LOG_TAG, "subscribeToTripRecorderBroadcastsSucceeded( context, subscriber = " + subscriber + " )");

        if( mTripRecorderBroadcastHandler != null )
            subscribed = false;
        else
        {
            subscribed = true;
            mTripRecorderBroadcastHandler = new TripRecorderBroadcastHandler(subscriber, timerExtendedStateUpdatesRequired);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(StaticConfig.getIntentActionTripRecorderExtendedState());
            intentFilter.addAction(StaticConfig.getIntentActionTripRecorderMessage());
            context.registerReceiver(mTripRecorderBroadcastHandler, intentFilter);
            Logger.d(LOG_TAG, "Registered broadcast receiver");

            // Make sure the monitor is running (i.e. call TripRecorderService)
            TripRecorderService.wakeUp(context);
        }

        return subscribed;
    }
    /**
     * Subscribes without per-second timer updates.
     */
    public boolean subscribeToTripRecorderBroadcastsSucceeded(Context context,
                                                              ITripRecorderBroadcastSubscriber subscriber)
    {
        return subscribeToTripRecorderBroadcastsSucceeded(context, subscriber, false);
    }

    /**
     * Unregisters first, then clears the subscriber under the handler's lock so that a pending
     * timer tick finds no subscriber; nulling the field allows a new subscription.
     */
    public void ensureUnsubscribedFromTripRecorderBroadcasts(Context context)
    {
        if( mTripRecorderBroadcastHandler != null )
        {
            context.unregisterReceiver(mTripRecorderBroadcastHandler);
            mTripRecorderBroadcastHandler.clearSubscriber();
            mTripRecorderBroadcastHandler = null;
        }
    }

    /**
     * Acts as the broadcast receiver and, when timer updates are on, as the Runnable that its own
     * Handler posts for per-second ticks.
     */
    private class TripRecorderBroadcastHandler extends BroadcastReceiver implements Runnable
    {
        private Handler mHandler;
        private ITripRecorderBroadcastSubscriber mSubscriber;
        private boolean mTimerExtendedStateUpdatesRequired;

        private TripRecorderBroadcastHandler(ITripRecorderBroadcastSubscriber subscriber,
                                             boolean timerExtendedStateUpdatesRequired)
        {
            mSubscriber = subscriber;
            mTimerExtendedStateUpdatesRequired = timerExtendedStateUpdatesRequired;

            // new Handler() binds to the Looper of the thread that subscribes, so timer ticks run
            // on that thread.
            if( mTimerExtendedStateUpdatesRequired )
            {
                // Send extended state timer updates (to enable duration on-screen displays to be mirrored)
                //  so create handler for timer messages
                mHandler = new Handler();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.d(LOG_TAG, "Received broadcast");

            String action = intent.getAction();

            // The parsed state is stored in the outer field so that getLastReceivedExtenededState
            // returns it too.
            if( action.equals(StaticConfig.getIntentActionTripRecorderExtendedState()) )
            {
                // Locks the receiver object, the same lock used by processExtendedState and
                // clearSubscriber, so storing, delivering and unsubscribing cannot interleave.
                synchronized( this )
                {
                    mLastReceivedExtendedState = TripRecorderExtendedState.newFrom(intent);

                    processExtendedState(false);
                }
            }
            else if( action.equals(StaticConfig.getIntentActionTripRecorderMessage()) )
            {
                // The message is parsed outside the lock and delivered without being stored.
                TripRecorderMessage tripRecorderMessage = TripRecorderMessage.newFrom(intent);

                // Send message notifications immediately
                synchronized( this )
                {
                    if( mSubscriber != null )
                        mSubscriber.onTripRecorderMessage(tripRecorderMessage);
                }
            }
        }

        @Override
        public void run()
        {
            // Timer tick: redelivers the last stored state with fromTimer set.
            processExtendedState(true);
        }

        /**
         * Delivers the current state and, if timer updates are on and the trip is recording,
         * reschedules itself; mHandler exists in exactly that case. removeCallbacks keeps a
         * broadcast and a tick from leaving two timers queued, and the delay aims at the next
         * whole second of time since minimum speed, so 65400 ms gives a 600 ms delay.
         */
        private synchronized void processExtendedState(boolean fromTimer)
        {
            if (mSubscriber != null)
            {
                mSubscriber.onTripRecorderExtendedState(mLastReceivedExtendedState, fromTimer);

                // Schedule the next timer update if more updates are required and trip is still recording
                if (mTimerExtendedStateUpdatesRequired &&
                    mLastReceivedExtendedState.getState().isRecording())
                {
                    mHandler.removeCallbacks(this);

                    long timeToNextUpdateMillis = timeToNextSecondFrom(mLastReceivedExtendedState.getTimeSinceReachedMinSpeedMillis());
                    mHandler.postDelayed(this, timeToNextUpdateMillis);
                }
            }
        }

        /**
         * Later broadcasts and ticks still arrive until unregistered, but with no subscriber they
         * deliver nothing.
         */
        private synchronized void clearSubscriber()
        {
            // Avoid sending broadcasts to non-existent subscriber
            mSubscriber = null;
        }
    }

    /**
     * Sends the start-monitoring action to TripRecorderService through startService.
     */
    public void requestStartTripMonitoring(Context context)
    {
        Intent tripRecorderIntent = new Intent(context, TripRecorderService.class);

        tripRecorderIntent.setAction(StaticConfig.getIntentActionStartTripMonitoringUser());

        context.startService(tripRecorderIntent);
    }

    /**
     * Sends the end-trip action to TripRecorderService through startService.
     */
    public void requestStopTripMonitoring(Context context)
    {
        Intent tripRecorderIntent = new Intent(context, TripRecorderService.class);

        tripRecorderIntent.setAction(StaticConfig.getIntentActionEndTrip());

        context.startService(tripRecorderIntent);
    }

    /**
     * Returns the shared last state, which the broadcast handler replaces on each extended-state
     * broadcast.
     */
    public TripRecorderExtendedState getLastReceivedExtenededState()
    {
        return mLastReceivedExtendedState;
    }

    /**
     * Runs activation off the UI thread and reports the result in onPostExecute.
     */
    private class Activator extends AsyncTask<Void, Void, WebServiceActivationResult>
    {
        private Context mContext;
        private String mFirstName;
        private String mEmail;
        private HashMap<String, String> mExtraData;
        private IActivationListener mListener;

        private Activator(Context context, String firstName, String email, HashMap<String, String> extraData, IActivationListener listener)
        {
            mContext = context;
            mFirstName = firstName;
            mEmail = email;
            mExtraData = extraData;
            mListener = listener;
        }

        public void clearListeners()
        {
            mListener = null;
        }

        /**
         * With no network it returns FAILED_NO_CONNECTION without calling the server; after a
         * successful activation it fetches dynamic config and wakes the heartbeat service, both
         * still on the background thread.
         */
        @Override
        protected WebServiceActivationResult doInBackground(Void... params)
        {
            WebServiceActivationResult result;

            if( thereIsNetworkConnectivity(mContext) == false )
                result = WebServiceActivationResult.FAILED_NO_CONNECTION;
            else
            {
                // Attempt to activate
                result = mWebServicesAgent.activate(mFirstName, mEmail, mExtraData);

                if( result == WebServiceActivationResult.SUCCEEDED )
                {
                    // Get server configuration
                    mWebServicesAgent.getDynamicConfig();

                    // Wake up the heartbeat service
                    HeartbeatService.wakeUp(mContext);
                }
            }

            return result;
        }

        /**
         * A cancelled task reports nothing; otherwise mActivator is cleared before the listener
         * runs, so the listener can start another activation.
         */
        @Override
        protected void onPostExecute(WebServiceActivationResult result)
        {
            // Return immediately if cancelled
            if( isCancelled() == false )
            {
                Logger.d(LOG_TAG, "Activator finished: result = " + result.name());

                // Cleanup
                mActivator = null;

                if( mListener != null )
                    mListener.onActivationResult(result);
            }
        }
    }

    /**
     * Sends arbitrary update fields to the server off the UI thread.
     */
    private class UserProfileUpdater extends AsyncTask<Void, Void, WebServiceUpdateResult>
    {
        private Context mContext;
        private HashMap<String, String> mExtraData;
        private IArbitraryDataUpdateListener mListener;

        private UserProfileUpdater(Context context, HashMap<String, String> extraData, IArbitraryDataUpdateListener listener)
        {
            mContext = context;
            mExtraData = extraData;
            mListener = listener;
        }

        @Override
        protected WebServiceUpdateResult doInBackground(Void... params)
        {
            WebServiceUpdateResult result;

            // No network gives FAILED_NO_CONNECTION without calling the server.
            if( thereIsNetworkConnectivity(mContext) == false )
                result = WebServiceUpdateResult.FAILED_NO_CONNECTION;
            else
                result = mWebServicesAgent.update(mExtraData);

            return result;
        }

        /**
         * The listener runs while mUserProfileUpdater is still set, so a new update requested from
         * inside the callback is refused.
         */
        @Override
        protected void onPostExecute(WebServiceUpdateResult result)
        {
            // Return immediately if cancelled
            if( isCancelled() == false )
            {
                mListener.onUpdateResult(result);
                mUserProfileUpdater = null;
            }
        }
    }

    /**
     * Fetches the profile from the server; mResult carries the web service outcome from the
     * background thread to onPostExecute.
     */
    private class UserProfileRetriever extends AsyncTask<Void, Void, UserProfile>
    {
        private Context mContext;
        private Class<? extends UserProfile.ServerReturnedProfile> mServerReturnedProfileClass;
        private IUserProfileListener mListener;
        private WebServiceProfileResult mResult;

        private UserProfileRetriever(Context context, Class<? extends UserProfile.ServerReturnedProfile> serverReturnedProfileClass, IUserProfileListener listener)
        {
            mContext = context;
            mServerReturnedProfileClass = serverReturnedProfileClass;
            mListener = listener;
        }

        @Override
        protected UserProfile doInBackground(Void... params)
        {
            UserProfile userProfile;
            // On SUCCEEDED the profile is read back from DataAgent and the heartbeat service is
            // woken.
            mResult = mWebServicesAgent.profile(mContext, mServerReturnedProfileClass);
            switch( mResult )
            {
                case SUCCEEDED:
                    userProfile = DataAgent.getUserProfile(mContext);

                    // Wake up the heartbeat service
                    HeartbeatService.wakeUp(mContext);
                    break;

                // The listed failures are logged; any other result falls to the default and also
                // yields null, without logging.
                case FAILED_NOT_AUTHORISED:
                case FAILED_CLIENT_PROTOCOL_EXCEPTION:
                case FAILED_IO_EXCEPTION:
                case FAILED_OTHER:
                    Logger.e(LOG_TAG, "Failed to get profile from server: " + mResult);
                    // Fall through
                default:
                    userProfile = null;
                    break;
            }

            return userProfile;
        }

        /**
         * The profile callback fires only for a non-null profile; the field is cleared before the
         * finished callback, so the listener can request again from inside it.
         */
        @Override
        protected void onPostExecute(UserProfile userProfile)
        {
            // Return immediately if cancelled
            if( isCancelled() == false )
            {
                if( userProfile != null )
                    mListener.onUserProfileUpdated(userProfile);

                mUserProfileRetriever = null;  // Indicates that retrieval has finished
                mListener.onUserProfileRetrieverFinished(mResult);
            }
        }
    }

    /**
     * Returns the local copy at once and starts a server retrieval unless one is already running;
     * in that case the new listener is not attached and only the running task's listener hears the
     * result.
     */
    public synchronized UserProfile requestUserProfile(Context context, IUserProfileListener userProfileListener)
    {
        // Get local copy
        UserProfile userProfile = DataAgent.getUserProfile(context);

        // Start retrieval if not already running
        if( mUserProfileRetriever == null)
        {
            // Create the background task (check parameters below)
            mUserProfileRetriever = new UserProfileRetriever(context,  // Context
                                                             UserProfile.ServerReturnedProfile.class,  // Class used to extract data
                                                             userProfileListener);  // Listener to notify when finished

            mUserProfileRetriever.execute();
        }

        return userProfile;
    }
    /**
     * Cancels and clears the retriever; neither listener callback follows a cancel.
     */
    public void ensureUserProfileRetrievalCancelled()
    {
        if( mUserProfileRetriever != null )
        {
            mUserProfileRetriever.cancel(true);
            mUserProfileRetriever = null;
        }
    }

    /**
     * Publishes trips in two phases: local database reads until there is nothing worth waiting
     * for, then server refreshes until no trip is pending or five minutes pass.
     */
    private class TripPublisher extends AsyncTask<Void, Boolean, Void>
    {
        /**
         * Written on the background thread and read in onProgressUpdate on the UI thread.
         */
        private ArrayList<Trip> mTripList;
        private int mTripStatesAsFlags;

        private Context mContext;
        private ArrayList<Trip> mPreviousTripList;
        private TripSortOrder mSortOrder;
        private int mMaxNumberOfReturnedTrips;
        private ITripSubscriber mSubscriber;
        private boolean mUpdatesAreRequired;

        private TripPublisher(Context context, ArrayList<Trip> previousTripList,
                              TripSortOrder sortOrder, int maxNumberOfReturnedTrips,
                              ITripSubscriber subscriber, boolean updatesAreRequired)
        {
            mContext = context;
            mPreviousTripList = previousTripList;
            mSortOrder = sortOrder;
            mMaxNumberOfReturnedTrips = maxNumberOfReturnedTrips;
            mSubscriber = subscriber;
            mUpdatesAreRequired = updatesAreRequired;
        }

        /**
         * Phase one re-reads the database every five seconds while any local trip is ENDED or
         * UPLOADING; it stops for a one-shot request or a silenced device, and it moves on to the
         * server when the list is empty or nothing is pending.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            // First, return trips that are currently in the database
            while( !isCancelled() )
            {
                // Get what's in the database
                mTripList = DataAgent.getLocalTrips(mContext, mSortOrder, mMaxNumberOfReturnedTrips);
                mTripStatesAsFlags = Trip.getTripStatesAsFlags(mTripList);

                // Return immediately if cancelled
                if( isCancelled() )
                    return null;

                // Publish to subscriber
                publish();

                // One-shot - return without retrieving trips from server
                if( !mUpdatesAreRequired )
                    return null;

                // Return immediately if no point in checking for any further trips
                if( DataAgent.hasBeenSilenced() )
                {
                    Logger.e(LOG_TAG, "Refusing to retrieve further trips - device has been silenced");
                    return null;
                }

                // No trips in the database - go on to the server
                if( mTripList == null || mTripList.size() < 1 )
                    break;
                // Wait a while and then attempt to refresh list of trips if there is at least one trip still ended/uploading
                else if( (mTripStatesAsFlags & (Trip.State.ENDED.flag | Trip.State.UPLOADING.flag)) != 0 )
                    try
                    {
                        Thread.sleep(TRIPS_SHORT_SLEEP_TIME_MILLIS);
                    }
                    catch( InterruptedException e ) { }
                else
                    break;
            }

            // See if there are any trips that need updating
            // Keep trying for a while - stop when cancelled or no trips require updates
            int maxNumberOfRetrievedTrips;
            // Get the number of trips on the server so we can work out how many to retrieve from the server
            UserProfile userProfile = DataAgent.getUserProfile(mContext);
            // -1 means no profile is stored, which always falls into the minimum case below.
            int numberOfServerTrips = (userProfile != null ? userProfile.getTripCount() : -1);
            int numberOfDatabaseTrips = (mTripList != null ? mTripList.size() : 0);
            // With 35 server trips and 12 local ones it asks for 35; with no profile, or a server
            // count of 10 against 12 local trips, it asks for 20.
            if( numberOfServerTrips > numberOfDatabaseTrips )
                maxNumberOfRetrievedTrips = numberOfServerTrips;
            // Server trip count either not returned or not greater than the database trip count, so guess at the trip count
            else
                maxNumberOfRetrievedTrips = MIN_NUMBER_OF_TRIPS_TO_RETRIEVE;

            // The deadline is fixed once, when the server phase starts, not reset on each pass.
            long updateTimeLimitMillis = SystemClock.elapsedRealtime() + TRIPS_UPDATE_TIME_LIMIT_MILLIS;
            while( !isCancelled() )
            {
                // Attempt retrieval of remaining trips from the server and update database copies with any new information
                mTripList = DataAgent.updateAndReturnLocalTrips(mContext, mWebServicesAgent, mSortOrder, maxNumberOfRetrievedTrips, mMaxNumberOfReturnedTrips);
                mTripStatesAsFlags = Trip.getTripStatesAsFlags(mTripList);

                // Return immediately if cancelled
                if( isCancelled() )
                    break;

                // Publish results
                publish();

                // Wait a while and then attempt to refresh list of trips if there is at least one trip still uploading
                //  or not complete
                if( (mTripStatesAsFlags & (Trip.State.ENDED.flag | Trip.State.UPLOADING.flag | Trip.State.UPLOADED.flag)) != 0 )
                {
                    long currentTimeMillis = SystemClock.elapsedRealtime();
                    Logger.d(LOG_TAG, "Current time = " + currentTimeMillis + " ms, update time limit = " + updateTimeLimitMillis + " ms");
                    if( currentTimeMillis < updateTimeLimitMillis )
                    {
                        // Trips still pending - wait a while and then check again
                        try
                        {
                            Thread.sleep(TRIPS_LONG_SLEEP_TIME_MILLIS);
                        }
                        catch( InterruptedException e ) { }
                    }
                    else
                        break;
                }
                else
                    break;
            }

            // Finished - clean up in post-execute
            return null;
        }

        /**
         * The first publish with no previous list always counts as changed; after that, changes
         * are judged by List.equals against the last list published.
         */
        private void publish()
        {
            // Report any change in trip list
            boolean tripListHasChanged = (mPreviousTripList == null || !mTripList.equals(mPreviousTripList));
            publishProgress(tripListHasChanged);

            // Record retrieved list for next comparison
            mPreviousTripList = mTripList;
        }

        /**
         * Runs on the UI thread and delivers the current list and flags with the change flag
         * passed to publishProgress.
         */
        @Override
        protected void onProgressUpdate(Boolean... param)
        {
            // Return immediately if cancelled
            if( isCancelled() == false && mSubscriber != null )
                mSubscriber.onPublishTrips(mTripList, mTripStatesAsFlags, param[0]);
        }

        /**
         * Clears mTripPublisher before notifying, so the subscriber can subscribe again from
         * inside the callback; after a cancel this is skipped.
         */
        @Override
        protected void onPostExecute(Void param)
        {
            // Return immediately if cancelled
            if(isCancelled() == false)
            {
                Logger.d(LOG_TAG, "Trip publisher finished");

                mTripPublisher = null;  // Indicates that list retrieval and publication has finished
                if( mSubscriber != null )
                    mSubscriber.onTripPublisherFinished();
            }
        }
    }

    /**
     * Refused while a publisher runs. THREAD_POOL_EXECUTOR keeps this task's long sleeps from
     * holding up the serial executor that execute() uses for the other tasks.
     */
    public boolean subscribeToTripsSucceeded(Context context, ArrayList<Trip> previousTripList, TripSortOrder sortOrder, ITripSubscriber subscriber, int maxNumberOfReturnedTrips, boolean updatesAreRequired)
    {
        boolean subscribed;

        if( mTripPublisher != null )
        {
            Logger.e(LOG_TAG, "Cannot subscribe to trip events - a publisher is already running");
            subscribed = false;
        }
        else
        {
            subscribed = true;

            // Create the background task (check parameters below)
            mTripPublisher = new TripPublisher(context,  // Context
                                               previousTripList,  // List of trips for previous listener
                                               sortOrder,  // Trip sort order
                                               maxNumberOfReturnedTrips,  // Maximum number of trips to return
                                               subscriber,  // Subscriber to notify when finished
                                               updatesAreRequired);  // Request trips from server

            // Start background task
            mTripPublisher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return subscribed;
    }
    /**
     * Starts with no previous list and no trip count limit.
     */
    public boolean subscribeToTripsSucceeded(Context context, TripSortOrder sortOrder, ITripSubscriber subscriber, boolean updatesRequired)
    {
        return subscribeToTripsSucceeded(context, null, sortOrder, subscriber, NO_TRIP_COUNT_LIMIT, updatesRequired);
    }
    /**
     * cancel(true) interrupts any sleep, and a cancelled AsyncTask calls onCancelled instead of
     * onPostExecute, so onTripPublisherFinished is not sent.
     */
    public void unsubscribeFromTrips()
    {
        if( mTripPublisher != null )
        {
            mTripPublisher.cancel(true);
            mTripPublisher = null;
        }
    }

    /**
     * Refused while a retrieval runs; true means only that the task started.
     */
    public boolean requestTripDetailSucceeded(Context context, Trip trip, boolean messagesAreRequired, boolean simplifiedGeometryIsRequired, ITripDetailSubscriber tripDetailSubscriber)
    {
        boolean requestedSuccessfully;

        if( mTripDetailRetriever != null )
            requestedSuccessfully = false;
        else
        {
            requestedSuccessfully = true;

            // Create the background task (check parameters below)
            mTripDetailRetriever = new TripDetailRetriever(context,  // Context
                                                            trip,  // Trip to retrieve
                                                            messagesAreRequired,  // Retrieve messages
                                                            simplifiedGeometryIsRequired,  // Retrieve simplified trip geometry
                                                            tripDetailSubscriber);  // Subscriber to notify when finished

            // Start background task
            mTripDetailRetriever.execute();
        }

        return requestedSuccessfully;
    }
    /**
     * Cancels and clears the retriever; the subscriber is not notified.
     */
    public void ensureTripDetailRetrievalCancelled()
    {
        if( mTripDetailRetriever != null )
        {
            mTripDetailRetriever.cancel(true);
            mTripDetailRetriever = null;
        }
    }

    /**
     * Fetches one trip's detail in the background and reports success to the subscriber.
     */
    private class TripDetailRetriever extends AsyncTask<Void, Void, Boolean>
    {
        private Context mContext;
        private Trip mTrip;
        private boolean mMessagesAreRequired;
        private boolean mSimplifiedGeometryIsRequired;
        private ITripDetailSubscriber mSubscriber;

        private TripDetailRetriever(Context context, Trip trip, boolean messagesAreRequired, boolean simplifiedGeometryIsRequired, ITripDetailSubscriber subscriber)
        {
            mContext = context;
            mTrip = trip;
            mMessagesAreRequired = messagesAreRequired;
            mSimplifiedGeometryIsRequired = simplifiedGeometryIsRequired;
            mSubscriber = subscriber;
        }

        /**
         * Returns the agent's success flag for the request with the chosen messages and geometry
         * options.
         */
        @Override
        public Boolean doInBackground(Void... params)
        {
            // Retrieve the trip detail from the server
            return mWebServicesAgent.getTripDetailSucceeded(mContext, mTrip, mMessagesAreRequired, mSimplifiedGeometryIsRequired);
        }

        /**
         * Clears the field before the callback, so the subscriber can request another trip from
         * inside it.
         */
        @Override
        protected void onPostExecute(Boolean retrievalSucceeded)
        {
            // Return immediately if cancelled
            if( !isCancelled() )
            {
                mTripDetailRetriever = null;  // Indicates that retrieval has finished
                mSubscriber.onTripDetailRetrieverFinished(mTrip, retrievalSucceeded);
            }
        }
    }

    /**
     * Passes every Trip.State value, so trips in any state are counted.
     */
    public int getDatabaseTripCount(Context context)
    {
        return DataAgent.getTripCountByState(context, Trip.State.values());
    }

    /**
     * Updates the in-memory trip first, then persists the name through DataAgent.
     */
    public void setTripName(Context context, Trip trip, String name)
    {
        trip.setName(name);
        DataAgent.setTripName(context, trip, name);
    }

    /**
     * Returns true only when Play Services reports SUCCESS and the Maps package is installed;
     * otherwise it shows a dialog, preferring Play Services' own error dialog, and falls back to
     * an install prompt on an emulator or a generic message elsewhere when that dialog is
     * unavailable or fails.
     */
    public boolean canDisplayMapShowDialogIfNot(Activity activity)
    {
        boolean canDisplayMap;

        // check if Google Play Services APK is installed and enabled on this device.
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if(statusCode == ConnectionResult.SUCCESS)
        {
            // Google Play Services is available, now check that Google Maps is installed
            canDisplayMap = isGoogleMapsInstalled(activity);
            if( !canDisplayMap )
                showDialogToInstallLatestGooglePlayMaps(activity);
        }
        else if( statusCode != ConnectionResult.SUCCESS )
        {
            // Google Play Services is invalid. Give users the option to correct
            canDisplayMap = false;

            try
            {
                Dialog d = GooglePlayServicesUtil.getErrorDialog(statusCode, null, 69);
                if(d == null)
                    throw new Exception("Call to Google Play Services failed!");

                d.show();
            }
            catch( Exception e )
            {
                // A device fingerprint starting with "generic" is taken to mean an emulator.
                if( Build.FINGERPRINT.startsWith("generic") )
                {
                    Log.e(LOG_TAG, "Emulator: caught exception checking for Google Maps (" + e.toString() + "), showing URL to install Google Play instead");
                    showDialogToInstallLatestGooglePlayMaps(activity);
                }
                else
                {
                    showOkDialogWithText(activity, "Something went wrong - code=" + statusCode,
                        "Please make sure that you are connected to the internet. Contact developer with details if this persists.");
                }
            }
        }
        else
            canDisplayMap = false;

        return canDisplayMap;
    }

    // Checks if Google Maps is installed. Note that this does not check for the version of Maps.
    public boolean isGoogleMapsInstalled(Context context)
    {
        // getApplicationInfo throws NameNotFoundException when the package is absent, which is the
        // only outcome treated as not installed.
        boolean installed;

        try
        {
            context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            installed = true;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            installed = false;
        }

        return installed;
    }

    /**
     * Shows a cancelable dialog whose OK button has no listener, so pressing it only dismisses.
     */
    public static void showOkDialogWithText(Context context, String title, String msg)
    {
        AlertDialog.Builder okDialog = new AlertDialog.Builder(context);

        okDialog.setTitle(title);
        okDialog.setMessage(msg);
        okDialog.setCancelable(true);
        okDialog.setPositiveButton("OK", null);

        AlertDialog alert = okDialog.create();
        alert.show();
    }

    /**
     * Not cancelable, so the user must choose: OK opens the Play Store page through ACTION_VIEW
     * and Cancel only dismisses.
     */
    private static void showDialogToInstallLatestGooglePlayMaps(final Activity activity)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setTitle("Google Maps is required!");
        dialog.setMessage("Get Google Maps?");
        dialog.setCancelable(false);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                activity.startActivity(goToMarket);
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        dialog.show();
    }



    /**
     * Fits the camera to all points of the route with pixel padding; a null route is logged and an
     * empty one leaves the map alone, since building bounds from no points would throw.
     */
    public void setMapBounds(GoogleMap map, PolylineOptions routeOptions, int routeToMapPadding)
    {
        if( routeOptions == null )
            Logger.e(LOG_TAG, "No polyline route supplied");
        else
        {
            // Work out bounding rectangle
            LatLngBounds.Builder llbb = new LatLngBounds.Builder();
            List<LatLng> points = routeOptions.getPoints();

            // Add each point to the builder
            // Ensure that there is at least one point to display
            if( !points.isEmpty() )
            {
                for( LatLng latLng : points )
                {
                    llbb.include(latLng);
                }

                // Build bounds
                LatLngBounds latLngBounds = llbb.build();

                // newLatLngBounds throws if the map has not been laid out yet; the exception is
                // ignored and the camera stays where it was.
                try
                {
                    // Move map to enclose all points with specified padding (in pixels)
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, routeToMapPadding));
                }
                catch( Exception e )
                {
                }
            }
        }
    }

    /**
     * Builds a square of plus or minus the padding in degrees around the point; with latitude
     * 51.5, longitude -0.1 and padding 0.01 the bounds run from 51.49 to 51.51 and from -0.11 to
     * -0.09. Longitude comes before latitude in the parameter list.
     */
    public void setMapBounds(GoogleMap map, double focusPointLongitude, double focusPointLatitude, double focusPointToMapPaddingInDegrees)
    {
        LatLngBounds.Builder llbb = new LatLngBounds.Builder();
        llbb.include(new LatLng(focusPointLatitude - focusPointToMapPaddingInDegrees, focusPointLongitude - focusPointToMapPaddingInDegrees));
        llbb.include(new LatLng(focusPointLatitude - focusPointToMapPaddingInDegrees, focusPointLongitude + focusPointToMapPaddingInDegrees));
        llbb.include(new LatLng(focusPointLatitude + focusPointToMapPaddingInDegrees, focusPointLongitude - focusPointToMapPaddingInDegrees));
        llbb.include(new LatLng(focusPointLatitude + focusPointToMapPaddingInDegrees, focusPointLongitude + focusPointToMapPaddingInDegrees));

        // Build bounds
        LatLngBounds latLngBounds = llbb.build();

        // As above, a camera failure is ignored and the map keeps its current view.
        try
        {
            // Move map to enclose all points with no padding
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Adds one marker per trip message at its recorded position, titled with the message type's
     * display string; a null trip is logged and a null message list adds nothing.
     */
    public void addTripMessageMarkers(Context context, GoogleMap map, Trip trip)
    {
        if( trip == null )
            Logger.e(LOG_TAG, "No trip supplied");
        else
        {
            List<Trip.Message> messageList = trip.getMessageList();

            // Add markers for any available messages
            if(messageList != null)
            {
                for (Trip.Message message : messageList)
                {
                    // Add a marker for the message at the location when it occurred with
                    //  the resource string used as the title label
                    map.addMarker(new MarkerOptions()
                                       .position(new LatLng(message.getLatitude(),
                                                            message.getLongitude()))
                                       .title(context.getString(message.getType()
                                                                       .displayStringResourceId())));
                }
            }
        }
    }

    /**
     * Delegates to DataAgent; the same check gates activation, updates and trip retrieval.
     */
    public boolean hasBeenSilenced()
    {
        return DataAgent.hasBeenSilenced();
    }

    /**
     * Delegates to DataAgent.
     */
    public boolean hasBeenSuspended()
    {
        return DataAgent.hasBeenSuspended();
    }

    /**
     * Runnable for dialog buttons that opens the system location source settings.
     */
    public static class StartGPSSettingsRunnable implements Runnable
    {
        private Context mContext;

        public StartGPSSettingsRunnable(Context context)
        {
            mContext = context;
        }

        @Override
        public void run()
        {
            Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mContext.startActivity(gpsOptionsIntent);
        }
    }

    /**
     * Runnable for dialog buttons that finishes the given activity.
     */
    public static class FinishActivityRunnable implements Runnable
    {
        private Activity mActivity;

        public FinishActivityRunnable(Activity activity)
        {
            mActivity = activity;
        }

        @Override
        public void run()
        {
            mActivity.finish();
        }
    }


}
