/*
 * Handles push messages delivered through Google Cloud Messaging. onHandleIntent sorts each
 * message by type and passes its text to sendNotification, which posts a system notification and
 * stores the text. addMessageToShared stores it in a serialized list in shared preferences and
 * broadcasts it locally so an open NotificationActivity can show it. readNotifications reads that
 * same stored list back. The static helpers convert notification lists to and from a string set,
 * with one separator-joined header, body and time per entry.
 */
package pellatec.kaskoandroid.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.utils.Constants;
import pellatec.kaskoandroid.utils.NotificationMessage;
import pellatec.kaskoandroid.views.MasterActivity;
import pellatec.kaskoandroid.views.util.NotificationActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.pig.impl.util.ObjectSerializer;

public class GCMNotificationIntentService extends IntentService {
    /**
     * Fixed id used for every post, so each new notification replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 1907;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * Assigned in sendNotification just before addMessageToShared reads it, so that order must be
     * kept.
     */
    private SharedPreferences mPrefs;

    public static final String TAG = "GCMNotificationSrv";

    public GCMNotificationIntentService() {
        // Name given to the IntentService worker thread.
        super("GcmIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            // Send errors and server-side deletions are also shown to the user, with the raw
            // extras as text.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // The bound evaluates to 1, so the loop runs once and waits the configured delay
                // before posting. An interrupt only cuts the wait short.
                for (int i = 0; i < 3 - 2; i++) {
                    Log.i(TAG, "Working... " + (i + 1) + "/5 @ "
                            + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(getResources().getInteger(R.integer.notificationDelayMiliseconds));
                    } catch (InterruptedException e) {

                    }
                }
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

                // The text shown comes from the "message" extra.
                sendNotification(extras.get("message").toString());
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Reached on every path that does not throw, so the wakeful start is completed even when
        // nothing was posted.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg) {
        Log.d(TAG, "Preparing to send notification...: " + msg);
        mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens MasterActivity with the open-notification extra set to
        // true. FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the
        // same request code instead of making a new one.
        Intent mainIntent = new Intent(this, MasterActivity.class);
        mainIntent.putExtra(NotificationActivity.OPEN_NOTIFICATION_EXTRA_NAME,true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.pushTitle))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        Log.d(TAG, "Notification sent successfully.");

        // The notification is already posted by this point, so a failure while storing is only
        // logged.
        mPrefs = getSharedPreferences("MYDRIVE_AUTOSTART", Context.MODE_PRIVATE);
        try {
            addMessageToShared(msg, getResources().getString(R.string.pushTitle), new Date());
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
    }

    private void addMessageToShared(String message, String header, Date receiveTime) throws Exception {
        SharedPreferences.Editor editor = mPrefs.edit();
        // When nothing is stored yet, the default is a serialized empty list, so the first message
        // starts a new list.
        String notificationsSerialized = mPrefs.getString(Constants.NOTIFICATIONS_KEY, ObjectSerializer.serialize(new ArrayList<NotificationMessage>()));
        ArrayList<NotificationMessage> notifications = (ArrayList<NotificationMessage>) ObjectSerializer.deserialize(notificationsSerialized);

        NotificationMessage newMessage = new NotificationMessage();
        newMessage.setHeader(header);
        newMessage.setBody(message);
        newMessage.setReceiveTime(receiveTime);

        // Inserted at index 0, so the stored list runs newest first.
        notifications.add(0, newMessage);

        editor.putString(Constants.NOTIFICATIONS_KEY, ObjectSerializer.serialize(notifications));
        // commit writes synchronously before the local broadcast goes out.
        editor.commit();

        sendMessage(newMessage);
    }

    private static final String NOTIF_SEPERATOR = "_**_";

    /**
     * Returns null, not an empty set, for a null or empty list. Each entry joins the header, body
     * and formatted receive time with the separator. Because the result is a set, identical
     * entries collapse into one and list order is lost.
     */
    public static Set<String> serializePushMessages(ArrayList<NotificationMessage> notificationList){
        Set<String> serializedSet = null;

        if(notificationList!=null && notificationList.size()!=0){
            serializedSet = new HashSet<String>();
            for(NotificationMessage notMess:notificationList){
                String notStr = notMess.getHeader() + NOTIF_SEPERATOR + notMess.getBody() + NOTIF_SEPERATOR + Constants.DATE_TIME_FORMAT_YYYY_MM_DD_HH_MM_SS.format(notMess.getReceiveTime());
                serializedSet.add(notStr);
            }
        }
        return serializedSet;
    }

    /**
     * Reverses serializePushMessages and returns null for a null or empty set. Entries come back
     * in the set's iteration order. If any entry fails to split or parse, the loop stops and the
     * entries read so far are returned.
     */
    public static ArrayList<NotificationMessage> dserializePushMessages(Set<String> notifSet){
        ArrayList<NotificationMessage> retList = null;
        if(notifSet!=null && notifSet.size()!=0){
            retList = new ArrayList<NotificationMessage>();

            try {
                for(String s:notifSet){
                    // the separator contains regex metacharacters, so it is split literally
                    String[] notifArray = s.split(Pattern.quote(NOTIF_SEPERATOR));
                    NotificationMessage notMessage = new NotificationMessage();
                    notMessage.setHeader(notifArray[0]);
                    notMessage.setBody(notifArray[1]);
                    notMessage.setReceiveTime(Constants.DATE_TIME_FORMAT_YYYY_MM_DD_HH_MM_SS.parse(notifArray[2]));
                    retList.add(notMessage);
                }
            } catch (Exception e) {
                //NOOP
            }
        }
        return retList;
    }

    /**
     * Sends the serialized message with the update event on the app-local broadcast bus; if
     * serialization fails, nothing is sent.
     */
    private void sendMessage(NotificationMessage newMessage) {
        try {
            Intent intent = new Intent(NotificationActivity.NOTIFICATION_ACTIVITY_MAIN_THREAD_UPDAT_EVENT); // event
            intent.putExtra(NotificationActivity.NEW_NOTIFICATION_MESSAGE_DATA_EXTRA_NAME,  ObjectSerializer.serialize(newMessage));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            //NOOP
        }

    }


    /**
     * Reads the list that addMessageToShared stores under the same key, giving an empty list when
     * none is stored. Deserialization errors are thrown to the caller.
     */
    public static ArrayList<NotificationMessage> readNotifications(SharedPreferences preferences) throws Exception {
        String notificationsSerialized = preferences.getString(Constants.NOTIFICATIONS_KEY, ObjectSerializer.serialize(new ArrayList<NotificationMessage>()));
        ArrayList<NotificationMessage> notifications = (ArrayList<NotificationMessage>) ObjectSerializer.deserialize(notificationsSerialized);
        return notifications;
    }
}
