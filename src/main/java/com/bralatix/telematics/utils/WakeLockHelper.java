/*
 * Holds at most one partial wake lock under a fixed tag, using a null field to mean "not held".
 * ensureWakeLockHeld creates and acquires a new lock only when none exists, and
 * ensureWakeLockNotHeld releases it and clears the field, so repeated calls of either change
 * nothing and acquisitions are never counted.
 */
package com.bralatix.telematics.utils;

import android.content.Context;
import android.os.PowerManager;

import com.bralatix.drivekit.Logger;

public class WakeLockHelper {
	// Constants
	private static final String LOG_TAG = "WakeLockHelper";
	private static final int LOGGING_LEVEL = 1;
	
	// Member fields
	private String mWakeLockTag;
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	
	public WakeLockHelper(Context context, String wakeLockTag) {
		super();
		
		mWakeLockTag = wakeLockTag;
		
		mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	}
	
	/**
	 * Returns null whenever no lock is held.
	 */
	public PowerManager.WakeLock getWakeLock() {
		return mWakeLock;
	}
	
	public void ensureWakeLockHeld() {
		if (mWakeLock == null) {
			if (LOGGING_LEVEL >= 1) Logger.d(LOG_TAG, mWakeLockTag + ": Creating new wake lock");
	        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mWakeLockTag);
	        
			if (LOGGING_LEVEL >= 1) Logger.d(LOG_TAG, mWakeLockTag + ": Acquiring wake lock");
	        mWakeLock.acquire();
		}
		else {		
			if (LOGGING_LEVEL >= 1) Logger.d(LOG_TAG, mWakeLockTag + ": Wake lock already held");
		}	
	}
	
	public void ensureWakeLockNotHeld() {
		if (mWakeLock != null) {
			if (LOGGING_LEVEL >= 1) Logger.d(LOG_TAG, mWakeLockTag + ": Releasing wake lock");
			mWakeLock.release();
			// Clearing the field lets the next ensureWakeLockHeld create a fresh lock.
			mWakeLock = null;
		}
		else {
			if (LOGGING_LEVEL >= 1) Logger.d(LOG_TAG, mWakeLockTag + ": No wake lock held");			
		}
	}
}
