/*
 * Contact screen with a write tab and a call tab that share one action button; the isCall flag,
 * set by the tab buttons, decides what that button does. On the write tab, sendFeedback runs a
 * single SendFeedbackTask at a time behind a progress dialog, posting the typed text as JSON to
 * the feedback URL for the current subscription. The task returns null on success, or a message
 * that onPostExecute shows through ErrorActivity. Either onPostExecute or onCancelled clears
 * feedbackTask so another send can start. On the call tab, the same button dials a fixed number.
 */
package pellatec.kaskoandroid.views.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralatix.telematics.data.DataAgent;
import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;

import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.base.MyDriveActivity;
import pellatec.kaskoandroid.utils.CoreErrorHelper;
import pellatec.kaskoandroid.utils.HttpClient;
import pellatec.kaskoandroid.utils.IntentUtils;
import pellatec.kaskoandroid.utils.MiddlewareUtil;
import pellatec.kaskoandroid.views.util.ErrorActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends MyDriveActivity {

    /**
     * Only one container is visible at a time. The call container starts hidden, so the screen
     * opens on the write tab.
     */
    private RelativeLayout containerCall;
    private RelativeLayout containerWrite;

    private EditText txtFeedback;
    private ProgressDialog waitingDialog;

    /**
     * false means the write tab, true the call tab; read by the action button's listener.
     */
    private boolean isCall = false;

    private static final String TAG = "ContactActivity";

    /**
     * Non-null while a send is running; sendFeedback ignores further clicks until onPostExecute or
     * onCancelled sets it back to null.
     */
    private SendFeedbackTask feedbackTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact);
        // Frutiger typefaces
        TypefaceCollection frutigerFace = new TypefaceCollection.Builder()
                .set(Typeface.NORMAL, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf"))
                .set(Typeface.BOLD, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Bold.ttf"))
                .create();
        // init sets the library's shared collection, then typeface(this) applies it to this
        // activity's view tree, so the order matters.
        TypefaceHelper.init(frutigerFace);
        TypefaceHelper.typeface(this);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        containerCall = (RelativeLayout) findViewById(R.id.containerCall);
        containerWrite = (RelativeLayout) findViewById(R.id.containerWrite);
        containerCall.setVisibility(View.INVISIBLE);
        final Button btnCallPellatec = (Button) findViewById(R.id.btnCallPellatec);
        final Button btnWritePellatec = (Button) findViewById(R.id.btnWritePellatec);
        final Button btnSendFeedback = (Button) findViewById(R.id.btnSendFeedback);
        txtFeedback = (EditText) findViewById(R.id.txtFeedback);
        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button sends or calls depending on the last tab pressed.
                if (!isCall) {
                    sendFeedback(txtFeedback);
                } else {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getResources().getString(R.string.pellatec_call_number)));
                    startActivity(intent);
                }
            }
        });
        btnWritePellatec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerCall.setVisibility(View.INVISIBLE);
                containerWrite.setVisibility(View.VISIBLE);
                // Each tab handler sets the full look of both tabs and the action button, so the
                // tabs can be pressed in any order and repeatedly.
                btnSendFeedback.setText("Gönder");
                btnWritePellatec.setBackground(getResources().getDrawable(R.drawable.tab_white));
                btnCallPellatec.setBackground(getResources().getDrawable(R.drawable.tab_green));
                btnWritePellatec.setTextColor(Color.parseColor("#0d6142"));
                btnCallPellatec.setTextColor(Color.parseColor("#ffffff"));
                btnWritePellatec.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_write_green, 0, 0, 0);
                btnCallPellatec.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_call, 0, 0, 0);
                btnSendFeedback.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_write, 0, 0, 0);
                isCall = false;
            }
        });
        btnCallPellatec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerCall.setVisibility(View.VISIBLE);
                containerWrite.setVisibility(View.INVISIBLE);
                btnSendFeedback.setText("Ara");
                btnWritePellatec.setBackground(getResources().getDrawable(R.drawable.tab_green));
                btnCallPellatec.setBackground(getResources().getDrawable(R.drawable.tab_white));
                btnWritePellatec.setTextColor(Color.parseColor("#ffffff"));
                btnCallPellatec.setTextColor(Color.parseColor("#0d6142"));
                btnWritePellatec.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_write, 0, 0, 0);
                btnCallPellatec.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_call_green, 0, 0, 0);
                btnSendFeedback.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_call, 0, 0, 0);
                isCall = true;
            }
        });
        ImageView backButton = (ImageView) findViewById(R.id.btnBackContacts);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final TextView txtCharCount = (TextView) findViewById(R.id.txtCharCount);

        TextWatcher mTextEditorWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length over 300; for example, 42 characters gives "42 / 300".
                // The count is for display only in this code.
                txtCharCount.setText(String.valueOf(s.length()) + " / 300");
            }
            public void afterTextChanged(Editable s) { }
        };
        txtFeedback.addTextChangedListener(mTextEditorWatcher);
    }

    /**
     * Empty or null text does nothing. The waiting dialog is created on the first send and reused
     * for later ones.
     */
    private void sendFeedback(TextView txtFeedback) {
        if (txtFeedback.getText() != null && txtFeedback.getText().length() != 0) {
            if (feedbackTask == null) {
                if (waitingDialog == null)
                    waitingDialog = IntentUtils.showWaitingDialog("Geri bildiriminiz gönderiliyor", this);
                waitingDialog.show();
                feedbackTask = new SendFeedbackTask();
                feedbackTask.execute((Void) null);
            }
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public void clearText() {
        txtFeedback.setText("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is only hidden after each send and kept for reuse, so it is dismissed here
        // when the screen goes away.
        if (waitingDialog != null)
            waitingDialog.dismiss();
    }

    /**
     * Result convention: null means the feedback was accepted; any non-null string is a
     * user-facing error message.
     */
    public class SendFeedbackTask extends AsyncTask<Void, Void, String> {

        SendFeedbackTask() {
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject jsonObjSend = new JSONObject();
            JSONObject userResponse = null;
            String errorMessage;

            try {
                jsonObjSend.put("text", txtFeedback.getText());
                Log.i(TAG, jsonObjSend.toString());

                ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                if (CoreErrorHelper.internetAvailable(conMgr)) {
                    userResponse = HttpClient.post(MiddlewareUtil.getFeedbackUrl() + DataAgent.getSubscriptionId(), jsonObjSend);
                    // A null response maps to the generic failure message. Otherwise errorMessage
                    // is the response's errorMessage field, and getString throws JSONException if
                    // that field is absent.
                    errorMessage = userResponse != null ? userResponse.getString("errorMessage").toString() : getResources().getString(R.string.islem_gerceklestirilemiyor);
                } else {
                    return getResources().getString(R.string.internete_erisilemiyor);
                }

                // Success is signalled by errorMessage equal to the text "null", which org.json's
                // getString returns for a JSON null value. Any other text counts as failure.
                if (!"null".equals(errorMessage)) {
                    return getResources().getString(R.string.islem_gerceklestirilemiyor);
                } else {
                    // showOKDialog is called here from the background thread; the task then falls
                    // through to return null.
                    showOKDialog(getResources().getString(R.string.geri_bildirim_basarili));
                }
            } catch (JSONException e) {
                // A malformed or incomplete response is logged when one exists and reported as the
                // generic failure.
                if (userResponse != null)
                    Log.e(TAG, userResponse.toString());
                return getResources().getString(R.string.islem_gerceklestirilemiyor);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String errorMessage) {
            // Clearing feedbackTask re-enables sendFeedback. hide keeps the dialog instance for
            // the next send instead of dismissing it.
            feedbackTask = null;
            waitingDialog.hide();
            // On success the text box is cleared; on failure ErrorActivity opens and the typed
            // text stays for another try.
            if (errorMessage == null) {
                clearText();
            } else {
                Intent i = new Intent(ContactActivity.this, ErrorActivity.class).putExtra(ErrorActivity.MESSAGE_EXTRA_NAME, errorMessage);
                startActivity(i);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation skips onPostExecute, so the same reset is repeated here.
            feedbackTask = null;
            waitingDialog.hide();
        }
    }
}
