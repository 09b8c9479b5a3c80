/*
 * Base activity that gives screens shared access to the application's telematics core and its
 * managers, a single tracked alert dialog, back-key routing and a lazily created Handler. Dialog
 * helpers build an AlertDialog on the calling thread but create and show it through runOnUiThread,
 * so callers may invoke them from background threads. The last dialog shown is kept in one field
 * and dismissed in onDestroy. The UI thread's name, recorded in onCreate, lets notifyCallBack log
 * when an observer callback arrives on another thread. A back press closes the settings menu first
 * and otherwise gives subclasses a chance through backButtonHandled.
 */
package pellatec.kaskoandroid.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.bralatix.autostart.AutostartManager;
import com.bralatix.sdk.CoreManager;
import com.bralatix.sdk.ObserverCallBack;
import com.bralatix.sdk.TelematicsCore;
import com.bralatix.sdk.TripManager;

import pellatec.kaskoandroid.MyDriveApplication;
import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.utils.MyDriveLogger;

public abstract class MyDriveActivity extends ActionBarActivity implements ObserverCallBack {
    private Handler handler;

    /**
     * Set back to false by hideSettingsMenu; onKeyDown checks it so that a back press closes the
     * menu instead of leaving the screen.
     */
    protected boolean settingsMenuShowing=false;

    /*
    Debugging
     */
    protected String uiThreadName;

    /*
    Dialogs
     */

    private AlertDialog alert;

