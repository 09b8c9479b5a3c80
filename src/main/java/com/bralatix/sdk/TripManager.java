package com.bralatix.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bralatix.drivekit.TelematicsHelper;
import com.bralatix.drivekit.Trip;
import com.bralatix.drivekit.TripSortOrder;
import com.bralatix.sdk.internal.ManagerHelper;
import com.bralatix.sdk.internal.SystemAccess;
import com.bralatix.telematics.services.UploaderService;

import java.util.ArrayList;

/**
 * Main class used for getting at any recorded trip information or to get driver information.
 * 
 */
public class TripManager implements IManager {

    // --------------------------------------------------------------------------------------------- Private member variables

    private Context mAppContext;
    /**
     * May be null if the manager was created before TelematicsCore.initalise.
     */
    private TelematicsHelper mTelematicsHelper;

    /**
     * Replaced as a whole on each publish rather than edited in place. An index taken from
     * getNumberOfTrips before a publish may be out of range afterwards.
     */
    private ArrayList<TripSummaryItem> mTripSummaryList = new ArrayList<TripSummaryItem>();
    /**
     * False until the first publish arrives, and again after clearAllData.
     */
    private boolean mTripListValid;
    /**
     * Null until setSelectedTrip runs. It is first set to the summary trip, then replaced by the
     * detailed trip when the detail callback fires.
     */
    private Trip mSelectedTrip;
    private ManagerHelper mManagerHelper;
    
    // --------------------------------------------------------------------------------------------- Public Methods

    /**
     * Result code of {@link #isGooglePlayServicesAvailable()} when Google Play Services is available.
     */
    public static int GOOGLE_PLAY_CONNECTION_SUCCESS = 0;

    /**
     * Default constructor.
     * 
     * @param _appContext The Application Context.
     * @param _telematicsHelper The TelematicsHelper.
     * @param _systemAccess The SystemAccess.
     */
    TripManager(Context _appContext, TelematicsHelper _telematicsHelper, SystemAccess _systemAccess) {
        // Observer callbacks are posted to the handler made through SystemAccess, so they run on
        // that handler's thread.
        mManagerHelper = new ManagerHelper(_systemAccess);
        mAppContext = _appContext;
        mTelematicsHelper = _telematicsHelper;
    }
    
    /**
     * Allocate a class for receiving responses for any of the async calls. See ObserverCallBack
     * for details.
     * 
     * @param observer
     *            class that implements ObserverCallBack
     */
    public void addObserver(ObserverCallBack observer) {
        // Only one observer is held, so adding one replaces the previous one. The trip list
        // subscription, sorted by start time, is renewed on every call.
        mManagerHelper.addObserver(observer);
        mTelematicsHelper.subscribeToTripsSucceeded(mAppContext, TripSortOrder.START_TIME, tripSubscriber, true); 
    }

    /**
     * Deallocate the class for receiving responses, this should always be called from the client
     * classes onDestroy method so as expensive memory leaks can be avoided
     * 
     * @param observer
     *            class that implements ObserverCallBack
     */
    public void removeObserver(ObserverCallBack observer) {
        mManagerHelper.removeObserver(observer);
        // Always ends the trip subscription, whichever observer is given.
        mTelematicsHelper.unsubscribeFromTrips();
    }

    /**
     * Get and reset the general error code, passed from a async response from a call in the
     * ObserverCallBack
     * 
     * @return The general error code.
     */
    public GeneralError getAndClearUserErrorCode() {
        // Returns null when no error has been stored since the last call.
        return mManagerHelper.getAndClearUserErrorCode();
    }

    /**
     * @return Get the number of trips currently stored on the phone
     */
    public int getNumberOfTrips() {
        return mTripSummaryList.size();
    }

    /**
     * @param index
     *            0 base index from top most recent trip
     * @return The TripSummaryItem at the given index
     */
    public TripSummaryItem getSingleTrip(int index) {
        // Throws IndexOutOfBoundsException outside 0 to getNumberOfTrips() - 1.
        return mTripSummaryList.get(index);
    }

