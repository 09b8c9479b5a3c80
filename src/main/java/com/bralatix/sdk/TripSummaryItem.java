package com.bralatix.sdk;

import com.bralatix.drivekit.Trip;

/**
 * This class is returned when trip summary information is requested. Provides access to
 * several, summary properties relating to a trip.
 */
public class TripSummaryItem {
    
    // --------------------------------------------------------------------------------------------- Private member variables
    
    private Trip trip;

    // --------------------------------------------------------------------------------------------- Package/Default Methods
   
    /**
     * @param _trip The trip this TripSummaryItem is to represent.
     */
    TripSummaryItem(Trip _trip) {
        // The trip is held, not copied. Every getter reads the current values from it on each
        // call.
        trip = _trip;
    }
    
    // --------------------------------------------------------------------------------------------- Public Methods
    
    /**
     * @return Overall score for entire trip
     */
    public float getScore() {
        return trip.getScore();
    }   
   
    /**
     * @return The distance in kilometers.
     */
    public float getDistanceInKilometers() {
        return trip.getDistanceInKilometers();
    }

    /**
     * @return The distance in miles.
     */
    public float getDistanceInMiles() {
        return trip.getDistanceInMiles();
    }

    /**
     * @return The duration, in milliseconds
     */
    public long getDuration() {
        return trip.getDurationMillis();
    }

    /**
     * @return The start time in milliseconds from the start of the epoch
     */
    public long getStartTime() {
        return trip.getStartTimeMillis();
    }
    
    /**
     * @return The state of the trip
     * @see com.bralatix.drivekit.Trip#getState()
     */
    public Trip.State getTripSubmitStatus() {
        // Despite the name, this returns the trip state as is.
        return trip.getState();
    }
       
 // --------------------------------------------------------------------------------------------- Package/Default Methods
    
    /**
     * @return The underlying trip.
     */
    Trip internal_getTrip() {
        return trip;
    }
    
    /**
     * Checks if the trip has a positive score and a positive duration.
     * 
     * @return true if the trip contains valid data.
     */
    public boolean isTripValid() {
        // The same test as TripManager.isValidCompletedTrip, but without the PROCESSED state
        // check. A NaN score also passes here.
        return  !(trip.getScore() <= 0.0f) && trip.getDurationMillis() > 0;
    }
    

}
