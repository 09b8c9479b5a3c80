/*
 * Plain mutable holder with no checks. Each of the four values starts null and has its own getter
 * and setter pair, so a reader gets null for any value that was never set, and nothing here ties
 * the values to one another.
 */
package com.bralatix.telematics.data;

/**
 * The credentials and config link that activation hands out, saved together by
 * DataAgent.saveAuthorisationConfigData.
 */
public class AuthorisationConfigData
{
    private String mDeviceAuthorizationToken;
    private String mSubscriptionId;
    private String mClientId;
    private String mLink;

    public String getDeviceAuthorizationToken()
    {
        return mDeviceAuthorizationToken;
    }

    public void setDeviceAuthorizationToken( String deviceAuthorizationToken )
    {
        mDeviceAuthorizationToken = deviceAuthorizationToken;
    }

    public String getSubscriptionId()
    {
        return mSubscriptionId;
    }

    public void setSubscriptionId( String subscriptionId )
    {
        mSubscriptionId = subscriptionId;
    }

    public String getClientId()
    {
        return mClientId;
    }

    public void setClientId( String clientId )
    {
        mClientId = clientId;
    }

    public String getLink()
    {
        return mLink;
    }

    public void setLink( String link )
    {
        mLink = link;
    }
}
