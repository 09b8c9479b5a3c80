/*
 * Shows the driver's profile screen: the overall score with matching advice, the total distance,
 * four sub-scores (smoothness, pace, anticipation, calmness) each with a range-based badge and a
 * collapsible description, and progress toward a trip target and an active-day target. The data
 * comes from the SDK ScoreManager and from MiddlewareUtil reading the MYDRIVE_AUTOSTART
 * preferences. updateViews loads these values into fields, and displayProfile writes them to the
 * views bound in onCreateView. A refresh runs on every onStart and, while the fragment is resumed,
 * whenever the score or trip listener helpers call notifyCallBack. setMenuVisibility shows a
 * first-usage modal once, guarded by a stored preference flag.
 */
package pellatec.kaskoandroid.views.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.bralatix.sdk.ScoreManager;

import pellatec.kaskoandroid.MyDriveApplication;
import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.base.MyDriveFragment;
import pellatec.kaskoandroid.profile.ProfileTripsProvider;
import pellatec.kaskoandroid.profile.ScoreAdviceRange;
import pellatec.kaskoandroid.profile.ScoreAdviceType;
import pellatec.kaskoandroid.profile.ScoreExpertRange;
import pellatec.kaskoandroid.utils.Constants;
import pellatec.kaskoandroid.utils.FX;
import pellatec.kaskoandroid.utils.Interfaces;
import pellatec.kaskoandroid.utils.MiddlewareUtil;
import pellatec.kaskoandroid.views.MasterActivity;

import java.text.NumberFormat;

/**
 * Fragment for the end user's profile: overall score, advice, trip count, total distance and sub-scores
 */
public class ProfileFragment extends MyDriveFragment {

    /**
     * Returned by getFragmentTag.
     */
    public static final String FRAGMENT_TAG = "ProfileFragment";

    //Profile fields
    private TextView profileTxtScore;
    private TextView profileTxtTotalDistance;
    private TextView profileTxtAdviceHeader;
    private TextView profileTxtAdviceHeaderAdvice;
    private TextView profileTxtTripCount;
    private TextView profileAnticipationPoint;
    private TextView profileSmoothnessPoint;
    private TextView profilePacePoint;
    private TextView profileCalmnessPoint;
    private TextView profileAnticipationMessage;
    private TextView profileSmoothnessMessage;
    private TextView profilePaceMessage;
    private TextView profileCalmnessMessage;
    private RelativeLayout profileAnticipationLayout;
    private RelativeLayout profileSmoothnessLayout;
    private RelativeLayout profilePaceLayout;
    private RelativeLayout profileCalmnessLayout;
    private ScrollView profileMainScroll;
    private RelativeLayout profileJobProgressLayout;
    private TextView profileJobProgressTrip;
    private TextView profileJobProgressDay;
    private TextView profileJobMessage;
    private ProgressBar profileJobProgressTripBar;
    private ProgressBar profileJobProgressDayBar;
    /**
     * Loaded lazily by isFirstUsageModalRendered. setFirstUsageModalRendered reads it without a
     * null check, so that method must run first.
     */
    private SharedPreferences mPrefs;
    /**
     * Built once by getDistanceNumberFormat and reused on later refreshes.
     */
    private NumberFormat distanceNumberFormat;
    private MasterActivity masterActivity;
    // Trips
    private ProfileTripsProvider profileTripsProvider;
    /**
     * Cached by getScoreManager. displayProfile also reads this field directly, which works
     * because getScoreManager has already filled it earlier in the same call.
     */
    private ScoreManager scoreManager;
    /**
     * Written by updateViews just before displayProfile reads it, together with the next two
     * fields.
     */
    private int numberOfTrips;
    private int activeDays;
    private float distanceTotal;

    private boolean firstTimeAction = true;

    public ProfileFragment() {
    }

    /**
     * Creates the fragment bound to the given master activity
     */
    public static ProfileFragment newInstance(MasterActivity pMasterActivity) {
        // masterActivity is set here and in onAttach. updateViews, displayProfile and
        // setMenuVisibility all dereference it, so create instances through this method.
        ProfileFragment fragment = new ProfileFragment();
        fragment.masterActivity = pMasterActivity;
        return fragment;
    }

