package pellatec.kaskoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bralatix.TestDevice;
import com.bralatix.autostart.AutostartManager;
import com.bralatix.telematics.data.DataAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import pellatec.kaskoandroid.views.MasterActivity;
import pellatec.kaskoandroid.views.menu.ContactActivity;
import pellatec.kaskoandroid.views.menu.FAQActivity;
import pellatec.kaskoandroid.views.menu.SettingsActivity;
import pellatec.kaskoandroid.views.menu.TermsActivity;
import pellatec.kaskoandroid.views.util.ErrorActivity;
import pellatec.kaskoandroid.views.util.NotificationActivity;
import standin.StandInServer;

@RunWith(TestDevice.Runner.class)
public class MenuScreensTest {

    private TestDevice device;
    private StandInServer server;
    private MasterActivity master;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        server = StandInServer.start();
        master = device.next(TestUser.signUp(device), MasterActivity.class);
        device.run(500);
    }

    private <T extends android.app.Activity> T fromMenu(int item, Class<T> screen) {
        master.findViewById(R.id.butMenu).performClick();
        master.findViewById(item).performClick();
        return device.next(master, screen);
    }

    @Test
    public void settingsAreSavedShownAgainAndReadByAutostart() {
        SettingsActivity settings = fromMenu(R.id.btnMenuSettings, SettingsActivity.class);
        assertEquals(DataAgent.getSubscriptionId(), ((TextView) settings.findViewById(R.id.txtSubId)).getText().toString());
        ((Switch) settings.findViewById(R.id.checkboxAutoStart)).setChecked(true);
        ((Switch) settings.findViewById(R.id.checkboxWifiOnly)).setChecked(true);
        ((SeekBar) settings.findViewById(R.id.seekBattery)).setProgress(37);
        // A seek progress of 37 appears as 30 on the label, in the bar when the screen opens
        // again, and in AutostartManager.
        assertTrue(((TextView) settings.findViewById(R.id.txtSeekBar)).getText().toString().contains("%30 "));
        settings.findViewById(R.id.btnSettingsOk).performClick();
        // OK finishes the screen. The second opening then reads the saved values back.
        assertTrue(settings.isFinishing());

        settings = fromMenu(R.id.btnMenuSettings, SettingsActivity.class);
        assertTrue(((Switch) settings.findViewById(R.id.checkboxAutoStart)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.checkboxWifiOnly)).isChecked());
        assertEquals(30, ((SeekBar) settings.findViewById(R.id.seekBattery)).getProgress());
        assertTrue(AutostartManager.getInstance(master).isEnabled());
        assertEquals(30, AutostartManager.getInstance(master).getBatteryThreshold());
    }

    @Test
    public void termsAndQuestionsShowTheirPagesAndClose() {
        TermsActivity terms = fromMenu(R.id.btnMenuTerms, TermsActivity.class);
        assertEquals("file:///android_asset/terms.html", shadowOf((WebView) terms.findViewById(R.id.webTermsDisplay)).getLastLoadedUrl());
        terms.findViewById(R.id.btnTermsOk).performClick();
        assertTrue(terms.isFinishing());
        FAQActivity faq = fromMenu(R.id.btnMenuFAQ, FAQActivity.class);
        assertEquals("file:///android_asset/faq/faq.html", shadowOf((WebView) faq.findViewById(R.id.webFaqDisplay)).getLastLoadedUrl());
        faq.findViewById(R.id.btnBackFaq).performClick();
        assertTrue(faq.isFinishing());
    }

    @Test
    public void feedbackReachesTheMiddlewareAndAnEmptyOneIsNotSent() throws Exception {
        final StandInServer.Device registered = server.deviceBySubscription(DataAgent.getSubscriptionId());
        final ContactActivity contact = fromMenu(R.id.btnMenuContact, ContactActivity.class);
        contact.findViewById(R.id.btnSendFeedback).performClick();
        device.run(500);
        // Sending with an empty field must leave the server's list empty.
        assertTrue(registered.feedbacks.isEmpty());

        final EditText text = (EditText) contact.findViewById(R.id.txtFeedback);
        text.setText("Uygulama çok iyi");
        // The counter measures against a 300-character limit. "Uygulama çok iyi" has 16
        // characters, with ç counted as one.
        assertEquals("16 / 300", ((TextView) contact.findViewById(R.id.txtCharCount)).getText().toString());
        contact.findViewById(R.id.btnSendFeedback).performClick();
        // The field being cleared marks the send as finished.
        device.until(() -> text.getText().length() == 0);
        assertEquals("Uygulama çok iyi", registered.feedbacks.get(0));
        assertEquals(contact.getString(R.string.geri_bildirim_basarili), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        StandInServer.stop();
        try {
            text.setText("Tekrar");
            contact.findViewById(R.id.btnSendFeedback).performClick();
            // The test waits for any started activity, which is then checked to be the error
            // screen with the generic failure message.
            device.until(() -> shadowOf(contact).peekNextStartedActivity() != null);
        } finally {
            StandInServer.start();
        }
        ErrorActivity error = device.next(contact, ErrorActivity.class);
        assertEquals(contact.getString(R.string.islem_gerceklestirilemiyor), ((TextView) error.findViewById(R.id.txtMsg)).getText().toString());
        // Try again only closes the error screen.
        error.findViewById(R.id.btnTryAgainError).performClick();
        assertTrue(error.isFinishing());
    }

    @Test
    public void callMarketAndWebsiteIntentsAreStarted() {
        ContactActivity contact = fromMenu(R.id.btnMenuContact, ContactActivity.class);
        // Call is clicked before send on an empty form, so the first intent taken from the
        // shadow's queue is the call.
        contact.findViewById(R.id.btnCallPellatec).performClick();
        contact.findViewById(R.id.btnSendFeedback).performClick();
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number comes from the app's string resource, prefixed with the tel: scheme.
        assertEquals(Uri.parse("tel:" + contact.getString(R.string.pellatec_call_number)), call.getData());

        master.findViewById(R.id.btnMenuFeedBack).performClick();
        // The market link names the app's own package.
        assertEquals(Uri.parse("market://details?id=pellatec.kaskoandroid"), shadowOf(master).getNextStartedActivity().getData());
        master.findViewById(R.id.btnWebsite).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(master).getNextStartedActivity().getAction());
    }

    @Test
    public void pushMessageIsNotifiedCountedAndListed() throws Exception {
        final TextView badge = (TextView) master.findViewById(R.id.txtNotificationCount);
        assertEquals("0", badge.getText().toString());
        // A broadcast shaped like a GCM delivery to this package, carrying the text in the
        // "message" extra, stands for a push.
        master.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("pellatec.kaskoandroid")
                .putExtra("message", "Poliçeniz yenilendi"));
        // The badge counts received messages and goes from 0 to 1.
        device.until(() -> badge.getText().toString().equals("1"));

        NotificationManager notifications = (NotificationManager) master.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(master.getString(R.string.pushTitle), shadowOf(notification).getContentTitle().toString());
        assertEquals("Poliçeniz yenilendi", shadowOf(notification).getContentText().toString());

        notification.contentIntent.send();
        // Sending the notification's PendingIntent records the started activity on the application
        // shadow, not on master.
        Intent opened = shadowOf(master.getApplication()).getNextStartedActivity();
        // A new MasterActivity built with that intent forwards to NotificationActivity, which
        // lists the stored message.
        MasterActivity fromNotification = org.robolectric.Robolectric.buildActivity(MasterActivity.class, opened).setup().get();
        NotificationActivity list = device.next(fromNotification, NotificationActivity.class);
        ListView messages = (ListView) list.findViewById(R.id.lstNotification);
        shadowOf(messages).populateItems();
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals("Poliçeniz yenilendi", ((TextView) messages.getChildAt(0).findViewById(R.id.notificationText)).getText().toString());
    }

    @Test
    public void crashIsReportedToTheMiddlewareThenHandedToThePlatform() {
        RuntimeException crash = new IllegalStateException("Beklenmeyen durum");
        // Calling the installed default handler directly plays an uncaught crash on this thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The newest report must be the one just sent, prefixed with the subscription id and a
        // colon.
        String report = server.errorReports.get(server.errorReports.size() - 1);
        assertTrue(report.startsWith(DataAgent.getSubscriptionId() + ": "));
        assertTrue(report.contains("Beklenmeyen durum"));
        // The same exception object reaches TestDevice.lastUncaught, so the handler passes it on
        // after reporting.
        assertSame(crash, TestDevice.lastUncaught);
    }
}
