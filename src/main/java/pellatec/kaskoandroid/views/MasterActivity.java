/*
 * Hosts the main screen: a three-page ViewPager filled by SectionsPagerAdapter, a left sliding
 * menu that opens the secondary screens, a header title that follows the visible page, and a
 * notification badge. onCreate sets things up in a fixed order. It loads the fonts, then builds
 * the sliding menu, which must exist before setupNotif may close it. It then attaches the pager,
 * adds the page listener, switches to the drive page and registers a local broadcast receiver that
 * raises the badge. Fragments get their trip providers from this activity and report a picked trip
 * back to it, which opens the trip detail screen.
 */
package pellatec.kaskoandroid.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;

import pellatec.kaskoandroid.MyDriveApplication;
import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.profile.ProfileTripsProvider;
import pellatec.kaskoandroid.service.GCMNotificationIntentService;
import pellatec.kaskoandroid.trips.AllTripsProvider;
import pellatec.kaskoandroid.utils.Constants;
import pellatec.kaskoandroid.utils.IntentUtils;
import pellatec.kaskoandroid.utils.Interfaces;
import pellatec.kaskoandroid.utils.MiddlewareUtil;
import pellatec.kaskoandroid.utils.NotificationMessage;
import pellatec.kaskoandroid.views.menu.ContactActivity;
import pellatec.kaskoandroid.views.menu.FAQActivity;
import pellatec.kaskoandroid.views.menu.SettingsActivity;
import pellatec.kaskoandroid.views.menu.TermsActivity;
import pellatec.kaskoandroid.views.model.MyDriveTripSummary;
import pellatec.kaskoandroid.views.model.TripHistoryDetail;
import pellatec.kaskoandroid.views.util.NotificationActivity;

import java.util.ArrayList;

import org.apache.pig.impl.util.ObjectSerializer;

/**
 * Implements SelectionListener so fragments can report a picked trip, and TripListProviderSource
 * so they get the trip providers from this activity.
 */
public class MasterActivity extends FragmentActivity implements Interfaces.SelectionListener, Interfaces.TripListProviderSource {
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * Both stay null until first requested through the accessors below and are then reused for the
     * activity's lifetime.
     */
    private AllTripsProvider allTripsProvider;
    private ProfileTripsProvider profileTripsProvider;

    /**
     * Assigned in onCreate before setupNotif runs, since setupNotif and the click listeners
     * dereference it.
     */
    private SlidingMenu menu;
    private TextView txtHeaderTitle = null;
    /**
     * Holds the unread count as a decimal string; it stays null when the layout has no badge, and
     * broadcasts then leave it alone.
     */
    private TextView txtNotificationCount = null;
    /**
     * Page index read by the walkthrough button to pick its help dialog; starts at the profile
     * index and onPageSelected keeps it in step with the pager.
     */
    private Integer fragmentPosition = 0;

