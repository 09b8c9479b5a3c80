/*
 * Shows the trip history as a list with header totals for distance, processed driving time and
 * average speed. A TripListProvider is either injected through setTripListProvider or requested
 * from the host activity in onStart. updateView then fills the totals and creates or refreshes
 * TripListAdapter, which delegates every query to that provider and binds a TripSummaryPanel per
 * row. Tapping a scored row selects that trip in the TripManager and builds a MyDriveTripSummary
 * from it for the selection listener. Between onResume and onPause the fragment is registered as
 * an observer, and notifyCallBack re-runs updateView on the handler.
 */
package pellatec.kaskoandroid.views.trip;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatix.drivekit.Trip;
import com.bralatix.sdk.ScoreManager;
import com.bralatix.sdk.TripManager;
import com.bralatix.sdk.TripSummaryItem;

import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.base.MyDriveFragment;
import pellatec.kaskoandroid.utils.C;
import pellatec.kaskoandroid.utils.Constants;
import pellatec.kaskoandroid.utils.Interfaces;
import pellatec.kaskoandroid.utils.MyDriveLogger;
import pellatec.kaskoandroid.views.model.MyDriveTripSummary;

public class HistoryFragment extends MyDriveFragment {
    public static final String FRAGMENT_TAG = "HistoryView";

    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        return fragment;
    }

    /**
     * Cleared after the first onCreateView, so only views created later reattach the existing
     * adapter to their new ListView.
     */
    private boolean firstTimeAction = true;
    private String displayTitle;
    private TripManager tripManager;

    private ListView   listView;
    /**
     * Header value views that updateView writes into; they are replaced on every onCreateView.
     */
    private TextView   txtSpeedAverage=null,txtTripTotal=null,txtTripTime=null;

    /**
     * Built once, in updateView, and only after a provider exists; it is kept across view
     * recreation.
     */
    private TripListAdapter tripListAdapter;
    private ScoreManager scoreManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView_tripList);

        tripManager = getApp().getTelematicsCore().getTripManager();



        TextView txtHeaderSpeedAvarage,txtHeaderTripTotal,txtHeaderTripTotalTime;
        txtHeaderSpeedAvarage=(TextView) rootView.findViewById(R.id.txtHeaderSpeedAvarage);
        txtHeaderTripTotal=(TextView) rootView.findViewById(R.id.txtHeaderTripTotal);
        txtHeaderTripTotalTime=(TextView) rootView.findViewById(R.id.txtHeaderTripTotalTime);
        txtSpeedAverage=(TextView) rootView.findViewById(R.id.txtSpeedAverage);
        txtTripTotal=(TextView) rootView.findViewById(R.id.txtTripTotal);
        txtTripTime=(TextView) rootView.findViewById(R.id.txtTripTime);

        txtHeaderSpeedAvarage.setTypeface(C.TYPEFACE.FrutigerRoman(txtHeaderSpeedAvarage.getContext()));
        txtHeaderTripTotal.setTypeface(C.TYPEFACE.FrutigerRoman(txtHeaderTripTotal.getContext()));
        txtHeaderTripTotalTime.setTypeface(C.TYPEFACE.FrutigerRoman(txtHeaderTripTotalTime.getContext()));
        txtSpeedAverage.setTypeface(C.TYPEFACE.FrutigerRoman(txtSpeedAverage.getContext()));
        txtTripTotal.setTypeface(C.TYPEFACE.FrutigerRoman(txtTripTotal.getContext()));
        txtTripTime.setTypeface(C.TYPEFACE.FrutigerRoman(txtTripTime.getContext()));


        // updateView calls setAdapter only when it first creates the adapter, so a recreated
        // ListView would stay empty without this. If no provider has arrived yet, the adapter is
        // still null here.
        if (!firstTimeAction){
            listView.setAdapter(tripListAdapter);
        }
        firstTimeAction=false;

        Constants.initCustomFonts((ViewGroup)rootView);

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();

        // The activity is asked only when no provider was injected earlier. If the activity does
        // not implement the source interface, the provider stays null and updateView does nothing.
        if (tripListProvider == null && getActivity() instanceof Interfaces.TripListProviderSource) {

            tripListProvider = ((Interfaces.TripListProviderSource) getActivity()).getTripListProvider(this);

            Log.d(FRAGMENT_TAG, "PROVIDE TANIMLANDI");
        }
        // Runs on every start, so the totals and the list match the provider's current data.
        updateView();
    }



    @Override
    public void onPause() {
        super.onPause();
        // Paired with the addObserver call in onResume, so notifyCallBack is delivered only while
        // the fragment is resumed.
        getApp().getSDKTripManagerListenerHelper().removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getSDKTripManagerListenerHelper().addObserver(this);
    }


    /**
     * Attempts to display the trip at the selected index
     *
     * @param tripSummaryPanel that was selected by the user
     */
    private void itemSelected(TripSummaryPanel tripSummaryPanel) {

        // Without a listener the tap only logs an error. A panel that cannot click through is
        // ignored without any log.
        if (getSelectionListener() != null) {

            if (tripSummaryPanel.canClickThrough()) {

                int sdkIndex = tripSummaryPanel.getSdkTripIndex();

                MyDriveTripSummary dst = new MyDriveTripSummary();

                // This sets the manager's selected trip to sdkIndex before the reads below. The
                // boolean result is stored as the summary's validity flag and does not stop the
                // rest of the steps.
                boolean validData = tripManager.setSelectedTrip(sdkIndex);

                dst.setValidTrip(validData);
                dst.setTripIndex(sdkIndex);
                // This is the panel's countdown number (count minus position), not the SDK index.
                dst.setTripNumberForDisplay(tripSummaryPanel.getTripNumber());


                TripSummaryItem tripSummaryItem = tripManager.getSelectedTrip();
                dst.populateFrom(tripSummaryItem);

                dst.setTripState(dst.getTripState());

                if (tripManager.isMapRouteAvailable()) {
                    dst.setPolyLineOptions(tripManager.getMapRoute());
                }

                // Messages are copied in index order. Null entries and an index that throws
                // IndexOutOfBoundsException are skipped, so the summary can hold fewer than
                // nEvents messages.
                int nEvents = tripManager.getNumberOfEventMessages();
                if (nEvents > 0) {
                    for (int i = 0; i < nEvents; i++) {
                        try {
                            Trip.Message msg = tripManager.getEventMessage(i);
                            if (msg != null) {
                                dst.addEventMessage(msg);
                            }
                        } catch (IndexOutOfBoundsException ex) {
                            //do nothing
                        }
                    }
                }

                getSelectionListener().itemSelected(this, dst);

            }
        } else {
            MyDriveLogger.Log("e", FRAGMENT_TAG, "itemSelected", getActivity(), "Item selected but getSelectionListener() returned null");
        }

    }

    /**
     * A thin view over tripListProvider that keeps no data of its own, so the provider must be
     * non-null whenever the list queries it.
     */
    private class TripListAdapter extends BaseAdapter {
        public static final String TAG = "TripListAdapter";

        @Override
        public int getCount() {
            return tripListProvider.getCount();
        }

        @Override
        public Object getItem(int position) {
            return tripListProvider.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return tripListProvider.getItemId(position);
        }

        @Override
        public void notifyDataSetChanged() {
            // The provider is told first, then super notifies the ListView, which queries count
            // and items again through the provider.
            tripListProvider.notifyDataSetChanged();
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;


            // Recycled rows are reused, so every field below is reset on each bind.
            if (v == null) {
                v = (TripSummaryPanel) LayoutInflater.from(getActivity()).inflate(R.layout.trip_summary_panel, parent, false);
            }

            TripSummaryPanel tripSummaryPanel = (TripSummaryPanel) v;
            // Rows are numbered downwards: with 5 items, position 0 gets trip number 5 and
            // position 4 gets 1.
            tripSummaryPanel.initialise((TripSummaryItem) getItem(position), getCount() - position);
            tripSummaryPanel.setCanOverrideTripStatus(tripListProvider.canOverrideTripStatusAtIndex(position));
            v.setTag(position);

            // A new listener is set on each bind, and the tapped view is passed to itemSelected as
            // its panel.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HistoryFragment.this.itemSelected((TripSummaryPanel) v);
                }
            });

            // Set after initialise; itemSelected later reads this index to select the trip in the
            // manager.
            tripSummaryPanel.setSdkTripIndex(tripListProvider.getSdkIndex(position));

            return v;
        }
    }

    /**
     * The score manager is fetched lazily on first use and then cached.
     */
    private ScoreManager getScoreManager(){
        if (scoreManager == null){
            scoreManager = getApp().getTelematicsCore().getScoreManager();
        }
        return scoreManager;
    }

    @Override
    public synchronized void notifyCallBack() {
        if (tripListAdapter != null){
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateView();
                }
            });
        }
    }

    private Interfaces.TripListProvider tripListProvider;

    /**
     * Fills the header totals and refreshes the list. It does nothing until a provider is set.
     */
    private void updateView(){

        if (tripListProvider != null){
            // Total distance comes from the score manager; it is not summed from the listed trips.
            float tripDistanceKm = getScoreManager().getTotalDistanceInKm();
            txtTripTotal.setText(Constants.KASKO_DEC_FORMAT_ONE_PRECISION.format(tripDistanceKm));
            long totalMiliSecond = 0;

            // Only PROCESSED trips add their duration. For example, a processed 30-minute trip and
            // an uploading 20-minute trip give 30 minutes in total.
            for(int i =0;i<tripListProvider.getCount();i++){
                TripSummaryItem tripSummaryItem = tripListProvider.getItem(i);
                if ( Trip.State.PROCESSED.equals(tripSummaryItem.getTripSubmitStatus())){
                    totalMiliSecond += tripSummaryItem.getDuration();
                }
            }

            txtTripTime.setText(Constants.parseMilisInHHMMSS(totalMiliSecond));
            // Average speed is km divided by hours: 45 km over 1.5 h shows 45.0 followed by the
            // km/sa label.
            Double totalHour = Constants.parseMilisInHour(totalMiliSecond);

            // With no processed time the average text is left as it was, which also avoids
            // dividing by zero.
            if (totalHour>0){
                txtSpeedAverage.setText(Constants.KASKO_DEC_FORMAT_ONE_PRECISION
                        .format(tripDistanceKm / totalHour)+" km/sa");
            }


            // Created once and bound to the current listView; later calls only notify it. The
            // adapter reads the provider, so without one there is no list to show.
            if (tripListAdapter == null) {
                Log.d(FRAGMENT_TAG, "ADAPTOR NULL TANIMLANIYOR");
                tripListAdapter = new TripListAdapter();
                listView.setAdapter(tripListAdapter);
            }

            // Called even right after creation, so the provider's own notifyDataSetChanged runs
            // before the first draw.
            tripListAdapter.notifyDataSetChanged();

            Log.i("TRIPLISTPROVIDERSAYI : ", String.valueOf(tripListAdapter.getCount()));
        }
    }

    @Override
    protected int getViewResource() {
        return R.layout.fragment_history;
    }
    @Override
    protected String getFragmentTag() {
        return FRAGMENT_TAG;
    }


    @Override
    protected boolean shouldRefreshOnTimer() {
        return false;
    }

    /**
     * Returns whatever setDisplayTitle stored, or null until it is called.
     */
    @Override
    public String getTitle() {
        return displayTitle;
    }

    /**
     * A provider set before onStart stops the activity from being asked. Setting one later shows
     * no change until updateView runs again.
     */
    public void setTripListProvider(Interfaces.TripListProvider tripListProvider) {
        this.tripListProvider = tripListProvider;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

}
