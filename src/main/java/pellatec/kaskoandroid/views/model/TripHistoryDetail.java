/*
 * Shows one trip's details as a list: a summary panel, an info box with advice text, a header or
 * no-events panel, then one row per event message. The summary arrives as an Intent extra, or from
 * saved state. refreshView keeps it current; it runs on create, on resume and whenever the
 * trip-manager listener helper notifies this activity. It copies data from the SDK's selected trip
 * only when that trip's start time matches. Once a map route has been fetched,
 * tripDetailsDownloaded is set, which enables opening the map and showing the advice text.
 */
package pellatec.kaskoandroid.views.model;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralatix.drivekit.Trip;
import com.bralatix.sdk.TripManager;
import com.bralatix.sdk.TripSummaryItem;

import pellatec.kaskoandroid.MyDriveApplication;
import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.base.MyDriveActivity;
import pellatec.kaskoandroid.utils.Constants;
import pellatec.kaskoandroid.utils.MyDriveLogger;
import pellatec.kaskoandroid.views.trip.ProfileInfoBox;
import pellatec.kaskoandroid.views.trip.TripEventLayout;
import pellatec.kaskoandroid.views.trip.TripNoEventsPanel;
import pellatec.kaskoandroid.views.trip.TripSummaryPanel;
import pellatec.kaskoandroid.views.util.MapsActivity;

import java.util.Date;
import java.util.HashMap;

public class TripHistoryDetail extends MyDriveActivity {

    public static final String FRAGMENT_TAG = "TripDetailActivity";

    private ListView listView;

    private TripDetailAdapter tripDetailAdapter;

    /**
     * Model behind every row; while it is null the adapter reports zero rows and refreshView does
     * nothing.
     */
    private MyDriveTripSummary myDriveTripSummary;

