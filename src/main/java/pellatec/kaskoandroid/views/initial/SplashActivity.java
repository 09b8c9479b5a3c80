/*
 * Decides which screen the app opens on. onCreate shows the splash layout only for an
 * authenticated user, then after a 100 ms delay runs SplashTask. In the background, SplashTask
 * refreshes the user profile through MiddlewareUtil, but only when the user is authenticated. Its
 * onPostExecute then calls startFirstActivity on the main thread, so the suspended, silenced and
 * device flags are read only after that check returns. startFirstActivity either shows a modal the
 * user cannot dismiss, or starts MasterActivity or Benefit and finishes the splash.
 */
package pellatec.kaskoandroid.views.initial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.bralatix.sdk.CoreManager;
import com.bralatix.sdk.TelematicsCore;

import pellatec.kaskoandroid.MyDriveApplication;
import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.utils.Constants;
import pellatec.kaskoandroid.utils.MiddlewareUtil;
import pellatec.kaskoandroid.views.MasterActivity;
import pellatec.kaskoandroid.views.benefit.Benefit;
import pellatec.kaskoandroid.views.util.NotificationActivity;

/**
 * Entry screen. It runs the profile check off the main thread, then shows a blocking modal or
 * opens MasterActivity or the onboarding (Benefit), and finishes itself.
 */
public class SplashActivity extends Activity {

    public static final String TAG = "SplashActivity";

    boolean showNotifications = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Permits every StrictMode thread check before super.onCreate. Calls made later on the
        // main thread by this activity, such as the MiddlewareUtil call in startFirstActivity, are
        // then not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);

        // Splash ekranı yalnızca kullanıcı logoluysa gösterilir.
        if (getCoreManager().isAuthenticated())
            setContentView(R.layout.splash_layout);

        // arka planda ağ çağrısı yapan AsyncTask'ı çalıştır
        Handler h = new Handler();
        // The task is posted with a 100 ms delay rather than started directly, so it begins only
        // after onCreate has returned. The Handler is bound to the main looper because onCreate
        // runs on the main thread.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                new SplashTask().execute();
            }
        }, 100);

    }

    /**
     * The cast holds only if the manifest's application class is MyDriveApplication; otherwise it
     * throws ClassCastException.
     */
    public MyDriveApplication getApp() {
        return (MyDriveApplication) getApplicationContext();
    }

    public TelematicsCore getTelematicsCore() {
        return getApp().getTelematicsCore();
    }

    /**
     * Reached through the application's TelematicsCore; used here for the authentication and
     * terms-accepted checks.
     */
    public CoreManager getCoreManager() {
        return getTelematicsCore().getCoreManager();
    }

    /**
     * Called from SplashTask.onPostExecute on the main thread. The direct path finishes the splash
     * at once, while the modal path finishes it only when its OK button is pressed.
     */
    private void startFirstActivity() {

        // Profile Check Çalışması
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the same MYDRIVE_AUTOSTART preferences file that SplashTask passes to
        // checkUserProfile and that SettingsActivity writes.
        boolean registeredWithAnotherDevice = MiddlewareUtil.isDeviceOverwrited(getResources(), getSharedPreferences("MYDRIVE_AUTOSTART", MODE_PRIVATE), conMgr);

        // Bir modal varsa göster, çık
        if (getApp().isSuspended() || getApp().isSilenced() || registeredWithAnotherDevice) {
            NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(this);
            // ColorDrawable(0) is fully transparent, so only the custom view's own background
            // shows around the dialog.
            ColorDrawable colour = new ColorDrawable(0);
            dialogBuilder.getWindow().setBackgroundDrawable(colour);
            // Silenced takes priority over a device change, and suspended is the fallback. For
            // example, suspended and silenced both true gives modal_cancelled; only
            // registeredWithAnotherDevice true gives modal_device_changed.
            int modal = R.layout.modal_suspended;
            if (getApp().isSilenced()) {
                modal = R.layout.modal_cancelled;
            } else if (registeredWithAnotherDevice) {
                modal = R.layout.modal_device_changed;
            }
            dialogBuilder.setCustomView(modal, this)
                    .isCancelableOnTouchOutside(false)
                    .withDialogColor("#0d6142")
                    .withMessage(null)
                    .withTitle(null);

            // Both buttons are looked up after setCustomView, so every one of the three modal
            // layouts must contain btnSuspendedModalOk and btnSuspendedModalCall. Otherwise
            // findViewById returns null and setOnClickListener throws.
            Button btnSuspendedModalOk = (Button) dialogBuilder.findViewById(R.id.btnSuspendedModalOk);
            btnSuspendedModalOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving any modal always goes to the onboarding, never MasterActivity.
                    startActivity(new Intent(SplashActivity.this, Benefit.class));
                    finish();
                }
            });
            Button btnSuspendedModalCall = (Button) dialogBuilder.findViewById(R.id.btnSuspendedModalCall);
            btnSuspendedModalCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_CALL dials directly and needs the CALL_PHONE permission; without it
                    // startActivity throws SecurityException.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getResources().getString(R.string.pellatec_call_number)));
                    startActivity(intent);
                }
            });

            ViewGroup grp = (ViewGroup) dialogBuilder.getWindow().getDecorView();
            // Custom fonts are applied to the whole decor view after the view is set and before
            // the dialog is shown.
            Constants.initCustomFonts(grp);
            dialogBuilder.show();
        } else {
            Intent intent;
            // Only a user who is authenticated and has accepted the terms reaches MasterActivity;
            // any other combination goes to Benefit.
            if (getCoreManager().isTermsAndConditionsAccepted() && getCoreManager().isAuthenticated()) {
                boolean isNotificationRequest = false;
                Bundle extras = getIntent().getExtras();
                intent = new Intent(this, MasterActivity.class);
                // getExtras returns null when the launching intent carries no extras, so the
                // notification flag then stays false.
                if (extras != null)
                    isNotificationRequest = extras.getBoolean(NotificationActivity.OPEN_NOTIFICATION_EXTRA_NAME);

                if (isNotificationRequest)
                    intent.putExtra(NotificationActivity.OPEN_NOTIFICATION_EXTRA_NAME, true);

            } else {
                intent = new Intent(this, Benefit.class);
            }
            // REORDER_TO_FRONT brings an existing instance of the target activity forward instead
            // of stacking a new one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    private class SplashTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Unauthenticated users skip the profile check and go straight to onPostExecute.
            if(getCoreManager().isAuthenticated())
                MiddlewareUtil.checkUserProfile(getResources(), getSharedPreferences("MYDRIVE_AUTOSTART", MODE_PRIVATE), conMgr, true);

            return null;
        }

        @Override
        protected void onPostExecute(Void ret) {
            startFirstActivity();
        }

    }
}