    /**
     * Set true whenever an OK or two-way dialog is shown; only the default listener in
     * showOKDialog(String) sets it back to false.
     */
    private boolean okDialogIsShowing;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the main thread, so this records the UI thread's name for the
        // comparison in notifyCallBack.
        uiThreadName=Thread.currentThread().getName();
    }

    protected abstract String getTag();

    public MyDriveApplication getApp(){
        return (MyDriveApplication) getApplicationContext();
    }

    public TelematicsCore getTelematicsCore(){
        return getApp().getTelematicsCore();
    }

    public CoreManager getCoreManager(){
        return getTelematicsCore().getCoreManager();
    }

    public AutostartManager getAutostartManager(){
        return AutostartManager.getInstance(getApplicationContext());
    }

    public boolean isOkDialogShowing() {
        return okDialogIsShowing;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideSettingsMenu(false);
        // alert holds only the most recently created dialog, since each show call overwrites it,
        // so only that one is dismissed here.
        if (alert != null)
            alert.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public synchronized void notifyCallBack() {
        // Only logs a callback that arrives off the UI thread and does nothing else; subclasses
        // that override this decide how to handle updates.
        if(!Thread.currentThread().getName().equals(uiThreadName))
        {
            MyDriveLogger.Log("e", getTag(), "notifyCallBack", this, "Callback from non-ui thread!");
        }
    }

    public void showOKDialog(String msg){

        // This default listener also clears okDialogIsShowing; a caller-supplied listener passed
        // to the other overloads must handle that itself.
        DialogInterface.OnClickListener okButtonListener=new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                okDialogIsShowing =false;
                dialog.dismiss();
            }
        };

        showOKDialog(msg, okButtonListener);

    }

    public void showOKDialog(String msg, DialogInterface.OnClickListener okButtonListener){

        showOKDialog(msg,null, okButtonListener);

    }

    public void showOKDialog(String message, String title, DialogInterface.OnClickListener okButtonListener){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String buttonCapt = getString(R.string.ok);
        builder.setMessage(message)
                .setCancelable(false).setTitle(title)
                .setPositiveButton(buttonCapt, okButtonListener);

        // Creating and showing the dialog on the UI thread lets this be called from SDK callbacks;
        // a show failure, for example when the activity's window is gone, is logged instead of
        // crashing.
        this.runOnUiThread(new Runnable(){
            public void run() {
                MyDriveActivity.this.alert = builder.create();
                try {
                    MyDriveActivity.this.alert.show();
                    MyDriveActivity.this.okDialogIsShowing=true;
                } catch (Exception e) {
                    MyDriveLogger.Log("e",MyDriveActivity.this.getTag(), "showOKDialog", null, e);
                }
            }
        });

    }

    public void show2WayDialog(String message, String positiveBtnStr, String negativeBtnStr, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener){

        // Passes an empty title, and the dialog cannot be cancelled by the back key or an outside
        // touch.
        show2WayDialog("", message, positiveBtnStr, negativeBtnStr, positiveButtonListener, negativeButtonListener);

    }

    public void show2WayDialog(String title, String message, String positiveBtnStr, String negativeBtnStr, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener){

        show2WayDialog(title, message, positiveBtnStr, negativeBtnStr,positiveButtonListener, negativeButtonListener, false);
    }

    public void show2WayDialog(String title, String message, String positiveBtnStr, String negativeBtnStr, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener, boolean isCancelable){

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).
                setCancelable(isCancelable).setTitle(title).setPositiveButton(positiveBtnStr, positiveButtonListener).setNegativeButton(negativeBtnStr, negativeButtonListener);

        this.runOnUiThread(new Runnable(){
            public void run() {
                MyDriveActivity.this.alert = builder.create();
                try {
                    MyDriveActivity.this.alert.show();
                    MyDriveActivity.this.okDialogIsShowing=true;
                } catch (Exception e) {
                    MyDriveLogger.Log("e",MyDriveActivity.this.getTag(), "show2WayDialog", null, e);
                }
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back handling comes in order: an open settings menu is closed first, then the subclass
        // hook runs, and only if neither consumes the key does the default action run.
        if(keyCode== KeyEvent.KEYCODE_BACK){

            if(settingsMenuShowing){

                hideSettingsMenu(true);

                return true;

            }
            else if(backButtonHandled(event)){
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }


    protected boolean backButtonHandled(KeyEvent event) {
        return false;
    }


    protected void toggleSettingsMenu() {
        if(settingsMenuShowing){
            hideSettingsMenu(true);
        }
        else
        {
            showSettingsMenu();
        }
    }

    protected void showSettingsMenu(){
        if(!settingsMenuShowing){

        }
    }

    protected void hideSettingsMenu(boolean animated) {
        settingsMenuShowing = false;

    }



    protected Handler getHandler(){
        // A Handler created without arguments binds to the calling thread's Looper, so the first
        // call should come from the UI thread.
        if(handler==null){
            handler=new Handler();
        }
        return handler;
    }


    @Override
    public void setTitle(CharSequence title) {
        // Routes the title to the support action bar instead of the framework title.
        getSupportActionBar().setTitle(title);
    }


    public void handleAppTerminated(Object requester){

        int titleStringResource;
        int messageStringResource;

        // Silenced takes precedence: if both silenced and suspended apply, the silenced title and
        // message are shown.
        if(getApp().isSilenced()){

            titleStringResource=R.string.app_silenced_message_title;
            messageStringResource=R.string.app_silenced_message_detail;

        }
        else{

            titleStringResource=R.string.app_suspended_message_title;
            messageStringResource=R.string.app_suspended_message_detail;

        }

        showOKDialog(getString(messageStringResource), getString(titleStringResource), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Closing the dialog also finishes the activity.
                finish();
            }
        });

    }




    protected boolean canShowMap() {

        boolean canShow=false;

        final TripManager tripManager=getApp().getTelematicsCore().getTripManager();

        // Returns true only when Play services report success and Maps is installed; in the other
        // two cases the user is shown either the services error dialog or a "Maps not installed"
        // OK dialog.
        final int connectionStatus = tripManager.isGooglePlayServicesAvailable();

        if (connectionStatus != TripManager.GOOGLE_PLAY_CONNECTION_SUCCESS) {

            final int requestCode=1;

            // The error dialog may be null, for example for a status it cannot resolve, and then
            // nothing is shown.
            Dialog errorDialog = tripManager.getGooglePlayServicesErrorDialog(connectionStatus, this, requestCode);

            if(errorDialog!=null){
                errorDialog.show();
            }

        }
        else if(!tripManager.isGoogleMapsInstalled()){

            showOKDialog(getString(R.string.google_maps_not_installed));

        }
        else{
            canShow=true;
        }


        return canShow;


    }
}
