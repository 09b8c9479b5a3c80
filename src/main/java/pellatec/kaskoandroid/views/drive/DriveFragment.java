/*
 * Shows a trip-recording screen: a start/stop button, a status line and an elapsed-time label, all
 * driven by the recording manager reached through getApp().getTelematicsCore(). onCreateView binds
 * the views and picks a header from the D1/D2 completion checks. onStart wires the button and may
 * show a one-time usage modal, onResume registers this fragment as an observer and refreshes, and
 * onPause unregisters it. Each refresh reads the autostart settings from the MYDRIVE_AUTOSTART
 * preferences, then redraws the button, status and timer. The stationary start time lives both in
 * a field and in those preferences, so it survives a pause and resume.
 */
package pellatec.kaskoandroid.views.drive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.bralatix.sdk.GeneralError;
import com.bralatix.sdk.RecordingManager;

import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.base.MyDriveFragment;
import pellatec.kaskoandroid.utils.Constants;
import pellatec.kaskoandroid.utils.MiddlewareUtil;
import pellatec.kaskoandroid.views.MasterActivity;

public class DriveFragment extends MyDriveFragment {

    public final static String FRAGMENT_TAG = "DriveFragment";

    /**
     * Shown in txtDriveTime whenever no trip is stoppable, or right after a stop is requested from
     * the button.
     */
    private final String defaultTimerText = "00:00:00";
    private MasterActivity masterActivity;

    /**
     * lastTripRecordingState starts at -1 so the first stationary update counts as entering that
     * state and loads the saved start time.
     */
    public DriveFragment() {
        stationaryStartTime = 0;
        lastTripRecordingState = -1;
    }

    private TextView txtJobBody;
    private TextView txtStatus;
    private TextView txtDriveTime;
    private TextView txtDriveTimeHint;
    private Button startStopButton;
    /**
     * One builder obtained in onCreateView and reused by every stopRecording call.
     */
    private NiftyDialogBuilder modalStopDialog;


    /**
     * Create this fragment through this factory. onCreateView uses masterActivity, which this
     * method and onAttach set.
     */
    public static DriveFragment newInstance(MasterActivity m) {
        DriveFragment f = new DriveFragment();
        f.masterActivity = m;
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The framework recreates this fragment, after a rotation or process death, without
        // newInstance
        masterActivity = (MasterActivity) context;
    }

