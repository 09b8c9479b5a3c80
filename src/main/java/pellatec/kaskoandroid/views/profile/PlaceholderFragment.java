/*
 * Shows the profile tab's distance progress. The total driven distance comes from the SDK score
 * manager in the app's chosen unit, and is written to a counter text and an arc bar. onStart gets
 * the trip provider from the host activity and refreshes. Between onResume and onPause the
 * fragment is registered with the app's score and trip listener helpers, whose callbacks post
 * further refreshes. When the page becomes visible at pager position 0, a first-usage modal is
 * shown once, tracked by a flag in private shared preferences.
 */
package pellatec.kaskoandroid.views.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.bralatix.sdk.ScoreManager;

import pellatec.kaskoandroid.MyDriveApplication;
import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.base.MyDriveFragment;
import pellatec.kaskoandroid.profile.ProfileTripsProvider;
import pellatec.kaskoandroid.utils.C;
import pellatec.kaskoandroid.utils.Constants;
import pellatec.kaskoandroid.utils.Interfaces;
import pellatec.kaskoandroid.views.MasterActivity;

import java.text.NumberFormat;

public class PlaceholderFragment extends MyDriveFragment
{

    public static final String FRAGMENT_TAG = "PlaceholderFragment";
    /**
     * updateViews dereferences this without a check, so it must be set by onStart or by
     * setProfileTripsProvider before the first refresh, or a NullPointerException follows.
     */
    private ProfileTripsProvider profileTripsProvider;
    private ScoreManager scoreManager;
    /**
     * Both this and distanceThresholdValue are assigned in updateViews and only then read by
     * displayPreScoreProfile, so that call order must be kept.
     */
    private float distanceTotal;
    private int distanceThresholdValue;
    private MasterActivity masterActivity;
    private CircularSeekBar arcBar;
    private TextView txtKmCount;
    private NumberFormat distanceNumberFormat;

    private boolean moreInfoBoxShouldBeVisible = false;
    private SharedPreferences mPrefs;

    @Override
    public void onStart()
    {
        super.onStart();
        // Same preference file that isFirstUsageModalRendered opens when mPrefs is still null.
        mPrefs = getActivity().getSharedPreferences("MYDRIVE_AUTOSTART", Context.MODE_PRIVATE);

        // A provider injected earlier through the setter is kept; the activity is asked only when
        // none is set.
        if(profileTripsProvider == null){
            if (getActivity() instanceof Interfaces.TripListProviderSource) {
                profileTripsProvider = ((Interfaces.TripListProviderSource) getActivity()).getProfileTripsProvider(this);
                Log.e("PlaceholderFragment", "VARIABLE LOADED!");
            }
        }

        updateViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause limits notifyCallBack to the resumed period.
        getApp().getSDKScoreManagerListenerHelper().addObserver(this);
        getApp().getSDKTripManagerListenerHelper().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getSDKScoreManagerListenerHelper().removeObserver(this);
        getApp().getSDKTripManagerListenerHelper().removeObserver(this);
    }

