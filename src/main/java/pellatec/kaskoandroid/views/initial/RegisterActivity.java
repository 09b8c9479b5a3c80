/*
 * Collects a vehicle plate, an 11-digit national ID and an email, checks them as they are typed,
 * and registers the device with a backend that returns a subscription and device configuration.
 * onCreate wires a terms checkbox and three text watchers that recolour the register button, and
 * starts a background push-token registration whose token is later sent in the request. A register
 * click starts RegistrationTask: its doInBackground calls startRegistrationRequest, which leaves
 * the parsed reply in the shared userResponse field, and onPostExecute passes that reply to
 * finishRegistration. finishRegistration builds the authorisation and dynamic config objects and
 * shows an SMS modal whose button saves both, accepts terms, opens the main screen and sends an
 * SMS. The inProgress flag, mLastClickTime and a non-null registrationTask together block repeated
 * submissions.
 */
package pellatec.kaskoandroid.views.initial;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bralatix.drivekit.UserProfile;
import com.bralatix.telematics.data.AuthorisationConfigData;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.DynamicConfig;
import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;

import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.base.MyDriveActivity;
import pellatec.kaskoandroid.utils.Constants;
import pellatec.kaskoandroid.utils.CoreErrorHelper;
import pellatec.kaskoandroid.utils.HttpClient;
import pellatec.kaskoandroid.utils.IntentUtils;
import pellatec.kaskoandroid.utils.MiddlewareUtil;
import pellatec.kaskoandroid.views.MasterActivity;
import pellatec.kaskoandroid.views.menu.TermsActivity;
import pellatec.kaskoandroid.views.util.ErrorActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyDriveActivity {
    private static final String TAG = "RegisterActivity";
    /**
     * State of the terms checkbox, changed only by taps on checkImage; every validity check
     * requires it to be true.
     */
    private boolean isChecked = false;

    private GoogleCloudMessaging gcm;
    /**
     * Written on a background thread by registerForGCMInBackground and null until that succeeds; a
     * request sent earlier carries no pushToken key, because JSONObject.put with a null value
     * removes the name.
     */
    private String gcmRegistrationId;
    /**
     * Set at the start of an accepted click and cleared at its end and in the finally block of
     * startRegistrationRequest.
     */
    private boolean inProgress = false;
    /**
     * Time of the last accepted click, from SystemClock.elapsedRealtime; it is updated even when
     * the form then turns out invalid.
     */
    private long mLastClickTime = 0;

    private ProgressDialog waitingDialog;
    /**
     * Recomputed from all four conditions on each click and read right after to decide whether to
     * submit.
     */
    private boolean isValid;
    private EditText txtPlaka = null;
    private EditText txtTc = null;
    private EditText txtMail = null;
    /**
     * Reply of the latest request; reset to null before each send and read by
     * RegistrationTask.onPostExecute.
     */
    private JSONObject userResponse = null;
    /**
     * Non-null while a request is running; cleared in onPostExecute and onCancelled.
     */
    private RegistrationTask registrationTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_linear);
        // Builds a typeface collection from two font assets, normal and bold, and applies it to
        // every view of this activity.
        TypefaceCollection frutigerFace = new TypefaceCollection.Builder()
                .set(Typeface.NORMAL, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf"))
                .set(Typeface.BOLD, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Bold.ttf"))
                .create();
        TypefaceHelper.init(frutigerFace);
        TypefaceHelper.typeface(this);
        // Relaxes the thread policy so no StrictMode checks apply to this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        final Button btnRegister = (Button) findViewById(R.id.btnRegisterOk);
        txtPlaka = (EditText) findViewById(R.id.txtPlaka);
        txtTc = (EditText) findViewById(R.id.txtTc);
        txtMail = (EditText) findViewById(R.id.txtMail);
        final ImageView errorPlate = (ImageView) findViewById(R.id.errorPlate);
        final ImageView errorTC = (ImageView) findViewById(R.id.errorTC);
        final ImageView errorMail = (ImageView) findViewById(R.id.errorMail);

        // DataAgent must be initialised before its subscription ID and trip URL are read for the
        // log lines below.
        DataAgent.init(getApplicationContext(), new UserProfile());
        Log.i(TAG, DataAgent.getSubscriptionId().toString());
        Log.i(TAG, DataAgent.getTripURL().toString());

        // Error icons start hidden and change only when a watcher sees its field's text change.
        errorPlate.setVisibility(View.INVISIBLE);
        errorTC.setVisibility(View.INVISIBLE);
        errorMail.setVisibility(View.INVISIBLE);

        final TextView txtRegisterTitle = (TextView) findViewById(R.id.txtRegisterTitle);
        final TextView txtRegisterEmailTitle = (TextView) findViewById(R.id.txtRegisterEmailTitle);
        final TextView txtRegisterPlakaTitle = (TextView) findViewById(R.id.txtRegisterPlakaTitle);
        final TextView txtRegisterTcTitle = (TextView) findViewById(R.id.txtRegisterTcTitle);

        final TextView txtRegisterTermsText = (TextView) findViewById(R.id.txtRegisterTermsText);
        final TextView txtRegisterTermsMore = (TextView) findViewById(R.id.txtRegisterTermsMore);

        final ImageView checkImage = (ImageView) findViewById(R.id.checkImage);

        // Toggles the stored state and the image, then recomputes whether the form can be
        // submitted: white text means all four conditions hold, the grey colour means at least one
        // fails. Each watcher and the click handler apply the same rule.
        checkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChecked) {
                    checkImage.setImageResource(R.drawable.checkbox_unchecked);
                    isChecked = false;
                } else {
                    checkImage.setImageResource(R.drawable.checkbox_checked);
                    isChecked = true;
                }
                if (isChecked && validateEmail(txtMail.getText().toString()) && validateTc(txtTc.getText().toString()) && validatePlate(txtPlaka.getText().toString())) {
                    btnRegister.setTextColor(Color.WHITE);
                } else {
                    btnRegister.setTextColor(Color.parseColor("#a6bbb1"));
                }
            }
        });

        isValid = false;
        // Typed letters become upper case; validatePlate accepts either case anyway.
        txtPlaka.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // Sample values that pass all three validators are filled in; since the watchers are added
        // afterwards, these values do not update the error icons or the button colour.
        if (MiddlewareUtil.isDeveloperPhone()) {
            txtPlaka.setText("34ABC123");
            txtTc.setText("12345678901");
            txtMail.setText("test.user@mail.example");
            isValid = true;
        }

        // Shows errorPlate while the plate fails validatePlate, then reapplies the shared
        // button-colour rule; the two watchers below do the same for their own field and icon.
        txtPlaka.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (validatePlate(txtPlaka.getText().toString())) {
                    errorPlate.setVisibility(View.INVISIBLE);
                } else {
                    errorPlate.setVisibility(View.VISIBLE);
                }

                if (isChecked && validateEmail(txtMail.getText().toString()) && validateTc(txtTc.getText().toString()) && validatePlate(txtPlaka.getText().toString())) {
                    btnRegister.setTextColor(Color.WHITE);
                } else {
                    btnRegister.setTextColor(Color.parseColor("#a6bbb1"));
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        txtTc.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (validateTc(txtTc.getText().toString())) {
                    errorTC.setVisibility(View.INVISIBLE);
                } else {
                    errorTC.setVisibility(View.VISIBLE);
                }

                if (isChecked && validateEmail(txtMail.getText().toString()) && validateTc(txtTc.getText().toString()) && validatePlate(txtPlaka.getText().toString())) {
                    btnRegister.setTextColor(Color.WHITE);
                } else {
                    btnRegister.setTextColor(Color.parseColor("#a6bbb1"));
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        txtMail.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (validateEmail(txtMail.getText().toString())) {
                    errorMail.setVisibility(View.INVISIBLE);
                } else {
                    errorMail.setVisibility(View.VISIBLE);
                }

                if (isChecked && validateEmail(txtMail.getText().toString()) && validateTc(txtTc.getText().toString()) && validatePlate(txtPlaka.getText().toString())) {
                    btnRegister.setTextColor(Color.WHITE);
                } else {
                    btnRegister.setTextColor(Color.parseColor("#a6bbb1"));
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Opening the terms screen does not change isChecked; only the checkbox image does.
        txtRegisterTermsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, TermsActivity.class);
                startActivity(intent);
            }
        });

        // Started once per onCreate and runs alongside user input, so gcmRegistrationId may still
        // be null when the user submits.
        registerForGCMInBackground();

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks less than 1000 ms after the last accepted one, or while inProgress is
                // set, are dropped. Example: accepted at 5000 ms, a click at 5600 ms gives 600 and
                // is ignored, one at 6200 ms gives 1200 and goes on.
                long currentClickTime = SystemClock.elapsedRealtime();
                long elapsedTime = currentClickTime - mLastClickTime;

                // Double click
                if (elapsedTime < 1000 || inProgress) {
                    Log.i(TAG, "Double click!! Diff is : " + elapsedTime + " ms.");
                    return;
                }
                inProgress = true;
                mLastClickTime = SystemClock.elapsedRealtime();

                // Validity is rebuilt from the current field text and checkbox rather than from
                // the watchers' last result.
                if (isChecked && validateEmail(txtMail.getText().toString()) && validateTc(txtTc.getText().toString()) && validatePlate(txtPlaka.getText().toString())) {
                    isValid = true;
                } else {
                    isValid = false;
                }

                if (isValid) {
                    // A task still running turns the click into a no-op, so one request at most is
                    // in flight.
                    if (registrationTask != null) {
                        return;
                    }
                    // The dialog is created once and reused; RegistrationTask hides it when the
                    // request ends or is cancelled.
                    if (waitingDialog == null) {
                        waitingDialog = IntentUtils.showWaitingDialog("Kaydınız gerçekleştiriliyor..", RegisterActivity.this);
                    }
                    waitingDialog.show();
                    registrationTask = new RegistrationTask();
                    registrationTask.execute((Void) null);
                }
                // The flag is released right after launching the task; from then on the
                // registrationTask check blocks further submissions.
                inProgress = false;
            }
        });
    }

    /**
     * Runs on the task's background thread. Returns null on success and a user-facing message
     * otherwise, leaving the parsed reply in userResponse for onPostExecute.
     */
    private String startRegistrationRequest(EditText txtTc, EditText txtPlaka, EditText txtMail) {

        ConnectivityManager conMgr;
        conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        String errorMessage;

        // Without connectivity no request is sent and the string resource message is returned.
        if (!CoreErrorHelper.internetAvailable(conMgr)) {
            inProgress = false;
            errorMessage = getString(R.string.internete_erisilemiyor);
        } else {

            JSONObject jsonObjSend = new JSONObject();
            // Cleared so that a reply from an earlier attempt cannot reach finishRegistration.
            userResponse = null;

            try {

                // Temizleyelim..
                MiddlewareUtil.clearSharedPreferencesData(getSharedPreferences("MYDRIVE_AUTOSTART", MODE_PRIVATE));
                // The autostart preferences are cleared before anything is sent, so they are gone
                // even if the request later fails.
                String deviceSerial = Build.SERIAL.toString();

                // Build the registration request
                jsonObjSend.put("nationalId", txtTc.getText().toString().trim());
                // National ID and plate are trimmed like in validation; the email is sent exactly
                // as typed.
                jsonObjSend.put("plateNo", txtPlaka.getText().toString().trim());
                jsonObjSend.put("email", txtMail.getText().toString());

                String model = Build.MODEL.toString();
                String make = Build.BRAND.toString();

                // Model and brand fall back to "-" when null and are trimmed and cut to 25
                // characters only when longer; for example a 30-character model keeps its first
                // 25, while shorter values are sent untrimmed.
                if (model == null) {
                    model = "-";
                } else if (model.trim().length() > 25) {
                    model = model.trim().substring(0, 25);
                }
                if (make == null) {
                    make = "-";
                } else if (make.trim().length() > 25) {
                    make = make.trim().substring(0, 25);
                }
                jsonObjSend.put("model", model);
                jsonObjSend.put("make", make);
                jsonObjSend.put("deviceSerial", deviceSerial);
                jsonObjSend.put("osType", "A");

                String phoneNumber = "5350000000";
                jsonObjSend.put("phoneNumber", phoneNumber);

                jsonObjSend.put("osVersion", Build.VERSION.RELEASE.toString());
                jsonObjSend.put("appVersion", "1.0.0");
                jsonObjSend.put("pushToken", gcmRegistrationId);

                // Logs the full request, indented by two spaces.
                Log.i(TAG, jsonObjSend.toString(2));
                // Kept as the result when the reply is null.
                errorMessage = "İşleminizi şu anda gerçekleştiremiyoruz.";
                userResponse = HttpClient.post(MiddlewareUtil.getRegisterUrl(), jsonObjSend);
                // getString throws JSONException when the key is missing, and returns the text
                // "null" for a JSON null, so a reply like {"errorMessage":null} reaches the check
                // below and returns null as success.
                if (userResponse != null && userResponse.getString("errorMessage") != null) {
                    errorMessage = userResponse.getString("errorMessage").toString();
                }
                if ("null".equals(errorMessage)) {
                    return null;
                }
                Log.i(TAG, errorMessage);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                if (userResponse != null) {
                    Log.e(TAG, "Unexpected registration response");
                }
                return getString(R.string.islem_gerceklestirilemiyor);
            } finally {
                // Clears the flag on every path after the connectivity check, including the early
                // success return.
                inProgress = false;
            }
        }
        return errorMessage;
    }

    /**
     * Runs on the UI thread from onPostExecute; any missing or mistyped key throws JSONException,
     * which the caller turns into an error screen. The core manager is logged out before the new
     * configuration is built.
     */
    private void finishRegistration(JSONObject userResponse) throws JSONException {

        getApp().getTelematicsCore().getCoreManager().logout();

        JSONObject deviceResponse = userResponse.getJSONObject("deviceConfiguration");
        Log.i(TAG, "Device configuration received");

        AuthorisationConfigData authData = new AuthorisationConfigData();

        // The subscription ID fills both the subscription and client ID; subscriptionToken becomes
        // the device authorisation token.
        authData.setSubscriptionId(userResponse.getString("subscriptionId"));
        authData.setDeviceAuthorizationToken(userResponse.getString("subscriptionToken"));
        authData.setClientId(userResponse.getString("subscriptionId"));
        // The host page goes into both the authorisation link and the dynamic config.
        authData.setLink(deviceResponse.getString("mydrive_host_page"));

        final DynamicConfig dynamicData = new DynamicConfig();

        dynamicData.mydrive_host_page = deviceResponse.getString("mydrive_host_page");
        // Speeds arrive as doubles and are narrowed to float; the start timeout comes from the
        // reply while the stop timeout is fixed below.
        dynamicData.mydrive_speed_start = (float) deviceResponse.getDouble("mydrive_speed_start");
        dynamicData.mydrive_speed_stop = (float) deviceResponse.getDouble("mydrive_speed_stop");
        dynamicData.mydrive_timeout_start = deviceResponse.getInt("mydrive_timeout_start");
        // 15 dk.
        dynamicData.mydrive_timeout_stop = 900000;

        dynamicData.mydrive_trip_key = deviceResponse.getString("mydrive_trip_key");
        dynamicData.mydrive_trip_url = deviceResponse.getString("mydrive_trip_url");

        // Nothing is saved here; the configs are stored only when the SMS modal's button is
        // pressed.
        processRegistrationDialogs(authData, dynamicData);
    }

    private void processRegistrationDialogs(final AuthorisationConfigData authData, final DynamicConfig dynamicData) {

        // Touches outside the modal do not close it, so its button is the only way forward.
        final NiftyDialogBuilder smsDialogBuilder = NiftyDialogBuilder.getInstance(this);
        smsDialogBuilder
                .setCustomView(R.layout.modal_sms, this)
                .withTitle(null)
                .withMessage(null)
                .isCancelableOnTouchOutside(false);
        Button btnSmsOk = (Button) smsDialogBuilder.findViewById(R.id.btnSmsModal);
        btnSmsOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both configs are saved before registerActivate finishes this activity; the SMS
                // text is the prefix followed by the subscription ID.
                DataAgent.saveDynamicConfig(dynamicData);
                DataAgent.saveAuthorisationConfigData(authData);

                registerActivate();

                IntentUtils.sendSms(getResources().getString(R.string.sms_to_number), "Kaskopilot " + authData.getSubscriptionId(), RegisterActivity.this);
                smsDialogBuilder.dismiss();
            }
        });
        // Custom fonts are applied to the modal's decor view before it is shown.
        ViewGroup viewGroup = (ViewGroup) smsDialogBuilder.getWindow().getDecorView();
        Constants.initCustomFonts(viewGroup);
        smsDialogBuilder
                .withDialogColor("#0d6142")
                .show();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Marks terms as accepted in the core manager, opens MasterActivity and finishes this activity
     * so the back button does not return to registration.
     */
    private void registerActivate() {
        getCoreManager().acceptTermsAndConditions(true);
        Intent i = new Intent(RegisterActivity.this, MasterActivity.class);
        startActivity(i);
        finish();
    }

    private String getMyPhoneNumber() {
        String s = null;
        try {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager)
                    getSystemService(Context.TELEPHONY_SERVICE);
            s = mTelephonyMgr.getLine1Number().toString();
        } catch (Exception ex) {

        }
        return s;
    }

    /**
     * Obtains a push registration ID on an AsyncTask thread, creating the GoogleCloudMessaging
     * instance once and reusing it. On IOException only a log line is written and
     * gcmRegistrationId keeps its previous value; onPostExecute does nothing.
     */
    private void registerForGCMInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                isValid = false;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    gcmRegistrationId = gcm.register(getResources().getString(R.string.googleProjectId));

                    Log.d(TAG, "registerForGCMInBackground - gcmRegistrationId: " + gcmRegistrationId);
                    msg = "Device registered, registration ID=" + gcmRegistrationId;
                    isValid = true;
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.d(TAG, "Error: " + msg);
                }
                Log.d(TAG, "AsyncTask completed: " + msg);
                return msg;

            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Needs a first digit 0 to 8, any second digit, one letter, then one to eight letters or
     * digits, and more than four characters after trimming. "34ABC123" passes; "34A1" matches the
     * pattern but has four characters and fails; eleven characters is the maximum.
     */
    public Boolean validatePlate(String plate) {
        String platePattern = "[0-8][0-9][a-zA-Z]{1,1}[a-zA-Z0-9]{1,8}";
        if (plate.trim().matches(platePattern) && plate.trim().length() > 4) {
            return true;
        }
        return false;
    }

    public Boolean validateTc(String tcno) {
        String tcPattern = "\\p{Digit}+";
        // The input must be exactly 11 digits, for example "12345678901". Spaces around them are
        // not counted, and the value is sent trimmed.
        if (tcno.trim().matches(tcPattern) && tcno.trim().length() == 11) {
            return true;
        }
        return false;
    }

    public Boolean validateEmail(String email) {
        String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        if (email.trim().matches(emailPattern) && email.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * doInBackground delegates to startRegistrationRequest; the other callbacks run on the UI
     * thread and reset the shared task and dialog state before acting on the result.
     */
    public class RegistrationTask extends AsyncTask<Void, Void, String> {

        RegistrationTask() {

        }

        @Override
        protected String doInBackground(Void... params) {
            return startRegistrationRequest(txtTc, txtPlaka, txtMail);
        }

        @Override
        protected void onPostExecute(final String errorMessage) {
            registrationTask = null;
            waitingDialog.hide();

            // A null result means success and the stored reply goes to finishRegistration; a JSON
            // failure there sends the string resource ID as the extra, while a server error sends
            // the message text itself.
            if (errorMessage == null) {
                inProgress = false;
                try {
                    finishRegistration(userResponse);
                } catch (JSONException e) {
                    Intent i = new Intent(RegisterActivity.this, ErrorActivity.class).putExtra(ErrorActivity.MESSAGE_EXTRA_NAME, R.string.islem_gerceklestirilemiyor);
                    startActivity(i);
                }
            } else {
                Intent i = new Intent(RegisterActivity.this, ErrorActivity.class).putExtra(ErrorActivity.MESSAGE_EXTRA_NAME, errorMessage);
                startActivity(i);
            }
        }

        /**
         * Clears the same state as onPostExecute but opens no error screen.
         */
        @Override
        protected void onCancelled() {
            registrationTask = null;
            waitingDialog.hide();
        }
    }
}
