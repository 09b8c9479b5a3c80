/*
 * Front-end manager for registration, login state, terms acceptance and app or user details,
 * handing each request to TelematicsHelper. A UI registers observers through ManagerHelper and is
 * notified when a registration starts and again when the activation listener reports its result.
 * Failed activations become ActivationError codes held in ManagerHelper until the UI reads them
 * with getAndClearUserErrorCode. isAuthenticated also wakes the heartbeat service, at most once
 * per instance.
 */
package com.bralatix.sdk;

import android.content.Context;

import com.bralatix.drivekit.Constants;
import com.bralatix.drivekit.TelematicsHelper;
import com.bralatix.drivekit.WebServiceActivationResult;
import com.bralatix.sdk.internal.ManagerHelper;
import com.bralatix.sdk.internal.SystemAccess;
import com.bralatix.telematics.data.StaticConfig;
import com.bralatix.telematics.services.HeartbeatService;

import java.util.HashMap;

public class CoreManager implements IManager {
    private TelematicsHelper telematicsHelper;
    private Context applicationContext;
    private ManagerHelper mManagerHelper;
    /**
     * True from registerAndAuthenticate until the activation listener receives any result, whether
     * success or failure.
     */
    private boolean registrationInProgress;
    private String mAppLabel;
    /**
     * Guards wakeUpHeartBeatService so HeartbeatService.wakeUp runs at most once for this manager.
     */
    private boolean wakeUpHeartBeatServiceOnce;
    /**
     * The 250 here is replaced by 402 in the constructor, so 402 km is the working value until the
     * setter is called.
     */
    private int minDistanceDisplayProfile = 250;

    private TelematicsCore mTelematicsCore;
    
    CoreManager(Context _applicationContext, TelematicsHelper _telematicsHelper, SystemAccess systemAccess,
                String appLabel, TelematicsCore telematicsCore) {
        this.mManagerHelper = new ManagerHelper(systemAccess);
        this.applicationContext = _applicationContext;
        this.telematicsHelper = _telematicsHelper;
        this.mAppLabel = appLabel;
        mTelematicsCore = telematicsCore;
        setMinDistanceDisplayProfileKm(402);
    }

    @Override
    public void addObserver(ObserverCallBack observer) {
        mManagerHelper.addObserver(observer);
    }

    @Override
    public void removeObserver(ObserverCallBack observer) {
        mManagerHelper.removeObserver(observer);
    }

    @Override
    public GeneralError getAndClearUserErrorCode() {
        return mManagerHelper.getAndClearUserErrorCode();
    }

    /**
     * The first call that finds an auth key wakes the heartbeat service; the return value comes
     * from a second haveRegistrationAuthKey call, not from the local.
     */
    public boolean isAuthenticated() {
        boolean registered = telematicsHelper.haveRegistrationAuthKey();
        if(registered) {
            wakeUpHeartBeatService();
        }
        return telematicsHelper.haveRegistrationAuthKey();
    }
    
    /**
     * Requests activation for the given driver
     *
     * @param driverName
     * @param driverEmail
     * @param vehicleData
     */
    public void registerAndAuthenticate(String driverName, String driverEmail, HashMap<String,String> vehicleData) {
        // The result arrives later through activationListener, which clears the in-progress flag
        // and may record an error.
        telematicsHelper.requestActivationSucceeded(applicationContext, driverName, driverEmail, vehicleData, activationListener);
        registrationInProgress = true;
        // Lets observers see isRegistrationInProgress become true.
        mManagerHelper.notifyObserver();
    }
    
    /**
     * Deletes the helper's stored data, sets terms acceptance to false, then clears the core's
     * data.
     */
    public void logout() {
        // Deletes all data
        telematicsHelper.deleteAllData(applicationContext);
        telematicsHelper.setTermsAndConditionsAcceptedSucceeded(false);
        mTelematicsCore.clearAllData();
    }
    
    /**
     * 
     * @return true if registration is in progress
     */
    public boolean isRegistrationInProgress() {
        return registrationInProgress;
    }
    
    /**
     * 
     * @return the app version
     */
    public  String getAppVersion(){
        // Each of these getters fetches a fresh information object from the helper on every call.
        return telematicsHelper.getInformation(applicationContext).getAppVersion();
    }

    /**
     * @return the application label
     */
    public String getAppLabel() {
        return mAppLabel;
    }

    /**
     * 
     * @return the email address of the current user
     */
    public  String getUserEmail(){
        return telematicsHelper.getInformation(applicationContext).getUserEmail();
    }
    
    /**
     * 
     * @return the subscription ID
     */
    public  String getSubscriptionId(){
        return telematicsHelper.getInformation(applicationContext).getSubscriptionId();     
    }
    
    /**
     * 
     * @return the server information from static config
     */
    public  String getServerInformation(){
        // Comes from static configuration, not from the user's stored information.
        return StaticConfig.getAPIHost();
    }
    
    /**
     * Whether the user has accepted the terms and conditions
     * @param accepted
     */
    public void acceptTermsAndConditions(boolean accepted){
        telematicsHelper.setTermsAndConditionsAcceptedSucceeded(accepted);
    }

    /**
     * Get accepted terms of condition
     * @return terms accepted true|false
     */
    public boolean isTermsAndConditionsAccepted(){
        return telematicsHelper.termsAndConditionsAccepted();
    }
    
    /**
     * Callback for when registration is completed (or fails)
     */
    TelematicsHelper.IActivationListener activationListener = new TelematicsHelper.IActivationListener() {
        
        @Override
        public void onActivationResult(WebServiceActivationResult webServiceActivationResult) {
            // Cleared before the switch so that observers notified at the end already see
            // registration as finished.
            registrationInProgress = false;

            // Record errors
            switch (webServiceActivationResult) {
            case SUCCEEDED:
                break;
            case FAILED_DUPLICATE_EMAIL:
                mManagerHelper.setNewUserMessage(new ActivationError(ActivationError.ERROR_DUPLICATE_EMAIL));
                break;
            case FAILED_NO_CONNECTION:
                mManagerHelper.setNewUserMessage(new ActivationError(GeneralError.ERROR_NO_CONNECTION));
                break;
            case FAILED_SILENCED:
                mManagerHelper.setNewUserMessage(new ActivationError(ActivationError.ERROR_SILENCED));
                break;
            case FAILED_IO_ERROR:
                mManagerHelper.setNewUserMessage(new ActivationError(ActivationError.ERROR_IO));
                break;
            default:
                mManagerHelper.setNewUserMessage(new ActivationError(ActivationError.ERROR_OTHER));
                break;   
            }
            // Runs for every result, including success, so the UI refreshes either way.
            mManagerHelper.notifyObserver();
        }
    };
    /**
     * ScoreManager treats a profile as complete only when its total km is strictly greater than
     * this value.
     */
    public int getMinDistanceDisplayProfileKm() {
        return minDistanceDisplayProfile;
    }

    public void setMinDistanceDisplayProfileKm(int minDistanceDisplayProfile) {
        this.minDistanceDisplayProfile = minDistanceDisplayProfile;
    }

    /**
     * Static so it can be used without a manager instance; it hands the conversion to Constants.
     */
    public static float km2miles(float km) {
        return Constants.km2miles(km);
    }
    
    private void wakeUpHeartBeatService() {
        if(!wakeUpHeartBeatServiceOnce) {
            // The flag is set before the wake-up call, so later calls return at once.
            wakeUpHeartBeatServiceOnce = true;
            HeartbeatService.wakeUp(applicationContext);
        }
    }
}
