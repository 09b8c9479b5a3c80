/*
 * Copies every trip summary the trip manager reports into a list, reading indices from zero up to
 * the count taken at the start and skipping any index that has gone out of range by the time it is
 * read.
 */
package pellatec.kaskoandroid.base;

import com.bralatix.sdk.TripManager;
import com.bralatix.sdk.TripSummaryItem;

import java.util.ArrayList;

public abstract class MyDriveTripProvider {

    public static final String TAG = "DriveSaveTripProvider";

    private TripManager tripManager;

    public MyDriveTripProvider(TripManager tripManager){
        this.tripManager=tripManager;
    }

    protected ArrayList<TripSummaryItem> getTrips() {

        int numTrips=tripManager.getNumberOfTrips();

        // Capacity matches the count read above, but the list ends up shorter if any index is
        // skipped; with a count of zero it stays empty.
        ArrayList<TripSummaryItem> result=new ArrayList<TripSummaryItem>(numTrips);

        for(int x=0;x<numTrips;x++){

            try{
                result.add(tripManager.getSingleTrip(x));
            }
            catch(ArrayIndexOutOfBoundsException e){
                // a trip may have been removed while iterating; it is skipped
            }
        }

        return result;

    }



}
