/*
 * Base fragment that inflates a subclass-chosen layout and, while resumed, registers itself as an
 * observer on the application's core-manager listener helper. When a subclass asks for it, a
 * self-rescheduling Runnable on the fragment's Handler calls notifyCallBack every
 * getAutoRefreshDelayMs milliseconds; onResume starts the loop and onPause stops it together with
 * the observer registration. Other helpers turn SDK activation and recording errors into messages,
 * showing activation errors in the host MyDriveActivity's OK dialog and only logging recording
 * errors. getApp and getTripManager return null once the fragment is detached from its activity.
 */
package pellatec.kaskoandroid.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralatix.sdk.GeneralError;
import com.bralatix.sdk.ObserverCallBack;
import com.bralatix.sdk.TripManager;

import pellatec.kaskoandroid.MyDriveApplication;
import pellatec.kaskoandroid.utils.CoreErrorHelper;
import pellatec.kaskoandroid.utils.Interfaces;
import pellatec.kaskoandroid.utils.MyDriveLogger;

public abstract class MyDriveFragment extends Fragment implements ObserverCallBack {


    /**
     * Removing pending copies of itself before reposting keeps at most one instance queued; with
     * the default 5000 ms delay, notifyCallBack runs about every 5 seconds.
     */
    private Runnable timedUpdateRunnable=new Runnable() {
        @Override
        public void run() {

            getHandler().removeCallbacks(this);

            notifyCallBack();

            getHandler().postDelayed(this, getAutoRefreshDelayMs());

        }
    };

    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        handler=new Handler();

        return inflater.inflate(getViewResource(), container, false);

    }

    protected abstract int getViewResource();


    @Override
    public void onPause() {
        super.onPause();

        // Unregistering and cancelling the timer here, paired with onResume, means a paused
        // fragment gets neither observer callbacks nor timed refreshes.
        getApp().getSDKCoreManagerListenerHelper().removeObserver(this);

        getHandler().removeCallbacks(timedUpdateRunnable);

    }

    @Override
    public void onResume() {
        super.onResume();

        getApp().getSDKCoreManagerListenerHelper().addObserver(this);

        if(shouldRefreshOnTimer()){
            getHandler().postDelayed(timedUpdateRunnable, getAutoRefreshDelayMs());
        }
    }

    protected abstract boolean shouldRefreshOnTimer();

    protected int getAutoRefreshDelayMs(){
        return 5000;
    }


    protected abstract String getFragmentTag();


    @Override
    public synchronized void notifyCallBack() {

    }


    protected MyDriveApplication getApp() {

        // Returns null while the fragment is not attached to an activity.
        return getActivity() != null ? (MyDriveApplication) getActivity().getApplicationContext() : null;

    }


    protected GeneralError getCoreManagerError(){
        return getApp().getTelematicsCore().getCoreManager().getAndClearUserErrorCode();
    }

    /**
     * Override in fragments that need to handle the back button
     *
     * @param event KeyEvent delivered to onKeyDown
     * @return flag to indicate key was handled
     */
    protected boolean backButtonHandled(KeyEvent event) {
        return false;
    }


    protected void handleActivationError(GeneralError error, int defaultStringId){
        // A null error is ignored; a host activity that is not a MyDriveActivity raises
        // ClassCastException, which is caught and logged like any other failure.
        if(error!=null){
            try{

                String message= CoreErrorHelper.getDisplayStringForActivationError(getActivity(), error, defaultStringId);

                ((MyDriveActivity)getActivity()).showOKDialog(message);

            }
            catch(Exception e){
                MyDriveLogger.Log("e",getFragmentTag(), "handleCoreManagerError", getActivity(), e);
            }
        }
    }

    protected void handleRecordingError(GeneralError error, int defaultStringId){
        if(error!=null){
            try{

                String message= CoreErrorHelper.getDisplayStringForRecordingError(getActivity(), error, defaultStringId);

                // Recording errors are only written to the log at info level; the user sees no
                // dialog.
                Log.i(getFragmentTag(),message);

            }
            catch(Exception e){
                MyDriveLogger.Log("e",getFragmentTag(), "handleCoreManagerError", getActivity(), e);
            }
        }
    }


    protected TripManager getTripManager() {
        // Returns null instead of throwing when the fragment has no activity.
        return getApp()!=null?getApp().getTelematicsCore().getTripManager():null;
    }

    protected Handler getHandler(){
        if(handler==null){
            handler=new Handler();
        }

        return handler;

    }


    /**
     * Override in Fragments which need to be able to set the appropriate selection in their parent activity
     *
     * @return the parent activity as a SelectionListener, or null if it is not one
     */
    protected Interfaces.SelectionListener getSelectionListener(){
        return getActivity() instanceof Interfaces.SelectionListener ? (Interfaces.SelectionListener) getActivity() : null;
    }

    public abstract String getTitle();


}
