package pellatec.kaskoandroid;

import android.widget.EditText;

import com.bralatix.TestDevice;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import pellatec.kaskoandroid.views.initial.RegisterActivity;

/**
 * A driver who signs up through the app's form against the stand-in.
 */
public final class TestUser {

    /** Its check digits hold: the tenth is (2 * 7 - 0) mod 10, the eleventh the sum mod 10. */
    public static final String NATIONAL_ID = "10000000146";

    public static void fill(RegisterActivity form, String plate, String nationalId, String email) {
        ((EditText) form.findViewById(R.id.txtPlaka)).setText(plate);
        ((EditText) form.findViewById(R.id.txtTc)).setText(nationalId);
        ((EditText) form.findViewById(R.id.txtMail)).setText(email);
    }

    /** Ticks the terms and presses OK, past the form's guard against a double click. */
    public static void send(TestDevice device, RegisterActivity form) {
        form.findViewById(R.id.checkImage).performClick();
        device.run(1500);
        form.findViewById(R.id.btnRegisterOk).performClick();
    }

    /** Signs up with a new e-mail and confirms the SMS dialog; the form then opens MasterActivity. */
    public static RegisterActivity signUp(TestDevice device, RegisterActivity form) throws Exception {
        fill(form, "34ABC123", NATIONAL_ID, UUID.randomUUID() + "@example.com");
        send(device, form);
        device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnSmsModal) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSmsModal).performClick();
        return form;
    }

    public static RegisterActivity signUp(TestDevice device) throws Exception {
        return signUp(device, Robolectric.buildActivity(RegisterActivity.class).setup().get());
    }
}
