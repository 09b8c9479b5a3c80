/*
 * Stand-in for the Google Play services class (not served in a form this code fits): the result
 * codes of a connection to Play services.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int INTERNAL_ERROR = 8;
}