    /**
     * This must be first be called before any of the get selected route methods are called. This
     * set up the selected trip. The method calls isValidCompletedTrip() and that will indentify if
     * the trip has a valid trip score and hence it is legal to call getMapRoute() and
     * getNumberOfEventMessages()
     * 
     * @param index
     *            the position index of the item that the user selects from the trip list
     * @return true if the selected trip will contain a valid route
     */
    public boolean setSelectedTrip(int index) {
        // An out-of-range index throws here, before any detail request is made.
        mSelectedTrip = mTripSummaryList.get(index).internal_getTrip();
        // Cancel any ongoing trip detail retrievals before starting a new one.
        mTelematicsHelper.ensureTripDetailRetrievalCancelled();
        // The cancel above keeps at most one detail retrieval running. Its result arrives in
        // tripDetailSubscriber, which replaces mSelectedTrip.
        mTelematicsHelper.requestTripDetailSucceeded(mAppContext , mSelectedTrip, true, true, tripDetailSubscriber);
        // Judged on the summary trip, not on the detail that has yet to arrive.
        return isValidCompletedTrip(mSelectedTrip);
    }

    /**
     * Identifies if a trip is valid for display
     * 
     * @param trip
     *            - Any Trip
     * @return true if the selected trip will contain a valid route
     */
    boolean isValidCompletedTrip(Trip trip) {
        // The score is written as !(score <= 0), not score > 0, so a NaN score passes this check.
        // For example, a processed trip with score NaN and duration 1000 ms returns true.
        return trip.getState() == Trip.State.PROCESSED && 
               !(trip.getScore() <= 0.0f) && 
               trip.getDurationMillis() > 0;
    }

    /**
     * Get a route to display for the selected trip
     * 
     * 
     * @return A path that can be used by the Google Android Route API and will draw the trip route
     *         on the screen.
     */
    public PolylineOptions getMapRoute() {
        PolylineOptions polylineOptions = new PolylineOptions();
        // Width is in screen pixels, so the route is drawn as a red 5 pixel line.
        polylineOptions.color(Color.RED);
        polylineOptions.width(5);
        // Throws NullPointerException if no trip is selected. Callers should check
        // isMapRouteAvailable first.
        mSelectedTrip.populatePolyLineWithRoute(polylineOptions);
        return polylineOptions;
    }
    
    /**
     * If the route has been fully retrieved and is available for display.
     * @return true if a map route is available for display.
     */
    public boolean isMapRouteAvailable() {
        // False when nothing is selected, when the trip is not processed, or when it has no route.
        return (mSelectedTrip != null && mSelectedTrip.getState() == Trip.State.PROCESSED && mSelectedTrip.hasARoute());              
    }
      

    /**
     * Get the number of event messages for the selected trip. These messages can be displayed over
     * the route and relate to a physical point.
     * 
     * @return the number of event messages for current trip
     */
    public int getNumberOfEventMessages() {
        // Returns 0 rather than throwing when no route is available.
        return (!isMapRouteAvailable()) ? 0 : mSelectedTrip.getMessageList().size();
    }

    /**
     * Obtains additional details for a selected trip.
     * 
     * @param index
     *            position of the event in the event list
     * @return the POJO that describes a event message
     */
    public Trip.Message getEventMessage(int index) {
        // Nothing is checked here. Keep the index below getNumberOfEventMessages(), which is 0
        // when no route is available.
        return mSelectedTrip.getMessageList().get(index);
    }

    /**
     * @return Get the selected trip POJO
     */
    public TripSummaryItem getSelectedTrip() {
        // A new wrapper is made on each call. If nothing is selected it wraps null, and its
        // getters then throw.
        return new TripSummaryItem(mSelectedTrip);
    }
    
    /**
     * If any of the the trip summary data has not been successfully retrieved this will return false.
     * This can be checked before processing the results from {@link #getSingleTrip(int)}.
     * 
     * @return true if the list items retrieved from {@link #getSingleTrip(int)} contain
     *         valid data.
     */
    public boolean isTripListValid() {
        return mTripListValid;
    }
    
    /**
     * If all the required selected trip data has not been successfully retrieved this will return false.
     * This can be checked before processing the results from {@link #getSelectedTrip()}.
     * 
     * @return true if the selected trip retrieved from {@link #getSelectedTrip()} contains valid data.
     */
    public boolean isSelectedTripValid() {
        // True as soon as setSelectedTrip has run, even before the detail has arrived.
        return mSelectedTrip != null;
    }

    // --------------------------------------------------------------------------------------------- Package/Default Methods
    
    /**
     * Clean up any saved data
     */
    public void clearAllData() {
        // The selected trip is left untouched and observers are not notified. The next publish
        // sets the list valid again.
        mTripSummaryList.clear();
        mTripListValid = false;
    }    
    