    /**
     * Built in the constructor, registered in onCreate for the notification activity's update
     * event and unregistered in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver;

    public MasterActivity() {
        super();
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The payload is read and deserialized, but only its arrival changes the
                    // badge; if reading fails, the catch below leaves the count as it was.
                    String notifSerialized = intent.getStringExtra(NotificationActivity.NEW_NOTIFICATION_MESSAGE_DATA_EXTRA_NAME);
                    NotificationMessage message = (NotificationMessage) ObjectSerializer.deserialize(notifSerialized);
                    if (txtNotificationCount != null) {
                        // Parses the badge text and writes it back one higher, e.g. "4" becomes
                        // "5"; text that is not a number throws NumberFormatException, which the
                        // catch absorbs.
                        txtNotificationCount.setText(String.valueOf(Integer.valueOf(txtNotificationCount.getText().toString()) + 1));
                    }
                } catch (Exception ex) {

                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // Stores the newest intent for later getIntent calls; setupNotif reads the intent only
        // from onCreate, so a new intent alone does not reopen the notification screen.
        setIntent(newIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);

        // Loads both weights from assets and registers them globally with TypefaceHelper; the next
        // call then restyles this activity's views with them.
        TypefaceCollection typeface = new TypefaceCollection.Builder()
                .set(Typeface.NORMAL, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf"))
                .set(Typeface.BOLD, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Bold.ttf"))
                .create();

        TypefaceHelper.init(typeface);
        TypefaceHelper.typeface(this);

        // Lifts every StrictMode check for this thread, so disk or network access on the main
        // thread is not flagged.
        StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(newPolicy);

        // Menu
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // The menu panel covers 80% of the screen width, e.g. 864 px on a display 1080 px wide.
        menu.setBehindWidth((int) (size.x * 0.8));
        menu.setMenu(R.layout.menu);

        Constants.initCustomFonts(menu);

        // These buttons live in the menu layout, which findViewById can reach once setMenu has
        // attached it to this window.
        Button btnMainPage = (Button) findViewById(R.id.btnMainPage);
        Button btnMenuContact = (Button) findViewById(R.id.btnMenuContact);
        Button btnMenuSettings = (Button) findViewById(R.id.btnMenuSettings);
        Button btnMenuTerms = (Button) findViewById(R.id.btnMenuTerms);
        Button btnMenuFAQ = (Button) findViewById(R.id.btnMenuFAQ);
        Button btnMenuFeedback = (Button) findViewById(R.id.btnMenuFeedBack);
        Button btnWebSite = (Button) findViewById(R.id.btnWebsite);
        txtHeaderTitle = (TextView) findViewById(R.id.headerTitle);

        // Menu button
        ImageView butMenu = (ImageView) findViewById(R.id.butMenu);

        butMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.toggle(true);
            }
        });

        btnWebSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.insurer-site.example"));
                startActivity(i);
            }
        });

        // Menu Button click actions
        btnMainPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main-page entry only closes the menu, showing the pager beneath.
                menu.toggle(true);
            }
        });

        btnMenuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MasterActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        btnMenuTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MasterActivity.this, TermsActivity.class);
                startActivity(intent);
            }
        });

        btnMenuFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MasterActivity.this, FAQActivity.class);
                startActivity(intent);
            }
        });

        btnMenuContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MasterActivity.this, ContactActivity.class);
                startActivity(intent);
            }
        });

        btnMenuFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting the store intent can fail, for instance when no app can handle it, so
                // the error is logged instead of ending the activity.
                try {
                    startActivity(IntentUtils.createMarketIntent(getPackageName()));
                } catch (Exception ex) {
                    Log.e(MasterActivity.class.getName(), ex.getMessage(), ex);
                }
            }
        });

        ImageView btnModal = (ImageView) findViewById(R.id.imgModalBell);
        btnModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_NO_ANIMATION skips the transition, matching the way setupNotif
                // opens this screen.
                Intent intent = new Intent(MasterActivity.this, NotificationActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        // Fragment tabs
        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager(), this);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter must be attached before the listener and setCurrentItem below, because
        // switching pages needs it to supply the fragments.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Runs after the sliding menu is built, since it may call menu.isMenuShowing when the
        // launch intent asks to open notifications.
        setupNotif();

        final Button btnTabProfile = (Button) findViewById(R.id.btnTabProfile);
        final Button btnTabDrive = (Button) findViewById(R.id.btnTabDrive);
        final Button btnTabTrip = (Button) findViewById(R.id.btnTabTrip);
        final ImageView btnWalktrough = (ImageView) findViewById(R.id.btnWalktrough);

        btnTabProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(SectionsPagerAdapter.PROFILE_AND_SUMMARY_TAB_INDEX, true);
            }
        });

        btnTabDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(SectionsPagerAdapter.DRIVE_TAB_INDEX, true);
            }
        });

        btnTabTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(SectionsPagerAdapter.TRIP_LIST_TAB_INDEX, true);
            }
        });

        btnWalktrough.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks a help layout from the recorded page and the current state: on the profile
                // page whether isD1Completed holds, on the drive page whether a recording can be
                // stopped; any other index shows nothing.
                NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(MasterActivity.this);

                ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                if (fragmentPosition == SectionsPagerAdapter.PROFILE_AND_SUMMARY_TAB_INDEX) {
                    if (MiddlewareUtil.isD1Completed(getResources(), getSharedPreferences("MYDRIVE_AUTOSTART", MODE_PRIVATE), conMgr)) {
                        dialogBuilder.setCustomView(R.layout.modal_walktrough_goal_two, v.getContext()).withTitle(null).withDialogColor("#0d6142").withMessage(null).show();
                    } else {
                        dialogBuilder.setCustomView(R.layout.modal_walktrough_goal_one, v.getContext()).withTitle(null).withDialogColor("#0d6142").withMessage(null).show();
                    }
                } else if (fragmentPosition == SectionsPagerAdapter.DRIVE_TAB_INDEX) {
                    if (getApp().getTelematicsCore().getRecordingManager().isTripRecordingStoppable()) {
                        dialogBuilder.setCustomView(R.layout.modal_walktrough_drive_two, v.getContext()).withTitle(null).withDialogColor("#0d6142").withMessage(null).show();
                    } else {
                        dialogBuilder.setCustomView(R.layout.modal_walktrough_drive, v.getContext()).withTitle(null).withDialogColor("#0d6142").withMessage(null).show();
                    }
                } else if (fragmentPosition == SectionsPagerAdapter.TRIP_LIST_TAB_INDEX) {
                    dialogBuilder.setCustomView(R.layout.modal_walktrough_history, v.getContext()).withTitle(null).withDialogColor("#0d6142").withMessage(null).show();
                }
            }
        });

        // Highlights the profile tab at first; when the pager later switches to the drive page,
        // the listener moves the highlight.
        btnTabProfile.setSelected(true);

        // Keeps the tab highlights, header title and fragmentPosition in step with the visible
        // page, whether it changed by swipe or by tab button.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == SectionsPagerAdapter.PROFILE_AND_SUMMARY_TAB_INDEX) {
                    fragmentPosition = SectionsPagerAdapter.PROFILE_AND_SUMMARY_TAB_INDEX;
                    btnTabProfile.setSelected(true);
                    btnTabDrive.setSelected(false);
                    btnTabTrip.setSelected(false);
                    txtHeaderTitle.setText(getResources().getText(R.string.profileTitle));
                } else if (position == SectionsPagerAdapter.DRIVE_TAB_INDEX) {
                    fragmentPosition = SectionsPagerAdapter.DRIVE_TAB_INDEX;
                    btnTabDrive.setSelected(true);
                    btnTabProfile.setSelected(false);
                    btnTabTrip.setSelected(false);
                    txtHeaderTitle.setText(getResources().getText(R.string.driveTitle));
                } else if (position == SectionsPagerAdapter.TRIP_LIST_TAB_INDEX) {
                    fragmentPosition = SectionsPagerAdapter.TRIP_LIST_TAB_INDEX;
                    btnTabTrip.setSelected(true);
                    btnTabDrive.setSelected(false);
                    btnTabProfile.setSelected(false);
                    txtHeaderTitle.setText(getResources().getText(R.string.trips));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Called after the listener is set, so this switch to the drive page at startup also
        // updates the tab highlight and title.
        mViewPager.setCurrentItem(SectionsPagerAdapter.DRIVE_TAB_INDEX);

        // Receives only events posted through LocalBroadcastManager inside this app, and stays
        // registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(NotificationActivity.NOTIFICATION_ACTIVITY_MAIN_THREAD_UPDAT_EVENT));
    }

    public ViewPager getmViewPager() {
        return mViewPager;
    }

    public MyDriveApplication getApp() {
        return (MyDriveApplication) getApplicationContext();
    }

    /**
     * Creates the provider over the telematics core's trip manager on first call; every later call
     * returns that same instance.
     */
    private AllTripsProvider getAllTripsProvider() {
        if (allTripsProvider == null)
            allTripsProvider = new AllTripsProvider(getApp().getTelematicsCore().getTripManager());

        return allTripsProvider;
    }

