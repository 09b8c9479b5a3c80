/*
 * Starts the app process and holds state that activities and fragments reach through getApp: the
 * telematics core, lazily created SDK listener helpers, and the user email and subscription id
 * read after core start-up. onCreate relaxes the thread policy, installs a crash handler, then
 * initialises the core before it reads from the core manager. The crash handler sends the stack
 * trace to an error URL built with the subscription id, then passes the crash on to the handler
 * that was in place before. The run-permission checks ask the core's recording manager whether
 * recording has been silenced or suspended.
 */
package pellatec.kaskoandroid;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StrictMode;
import android.view.Display;
import android.view.WindowManager;

import com.bralatix.sdk.TelematicsCore;
import com.bralatix.telematics.data.DataAgent;

import pellatec.kaskoandroid.utils.CoreErrorHelper;
import pellatec.kaskoandroid.utils.MiddlewareUtil;
import pellatec.kaskoandroid.utils.MyDriveLogger;
import pellatec.kaskoandroid.utils.SDKCoreManagerListenerHelper;
import pellatec.kaskoandroid.utils.SDKRecordingManagerListenerHelper;
import pellatec.kaskoandroid.utils.SDKScoreManagerListenerHelper;
import pellatec.kaskoandroid.utils.SDKTripManagerListenerHelper;
import pellatec.kaskoandroid.views.MasterActivity;

import java.io.IOException;

import org.json.JSONException;

public class  MyDriveApplication extends Application{

    private TelematicsCore telematicsCore;

    private SDKCoreManagerListenerHelper sdkCoreManagerListenerHelper;

    private SDKRecordingManagerListenerHelper sdkRecordingManagerListenerHelper;

    private SDKScoreManagerListenerHelper sdkScoreManagerListenerHelper;

    private SDKTripManagerListenerHelper sdkTripManagerListenerHelper;

    private String userEmail;

    private String subscriptionId;

    public static final String TAG = "DriveSaveApplication";
    public static enum DistanceUnit{MILES,KM}

    /**
     * Reports the crash first, then hands it to the previous default handler, so the platform's
     * usual crash handling still runs after the report.
     */
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    reportLog(ex);
                    defaultUEH.uncaughtException(thread, ex);
                }
            };


    private void reportLog(Throwable ex) {

        ConnectivityManager conMgr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        String msg = CoreErrorHelper.exceptionToString(ex);
        // The target URL is the configured error-report URL with the subscription id appended
        // directly, with no separator added here.
        CoreErrorHelper.reportLogToServer(msg, MiddlewareUtil.getErrorReportUrl()+ DataAgent.getSubscriptionId(), TAG,conMgr);

    }

    /**
     * Captured in onCreate before the custom handler is installed; reading it afterwards would
     * return the custom handler itself and forward crashes back into it.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    @Override
    public void onCreate() {
        super.onCreate();

        // permitAll turns off StrictMode thread checks, so disk or network work on the main thread
        // is not flagged, including the crash report sent from whichever thread crashed.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);



        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);


        // isDebugMode always returns true, so the logger always runs in debug mode.
        MyDriveLogger.debugMode = this.isDebugMode();

        telematicsCore = new TelematicsCore(this);
        try {
            // Initialisation failures are logged and not rethrown, so start-up continues and the
            // core-manager reads below still run.
            telematicsCore.initalise(true, MasterActivity.class);
        } catch (IOException e) {
            MyDriveLogger.Log("e",TAG, "onCreate()", this, e );
        } catch (JSONException e) {
            MyDriveLogger.Log("e",TAG, "onCreate()", this, e );
        }

        // Read once at start-up; later changes in the core manager are not reflected in these
        // fields.
        subscriptionId=this.getTelematicsCore().getCoreManager().getSubscriptionId();
        userEmail=this.getTelematicsCore().getCoreManager().getUserEmail();

    }

    public TelematicsCore getTelematicsCore() {
        return telematicsCore;
    }

    public boolean isDebugMode(){
        return true;
    }

    /**
     * @return the current App's version name as a <code>String</code>
     */
    public String getAppVersionName(){

        // Stays null if the package manager cannot find this package, so callers may receive null.
        String version = null;
        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MyDriveLogger.Log("e",TAG, "getAppVersionName", this, e );
        }

        return version;

    }


    @TargetApi(13)
    public int getDisplayWidthPx(){

        int width=0;

        Display currentDisplay=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // API 13 and above fill a Point through getSize; older versions fall back to getWidth.
        if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
            Point dimensions = new Point();

            currentDisplay.getSize(dimensions);

            width=dimensions.x;

        }
        else{
            width = currentDisplay.getWidth();
        }

        return width;

    }


    public DistanceUnit getDistanceUnit(){
        return DistanceUnit.KM;
    }


    public int getStringResourceForDistanceUnit(){
        // getDistanceUnit always returns KM, so this currently yields R.string.km; MILES would
        // select R.string.miles.
        return getDistanceUnit()==DistanceUnit.MILES?R.string.miles:R.string.km;
    }



    public static MyDriveApplication getApp(Context context) {
        // The cast succeeds only when this class is the process's Application; otherwise it throws
        // ClassCastException.
        return (MyDriveApplication) context.getApplicationContext();
    }

    public SDKCoreManagerListenerHelper getSDKCoreManagerListenerHelper()
    {
        // Built on first request and reused after that; each of these four getters uses the
        // application context, so a helper does not hold on to an activity.
        if(sdkCoreManagerListenerHelper == null)
        {
            sdkCoreManagerListenerHelper = new SDKCoreManagerListenerHelper(getApplicationContext());
        }

        return sdkCoreManagerListenerHelper;
    }

    public  SDKRecordingManagerListenerHelper getSDKRecordingManagerListenerHelper()
    {
        if(sdkRecordingManagerListenerHelper == null)
        {
            sdkRecordingManagerListenerHelper = new SDKRecordingManagerListenerHelper(getApplicationContext());
        }

        return sdkRecordingManagerListenerHelper;
    }

    public  SDKScoreManagerListenerHelper getSDKScoreManagerListenerHelper()
    {
        if(sdkScoreManagerListenerHelper == null)
        {
            sdkScoreManagerListenerHelper = new SDKScoreManagerListenerHelper(getApplicationContext());
        }

        return sdkScoreManagerListenerHelper;
    }

    public  SDKTripManagerListenerHelper getSDKTripManagerListenerHelper()
    {
        if(sdkTripManagerListenerHelper == null)
        {
            sdkTripManagerListenerHelper = new SDKTripManagerListenerHelper(getApplicationContext());
        }

        return sdkTripManagerListenerHelper;
    }


    public boolean isSilenced(){
        return getTelematicsCore().getRecordingManager().hasBeenSilenced();
    }


    public boolean isSuspended(){
        return getTelematicsCore().getRecordingManager().hasBeenSuspended();
    }


    public boolean isRunPermitted(){
        // True only when recording is neither suspended nor silenced; for example, silenced but
        // not suspended gives false.
        return !isSuspended()&&!isSilenced();
    }


}
