/*
 * Displays one trip row: start date and time, end time, duration, distance, a trip label and a
 * status or score image. The row can be filled from a MyDriveTripSummary, which is used as given,
 * or from a TripSummaryItem. For the TripSummaryItem, an upload that has waited too long can be
 * shown as a server error. Both paths look up the child views, store the trip values, then call
 * formatDisplayFields, which picks the image and visibility from tripState and formats distance in
 * the app's unit. The adapter sets sdkTripIndex and canOverrideTripStatus from outside the panel.
 */
package pellatec.kaskoandroid.views.trip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralatix.drivekit.Trip;
import com.bralatix.sdk.TripSummaryItem;

import pellatec.kaskoandroid.MyDriveApplication;
import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.utils.Constants;
import pellatec.kaskoandroid.views.model.MyDriveTripSummary;

import java.text.NumberFormat;
import java.util.Date;

/**
 * This is a panel that shows the summary of a trip with a score
 */
public class TripSummaryPanel extends RelativeLayout {

    public static final String TAG = "TripSummaryPanel";
    /**
     * Millisecond units: 1000 per second, 60,000 per minute and 3,600,000 per hour.
     */
    public static final int MS_IN_SECOND = 1000;
    public static final int MS_IN_MINUTE = MS_IN_SECOND * 60;
    public static final int MS_IN_HOUR = MS_IN_MINUTE * 60;
    /**
     * Use this to detect when the trip has probably been submitted to the server, but not returned the score yet.
     * After this period, we will override the trip status to an error.
     */
    private final long msAfterTripEndToOverrideTripStatus = 15 * 60 * 1000;

    private ImageView dateIcon;
    private TextView dateText;
    private TextView timeText;
    private ImageView distanceIcon;
    private TextView endTimeText;
    private ImageView imgReport;
    private TextView txtTripId;
    private TextView tripScore;
    private ImageView noScoreImage;
    private ImageView noScoreImageFullSize;
    private TextView textNoScore;
    private LinearLayout noScoreParent;
    private ProgressBar progressBar;
    private LinearLayout dateLayoutParent;
    private LinearLayout distanceLayoutParent;

    /**
     * Drives both canClickThrough and the score image for PROCESSED trips.
     */
    private float tripScoreValue;
    private int tripNumber;
    private float distanceInMiles;
    private float distanceInKilometers;
    private long tripDuration;
    /**
     * SDK position of the trip, set by the adapter; it is separate from the displayed tripNumber.
     */
    private int sdkTripIndex;
    private NumberFormat numberFormat;
    private TextView tripDurationText;
    private Trip.State tripState;
    /**
     * Read only by initialise(TripSummaryItem, int), so it affects a bind only if it is set before
     * that call.
     */
    private boolean canOverrideTripStatus;
    private TextView tripTitle;
    private TextView distanceText;

    public TripSummaryPanel(Context context) {
        super(context);
    }

    public TripSummaryPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getSdkTripIndex() {
        return sdkTripIndex;
    }

    public void setSdkTripIndex(int sdkTripIndex) {
        this.sdkTripIndex = sdkTripIndex;
    }

    /**
     * Runs on every initialise. The fresh NumberFormat stops the fraction-digit settings of a
     * previous bind from leaking into a recycled row.
     */
    private void findViews() {
        dateText = (TextView) findViewById(R.id.driveSaveTextView_profileDate);
        timeText = (TextView) findViewById(R.id.driveSaveTextView_profileTime);
        endTimeText = (TextView)findViewById(R.id.endTimeText);
        tripDurationText = (TextView) findViewById(R.id.driveSaveTextView_tripDuration);
        txtTripId=(TextView) findViewById(R.id.txtTripId);
        distanceText = (TextView) findViewById(R.id.driveSaveTextView_profileDistance);
        imgReport=(ImageView)findViewById(R.id.imgReport);
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(0);
        dateLayoutParent=(LinearLayout) findViewById(R.id.layoutTime);
        Log.i("TRIPSUM","TRIP FINDED VIEW");
        Constants.initCustomFonts(this);
    }


    /**
     * Uses the summary's trip state as it is, with no time-based override.
     */
    public void initialise(MyDriveTripSummary driveSavetripSummmary) {
        findViews();

        tripNumber =  driveSavetripSummmary.getTripNumberForDisplay();

        tripScoreValue = driveSavetripSummmary.getScore();

        setStartDate(new Date(driveSavetripSummmary.getStartTime()));
        // The end time is start plus duration: a 10:00 start with a duration of 5,400,000 ms ends
        // at 11:30.
        long stopTime = driveSavetripSummmary.getStartTime() + driveSavetripSummmary.getDuration();
        setEndDate(new Date(stopTime));


        distanceInMiles = driveSavetripSummmary.getDistanceInMiles();
        distanceInKilometers = driveSavetripSummmary.getDistanceInKilometers();

        tripState = driveSavetripSummmary.getTripState();
        txtTripId.setText("SEYAHAT "+tripNumber);
        setTripDuration(driveSavetripSummmary.getDuration());


        Log.i("TRIPSUM","TRIP INITIALISE DETAIL");



        formatDisplayFields();
    }