    @Override
    protected String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    protected int getViewResource() {
        return R.layout.fragment_drive;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * masterActivity must already be set, by newInstance or onAttach, because it is dereferenced
     * here for the preferences and the connectivity service.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drive, container, false);
        modalStopDialog = NiftyDialogBuilder.getInstance(getActivity());
        txtJobBody = (TextView) rootView.findViewById(R.id.jobBody);
        txtDriveTime = (TextView) rootView.findViewById(R.id.txtDriveTime);
        txtDriveTimeHint = (TextView) rootView.findViewById(R.id.txtDriveTimeHint);
        txtStatus = (TextView) rootView.findViewById(R.id.txtStatus);
        startStopButton = (Button) rootView.findViewById(R.id.startStopButton);
        mPrefs = getActivity().getSharedPreferences("MYDRIVE_AUTOSTART", Context.MODE_PRIVATE);
        Constants.initCustomFonts((ViewGroup) rootView);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.heightPixels <= 800) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) txtDriveTime.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.drive_time_top_margin);
            txtDriveTime.setLayoutParams(params);
        }
        mPrefs = this.masterActivity.getSharedPreferences("MYDRIVE_AUTOSTART", Context.MODE_PRIVATE);

        boolean d1completed = MiddlewareUtil.isD1Completed(getResources(), mPrefs, (ConnectivityManager) this.masterActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        boolean d2completed = MiddlewareUtil.isD2Completed(getResources(), mPrefs, (ConnectivityManager) this.masterActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        // The layout's header text stays unless D1 is completed; D1 without D2 shows the D2
        // header, and a completed D2 shows the D3 header whatever D1 returned.
        if (d1completed && !d2completed) {
            this.txtJobBody.setText(R.string.drive_state_d2_header);
        } else if (d2completed) {
            this.txtJobBody.setText(R.string.drive_state_d3_header);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The click listener is attached here rather than in onCreateView, so it is set again on
        // every start.
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriveFragment.this.onStartStopButtonClick();
            }
        });
        updateView();
        // The flag defaults to true, so the modal appears on the first start and writing false
        // afterwards stops it from showing again; if getInstance returns null the flag stays true.
        if (isFirstUsageModalRendered()) {
            NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(getActivity());
            if (dialogBuilder != null) {
                dialogBuilder
                        .setCustomView(R.layout.modal_drive_usage, getView().getContext())
                        .withTitle(null)
                        .withDialogColor("#0d6142")
                        .withMessage(null)
                        .show();
                setFirstUsageModalRendered(false);
            }
        }
    }

    /**
     * With run permission, a stoppable trip opens the stop confirmation and resets the timer text
     * at once; otherwise recording starts only if the GPS provider is enabled, else the settings
     * alert appears. Without permission the confirmation is shown whatever the trip state.
     */
    private void onStartStopButtonClick() {
        if (getApp().isRunPermitted()) {
            if (getApp().getTelematicsCore().getRecordingManager().isTripRecordingStoppable()) {
                stopRecording();
                DriveFragment.this.txtDriveTime.setText(defaultTimerText);
            } else {
                Context context = DriveFragment.this.getActivity();
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (isOpen) {
                    getApp().getTelematicsCore().getRecordingManager().startRecordingTrip();
                } else {
                    DriveFragment.this.showGPSDisabledAlertToUser();
                }
            }
        } else {
            stopRecording();
        }
    }

    /**
     * Only shows the confirmation: the trip is stopped later by the Stop button's handler, while
     * Continue just closes the dialog and leaves the trip running.
     */
    private void stopRecording() {
        modalStopDialog.setCustomView(R.layout.modal_end_trip, getView().getContext())
                .withTitle(null)
                .withMessage(null)
                .isCancelableOnTouchOutside(false);
        modalStopDialog.withDialogColor("#0d6142").show();

        Button btnStopDriveModalContinue = (Button) modalStopDialog.findViewById(R.id.btnStopDriveModalContinue);
        btnStopDriveModalContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalStopDialog.dismiss();
            }
        });

        ViewGroup viewGroup = (ViewGroup) modalStopDialog.getWindow().getDecorView();
        // Fonts are applied from the dialog window's decor view down, so the modal's text gets the
        // custom fonts as well.
        Constants.initCustomFonts(viewGroup);
        Button btnStopDrive = (Button) modalStopDialog.findViewById(R.id.btnStopDriveModalStop);
        btnStopDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalStopDialog.dismiss();
                // Stoppability is checked again at tap time, because the trip may have ended while
                // the dialog was open.
                if (getApp().getTelematicsCore().getRecordingManager().isTripRecordingStoppable()) {
                    getApp().getTelematicsCore().getRecordingManager().stopRecordingTrip();
                }
            }
        });
    }

    @Override
    public synchronized void notifyCallBack() {
        // Errors are read and cleared before updateView redraws, and both run inside a Runnable
        // posted to getHandler rather than inline.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updateViewErrorMessages();
                updateView();
            }
        });
    }

    private boolean autoStartState;
    private int batteryThreshold;

    /**
     * The autostart flag and threshold are read first because updateRecordingState uses them to
     * choose the idle and inactive message.
     */
    public void updateView() {
        //update start state
        autoStartState = mPrefs.getBoolean("MYDRIVE_AUTOSTART_ENABLED", false);
        batteryThreshold = mPrefs.getInt("MYDRIVE_AUTOSTART_BATTERY_THRESHOLD", 60);
        //update state of the interface
        updateRecordingButton();
        //update summary and processing status
        updateRecordingState();
        updateElapsedTime();
    }


    /**
     * Shows the manager's elapsed time while a trip is stoppable, and the zero text otherwise.
     */
    private void updateElapsedTime() {
        if (getApp().getTelematicsCore().getRecordingManager().isTripRecordingStoppable()) {
            txtDriveTime.setText(getApp().getTelematicsCore().getRecordingManager().getElapsedTimeAsString());
        } else {
            txtDriveTime.setText("00:00:00");
        }
    }

    /**
     * The label and background follow only isTripRecordingStoppable, the same test that
     * onStartStopButtonClick uses to decide between stopping and starting.
     */
    private void updateRecordingButton() {
        //indicate whether the recording button is active or not, and whether it is started/stopped
        if (getApp().getTelematicsCore().getRecordingManager().isTripRecordingStoppable()) {
            startStopButton.setText(this.getString(R.string.tripClockActiveButtonText));
            startStopButton.setBackgroundResource(R.drawable.button_drive_active);
        } else {
            startStopButton.setText(this.getString(R.string.tripClockInActiveButtonText));
            startStopButton.setBackgroundResource(R.drawable.button_drive);
        }

    }

    /**
     * Reads the stored battery value, not the live one; with nothing stored it returns 60, equal
     * to the default threshold, so an enabled autostart then counts as running.
     */
    float getBatteryLevel() {
        return mPrefs.getFloat("MYDRIVE_AUTOSTART_BATTERY_STATE", 60);
    }

    private void updateRecordingState() {
        int tripRecordingState = getApp().getTelematicsCore().getRecordingManager().getTripRecordingState();
        // Any state other than stationary resets the stationary start to 0 in both the field and
        // the preferences, with a commit on every such refresh.
        if (tripRecordingState != RecordingManager.STATE_STATIONARY) {
            clearStationaryStartTime();
        }
        int stringId = -1;
        String stationarySecondSummary = "";
        switch (tripRecordingState) {
            case RecordingManager.STATE_INACTIVE:
            case RecordingManager.STATE_IDLE:
                // Example: autostart enabled, stored battery 55 and threshold 60 give 55 >= 60
                // false, so the new-trip prompt shows instead of the autostart message.
                boolean run = autoStartState && getBatteryLevel() >= batteryThreshold;
                if (run) {
                    stringId = R.string.autostartactive;
                } else {
                    stringId = R.string.new_trip_prompt;
                }
                break;
            case RecordingManager.STATE_AWAITING_LOCATION:
                stringId = R.string.new_trip_awaiting_location;
                break;
            case RecordingManager.STATE_AWAITING_MIN_SPEED:
                stringId = R.string.new_trip_awaiting_min_speed;

                if (DriveFragment.this.txtDriveTime != null) {
                    // Waiting for minimum speed also puts the timer label back to its zero text.
                    DriveFragment.this.txtDriveTime.setText(defaultTimerText);
                }
                break;
            case RecordingManager.STATE_MOVING:
                stringId = R.string.new_trip_moving;
                break;
            case RecordingManager.STATE_STATIONARY:
                if (MiddlewareUtil.isDeveloperPhone()) {
                    // Entering the stationary state loads the saved start time, so a pause and
                    // resume keep counting from it. Its first update shows no seconds.
                    if (lastTripRecordingState != RecordingManager.STATE_STATIONARY) {
                        stationaryStartTime = getStationaryStartTime();
                    } else {
                        // Example: a start 4,500 ms ago gives diff 4500 and 4 seconds, shown as
                        // the suffix; anything under 1,000 ms gives 0 and no suffix.
                        long diff = System.currentTimeMillis() - stationaryStartTime;
                        int stationarySecond = (int) (diff / 1000);
                        if (stationarySecond > 0) {
                            stationarySecondSummary = "(" + stationarySecond + " saniye)";
                        }
                    }
                }
                stringId = R.string.new_trip_not_moving;
                break;
            default:
                stringId = R.string.new_trip_prompt;
        }
        // This is updated after the switch, so the stationary case compares against the previous state.
        lastTripRecordingState = tripRecordingState;
        // The seconds suffix is only built on a developer phone; elsewhere it stays empty, so just
        // the base string shows.
        if (MiddlewareUtil.isDeveloperPhone()) {
            txtStatus.setText(getString(stringId) + stationarySecondSummary);
        } else {
            txtStatus.setText(getString(stringId));
        }
    }

    /**
     * Previous state seen by updateRecordingState, and the stationary start in epoch milliseconds,
     * with 0 meaning unset.
     */
    private int lastTripRecordingState;
    private long stationaryStartTime = 0;
    /**
     * A stored value of 0 or less, including the -1 default for a missing key, means nothing was
     * saved, so the current time becomes the start.
     */
    private long getStationaryStartTime() {
        long statTime = mPrefs.getLong(Constants.STATIONARY_START_TIME_STATE_KEY, -1L);
        if (statTime <= 0) {
            statTime = System.currentTimeMillis();
        }

        return statTime;
    }

    private SharedPreferences mPrefs;

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering pairs with the addObserver in onResume. A stationary trip's start time is
        // committed so the next entry into that state resumes from it; any other state clears it.
        getApp().getSDKRecordingManagerListenerHelper().removeObserver(this);

        int tripRecordingState = getApp().getTelematicsCore().getRecordingManager().getTripRecordingState();
        if (tripRecordingState == RecordingManager.STATE_STATIONARY) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong(Constants.STATIONARY_START_TIME_STATE_KEY, stationaryStartTime);
            editor.commit();
        } else {
            clearStationaryStartTime();
        }
    }

    /**
     * Writes 0, which getStationaryStartTime treats as unset, and commits synchronously.
     */
    private void clearStationaryStartTime() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(Constants.STATIONARY_START_TIME_STATE_KEY, 0);
        stationaryStartTime = 0;
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on each resume and refreshes at once, so the screen is current before any
        // observer callback arrives.
        getApp().getSDKRecordingManagerListenerHelper().addObserver(this);
        updateView();
    }

    @Override
    protected boolean shouldRefreshOnTimer() {
        return false;
    }

    @Override
    public String getTitle() {
        return getString(R.string.drive);
    }

    private void updateViewErrorMessages() {
        // getAndClearUserErrorCode consumes the pending error, so each one is handled once;
        // activation_failed_other is passed with it to handleRecordingError.
        GeneralError error = getApp().getTelematicsCore().getRecordingManager().getAndClearUserErrorCode();
        handleRecordingError(error, R.string.activation_failed_other);
    }

    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // The positive button opens the system location settings; the dialog cannot be cancelled
        // by Back, so the user must pick a button.
        alertDialogBuilder.setMessage(getString(R.string.recording_failed_gps_disabled))
                .setCancelable(false)
                .setPositiveButton("Ayarlara git ve GPS A\u00e7",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    private boolean isFirstUsageModalRendered() {
        // Loads the preferences if mPrefs is still null, then returns the show-modal flag, which
        // is true when it was never written.
        if (mPrefs == null) {
            mPrefs = getActivity().getSharedPreferences("MYDRIVE_AUTOSTART", Context.MODE_PRIVATE);
        }
        return mPrefs.getBoolean(Constants.SHOW_DRIVE_MODAL_STATE, true);
    }

    private void setFirstUsageModalRendered(boolean willShow) {
        // commit writes synchronously; passing false keeps the usage modal from showing on later
        // starts.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(Constants.SHOW_DRIVE_MODAL_STATE, willShow);
        editor.commit();
    }
}
