/*
 * Keeps one observer and one pending user error for a manager; notifyObserver posts the callback
 * to a Handler from SystemAccess, so notifyCallBack runs on that handler's thread.
 */
package com.bralatix.sdk.internal;

import android.os.Handler;

import com.bralatix.sdk.GeneralError;
import com.bralatix.sdk.ObserverCallBack;

/**
 * Used to hold common implementation of commonly used methods
 *
 */
public class ManagerHelper {

	private ObserverCallBack mObserver;
	private GeneralError mUserError;
	
	private Handler handler;
	
	public ManagerHelper(SystemAccess systemAccess) {
	    handler = systemAccess.newHandler();	
	}
	
	public void addObserver(ObserverCallBack observer){
		// Replaces any earlier observer; only one is held at a time.
		mObserver = observer;
	}

	public void removeObserver(ObserverCallBack observer) {
		// Clears only when the same instance is passed, so removing a stale observer leaves a
		// newer one registered.
		if (mObserver == observer) {
			mObserver = null;
		}
	}

	public void notifyObserver(){
		if (mObserver!=null) {		    
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	                executeNotifyUpdate();               
	            }
	        });
		}
	}
	
	/*
	 * Posted to the handler, so the observer is called back on the handler's thread.
	 */
	private void executeNotifyUpdate() {
	    // Rechecked here because the observer may be removed between posting and running.
	    if (mObserver != null) {
	        mObserver.notifyCallBack();
	    }	    
	}

	public void setNewUserMessage(GeneralError userError) {
		mUserError = userError;
	}
	
	public GeneralError getAndClearUserErrorCode() {
		GeneralError savedUserError = mUserError;
		mUserError = null;
		return savedUserError;
	}
	
}
