package com.bralatix.sdk;

import android.content.Context;

import com.bralatix.drivekit.TelematicsHelper;
import com.bralatix.drivekit.UserProfile;
import com.bralatix.sdk.internal.SystemAccess;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.StaticConfig;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core class of the MyDriveSDK. It provides access to the top level class of each of the
 * available manager types.
 * 
 */
public class TelematicsCore {

    // --------------------------------------------------------------------------------------------- Private member variables

    private static final String DEBUG_LOG_FILE_NAME = "FBDDriveLog.txt";

    /**
     * Set only by initalise. A CoreManager created before initalise is built with a null label and
     * keeps it, because the manager is cached.
     */
    private String mAppLabel;
    private Context applicationContext;
    private SystemAccess singleton_SystemAccess;
    /**
     * Null until initalise or setMockTelematicsHelper runs. Any manager created before then is
     * handed null and keeps that reference.
     */
    private TelematicsHelper singleton_TelematicsHelper;
    private CoreManager singleton_TelematicsCoreManager;
    private RecordingManager singleton_RecordingManager;
    private TripManager singleton_TripManager;
    private ScoreManager singleton_ScoreManager;

    /**
     * Static, so it is shared by every instance. The constructor sets it to true, and nothing here
     * sets it back to false.
     */
    private static boolean isAlreadyRunning = false;

    // --------------------------------------------------------------------------------------------- Public Methods

    /**
     * Constructor
     * 
     * @param appContext
     *            Pass in the application context or the activity context.
     */
    public TelematicsCore(Context appContext) {
        // Only the application context is kept, so an activity passed in is not held by this
        // object.
        applicationContext = appContext.getApplicationContext();
        if (isAlreadyRunning){

        }
        isAlreadyRunning = true;
    }

    /**
     * This initialises the framework and must be called first
     * 
     * @param isProductionServer
     *            Selects between development and production server parameters tokens etc
     * @param notificationStartClass
     *            The class passed on to the configuration for starting from a notification.
     * @throws JSONException 
     * @throws IOException 
     */
    public void initalise(boolean isProductionServer, Class<?> notificationStartClass) throws IOException, JSONException  {
        
        String appToken;
        String appLabel;
        String apiHost;
        
        try {
            // The file must hold "production" and "development" objects, each with appToken,
            // appLabel and apiHost strings. A missing key makes getString throw a JSONException.
            InputStream configFile = applicationContext.getAssets().open("MyDriveConfig.json");
            String configFileAsString = IOUtils.toString(configFile);
            configFile.close();
            JSONObject configJSON = new JSONObject(configFileAsString);
            JSONObject configJSONDetail = ( isProductionServer ) ? configJSON.getJSONObject("production") : configJSON.getJSONObject("development");
            appToken = configJSONDetail.getString("appToken");
            appLabel = configJSONDetail.getString("appLabel");
            apiHost = configJSONDetail.getString("apiHost");
        } catch (IOException e) {
            // Only the message is carried over. The original exception is not attached as a cause.
            throw new IOException("Error reading config file:" + e.getMessage());
        } catch (JSONException e) {
            throw new JSONException("Error parsing config JSON:" + e.getMessage());
        }
        
        // Chosen from the same flag as the JSON section, so the build type, token and host always
        // belong to the same server.
        StaticConfig.BuildType buildType = isProductionServer ? StaticConfig.BuildType.PRODUCTION : StaticConfig.BuildType.DEVELOPMENT;        
        mAppLabel = appLabel;
        
        // StaticConfig is set up before DataAgent and before the helper is fetched. Keep this
        // order when adding steps.
        StaticConfig.init(applicationContext, buildType, apiHost, appToken, notificationStartClass, DEBUG_LOG_FILE_NAME);
        DataAgent.init(applicationContext, new UserProfile());
        singleton_TelematicsHelper = TelematicsHelper.getInstance(applicationContext);
        
    }

    /**
     * Used to control many aspects of the trip recording process, and the setting of driver
     * information.
     * 
     * @see ObserverCallBack
     * @return The CoreManager class
     */
    public CoreManager getCoreManager() {
        // Created once on first use. Later calls return the same instance, even if initalise or
        // setMockTelematicsHelper has changed the label or the helper since then.
        if (singleton_TelematicsCoreManager == null) {
            singleton_TelematicsCoreManager = 
                    new CoreManager(applicationContext, getTelematicsHelper(), getSystemAccess(), mAppLabel, this);             
        }
        return singleton_TelematicsCoreManager;
    }

    /**
     * Provides a simple interface to control the trip recording process, and provide generic status
     * information.
     * 
     * @return The RecordingManager class.
     */
    public RecordingManager getRecordingManager() {
        if (singleton_RecordingManager == null) {
            singleton_RecordingManager = 
                    new RecordingManager(applicationContext, getTelematicsHelper(), getSystemAccess());
        }
        return singleton_RecordingManager;
    }

    /**
     * Main class used for getting at any recorded trip information or to get driver information.
     * The additional methods of isGooglePlayServicesAvailable, getGooglePlayServicesErrorDialog and isGoogleMapsInstalled 
     * provide the means to 
     * verify functionality supporting the a user friendly map presentation of any trip route. 
     * 
     * @see TripSummaryItem
     * 
     * 
     * @return The TripManager class.
     */
    public TripManager getTripManager() {
        if (singleton_TripManager == null) {
            singleton_TripManager = 
                    new TripManager(applicationContext, getTelematicsHelper(), getSystemAccess());
        }
        return singleton_TripManager;
    }

    /**
     * Use this to obtain trip scoring information.
     * 
     * @return The ScoreManager class.
     */
    public ScoreManager getScoreManager() {
        // ScoreManager takes the CoreManager, so asking for it also creates the CoreManager if
        // needed.
        if (singleton_ScoreManager == null) {
            singleton_ScoreManager = 
                    new ScoreManager(applicationContext, getCoreManager(), getTelematicsHelper(), getSystemAccess());
        }
        return singleton_ScoreManager;
    }

    /**
     * This clears any data saved by the SDK, this is wise to call when logging out users, ie so the
     * next user of the application does not see a record of the previous users data.
     */
    public void clearAllData() {
        // This creates the trip and score managers, and through them the CoreManager, if they do
        // not exist yet.
        getTripManager().clearAllData();
        getScoreManager().clearAllData();
    }
    
    // --------------------------------------------------------------------------------------------- Private/Default Methods
    
    /**
     * @return The SystemAccess class.
     */
    private SystemAccess getSystemAccess() {
        // A single SystemAccess is shared by every manager created through this object.
        if (singleton_SystemAccess == null) {
            singleton_SystemAccess = new SystemAccess();
        }
        return singleton_SystemAccess;
    }
    
    private TelematicsHelper getTelematicsHelper() {
        return singleton_TelematicsHelper;
    }
    
    /**
     * Use this for unit testing only.
     * @param _telematicsHelper The mocked TelematicsHelper
     */
    void setMockTelematicsHelper(TelematicsHelper _telematicsHelper) {
        // Only managers created after this call see the replacement. Managers already cached keep
        // the helper they were given.
        singleton_TelematicsHelper = _telematicsHelper;
    }
    
}