    public void initialise(TripSummaryItem tripSummaryItem, int tripNumber) {
        findViews();
        this.tripNumber = tripNumber;

        tripScoreValue = tripSummaryItem.getScore();
        long startTime = tripSummaryItem.getStartTime();
        Date convertedStartTime = new Date(startTime);
        setStartDate(convertedStartTime);
        long stopTime = tripSummaryItem.getDuration() + startTime;
        setEndDate(new Date(stopTime));

        distanceInMiles = tripSummaryItem.getDistanceInMiles();
        distanceInKilometers = tripSummaryItem.getDistanceInKilometers();

        // Null here means no override was chosen.
        tripState = null;

        // An override is possible only when the adapter allowed it and the trip is still UPLOADED
        // or UPLOADING.
        if (canOverrideTripStatus
                && (tripSummaryItem.getTripSubmitStatus() == Trip.State.UPLOADED || tripSummaryItem.getTripSubmitStatus() == Trip.State.UPLOADING)) {
            // The give-up time is trip end plus 15 minutes: a trip that starts at 10:00 and lasts
            // 30 minutes is shown as DISCARDED_SERVER_ERROR after 10:45.
            long tripGiveUpOnServerResponseTime = tripSummaryItem.getStartTime() + tripSummaryItem.getDuration() + msAfterTripEndToOverrideTripStatus;

            if (System.currentTimeMillis() > tripGiveUpOnServerResponseTime) {
                tripState = Trip.State.DISCARDED_SERVER_ERROR;
            }
        }

        // Without an override, the SDK's submit status is shown.
        if (tripState == null) {
            tripState = tripSummaryItem.getTripSubmitStatus();
        }

        setTripDuration(tripSummaryItem.getDuration());

        formatDisplayFields();

        txtTripId.setText("SEYAHAT "+tripNumber);
    }

    private void formatDisplayFields() {

        // Reset first because a recycled row may have been hidden by an earlier bind. A null
        // tripState makes the switch throw NullPointerException.
        dateLayoutParent.setVisibility(VISIBLE);

        switch (tripState) {

            case ENDED:
                Log.i("TRIPSUM","TRIP UPLOAD BEKLIYOR");
                hideTimeAndKm();
                imgReport.setImageDrawable(getResources().getDrawable(R.drawable.score_waiting_upload));
                break;
            case UPLOADING:
                Log.i("TRIPSUM","TRIP UPLOADING");
                hideTimeAndKm();
                imgReport.setImageDrawable(getResources().getDrawable(R.drawable.score_uploaded_waiting));
                break;
            case UPLOADED:
                Log.i("TRIPSUM","TRIP ISLENIYOR");
                hideTimeAndKm();
                imgReport.setImageDrawable(getResources().getDrawable(R.drawable.score_uploaded_waiting));
                break;
            case PROCESSED:
                Log.i("TRIPSUM","TRIP ISLENMIS");
                // Rounded to the nearest whole number, so 3.6 becomes 4 and shows score_4. A score
                // of zero or less shows the error image.
                if (tripScoreValue > 0) {
                    int roundedScore = Math.round(tripScoreValue);
                    setTripScore(Integer.toString(roundedScore));
                } else {
                    if (distanceInMiles <= 0) {
                        displayErrorType();
                    } else {
                        displayErrorType();
                    }
                }
                break;
            case DISCARDED_CLIENT_ERROR:
                Log.i("TRIPSUM","CLIENT ERROR");
                displayErrorType();

            case DISCARDED_SERVER_REJECTED:
                Log.i("TRIPSUM","SERVER REJECTED");
                displayErrorType();

            case DISCARDED_SERVER_ERROR:
                Log.i("TRIPSUM","TRIP DISCARDED SERVER ERROR");
                displayErrorType();
                break;
            case STARTED:
                Log.i("TRIPSUM","TRIP BASLAMIS");
                hideTimeAndKm();
                imgReport.setImageDrawable(getResources().getDrawable(R.drawable.score_recording));
                break;
            case CREATED:
                Log.i("TRIPSUM","TRIP YARATILMIS");
                hideTimeAndKm();
                imgReport.setImageDrawable(getResources().getDrawable(R.drawable.score_recording));
                break;

        }

        setTripTitle(getContext().getString(R.string.Trip) + " " + Integer.toString(tripNumber));

        // In miles, one decimal is shown unless the distance is 0 or at least 1000: 12.34 shows as
        // 12.3 and 1234.6 as 1235 with the locale's grouping.
        if (MyDriveApplication.getApp(getContext()).getDistanceUnit() == MyDriveApplication.DistanceUnit.MILES) {
            int fractionDigits = 1;
            if (distanceInMiles == 0 || distanceInMiles >= 1000) {
                fractionDigits = 0;
            }

            numberFormat.setMaximumFractionDigits(fractionDigits);
            // Setting the minimum equal to the maximum keeps a trailing zero, so 12.0 miles shows
            // as 12.0.
            numberFormat.setMinimumFractionDigits(numberFormat.getMaximumFractionDigits());
            setDistanceText(numberFormat.format(distanceInMiles) + " " + getContext().getString(MyDriveApplication.getApp(getContext()).getStringResourceForDistanceUnit()));
        } else {
            int fractionDigits = 1;
            // In kilometres the cutoff is strictly above 1000, so exactly 1000 km keeps one
            // decimal.
            if (distanceInKilometers == 0 || distanceInKilometers > 1000) {
                fractionDigits = 0;
            }

            numberFormat.setMaximumFractionDigits(fractionDigits);
            setDistanceText(numberFormat.format(distanceInKilometers) + " " + getContext().getString(MyDriveApplication.getApp(getContext()).getStringResourceForDistanceUnit()));
            // The minimum is raised only after formatting, so the format above still uses
            // findViews' minimum of zero: 12.0 km shows as 12, while 12.3 shows as 12.3.
            numberFormat.setMinimumFractionDigits(numberFormat.getMaximumFractionDigits());
        }

    }