    @Override
    public synchronized void notifyCallBack() {
        // Posting defers updateViews to the fragment's handler instead of running it on the
        // caller's thread.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    private void updateViews()
    {
        // The provider is refreshed first so that getCount reflects the latest trips.
        profileTripsProvider.notifyDataSetChanged();
        int numberOfTrips = profileTripsProvider.getCount();

        String detectedTripsText;
        if (numberOfTrips > 0) {
            if (numberOfTrips == 1) {
                detectedTripsText = numberOfTrips + " " + getString(R.string.trip);

            } else {
                detectedTripsText = numberOfTrips + " " + getString(R.string.trips);
            }

        } else {
            detectedTripsText = getString(R.string.noTripsRecorded);
        }

        distanceTotal = getTripsDistanceTotal(getApp().getDistanceUnit());
        // The threshold is picked by the same unit as the total, so the comparison below is
        // unit-consistent.
        distanceThresholdValue = getApp().getDistanceUnit() == MyDriveApplication.DistanceUnit.MILES ? Constants.THRESHOLD_TO_SHOW_SCORE_IN_MILES : Constants.THRESHOLD_TO_SHOW_SCORE_IN_KM;

        if (distanceTotal >= distanceThresholdValue)
        {
            displayPreScoreProfile();
        }
        else
        {
            displayPreScoreProfile();
        }

    }

    @Override
    protected int getViewResource()
    {
        return R.layout.fragment_master;
    }

    private void displayPreScoreProfile()
    {
        int leftKm = Math.round(distanceThresholdValue - distanceTotal);

        if (distanceTotal > 0)
        {
            txtKmCount.setText(String.valueOf(Math.round(distanceTotal)));
            // The counter rounds while the arc truncates and subtracts one; for a total of 57.8
            // the text shows 58 and the progress is 56.
            arcBar.setProgress((int) distanceTotal - 1);
            // Past the threshold the maximum grows to the truncated total; with a threshold of 400
            // and a total of 450.3 the max becomes 450 and the progress 449.
            if (distanceTotal > distanceThresholdValue)
                arcBar.setMax((int) distanceTotal);
        }
        else
        {
            // A total of zero or less shows 0 and leaves the arc bar as it was.
            txtKmCount.setText(String.valueOf("0"));
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if(visible){
            if(isFirstUsageModalRendered()){
                // masterActivity is set by newInstance and, for an instance that the framework
                // recreated, by onAttach.
                if(masterActivity.getmViewPager() != null){
                    if(masterActivity.getmViewPager().getCurrentItem() == 0){
                        NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(getActivity());
                        if( dialogBuilder != null )
                        {
                            Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
                            // A transparent window background leaves only the dialog's own colored
                            // view visible.
                            dialogBuilder.getWindow().setBackgroundDrawable(transparentDrawable);

                        dialogBuilder.setCustomView(R.layout.modal_first_usage , getApp().getApplicationContext())
                                .withTitle(null)
                                .withDialogColor("#0d6142")
                                .withMessage(null)
                                .show();

                            // Storing false stops later visibility changes from showing the modal
                            // again; commit writes synchronously.
                            setFirstUsageModalRendered(false);
                        }
                    }
                }
            }
        }
    }



    private float getTripsDistanceTotal(MyDriveApplication.DistanceUnit distanceUnit)
    {
        // Any unit other than KM, such as MILES, takes the miles total.
        float distanceTotal = (distanceUnit == MyDriveApplication.DistanceUnit.KM)
                ? getScoreManager().getTotalDistanceInKm()
                : getScoreManager().getTotalDistanceInMiles();
        return distanceTotal;
    }



    private ScoreManager getScoreManager()
    {
        // The manager is fetched from the telematics core on first use and cached for later calls.
        if (scoreManager == null) {
            scoreManager = getApp().getTelematicsCore().getScoreManager();
        }
        return scoreManager;

    }





    public void onClick(View view) {
    }


    public NumberFormat getDistanceNumberFormat() {
        // Created once with the default locale and at most one fraction digit, so 12.345 formats
        // as 12.3 in an English locale.
        if (distanceNumberFormat == null) {
            distanceNumberFormat = NumberFormat.getInstance();
            distanceNumberFormat.setMaximumFractionDigits(1);
        }
        return distanceNumberFormat;
    }

    // public setter for the trip list provider
    public void setProfileTripsProvider(ProfileTripsProvider profileTripsProvider) {
        this.profileTripsProvider = profileTripsProvider;
    }



    public static PlaceholderFragment newInstance(MasterActivity pMasterActivity)
    {
        PlaceholderFragment fragment = new PlaceholderFragment();
        // Keeps the activity reference that setMenuVisibility uses to reach the view pager.
        fragment.masterActivity = pMasterActivity;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must be a MasterActivity, otherwise the cast below throws
        // ClassCastException.
        super.onAttach(context);
        // The framework recreates this fragment, after a rotation or process death, without
        // newInstance
        masterActivity = (MasterActivity) context;
    }

    public PlaceholderFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view comes from the base class; the lookups below expect the ids of the
        // fragment_master layout.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        TextView txtJobOrder = (TextView) rootView.findViewById(R.id.jobOrder);
        TextView txtJobGoal = (TextView) rootView.findViewById(R.id.jobGoal);
        TextView txtJobHeader = (TextView) rootView.findViewById(R.id.jobHeader);
        TextView txtJobBody = (TextView) rootView.findViewById(R.id.jobBody);
        TextView txtJobMotto = (TextView) rootView.findViewById(R.id.jobMotto);

        ImageView imgJobHeaderIcon = (ImageView) rootView.findViewById(R.id.jobHeaderIcon);

        txtKmCount = (TextView) rootView.findViewById(R.id.txtKmCount);
        arcBar = (CircularSeekBar) rootView.findViewById(R.id.arcBar);
        arcBar.setLockEnabled(true);

        txtJobOrder.setTypeface(C.TYPEFACE.FrutigerRoman(txtJobOrder.getContext()));
        txtJobGoal.setTypeface(C.TYPEFACE.FrutigerBlack(txtJobGoal.getContext()));
        txtJobHeader.setTypeface(C.TYPEFACE.FrutigerRoman(txtJobHeader.getContext()));
        txtJobBody.setTypeface(C.TYPEFACE.FrutigerRoman(txtJobBody.getContext()));
        txtJobMotto.setTypeface(C.TYPEFACE.FrutigerRoman(txtJobMotto.getContext()));

        txtJobGoal.setText("400 km");
        Constants.initCustomFonts((ViewGroup) rootView);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // heightPixels is in raw pixels, not dp, so whether the 800 cutoff applies depends on the
        // device's density as well as its size.
        int height = displaymetrics.heightPixels;

        // smaller screens get reduced text and icon sizes
        if(height <= 800){

            // The dimension is already in pixels, so COMPLEX_UNIT_PX stops it from being scaled a
            // second time.
            txtJobHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.placeholder_info_font_size));
            txtJobBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.placeholder_info_font_size));
            txtJobMotto.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.placeholder_info_font_size));
            // The layout params are changed in place before the view is laid out, so the new size
            // takes effect at the first layout.
            imgJobHeaderIcon.getLayoutParams().height = (int)getResources().getDimension(R.dimen.placeholder_job_header_icon);
            imgJobHeaderIcon.getLayoutParams().width = (int)getResources().getDimension(R.dimen.placeholder_job_header_icon);
        }

        return rootView;
    }

    @Override
    protected String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public String getTitle() {
        return getString(R.string.profile);
    }

    @Override
    protected boolean shouldRefreshOnTimer() {
        // Refreshes here come only from onStart and notifyCallBack.
        return false;
    }

    //region SHARED PREF



    private boolean isFirstUsageModalRendered(){
        // setMenuVisibility can run before onStart has loaded mPrefs, so the preferences are
        // opened on demand here.
        if(mPrefs == null)
            mPrefs = getActivity().getSharedPreferences("MYDRIVE_AUTOSTART", Context.MODE_PRIVATE);

        return mPrefs.getBoolean(Constants.SHOW_FIRS_USAGE_MODAL_STATE, true);
    }

    private void setFirstUsageModalRendered(boolean willShow){
        // This relies on mPrefs being loaded; its only caller runs after
        // isFirstUsageModalRendered, which guarantees that.
        SharedPreferences.Editor e = mPrefs.edit();
        e.putBoolean(Constants.SHOW_FIRS_USAGE_MODAL_STATE, willShow);
        e.commit();
    }
    //endregion
}
