/*
 * Serves the trip list from the base provider to list consumers by position, and marks which
 * positions may have their trip status overridden. The constructor and notifyDataSetChanged both
 * reload the trips and then recompute the index of the second scored trip, so that cached index
 * matches the current list. canOverrideTripStatusAtIndex reads only that cached index.
 */
package pellatec.kaskoandroid.trips;

import com.bralatix.sdk.TripManager;
import com.bralatix.sdk.TripSummaryItem;

import pellatec.kaskoandroid.base.MyDriveTripProvider;
import pellatec.kaskoandroid.utils.Interfaces;

import java.util.ArrayList;

public class AllTripsProvider extends MyDriveTripProvider implements Interfaces.TripListProvider
{
    private ArrayList<TripSummaryItem> trips;
    /**
     * Position where the running count of trips with a positive score first reaches two, or -1
     * while fewer than two exist.
     */
    private int indexOfSecondScoredTrip = -1;
    
    public AllTripsProvider(TripManager tripManager)
    {
        super(tripManager);
        trips = getTrips();
        indexOfSecondScoredTrip = getIndexOfScoredTrip(2);
    }

    @Override
    public int getCount()
    {
        return trips.size();
    }


    @Override
    public TripSummaryItem getItem(int position)
    {
        TripSummaryItem trip = null;
        // Out-of-range positions yield null rather than throwing, so callers must check the
        // result.
        if(position >= 0 && position < trips.size())
        {
            trip = trips.get(position);
        }
        return trip;
    }


    @Override
    public long getItemId(int position)
    {
        // Positions map one to one onto list indices and SDK indices, because the list from
        // getTrips is used without filtering or reordering.
        return position;
    }

    @Override
    public int getSdkIndex(int position)
    {
        return position;
    }


    @Override
    public void notifyDataSetChanged()
    {
        // The reload must come before the recompute, because the index search walks this.trips.
        trips = getTrips();
        indexOfSecondScoredTrip = getIndexOfScoredTrip(2);
    }
    
    // index of the trip at which the count of scored trips reaches numeral, or -1
    private int getIndexOfScoredTrip(int numeral)
    {
        int result = -1;
        int curInd = 0;
        int scoredTrips = 0;
        if(this.trips != null)
        {
            for(TripSummaryItem trip : this.trips)
            {
                // Only trips with a score above zero count. For scores [0, 5, 0, 3, 0] and numeral
                // 2, the count reaches 2 at index 3.
                if(trip.getScore() > 0)
                {
                    ++scoredTrips;
                }
                // The check runs after counting, so the returned index is that of the scored trip
                // itself. With numeral 0 or less, the first element matches at once.
                if(scoredTrips >= numeral)
                {
                    result = curInd;
                    break;
                }
                ++curInd;
            }
        }
        return result;
    }


    @Override
    public boolean canOverrideTripStatusAtIndex(int position)
    {
        // With the index 3 from the example above, positions 4 and later return true. With fewer
        // than two scored trips, no position qualifies.
        return indexOfSecondScoredTrip != -1 && position > indexOfSecondScoredTrip;
    }
}