    /**
     * Shows the error image and hides the time block.
     */
    private void displayErrorType() {
        imgReport.setImageDrawable(getResources().getDrawable(R.drawable.score_error));
        hideTimeAndKm();
    }

    private void hideTimeAndKm() {
        // INVISIBLE keeps the block's space in the layout. The end time text is also blanked.
        dateLayoutParent.setVisibility(INVISIBLE);

        if(endTimeText!=null){
            endTimeText.setText("");

        }
    }

    public long getTripDuration() {
        return tripDuration;
    }

    @SuppressLint("DefaultLocale")
    public void setTripDuration(long tripDuration) {
        this.tripDuration = tripDuration;
        // Zero still shows as a duration; only a negative value removes the text with GONE.
        if (tripDuration >= 0){

            tripDurationText.setText(Constants.parseMilisInHHMMSS(tripDuration));

            tripDurationText.setVisibility(VISIBLE);

        } else {
            tripDurationText.setVisibility(GONE);
        }
    }


    public void setTripTitle(String tripTitle) {
    }

    public int getTripNumber() {
        return tripNumber;
    }


    public void setTripScore(String tripScore) {
        // Only "1" to "5" have score images; anything else, such as a rounded 6, gets the waiting
        // image.
        switch (tripScore){
            case "1":
                imgReport.setImageDrawable(getResources().getDrawable(R.drawable.score_1));
                break;
            case "2":
                imgReport.setImageDrawable(getResources().getDrawable(R.drawable.score_2));
                break;
            case "3":
                imgReport.setImageDrawable(getResources().getDrawable(R.drawable.score_3));
                break;
            case "4":
                imgReport.setImageDrawable(getResources().getDrawable(R.drawable.score_4));
                break;
            case "5":
                imgReport.setImageDrawable(getResources().getDrawable(R.drawable.score_5));
                break;

            default:
                imgReport.setImageDrawable(getResources().getDrawable(R.drawable.score_uploaded_waiting));
                break;
        }
    }

    public void setDateText(String s) {
        this.dateText.setText(s);
    }

    public void setStartDate(Date date) {
        // Date and time come from the same Date, formatted with two patterns into two views.
        String dateStr = Constants.DATE_TIME_FORMAT_YYYY_MM_DD.format(date);
        setDateText(dateStr);
        timeText.setText(Constants.DATE_TIME_FORMAT_HH_MM.format(date));
    }

    public void setEndDate(Date date) {
        String endTime = Constants.DATE_TIME_FORMAT_HH_MM.format(date);
        endTimeText.setText(endTime);
    }


    public void setDistanceText(String distanceText) {
        this.distanceText.setText(distanceText);
    }

    public ImageView getDateIcon() {
        return dateIcon;
    }

    public ImageView getDistanceIcon() {
        return distanceIcon;
    }


    /**
     * @return          true if the trip can be clicked through
     */
    public boolean canClickThrough() {
        // Only a positive score counts, so unscored trips and trips scored zero do not open.
        return (tripScoreValue > 0);
    }

    public Trip.State getTripState() {
        return tripState;
    }

    public boolean isCanOverrideTripStatus() {
        return canOverrideTripStatus;
    }

    /**
     * Call this before initialise(TripSummaryItem, int) for the flag to affect that bind.
     */
    public void setCanOverrideTripStatus(boolean canOverrideTripStatus) {
        this.canOverrideTripStatus = canOverrideTripStatus;
    }
}