    /**
     * The host must be a MasterActivity, because any other context makes the cast throw
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The framework recreates this fragment, after a rotation or process death, without
        // newInstance
        masterActivity = (MasterActivity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The provider is fetched only once, and only when the host implements
        // TripListProviderSource. Otherwise it must be supplied through setProfileTripsProvider,
        // because updateViews dereferences it.
        if (profileTripsProvider == null && getActivity() instanceof Interfaces.TripListProviderSource) {
            profileTripsProvider = ((Interfaces.TripListProviderSource) getActivity()).getProfileTripsProvider(this);
        }
        // Refreshes on every start, so values that changed while the fragment was stopped show up
        // right away.
        updateViews();

        if (firstTimeAction) {
            firstTimeAction = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers are registered only between onResume and onPause, so notifyCallBack can only
        // arrive while the fragment is resumed.
        getApp().getSDKScoreManagerListenerHelper().addObserver(this);
        getApp().getSDKTripManagerListenerHelper().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removal mirrors the registrations in onResume, so the helpers do not keep calling back
        // into a paused fragment.
        getApp().getSDKScoreManagerListenerHelper().removeObserver(this);
        getApp().getSDKTripManagerListenerHelper().removeObserver(this);
    }

    @Override
    public synchronized void notifyCallBack() {
        // The helpers may call back from any thread, so the refresh is posted to the fragment's
        // handler rather than touching views directly.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    private void updateViews() {
        // Precondition: profileTripsProvider must be non-null here, either from onStart or from
        // setProfileTripsProvider.
        profileTripsProvider.notifyDataSetChanged();

        ConnectivityManager conMgr = (ConnectivityManager) masterActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Trip count and active days both come from the same MYDRIVE_AUTOSTART preferences and
        // connectivity manager. They are stored in fields for displayProfile.
        numberOfTrips = MiddlewareUtil.d2tripCount(this.getResources(), masterActivity.getSharedPreferences("MYDRIVE_AUTOSTART", Context.MODE_PRIVATE), conMgr);
        activeDays = MiddlewareUtil.activeDays(this.getResources(), masterActivity.getSharedPreferences("MYDRIVE_AUTOSTART", Context.MODE_PRIVATE), conMgr);
        // The unit comes from the application setting. KM selects kilometres and any other unit
        // selects miles.
        distanceTotal = getTripsDistanceTotal(getApp().getDistanceUnit());
        displayProfile();
    }

    private void displayProfile() {
        String profileScoreAsString;
        // Score
        float profileScore = getScoreManager().getScoreProperty("overall");
        // A negative overall score is shown as "-". Otherwise it is rounded, so 72.6 displays as
        // "73". The advice range is still looked up with the rounded value, which is -1 for a
        // score of -1.
        if (profileScore >= 0) {
            profileScoreAsString = Integer.toString(Math.round(profileScore));
        } else {
            profileScoreAsString = "-";
        }
        // Scores
        float smoothnessScore = getScoreManager().getScoreProperty("smoothness");
        float paceScore = getScoreManager().getScoreProperty("pace");
        float calmnessScore = getScoreManager().getScoreProperty("calmness");
        float anticipationScore = getScoreManager().getScoreProperty("anticipation");

        // Set score advice
        ScoreExpertRange scoreExpertRange = ScoreExpertRange.forScore(Math.round(profileScore));
        // The score text and both advice strings are set on every refresh, so a change of range
        // also replaces the advice title and body.
        profileTxtScore.setText(profileScoreAsString);

        String profileDetail = getResources().getString(scoreExpertRange.getRangeAdviceStringId());
        String profileHeader = getResources().getString(scoreExpertRange.getRangeTitleStringId());

        profileTxtAdviceHeader.setText(profileHeader);
        profileTxtAdviceHeaderAdvice.setText(profileDetail);

        // Negative totals are clamped to zero before formatting. For example, -3.2 displays as
        // "0".
        if (distanceTotal < 0) distanceTotal = 0;
        // Formatted with at most one fraction digit in the default locale, so 12.34 shows as
        // "12.3".
        profileTxtTotalDistance.setText(getDistanceNumberFormat().format(distanceTotal));

        //Scores
        profileSmoothnessPoint.setBackgroundResource(getBackgroundResourceForScoreAdviceType(ScoreAdviceType.SMOOTHNESS));
        profileSmoothnessPoint.setText(Integer.toString(Math.round(smoothnessScore)));
        // Each sub-score gets three updates: the rounded number, a background chosen by its advice
        // range, and a description string resolved from that same range.
        profileSmoothnessMessage.setText(getResources().getString(ScoreAdviceType.SMOOTHNESS.getRangeDescriptionResId(scoreManager)));
        profilePacePoint.setText(Integer.toString(Math.round(paceScore)));
        profilePacePoint.setBackgroundResource(getBackgroundResourceForScoreAdviceType(ScoreAdviceType.PACE));
        profilePaceMessage.setText(getResources().getString(ScoreAdviceType.PACE.getRangeDescriptionResId(scoreManager)));
        profileAnticipationPoint.setText(Integer.toString(Math.round(anticipationScore)));
        profileAnticipationPoint.setBackgroundResource(getBackgroundResourceForScoreAdviceType(ScoreAdviceType.ANTICIPATION));
        profileAnticipationMessage.setText(getResources().getString(ScoreAdviceType.ANTICIPATION.getRangeDescriptionResId(scoreManager)));
        profileCalmnessPoint.setText(Integer.toString(Math.round(calmnessScore)));
        profileCalmnessPoint.setBackgroundResource(getBackgroundResourceForScoreAdviceType(ScoreAdviceType.CALMNESS));
        profileCalmnessMessage.setText(getResources().getString(ScoreAdviceType.CALMNESS.getRangeDescriptionResId(scoreManager)));

        //set job progress bars
        ConnectivityManager conMgr = (ConnectivityManager) masterActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Once the target is complete, the progress layout is hidden and a fixed encouragement
        // message is shown. The trip count text is not updated on that path.
        if (MiddlewareUtil.isD2Completed(this.getResources(), masterActivity.getSharedPreferences("MYDRIVE_AUTOSTART", Context.MODE_PRIVATE), conMgr)) {
            profileJobProgressLayout.setVisibility(View.GONE);
            profileJobMessage.setText("Kaskopilot'u kullanmaya devam etmelisin! S\u00fcr\u00fc\u015f al\u0131\u015fkanl\u0131klar\u0131n\u0131 daha iyi anlayabilir, kendini geli\u015ftirebilir, poli\u00e7e yenileme d\u00f6neminde de ek indirimler kazanabilirsin.");
        } else {
            profileJobProgressLayout.setVisibility(View.VISIBLE);
            // The trip bar is capped at 45, but the label keeps the real count. With 52 trips the
            // bar is set to 45 and the label reads "52 / 45".
            if (numberOfTrips > 45) {
                profileJobProgressTripBar.setProgress(45);
            } else {
                profileJobProgressTripBar.setProgress(numberOfTrips);
            }

            profileJobProgressTrip.setText(String.valueOf(numberOfTrips) + " / 45");
            // The day bar gets activeDays without a cap, and its label is shown against 90.
            profileJobProgressDayBar.setProgress(activeDays);
            profileJobProgressDay.setText(String.valueOf(activeDays) + " / 90");

            // The trip count view is updated only while the target is not yet complete.
            profileTxtTripCount.setText(String.valueOf(numberOfTrips));
        }
    }

    /**
     * Maps the advice range of the given sub-score to a badge drawable. The range comes from the
     * cached ScoreManager.
     */
    private int getBackgroundResourceForScoreAdviceType(ScoreAdviceType scoreAdviceType) {
        ScoreAdviceRange smoothnessRange = scoreAdviceType.getRange(getScoreManager());
        int backgroundResource;
        switch (smoothnessRange) {
            case HIGH:
                backgroundResource = R.drawable.background_score_high;
                break;
            case MEDIUM:
                backgroundResource = R.drawable.background_score_mid;
                break;
            // Any range other than HIGH or MEDIUM falls through to the low background.
            default:
                backgroundResource = R.drawable.background_score_low;
                break;
        }
        return backgroundResource;
    }

