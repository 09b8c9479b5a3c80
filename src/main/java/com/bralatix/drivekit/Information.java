/*
 * Holds one user and device profile: subscription id, user email, app version, device model and OS
 * version. The constructor sets these, and each getter returns its value unchanged. There are no
 * setters and no validation, so null values pass straight through.
 */
package com.bralatix.drivekit;

public class Information {
    private static final String LOG_TAG = "Information";
    private static final int LOGGING_LEVEL = 0;

    private String mSubscriptionId;
    private String mUserEmail;
    private String mAppVersion;
    private String mDeviceModel;
    private String mOSVersion;

    public Information(String subscriptionId, String userEmail, String appVersion, String deviceModel, String osVersion) {
        mSubscriptionId = subscriptionId;
        mUserEmail = userEmail;
        mAppVersion = appVersion;
        mDeviceModel = deviceModel;
        mOSVersion = osVersion;
    }

    public String getSubscriptionId() {
        return mSubscriptionId;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public String getOSVersion() {
        return mOSVersion;
    }
}
