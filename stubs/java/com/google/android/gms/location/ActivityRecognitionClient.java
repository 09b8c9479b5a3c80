/*
 * Stand-in for the Google Play services client (not served in a form this code fits). A device's
 * sensors can't be had here: the client keeps the PendingIntents that updates were requested with,
 * and deliver() hands a result that a caller gives it to each of them, as the real service does.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionClient {

    private static final List<PendingIntent> sRequests = new ArrayList<PendingIntent>();

    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private boolean mConnecting;
    private boolean mConnected;

    public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                                     GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mCallbacks = callbacks;
    }

    /** Connects asynchronously, on the main looper, as the real client does. */
    public void connect() {
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mConnecting) {
                    mConnecting = false;
                    mConnected = true;
                    mCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        if (mConnected) {
            mConnected = false;
            mCallbacks.onDisconnected();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        checkConnected();
        synchronized (sRequests) {
            sRequests.remove(callbackIntent);
            sRequests.add(callbackIntent);
        }
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        checkConnected();
        synchronized (sRequests) {
            sRequests.remove(callbackIntent);
        }
    }

    /**
     * Hands the given result to every PendingIntent that updates are requested with; returns how
     * many it reached.
     */
    public static int deliver(Context context, ActivityRecognitionResult result) {
        List<PendingIntent> requests;
        synchronized (sRequests) {
            requests = new ArrayList<PendingIntent>(sRequests);
        }
        int delivered = 0;
        for (PendingIntent request : requests) {
            try {
                request.send(context, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result));
                delivered++;
            } catch (PendingIntent.CanceledException e) {
                synchronized (sRequests) {
                    sRequests.remove(request);
                }
            }
        }
        return delivered;
    }

    private void checkConnected() {
        if (!mConnected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }
}