    /**
     * This is created lazily and shared, so the profile provider accessor below always returns
     * the same instance.
     */
    private ProfileTripsProvider getProfileTripsProvider() {
        if (profileTripsProvider == null)
            profileTripsProvider = new ProfileTripsProvider(getApp().getTelematicsCore().getTripManager());

        return profileTripsProvider;
    }

    @Override
    public Interfaces.TripListProvider getTripListProvider(Object requester) {
        return getAllTripsProvider();
    }

    @Override
    public ProfileTripsProvider getProfileTripsProvider(Object requester) {
        return getProfileTripsProvider();
    }

    @Override
    public void itemSelected(Object sender, Object selectedItem) {
        // Every selected item must be a MyDriveTripSummary; an item of any other type throws
        // ClassCastException here.
        showTripDetail((MyDriveTripSummary) selectedItem);
    }

    private void showTripDetail(MyDriveTripSummary tripSummary) {
        Log.i("TRIPDETAIL", "OPENING");
        // The summary goes into the intent as an extra under the key tripSummaryObj.
        Intent intent = new Intent(this, TripHistoryDetail.class).
                putExtra("tripSummaryObj", tripSummary);

        startActivity(intent);
    }

    private void setupNotif() {
        FrameLayout topFrameLayout = (FrameLayout) findViewById(R.id.frameLayout3);

        // Either lookup may return null; the badge then stays unset and incoming broadcasts skip
        // it.
        if (topFrameLayout != null) {
            txtNotificationCount = (TextView) topFrameLayout.findViewById(R.id.txtNotificationCount);

            if (txtNotificationCount != null) {
                try {
                    // Reads the stored notifications from the MYDRIVE_AUTOSTART preferences; a
                    // null list leaves the badge text as the layout defined it.
                    ArrayList<NotificationMessage> notificationMessages =
                            GCMNotificationIntentService.readNotifications(getSharedPreferences("MYDRIVE_AUTOSTART", MODE_PRIVATE));
                    if (notificationMessages != null) {
                        txtNotificationCount.setText(String.valueOf(notificationMessages.size()));

                        // A count below 10 has one digit and gets a 15sp text size; larger counts
                        // keep the layout's size.
                        if (notificationMessages.size() < 10) {
                            txtNotificationCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(MasterActivity.class.getName(), ex.getMessage(), ex);
                }
            }
        }

        // When the launch intent asks to open notifications, the menu is closed without animation
        // and the notification screen opens on top; a missing extra reads as false.
        if (getIntent() != null && getIntent().getExtras() != null) {
            boolean openNotif = getIntent().getExtras().getBoolean(NotificationActivity.OPEN_NOTIFICATION_EXTRA_NAME);

            if (openNotif) {
                if (menu.isMenuShowing()) {
                    menu.toggle(false);
                }

                Intent intent = new Intent(this, NotificationActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
