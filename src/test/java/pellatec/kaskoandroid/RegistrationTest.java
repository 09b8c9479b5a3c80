package pellatec.kaskoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.bralatix.TestDevice;
import com.bralatix.telematics.data.DataAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import pellatec.kaskoandroid.views.MasterActivity;
import pellatec.kaskoandroid.views.benefit.Benefit;
import pellatec.kaskoandroid.views.initial.RegisterActivity;
import pellatec.kaskoandroid.views.initial.SplashActivity;
import pellatec.kaskoandroid.views.util.ErrorActivity;
import standin.StandInServer;

@RunWith(TestDevice.Runner.class)
public class RegistrationTest {

    private TestDevice device;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        server = StandInServer.start();
    }

    private RegisterActivity registerForm() throws Exception {
        // setUp signs no one up, so the splash finishes and starts Benefit, whose register button
        // leads to the form.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        device.until(() -> splash.isFinishing());
        Benefit benefit = device.next(splash, Benefit.class);
        benefit.findViewById(R.id.btnRegister).performClick();
        benefit.findViewById(R.id.btnRegister).performClick();
        return device.next(benefit, RegisterActivity.class);
    }

    @Test
    public void newUserIsLedThroughOnboardingAndSignupToTheMainScreen() throws Exception {
        RegisterActivity form = TestUser.signUp(device, registerForm());

        StandInServer.Device registered = server.deviceBySubscription(DataAgent.getSubscriptionId());
        assertEquals(registered.token, DataAgent.getActivatedAuthKey());
        // The token the server received is compared with the one a registration call returns for
        // the app's project id.
        assertEquals(GoogleCloudMessaging.getInstance(form).register(form.getString(R.string.googleProjectId)), registered.pushToken);
        // The signup sends one SMS whose text is "Kaskopilot " followed by the subscription id.
        assertEquals("Kaskopilot " + registered.subscriptionId,
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        device.next(form, MasterActivity.class);
    }

    @Test
    public void emptyOrMalformedFieldsKeepTheUserOnTheForm() throws Exception {
        RegisterActivity form = registerForm();
        // A one-character plate, a four-digit national id and a mail without @ each raise their
        // own error marker.
        TestUser.fill(form, "3", "1234", "not-an-address");
        assertEquals(View.VISIBLE, form.findViewById(R.id.errorPlate).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.errorTC).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.errorMail).getVisibility());
        TestUser.fill(form, "34ABC123", TestUser.NATIONAL_ID, "");
        assertEquals(View.VISIBLE, form.findViewById(R.id.errorMail).getVisibility());
        // A corrected plate hides its marker as INVISIBLE, not GONE, so the layout keeps its
        // space.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.errorPlate).getVisibility());

        TestUser.send(device, form);
        // A signup that goes through shows the waiting dialog at once.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signupThatTheMiddlewareRefusesOpensTheErrorScreen() throws Exception {
        RegisterActivity form = registerForm();
        TestUser.fill(form, "34ABC123", "12345678901", UUID.randomUUID() + "@example.com");
        TestUser.send(device, form);
        device.until(() -> shadowOf(form).peekNextStartedActivity() != null);

        ErrorActivity error = device.next(form, ErrorActivity.class);
        assertEquals("Geçersiz T.C. kimlik numarası", ((TextView) error.findViewById(R.id.txtMsg)).getText().toString());
        // A refused signup leaves no subscription id stored.
        assertTrue(DataAgent.getSubscriptionId().isEmpty());
    }
}