    /**
     * Set only when the trip manager reports a map route. It gates openMapActivity and the advice
     * text, is reset on each create, and is not saved with instance state.
     */
    private boolean tripDetailsDownloaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detail);
        tripDetailsDownloaded = false;

        // The Intent extra takes precedence; the saved copy is read only when the extra is
        // missing.
        myDriveTripSummary = getIntent().getExtras().getParcelable("tripSummaryObj");
        if (myDriveTripSummary == null
                && savedInstanceState != null) {
            if (savedInstanceState.containsKey("DRIVE_SAVE_TRIP_SUMMARY_STATE_KEY")) {
                myDriveTripSummary = savedInstanceState.getParcelable("DRIVE_SAVE_TRIP_SUMMARY_STATE_KEY");
            }
        }

        listView = (ListView) findViewById(R.id.listView_tripDetailList);

        // Created before the first refreshView so that the notifyDataSetChanged call there has an
        // adapter to update.
        tripDetailAdapter = new TripDetailAdapter();
        listView.setAdapter(tripDetailAdapter);


        ImageView backButton = (ImageView) findViewById(R.id.btnBackTripDetails);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripHistoryDetail.this.finish();
            }
        });

        refreshView();

        // Applies the custom fonts to the whole window's view tree once the layout is set.
        final ViewGroup vg = (ViewGroup) this.getWindow().getDecorView();
        Constants.initCustomFonts(vg);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a non-null summary is saved, which is why onCreate checks containsKey before
        // reading it back.
        if (myDriveTripSummary != null) {
            savedInstanceState.putParcelable("DRIVE_SAVE_TRIP_SUMMARY_STATE_KEY", myDriveTripSummary);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering again in onResume limits notifyCallBack to the time
        // the activity is in the foreground.
        getApp().getSDKTripManagerListenerHelper().removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getSDKTripManagerListenerHelper().addObserver(this);
        // Refreshes on every resume, since SDK data may have changed while the activity was
        // paused.
        refreshView();
    }

    @Override
    public synchronized void notifyCallBack() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });
    }

    /**
     * Pulls data from the SDK trip manager into the summary only when the manager's selected trip
     * has the same start time; otherwise the summary keeps its current values and the list is just
     * redrawn.
     */
    private void refreshView() {

        if (this != null) {

            MyDriveApplication application = MyDriveApplication.getApp(this);
            TripManager tripManager = application.getTelematicsCore().getTripManager();
            if (myDriveTripSummary != null) {

                TripSummaryItem tripSummaryItem = tripManager.getSelectedTrip();
                if (myDriveTripSummary.matches(tripSummaryItem)) {

                    myDriveTripSummary.populateFrom(tripSummaryItem);

                    // The route can be absent on one refresh and present on a later one. Each
                    // refresh checks again, and once the route is there it is stored and the
                    // details are marked downloaded.
                    if (tripManager.isMapRouteAvailable()) {

                        myDriveTripSummary.setPolyLineOptions(tripManager.getMapRoute());

                        tripDetailsDownloaded = true;
                    }
                    int numberOfMessages = tripManager
                            .getNumberOfEventMessages();

                    // Existing messages are replaced only when the manager reports some. With
                    // zero, the messages already held, for example those from the Intent, are
                    // kept.
                    if (numberOfMessages > 0) {

                        // Clearing first keeps repeated refreshes from appending the same messages
                        // again.
                        myDriveTripSummary.clearEventMessages();

                        for (int i = 0; i < numberOfMessages; ++i) {
                            // An index the manager rejects is skipped, so the list can end up
                            // shorter than numberOfMessages.
                            try {
                                Trip.Message eventMessage = tripManager
                                        .getEventMessage(i);
                                myDriveTripSummary.addEventMessage(eventMessage);
                            } catch (IndexOutOfBoundsException e) {
                            }
                        }
                    }
                }


                if (tripDetailAdapter != null) {
                    tripDetailAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    private void onSummaryPanelClick(View view) {

    }

    private void onNotARealTripClick(View view) {

    }

    private void onMessageEventClick(View view) {

    }

    /**
     * Passes the summary and, for an event, its point as latitude, an underscore, then longitude:
     * 41.0 and 29.0 become "41.0_29.0". A null event sends a null point. Until the route is
     * downloaded, a warning dialog is shown instead.
     */
    public void openMapActivity(Trip.Message eventMessage) {
        String points = null;
        if (eventMessage != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Double.toString(eventMessage.getLatitude()));
            stringBuilder.append("_");
            stringBuilder.append(Double.toString(eventMessage.getLongitude()));
            points = stringBuilder.toString();
        }
        if (tripDetailsDownloaded) {
            Intent mapIntent = new Intent(this, MapsActivity.class)
                    .putExtra(MapsActivity.TRIP_SUMMARY_EXTRA_NAME, myDriveTripSummary)
                    .putExtra(MapsActivity.EVENT_ZOOM_POINT_EXTRA_NAME, points);
            startActivity(mapIntent);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Uyarı")
                    .setMessage("Seyahat bilgileri yükleniyor. Lütfen birazdan tekrar deneyiniz.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }

    }

    /**
     * Returns the string used to identify the trip detail activity
     */
    @Override
    protected String getTag() {
        return FRAGMENT_TAG;
    }

    /**
     * getter/setters.
     */
    public MyDriveTripSummary getTripSummary() {
        return myDriveTripSummary;
    }

    public void setTripSummary(MyDriveTripSummary myDriveTripSummary) {
        this.myDriveTripSummary = myDriveTripSummary;
    }


    /**
     * Rows 0 to 2 are fixed panels and rows from 3 onward are event messages. Each row reads the
     * activity's current summary each time it is drawn.
     */
    private class TripDetailAdapter extends BaseAdapter {

        private static final String TAG = "TripDetailAdapter";

        private int getNumberOfMessages() {
            return myDriveTripSummary.getEventMessageCount();
        }

        private Trip.Message getMessageAtIndex(int i) {
            return myDriveTripSummary.getEventMessageAtIndex(i);
        }

        @Override
        public int getCount() {

            // Three fixed rows plus one per message, so 4 messages give 7 rows. No messages still
            // gives 3 rows, and no summary gives an empty list.
            return myDriveTripSummary == null
                    ? 0
                    : getNumberOfMessages() <= 0
                    ? 3
                    : getNumberOfMessages() + 3;
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View retView = null;
            // Clears any listener and tag left on a recycled view; of all the row types, only
            // event rows reuse it.
            if (convertView != null) {
                convertView.setOnClickListener(null);
                convertView.setTag(null);
            }
            TripEventLayout tripEventLayout = null;
            switch (position) {

                // Summary row: a new panel is inflated each time, with its right-hand indicator
                // hidden and the trip index stored as its tag.
                case 0:
                    TripSummaryPanel tripSummaryPanel = (TripSummaryPanel) LayoutInflater.from(TripHistoryDetail.this)
                            .inflate(R.layout.trip_summary_panel, parent, false);
                    tripSummaryPanel.initialise(myDriveTripSummary);

                    retView = tripSummaryPanel;
                    ImageView imgRightIndicator = (ImageView) retView.findViewById(R.id.imgRightIndicator);
                    imgRightIndicator.setVisibility(View.INVISIBLE);
                    retView.setTag(Integer.valueOf(myDriveTripSummary.getTripIndex()));
                    retView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            onSummaryPanelClick(view);
                        }
                    });

                    break;

                // Info box row: the map button opens the map with no zoom point. The advice text
                // needs the downloaded details; until then a fixed loading text is shown.
                case 1:

                    ProfileInfoBox profileInfoBox = (ProfileInfoBox) LayoutInflater.from(TripHistoryDetail.this)
                            .inflate(R.layout.profile_infobox, parent, false);
                    profileInfoBox.initialise();

                    profileInfoBox.showMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMapActivity(null);
                        }
                    });
                    if (tripDetailsDownloaded) {
                        int profileAdviceResourceId = getResourceForInfoPanelText();
                        // -1 means no advice matched the score, so the box keeps its inflated text
                        // and the miss is logged.
                        if (profileAdviceResourceId != -1) {
                            profileInfoBox.setText(getString(profileAdviceResourceId));
                        } else {
                            MyDriveLogger.Log("e", TAG, "getView", TripHistoryDetail.this, "No resource returned for trip");
                        }
                    } else {
                        profileInfoBox.setText("Seyahat bilgileri yükleniyor.");
                    }
                    retView = profileInfoBox;
                    break;
                case 2:

                    // With no messages, a score below 3 (for example 2.5) selects the low-score
                    // layout, otherwise the no-events panel. With messages, this row is the header
                    // above the event rows.
                    if (getNumberOfMessages() <= 0) {

                        if (myDriveTripSummary.getScore()<3) {
                            RelativeLayout rl =
                                    (RelativeLayout) LayoutInflater.from(TripHistoryDetail.this)
                                            .inflate(R.layout.trip_no_events_low_score, parent, false);
                            Constants.initCustomFonts((ViewGroup) rl);
                            retView = rl;
                            break;
                        }

                        TripNoEventsPanel tripNoEventsPanel = (TripNoEventsPanel) LayoutInflater.from(TripHistoryDetail.this)
                                .inflate(R.layout.trip_no_events_panel, parent, false);

                        Constants.initCustomFonts((ViewGroup) tripNoEventsPanel);
                        retView = tripNoEventsPanel;
                        break;

                    } else {

                        RelativeLayout rl = (RelativeLayout) LayoutInflater.from(TripHistoryDetail.this)
                                .inflate(R.layout.trip_event_header_layout, parent, false);
                        Constants.initCustomFonts((ViewGroup) rl);
                        retView = rl;

                    }

                    break;

                default:
                    // Event rows reuse convertView only when it is already a TripEventLayout,
                    // because the fixed rows inflate other layouts. Position 3 shows message 0,
                    // position 4 message 1, and so on.
                    if (convertView instanceof TripEventLayout) {

                        tripEventLayout = (TripEventLayout) convertView;
                        Constants.initCustomFonts((ViewGroup) tripEventLayout);

                    } else {

                        tripEventLayout = (TripEventLayout) LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.trip_event_layout, parent, false);
                        Constants.initCustomFonts((ViewGroup) tripEventLayout);
                    }

                    // the first three rows are the summary, info box and header
                    final Trip.Message eventMessage = getMessageAtIndex(position - 3);


                    TextView eventTimeTextView = (TextView) tripEventLayout
                            .findViewById(R.id.driveSaveTextView_eventTime);
                    TextView eventTypeTextView = (TextView) tripEventLayout
                            .findViewById(R.id.driveSaveTextView_eventType);

                    ImageView eventTypeIV = (ImageView) tripEventLayout.findViewById(R.id.driveEventIcon);

                    // The listener captures this row's message, so the map zooms to that event's
                    // point.
                    tripEventLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            openMapActivity(eventMessage);
                        }
                    });

                    Date tripEventDate = new Date(eventMessage.getTimeMillis());
                    eventTimeTextView.setText(Constants.DATE_TIME_FORMAT_HH_MM.format(tripEventDate));

                    Trip.MessageType msgType = eventMessage.getType();

                    // Only speeding, acceleration and braking set an icon; any other type leaves
                    // the image view as it was.
                    switch (msgType) {

                        case SPEED130KPH:
                            eventTypeIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_event_speed));
                            break;

                        case ACCELERATION:
                            eventTypeIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_event_accelaration));
                            break;

                        case BRAKING:
                            eventTypeIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_event_breaking));
                            break;

                        default:

                            break;
                    }

                    // The label comes from the type's own string resource, separate from the icon
                    // choice.
                    eventTypeTextView.setText(msgType.displayStringResourceId());
                    retView = tripEventLayout;
                    break;
            }

            return retView;
        }

        /**
         * Counts messages per type string, then picks advice from the score and the first type
         * present, checked in the order braking, speeding, acceleration, falling back to the
         * no-events text. The score must equal 1, 2, 3, 4 or 5 exactly; any other value, such as
         * 2.5 or 0, returns -1. Example: score 4 with one acceleration and two speeding events
         * gives the score-four speeding advice.
         */
        private int getResourceForInfoPanelText() {

            int resourceId = -1;

            int numberOfMessages = myDriveTripSummary.getEventMessageCount();

            // Keyed by type string rather than enum value; a null message at any index is not
            // counted.
            HashMap<String, Integer> messageCounter = new HashMap<String, Integer>();
            Integer count;
            for (int i = 0; i < numberOfMessages; ++i) {

                Trip.Message msg = myDriveTripSummary.getEventMessageAtIndex(i);

                if (msg != null) {
                    if (messageCounter.containsKey(msg.getType().typeString())) {
                        count = messageCounter.get(msg.getType().typeString());
                        messageCounter.put(msg.getType().typeString(), (count + 1));
                    } else {
                        messageCounter.put(msg.getType().typeString(), 1);
                    }
                }
            }

            int numberBrakingEvents = 0;
            int numberAccelerationEvents = 0;
            int numberSpeedingEvents = 0;

            // A type missing from the map counts as zero.
            if (messageCounter.containsKey(Trip.MessageType.BRAKING.typeString())) {
                numberBrakingEvents = messageCounter.get(Trip.MessageType.BRAKING.typeString());
            }

            if (messageCounter.containsKey(Trip.MessageType.ACCELERATION.typeString())) {
                numberAccelerationEvents = messageCounter.get(Trip.MessageType.ACCELERATION.typeString());
            }

            if (messageCounter.containsKey(Trip.MessageType.SPEED130KPH.typeString())) {
                numberSpeedingEvents = messageCounter.get(Trip.MessageType.SPEED130KPH.typeString());
            }

            float score = myDriveTripSummary.getScore();

            if (score == 1) {

                if (numberBrakingEvents > 0) {
                    resourceId = R.string.trip_advice_braking_event_score_one;

                } else if (numberSpeedingEvents > 0) {
                    resourceId = R.string.trip_advice_speeding_event_score_one;

                } else if (numberAccelerationEvents > 0) {
                    resourceId = R.string.trip_advice_acceleration_event_score_one;

                } else {

                    resourceId = R.string.trip_advice_no_events_score_one;
                }
            } else if (score == 2) {

                if (numberBrakingEvents > 0) {
                    resourceId = R.string.trip_advice_braking_event_score_two;

                } else if (numberSpeedingEvents > 0) {
                    resourceId = R.string.trip_advice_speeding_event_score_two;

                } else if (numberAccelerationEvents > 0) {
                    resourceId = R.string.trip_advice_acceleration_event_score_two;

                } else {

                    resourceId = R.string.trip_advice_no_events_score_two;
                }
            } else if (score == 3) {

                if (numberBrakingEvents > 0) {
                    resourceId = R.string.trip_advice_braking_event_score_three;

                } else if (numberSpeedingEvents > 0) {
                    resourceId = R.string.trip_advice_speeding_event_score_three;

                } else if (numberAccelerationEvents > 0) {
                    resourceId = R.string.trip_advice_acceleration_event_score_three;

                } else {

                    resourceId = R.string.trip_advice_no_events_score_three;
                }
            } else if (score == 4) {

                if (numberBrakingEvents > 0) {
                    resourceId = R.string.trip_advice_braking_event_score_four;

                } else if (numberSpeedingEvents > 0) {
                    resourceId = R.string.trip_advice_speeding_event_score_four;

                } else if (numberAccelerationEvents > 0) {
                    resourceId = R.string.trip_advice_acceleration_event_score_four;

                } else {

                    resourceId = R.string.trip_advice_no_events_score_four;
                }
            } else if (score == 5) {

                if (numberBrakingEvents > 0) {
                    resourceId = R.string.trip_advice_braking_event_score_five;

                } else if (numberSpeedingEvents > 0) {
                    resourceId = R.string.trip_advice_speeding_event_score_five;

                } else if (numberAccelerationEvents > 0) {
                    resourceId = R.string.trip_advice_acceleration_event_score_five;

                } else {

                    resourceId = R.string.trip_advice_no_events_score_five;
                }
            }

            return resourceId;
        }
    }
}
