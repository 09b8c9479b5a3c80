package com.bralatix.telematics.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Alarms use wall-clock time, so changing the system clock moves when they fire.
 */
public class AlarmHelper {
	// Member fields
	private AlarmManager mAlarmManager;

	// Constants
	private static final String LOG_TAG = "AlarmHelper";
	private static final int LOGGING_LEVEL = 1;

	public AlarmHelper(Context context) {
		super();
		
		mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Cancel all alarms for the supplied pending intent.
	 * 
	 * @param pendingIntent The pending intent which was used to set the alarm.
	 */
	public void cancelAllFor(PendingIntent pendingIntent) {
		// Alarms are matched by the pending intent, so it must equal the one used when setting.
		mAlarmManager.cancel(pendingIntent);
	}
	
  	/**
  	 * Send the specific pending intent at the supplied absolute system time.
  	 * 
  	 * @param wakeupSystemTimeMillis Absolute system time to wake up at.
  	 * @param pendingIntent Pending intent to send.
  	 * @return the absolute system time of the wakeup event.
  	 */
    public long sendIntentAt(long wakeupSystemTimeMillis, PendingIntent pendingIntent) {
    	// RTC_WAKEUP wakes the device. A time already past fires at once, and setting the same
    	// pending intent replaces its earlier alarm.
    	mAlarmManager.set(AlarmManager.RTC_WAKEUP, wakeupSystemTimeMillis, pendingIntent);
    	
    	return wakeupSystemTimeMillis;
    }    	

  	/**
  	 * Send the specific pending intent after the supplied delay.
  	 * 
  	 * @param wakeupDelayTimeMillis Time from now to wake up at.
  	 * @param pendingIntent Pending intent to send.
  	 * @return the absolute system time of the wakeup event.
  	 */
    public long sendIntentAfter(long wakeupDelayTimeMillis, PendingIntent pendingIntent) {
    	// For example, a 60000 ms delay with the clock at 1,000,000 gives 1,060,000.
    	long wakeupSystemTimeMillis = System.currentTimeMillis() + wakeupDelayTimeMillis;

    	sendIntentAt(wakeupSystemTimeMillis, pendingIntent);
    	
    	return wakeupSystemTimeMillis;

    }    
}
