/*
 * Adapts the trip list from the superclass's getTrips into a filtered list for display. It drops
 * trips that were only created, trips discarded with an error or a rejection, and processed trips
 * with a non-positive score. Each kept trip is wrapped with its position in the unfiltered list,
 * so a display position answers getItem while getSdkIndex maps back to the SDK list. The filtered
 * list is built in the constructor and rebuilt on each notifyDataSetChanged call.
 */
package pellatec.kaskoandroid.profile;

import android.util.Log;

import com.bralatix.drivekit.Trip;
import com.bralatix.sdk.TripManager;
import com.bralatix.sdk.TripSummaryItem;

import pellatec.kaskoandroid.base.MyDriveTripProvider;
import pellatec.kaskoandroid.utils.Interfaces;

import java.util.ArrayList;

public class ProfileTripsProvider extends MyDriveTripProvider implements Interfaces.TripListProvider
{
    /**
     * Unfiltered snapshot from the last rebuild; positions in it are what getSdkIndex returns.
     */
    private ArrayList<TripSummaryItem> tripsFromSdk;
    private ArrayList<FilteredTripItem> filteredTrips;

    public ProfileTripsProvider(TripManager tripManager)
    {
        super(tripManager);
        getFilteredTrips();
    }

    @Override
    public int getCount()
    {
        return filteredTrips.size();
    }

    @Override
    public TripSummaryItem getItem(int index)
    {
        TripSummaryItem retVal = null;

        // Out-of-range positions, negative ones included, give null instead of throwing.
        if (index >= 0 && index < filteredTrips.size())
        {
            retVal = filteredTrips.get(index).getTripSummaryItem();
        }

        return retVal;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getSdkIndex(int index)
    {
        if (index >= 0 && index < filteredTrips.size())
        {
            return filteredTrips.get(index).getSdkTripIndex();
        }

        // Any position outside the filtered list maps to -1.
        return -1;
    }

    @Override
    public void notifyDataSetChanged()
    {
        getFilteredTrips();
    }

    @Override
    public boolean canOverrideTripStatusAtIndex(int index)
    {
        return false;
    }

    private boolean allTripsExceptCreatedAndErrorStates(TripSummaryItem trip)
    {
        // A null trip counts as excluded. For PROCESSED trips the score also matters, and a score
        // of 0 or below excludes the trip; any state not named here keeps it.
        boolean retVal = false;

        if (trip != null)
        {
            Trip.State status = trip.getTripSubmitStatus();
            retVal = !(status == Trip.State.CREATED ||
                       status == Trip.State.DISCARDED_CLIENT_ERROR ||
                       status == Trip.State.DISCARDED_SERVER_ERROR ||
                       status == Trip.State.DISCARDED_SERVER_REJECTED ||
                       (status == Trip.State.PROCESSED && trip.getScore() <= 0));
        }

        return retVal;
    }

    private void getFilteredTrips()
    {
        tripsFromSdk = getTrips();
        ArrayList<FilteredTripItem> workingFilteredTrips = new ArrayList<>(tripsFromSdk.size());

        // sdkIndex advances for every SDK trip, kept or not. If trip 0 is CREATED and trips 1 and
        // 2 are kept, the filtered list holds them with SDK indexes 1 and 2, and getSdkIndex(0)
        // returns 1.
        int sdkIndex = 0;
        // Summed only for the log line after the loop.
        float totalDistance = 0;

        Log.i("TRIP-TEST", "******");

        for (TripSummaryItem trip : tripsFromSdk)
        {
            if (allTripsExceptCreatedAndErrorStates(trip))
            {
                totalDistance += trip.getDistanceInKilometers();

                workingFilteredTrips.add(new FilteredTripItem(trip, sdkIndex));
                Log.i("TRIP-TEST", "" + trip.getTripSubmitStatus());
            }

            ++sdkIndex;
        }

        Log.i("TRIP-TEST", "******" + totalDistance);
        // The new list is assigned only once it is complete, so readers never see a half-built
        // list.
        filteredTrips = workingFilteredTrips;
    }

    /**
     * Pairs a kept trip with its index in the unfiltered SDK list.
     */
    private class FilteredTripItem
    {
        FilteredTripItem(TripSummaryItem summaryItem, int index)
        {
            tripSummaryItem = summaryItem;
            sdkTripIndex = index;
        }

        private TripSummaryItem tripSummaryItem;

        TripSummaryItem getTripSummaryItem()
        {
            return tripSummaryItem;
        }

        int getSdkTripIndex()
        {
            return sdkTripIndex;
        }

        private int sdkTripIndex;
    }
}
