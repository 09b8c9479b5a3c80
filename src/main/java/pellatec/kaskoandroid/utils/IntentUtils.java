package pellatec.kaskoandroid.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

/**
 * Intents and dialogs that several screens share.
 */
public class IntentUtils {

    /**
     * Opens the app's page in the market app.
     */
    public static Intent createMarketIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    /**
     * A spinner with the message that the user can't dismiss; the caller shows it.
     */
    public static ProgressDialog showWaitingDialog(String message, Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    public static void sendSms(String number, String text, Context context) {
        SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
    }
}