    /**
     * Created lazily with the locale current at first use. Later locale changes are not picked up,
     * because the instance is reused.
     */
    public NumberFormat getDistanceNumberFormat() {
        if (distanceNumberFormat == null) {
            distanceNumberFormat = NumberFormat.getInstance();
            distanceNumberFormat.setMaximumFractionDigits(1);
        }
        return distanceNumberFormat;
    }

    @Override
    protected int getViewResource() {
        return R.layout.fragment_master_completed;
    }

    /**
     * Chooses kilometres for KM and miles for every other unit. Both values come from the same
     * ScoreManager totals.
     */
    private float getTripsDistanceTotal(MyDriveApplication.DistanceUnit distanceUnit) {
        // Distance
        return distanceUnit == MyDriveApplication.DistanceUnit.KM ? getScoreManager().getTotalDistanceInKm() : getScoreManager().getTotalDistanceInMiles();
    }

    /**
     * Fetches the manager from the telematics core once and returns the same instance afterwards.
     */
    private ScoreManager getScoreManager() {
        if (scoreManager == null) {
            scoreManager = getApp().getTelematicsCore().getScoreManager();
        }
        return scoreManager;
    }

    /**
     * Lets the host inject the provider when it does not implement TripListProviderSource. onStart
     * does not overwrite a provider that is already set.
     */
    public void setProfileTripsProvider(ProfileTripsProvider profileTripsProvider) {
        this.profileTripsProvider = profileTripsProvider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The views are bound here. displayProfile writes to every one of them, so it must not run
        // before this method has completed.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        profileMainScroll = (ScrollView) rootView.findViewById(R.id.profileMainScroll);
        profileTxtScore = (TextView) rootView.findViewById(R.id.profileTxtScore);
        profileTxtTotalDistance = (TextView) rootView.findViewById(R.id.profileTxtTotalDistance);
        profileTxtAdviceHeader = (TextView) rootView.findViewById(R.id.profileTxtAdviceHeader);
        profileTxtAdviceHeaderAdvice = (TextView) rootView.findViewById(R.id.profileTxtAdviceHeaderAdvice);
        profileTxtTripCount = (TextView) rootView.findViewById(R.id.profileTxtTripCount);
        profileAnticipationPoint = (TextView) rootView.findViewById(R.id.profileAnticipationPoint);
        profileSmoothnessPoint = (TextView) rootView.findViewById(R.id.profileSmoothnessPoint);
        profilePacePoint = (TextView) rootView.findViewById(R.id.profilePacePoint);
        profileCalmnessPoint = (TextView) rootView.findViewById(R.id.profileCalmnessPoint);
        profileAnticipationMessage = (TextView) rootView.findViewById(R.id.profileAnticipationMessage);
        profileSmoothnessMessage = (TextView) rootView.findViewById(R.id.profileSmoothnessMessage);
        profilePaceMessage = (TextView) rootView.findViewById(R.id.profilePaceMessage);
        profileCalmnessMessage = (TextView) rootView.findViewById(R.id.profileCalmnessMessage);
        profileCalmnessLayout = (RelativeLayout) rootView.findViewById(R.id.profileCalmnessLayout);
        profilePaceLayout = (RelativeLayout) rootView.findViewById(R.id.profilePaceLayout);
        profileSmoothnessLayout = (RelativeLayout) rootView.findViewById(R.id.profileSmoothnessLayout);
        profileAnticipationLayout = (RelativeLayout) rootView.findViewById(R.id.profileAnticipationLayout);
        profileJobProgressLayout = (RelativeLayout) rootView.findViewById(R.id.profileJobProgressLayout);

        profileJobProgressTripBar = (ProgressBar) rootView.findViewById(R.id.profileJobProgressTripBar);
        profileJobProgressDayBar = (ProgressBar) rootView.findViewById(R.id.profileJobProgressDayBar);
        profileJobProgressTrip = (TextView) rootView.findViewById(R.id.profileJobProgressTrip);
        profileJobProgressDay = (TextView) rootView.findViewById(R.id.profileJobProgressDay);
        profileJobMessage = (TextView) rootView.findViewById(R.id.profileJobMessage);

        // Each sub-score row toggles its description on click. isShown also takes the visibility
        // of ancestor views into account.
        profileAnticipationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When collapsing, the slide-up animation starts before the view is set to GONE.
                if (profileAnticipationMessage.isShown()) {
                    FX.slide_up(profileAnticipationLayout.getContext(), profileAnticipationMessage);
                    profileAnticipationMessage.setVisibility(View.GONE);

                } else {
                    // When expanding, the view is made VISIBLE first so the slide-down animation
                    // has something to draw.
                    profileAnticipationMessage.setVisibility(View.VISIBLE);
                    FX.slide_down(profileAnticipationLayout.getContext(), profileAnticipationMessage);
                }
            }
        });
        profileSmoothnessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (profileSmoothnessMessage.isShown()) {
                    FX.slide_up(profileSmoothnessLayout.getContext(), profileSmoothnessMessage);
                    profileSmoothnessMessage.setVisibility(View.GONE);

                } else {
                    profileSmoothnessMessage.setVisibility(View.VISIBLE);
                    FX.slide_down(profileSmoothnessLayout.getContext(), profileSmoothnessMessage);
                }
            }
        });
        profilePaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profilePaceMessage.isShown()) {
                    FX.slide_up(profilePaceLayout.getContext(), profilePaceMessage);
                    profilePaceMessage.setVisibility(View.GONE);

                } else {
                    profilePaceMessage.setVisibility(View.VISIBLE);
                    FX.slide_down(profilePaceLayout.getContext(), profilePaceMessage);
                }
            }
        });
        profileCalmnessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileCalmnessMessage.isShown()) {
                    FX.slide_up(profileCalmnessLayout.getContext(), profileCalmnessMessage);
                    profileCalmnessMessage.setVisibility(View.GONE);
                } else {
                    profileCalmnessMessage.setVisibility(View.VISIBLE);
                    FX.slide_down(profileCalmnessLayout.getContext(), profileCalmnessMessage);
                }
            }
        });
        // Fonts are applied after all views are bound, so every child of the root is covered.
        Constants.initCustomFonts((ViewGroup) rootView);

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

    /**
     * Returns false, so this fragment's data refresh depends on onStart and notifyCallBack.
     */
    @Override
    protected boolean shouldRefreshOnTimer() {
        return false;
    }


    /**
     * Returns the stored flag, which defaults to true when it has never been written. A true value
     * means the modal is still due to show. The call also loads mPrefs as a side effect.
     */
    private boolean isFirstUsageModalRendered() {
        if (mPrefs == null) {
            mPrefs = getActivity().getSharedPreferences("MYDRIVE_AUTOSTART",
                    Context.MODE_PRIVATE);
        }
        return mPrefs.getBoolean(Constants.SHOW_FIRS_USAGE_MODAL_STATE, true);

    }

    /**
     * ViewPager adapters call this when a page becomes or stops being the visible one.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // The modal shows only when all four conditions hold: the page is visible, the flag is
        // true, the pager exists, and the pager is on item 0. Short-circuiting skips the
        // preference read whenever visible is false.
        if (!visible || !isFirstUsageModalRendered() || masterActivity.getmViewPager() == null || masterActivity.getmViewPager().getCurrentItem() != 0) {
            return;
        }

        NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(getActivity());
        if (dialogBuilder != null) {
            Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);

            // A transparent window background lets only the custom layout's own shape show.
            dialogBuilder
                    .getWindow()
                    .setBackgroundDrawable(transparentDrawable);
            dialogBuilder
                    .setCustomView(R.layout.modal_first_usage, getApp().getApplicationContext())
                    .withTitle(null)                                  // no title
                    .withDialogColor("#0d6142")
                    .withMessage(null)                     // no message
                    .show();

            // Writing false right after showing means a later visibility change skips the modal.
            // This works because isFirstUsageModalRendered above has already loaded mPrefs.
            setFirstUsageModalRendered(false);
        }
    }

    /**
     * Stores whether the modal should show next time. commit writes synchronously, so the flag is
     * saved before this returns.
     */
    private void setFirstUsageModalRendered(boolean willShow) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(Constants.SHOW_FIRS_USAGE_MODAL_STATE, willShow);
        editor.commit();
    }


}