    /**
     * This routine validates that Google Play services is available.
     * 
     * @return returns success if it is installed, Returns
     *         a positive error code associated to known failure codes. A positive return code 
     *         will be described by one of the following constants:
     *         <ul>
     *         <li>ConnectionResult.DATE_INVALID</li>
     *         <li>ConnectionResult.INVALID_ACCOUNT</li>
     *         <li>ConnectionResult.LICENSE_CHECK_FAILED</li>
     *         <li>ConnectionResult.NETWORK_ERROR</li>
     *         <li>ConnectionResult.ResolutionRequired</li>
     *         <li>ConnectionResult.SERVICE_DISABLED</li>
     *         <li>ConnectionResult.SERVICE_INVALID</li>
     *         <li>ConnectionResult.SERVICE_MISSING</li>
     *         <li>ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED</li>
     *         </ul>
     */
    public int isGooglePlayServicesAvailable() {
        // 0 means available, matching GOOGLE_PLAY_CONNECTION_SUCCESS.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mAppContext);
    }
    
    /**
     * Provides a mechanism to resolve any errors with Google Play Services.
     * It will return null if the error is unknown.
     * The following error codes could be handled or displayed:
     *         <ul>
     *         <li>ConnectionResult.DATE_INVALID</li>
     *         <li>ConnectionResult.INVALID_ACCOUNT</li>
     *         <li>ConnectionResult.LICENSE_CHECK_FAILED</li>
     *         <li>ConnectionResult.NETWORK_ERROR</li>
     *         <li>ConnectionResult.SERVICE_DISABLED</li>
     *         <li>ConnectionResult.SERVICE_INVALID</li>
     *         <li>ConnectionResult.SERVICE_MISSING</li>
     *         <li>ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED</li>
     *         </ul>
     * Otherwise call getErrorDialog(errorCode, this, requestCode) to provide a mechanism to
     * try and resolve the error. If the user applies the resolution then onActivityResult will be 
     * called on the activity. Again you may want to call isGooglePlayServicesAvailable again.
     * @param errorCode the error code to be handled and has been returned from the call to isGooglePlayServicesAvailable()
     * @param activity Passed in the activity so the dialog can call onActivityResult on it.
     * @param requestCode passed back to the activity when onActivityResult is called.
     * 
     * @return a dialog that offers the user the ability to resolve the problem.
     */
    public Dialog getGooglePlayServicesErrorDialog(int errorCode, Activity activity, int requestCode) {
        return GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);
    }  
    
    /**
     * Checks whether the Google Map is installed on the device.
     * 
     * @return true if the Google Maps is installed on the device.
     */
    public boolean isGoogleMapsInstalled() {
        return mTelematicsHelper.isGoogleMapsInstalled(mAppContext);
    }
    
    /**
     * Trigger an upload of any trips to the server.
     */
    public void requestTripUpload() {
        // Only wakes the service. The upload itself runs inside UploaderService.
        UploaderService.wakeUp(mAppContext);
    }
   

    // --------------------------------------------------------------------------------------------- Private/Default Methods
    
    /*
     * Trip list subscriber object, receives the published trip list and notifies the observer.
     */
    private TelematicsHelper.ITripSubscriber tripSubscriber = new TelematicsHelper.ITripSubscriber() {

        @Override
        public void onPublishTrips(ArrayList<Trip> tripList, int tripStatesAsFlags, boolean tripListHasChanged) {
            // tripStatesAsFlags and tripListHasChanged are ignored, so the list is rebuilt on
            // every publish.
            mTripListValid = true;
            ArrayList<TripSummaryItem> newTripSummaryList = new ArrayList<TripSummaryItem>();
            for (Trip trip : tripList) {
                newTripSummaryList.add(new TripSummaryItem(trip));
            }            
            // The new list is fully built before it replaces the old one, so readers never see a
            // partly filled list.
            mTripSummaryList = newTripSummaryList;
            // Posted through the handler, so the observer runs later, not inside this callback.
            mManagerHelper.notifyObserver();
        }

        @Override
        public void onTripPublisherFinished() {
            // intentionally left blank
        }
    };

    /*
     * Trip detail async response handler
     */
    private TelematicsHelper.ITripDetailSubscriber tripDetailSubscriber = new TelematicsHelper.ITripDetailSubscriber() {
        @Override
        public void onTripDetailRetrieverFinished(Trip trip,
                boolean detailWasSuccessfullyUpdated) {
            // Called on every finish so the next setSelectedTrip starts with no retrieval running.
            // The trip is stored whether or not detailWasSuccessfullyUpdated is true.
            mTelematicsHelper.ensureTripDetailRetrievalCancelled();
            mSelectedTrip = trip;
            mManagerHelper.notifyObserver();
        }
    };

}
