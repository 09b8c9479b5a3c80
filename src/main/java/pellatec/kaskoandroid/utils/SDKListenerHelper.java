/*
 * Fans out a single SDK manager callback to any number of observers. The helper registers itself
 * with the manager from getIManager only when its list goes from empty to non-empty. It
 * unregisters whenever the list is empty after a removal. Each manager notification is passed to
 * every observer in turn while the application permits running.
 */
package pellatec.kaskoandroid.utils;

import android.content.Context;

import com.bralatix.sdk.IManager;
import com.bralatix.sdk.ObserverCallBack;

import pellatec.kaskoandroid.MyDriveApplication;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class SDKListenerHelper implements ObserverCallBack {
    private static final String TAG = "SDKListenerHelper";
    /**
     * Created on first use by getObservers; never holds duplicates or nulls.
     */
    private ArrayList<ObserverCallBack> observers;
    private Context context;

    public SDKListenerHelper(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the list of registered observers.
     */
    private ArrayList<ObserverCallBack> getObservers() {
        if (observers == null) {
            observers = new ArrayList<ObserverCallBack>();
        }
        return observers;
    }

    /**
     * Null and already-added observers are ignored; only the first addition registers this helper
     * with the manager.
     */
    public void addObserver(ObserverCallBack activity) {
        int previousSize = getObservers().size();
        if (activity != null && getObservers().indexOf(activity) < 0) {
            getObservers().add(activity);
        }
        if (previousSize == 0 && getObservers().size() > 0) {
            getIManager(context).addObserver(this);
        }
    }

    public abstract IManager getIManager(Context context);

    /**
     * Unregisters from the manager whenever the list is empty afterwards, even if the observer was
     * never present.
     */
    public void removeObserver(ObserverCallBack activity) {

        if (getObservers().indexOf(activity) >= 0) {
            getObservers().remove(activity);
        }
        if (getObservers().size() == 0) {
            getIManager(context).removeObserver(this);
        }
    }

    @Override
    public void notifyCallBack() {
        if (MyDriveApplication.getApp(context).isRunPermitted()) {
            // A copy, so an observer may add or remove observers from inside its callback
            Iterator<ObserverCallBack> it = new ArrayList<ObserverCallBack>(getObservers()).iterator();
            while (it.hasNext()) {
                ObserverCallBack next = it.next();
                // Each observer's exception is logged and the loop continues, so one failing
                // observer does not block the rest.
                try {
                    next.notifyCallBack();
                } catch (Exception e) {
                    MyDriveLogger.Log("e", TAG, "notifyCallBack", context, e);
                }
            }
        } else {
            MyDriveLogger.Log("i", TAG, "notifyCallBack", context, "callback ignored because app is terminated");
        }
    }

    /**
     * Requires the application context to be a MyDriveApplication, or the cast throws.
     */
    protected MyDriveApplication getApp() {
        return (MyDriveApplication) context.getApplicationContext();
    }
}
