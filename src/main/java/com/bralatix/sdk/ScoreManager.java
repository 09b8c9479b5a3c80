package com.bralatix.sdk;

import android.content.Context;

import com.bralatix.drivekit.TelematicsHelper;
import com.bralatix.drivekit.UserProfile;
import com.bralatix.drivekit.WebServiceProfileResult;
import com.bralatix.sdk.internal.ManagerHelper;
import com.bralatix.sdk.internal.SystemAccess;

/**
 * Exposes the latest user profile's scores and distance. Every getter returns -1 or false until a
 * profile has been received.
 */
public class ScoreManager implements IManager {

    /**
     * Matched case-insensitively by getScoreProperty.
     */
    public static final String PROPERTY_OVERALL = "overall";
    public static final String PROPERTY_PACE = "pace";
    public static final String PROPERTY_CALMNESS = "calmness";
    public static final String PROPERTY_SMOOTHNESS = "smoothness";
    public static final String PROPERTY_ANTICIPATION = "anticipation";

    // attributes
    private TelematicsHelper mTelematicsHelper;
    private Context mAppContext;
    private ManagerHelper mManagerHelper;
    private CoreManager mCoreManager;
    private UserProfile mUserProfile;

    ScoreManager(Context appContext, CoreManager coreManager, TelematicsHelper telematicsHelper,
            SystemAccess systemAccess) {
        this.mManagerHelper = new ManagerHelper(systemAccess);
        this.mAppContext = appContext;
        this.mCoreManager = coreManager;
        this.mTelematicsHelper = telematicsHelper;
    }

    /**
     * add UI as observer
     * 
     * @param observer
     */
    @Override
    public void addObserver(ObserverCallBack observer) {
        mManagerHelper.addObserver(observer);
        // Each added observer triggers a new request. The profile returned now is kept until the
        // listener delivers a newer one.
        mUserProfile = mTelematicsHelper.requestUserProfile(mAppContext, userProfileListener);
    }

    /**
     * remove observer
     * 
     * @param observer
     */
    @Override
    public void removeObserver(ObserverCallBack observer) {
        mManagerHelper.removeObserver(observer);
        // Cancels retrieval when any observer is removed, even if others remain.
        mTelematicsHelper.ensureUserProfileRetrievalCancelled();
    }

    /**
     * Returns an error code to the UI for displaying messages to the user, i.e.: error dialogs
     * 
     * @return the error code
     */
    @Override
    public GeneralError getAndClearUserErrorCode() {
        return mManagerHelper.getAndClearUserErrorCode();
    }

    /**
     * @return the value of a score property, or -1 if the user profile is not yet set
     */
    public float getScoreProperty(String property){
        // Stays -1 if there is no profile or the name matches no property. The property must not
        // be null once a profile is set.
        float value = -1;
        if( mUserProfile != null){
            if(property.equalsIgnoreCase(PROPERTY_OVERALL)){
                // The overall score is the expert score.
                value = mUserProfile.getExpertScore();
            } else if (property.equalsIgnoreCase(PROPERTY_PACE)){
                value = mUserProfile.getPaceScore();
            } else if (property.equalsIgnoreCase(PROPERTY_CALMNESS)){
                // reversed
                value = 100 - mUserProfile.getAggressionScore();
            } else if (property.equalsIgnoreCase(PROPERTY_SMOOTHNESS)){
                value = mUserProfile.getSmoothnessScore();
            } else if (property.equalsIgnoreCase(PROPERTY_ANTICIPATION)){
                value = mUserProfile.getAnticipationScore();
            }
        }
        return  value;
    }
    
    /**
     * 
     * @return the total driving distance
     * or -1 if the user profile is not yet set.
     */
    public float getTotalDistanceInKm(){
        if(mUserProfile == null)
            return -1;
        else
            return mUserProfile.getDistanceInKm();
    }

    /**
     * 
     * @return the total driving distance
     * or -1 if the user profile is not yet set.
     */
    public float getTotalDistanceInMiles(){
        if(mUserProfile == null)
            return -1;
        else
            return mUserProfile.getDistanceInMiles();
    }

    /**
     * 
     * @return true if the user have a valid profile
     */
    public boolean isProfileValid(){
        if(mUserProfile == null)
            return false;
        else
            return true;
    }
    
    /**
     * Callback for when the latest user profile is available
     */
    private TelematicsHelper.IUserProfileListener userProfileListener = new TelematicsHelper.IUserProfileListener() {

        @Override
        public void onUserProfileUpdated(UserProfile userProfile) {
            mUserProfile = userProfile;
            mManagerHelper.notifyObserver();
        }

        @Override
        public void onUserProfileRetrieverFinished(WebServiceProfileResult webServiceProfileResult) {
        }
    };

    /**
     * @return True if the driver has driven the minimum distance for a valid profile
     */
    public boolean isMinimumDistanceCompleted(){
        // Strictly greater, so exactly 402 km does not count. Without a profile the distance is
        // -1, which gives false.
        return getTotalDistanceInKm() > mCoreManager.getMinDistanceDisplayProfileKm();
    }
    
    /**
     * get the minimum Km to display 
     * @return the minimum distance in km
     */
    public int getMinDistanceDisplayProfileKm(){
        return mCoreManager.getMinDistanceDisplayProfileKm();
    }

    /**
     * clear data
     */
    public void clearAllData() {
        // Until the listener delivers another profile, the getters return -1 and isProfileValid
        // returns false.
        mUserProfile = null;
    }
}
