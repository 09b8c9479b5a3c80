/*
 * Shows the stored push notifications as a full-screen list with a count badge. onCreate loads the
 * saved messages from the MYDRIVE_AUTOSTART shared preferences into notificationMessages. The
 * inner adapter reads that same field for its row count and each row's text. The bell icon and the
 * close icon both finish the activity. If loading fails, the error is printed and no adapter is
 * attached, so the list stays empty.
 */
package pellatec.kaskoandroid.views.util;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;

import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.service.GCMNotificationIntentService;
import pellatec.kaskoandroid.utils.C;
import pellatec.kaskoandroid.utils.Constants;
import pellatec.kaskoandroid.utils.NotificationMessage;

import java.util.ArrayList;
import java.util.Date;

public class NotificationActivity extends Activity {

    public static final String NEW_NOTIFICATION_EXTRA_NAME = "newNotification";
    public static final String NEW_NOTIFICATION_MESSAGE_DATA_EXTRA_NAME = "newNotificationMessage";
    public static final String OPEN_NOTIFICATION_EXTRA_NAME = "openNotification";
    public static final String NOTIFICATION_ACTIVITY_MAIN_THREAD_UPDAT_EVENT = "notif-event-name";

    private ArrayList<NotificationMessage> notificationMessages;
    private ListView lstNotification;
    private NotificationAdapter notificationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        TypefaceCollection frutigerFace = new TypefaceCollection.Builder()
                .set(Typeface.NORMAL, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf"))
                .set(Typeface.BOLD, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Bold.ttf"))
                .create();

        TypefaceHelper.init(frutigerFace);
        TypefaceHelper.typeface(this);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills the point with the display's width and height in pixels.
        display.getSize(size);

        RelativeLayout bgNotificationScreen = (RelativeLayout) findViewById(R.id.bgNotificationScreen);
        // Setting the layout params directly works here because the first layout pass has not run
        // yet, so no extra request is needed.
        bgNotificationScreen.getLayoutParams().width = size.x;
        bgNotificationScreen.getLayoutParams().height = size.y;

        ImageView btnCloseNotification = (ImageView) findViewById(R.id.imgNotificationInBell);
        btnCloseNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView imgNotificationClose = (ImageView) findViewById(R.id.imgNotificationClose);
        imgNotificationClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final TextView txtNotificationCount = (TextView) findViewById(R.id.txtNotificationCountOnActivity);

        try {
            // notificationMessages must be assigned before setAdapter, because the adapter reads
            // it at once for getCount.
            notificationMessages = GCMNotificationIntentService.readNotifications(getSharedPreferences("MYDRIVE_AUTOSTART", MODE_PRIVATE));
            notificationAdapter = new NotificationAdapter();
            lstNotification = (ListView) findViewById(R.id.lstNotification);
            lstNotification.setAdapter(notificationAdapter);
            txtNotificationCount.setText(String.valueOf(notificationMessages.size()));

            // A single-digit count such as 9 is shown at 15sp; a count of 10 or more keeps the
            // size from the layout.
            if(notificationMessages.size()<10)
            {
                txtNotificationCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Backed directly by the outer notificationMessages list, so the rows follow whatever that
     * field holds when the list asks for them.
     */
    private class NotificationAdapter extends BaseAdapter {
        public static final String TAG = "NotificationAdapter";

        public NotificationAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return notificationMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return notificationMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable if the list changes.
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when the ListView has no recycled row to hand over.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(NotificationActivity.this);
                convertView = inflater.inflate(R.layout.notification_bar_layout, parent, false);
            }

            // The cast requires notification_bar_layout to have a NotificationLayout as its root
            // view.
            NotificationLayout notificationLayout = (NotificationLayout) convertView;
            TextView notificationText = (TextView) convertView.findViewById(R.id.notificationText);
            TextView notificationTime = (TextView) convertView.findViewById(R.id.notificationTime);

            NotificationMessage notifyMessage = notificationMessages.get(position);

            Date notifyDate = new Date(notifyMessage.getReceiveTime()
                    .getTime());

            // Shows the date and the time joined by one space, each formatted with the shared
            // format from Constants.
            notificationTime.setText(Constants.DATE_TIME_FORMAT_YYYY_MM_DD.format(notifyDate)+" "+Constants.DATE_TIME_FORMAT_HH_MM.format(notifyDate));
            notificationTime.setTypeface(C.TYPEFACE.FrutigerRoman(notificationText.getContext()));

            notificationText.setText(notifyMessage.getBody());
            notificationText.setTypeface(C.TYPEFACE.FrutigerRoman(notificationText.getContext()));
            // The tag keeps the row's current position, which is refreshed whenever a recycled
            // view is rebound.
            convertView.setTag(position);

            return notificationLayout;
        }

    }
}
