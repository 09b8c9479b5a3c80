/*
 * Keeps the app's persisted state behind static methods that use two stores: a key-value store for
 * settings, the user's status flags, auth details and downloaded trip-tuning config, and a trip
 * database of trips and their recorded locations. init must run first. Each key-value accessor
 * shown calls checkForInit, or reaches it through getUserProfile, and that check throws until init
 * has supplied a context, a profile and the store. Each trip-database method creates its own
 * DatabaseAgent, opens it, works, and closes it in a finally block, all inside
 * synchronized(DataAgent.class), so only one such open-work-close sequence runs at a time. The
 * user profile is loaded lazily and cached in static state that deleteAllData invalidates.
 */
package com.bralatix.telematics.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;

import com.bralatix.drivekit.DateTimeHelper;
import com.bralatix.drivekit.KeyValueDatabaseAgent;
import com.bralatix.drivekit.Logger;
import com.bralatix.drivekit.Trip;
import com.bralatix.drivekit.TripSortOrder;
import com.bralatix.drivekit.UserProfile;
import com.bralatix.telematics.core.WebServicesAgent;
import com.bralatix.telematics.utils.TripDataBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class DataAgent
{
    // +----------------------------------------------------------------------+
    // | Public class constants                                               |
    // +----------------------------------------------------------------------+
    public static final long DEFAULT_NEXT_HEARTBEAT_SYSTEM_TIME = 0L;
    public static final String DEFAULT_HOST_PAGE = "" ;       // Web page the config data
                                                              // is sitting on

    public static final String DEFAULT_ACTIVATED_AUTH_KEY = "";    
    
    /**
     * These strings are the keys values are stored under, so renaming one leaves anything already
     * saved under the old key unread and falls back to the default.
     */
    public static final String DB_KEY_DEVICE_AUTHORISATION_TOKEN = "x-mydrive-deviceauthorizationtoken";
    public static final String DB_KEY_SUBSCRIPTION_ID            = "x-mydrive-subscriptionid";
    public static final String DB_KEY_NEXT_HEARTBEAT_SYSTEM_TIME = "x-mydrive-nextheartbeatsystemtime";
    public static final String DB_KEY_HAS_BEEN_SUSPENDED         = "x-mydrive-hasbeensuspended";   // User was suspended / put on hold
    public static final String DB_KEY_HAS_BEEN_SILENCED          = "x-mydrive-hasbeensilenced";    // User was silenced
    public static final String DB_KEY_TERMS_AND_CONDITIONS_ACCEPTED = "x-mydrive-termsandconditionsaccepted";
    public static final String DB_KEY_LOG_CAPTURE                = "x-mydrive-log-capture";       // Indicates whether activity
                                                                                                  // logs should be captured
    public static final String DB_KEY_CLIENT_ID                  = "x-mydrive-clientID";
    public static final String DB_KEY_SERVICE_START_TIME         = "x-mydrive-serviceStartTime";
    public static final String DB_KEY_TRIP_KEY                   = "mydrive_trip_key";
    public static final String DB_KEY_AUTH_TOKEN_EXPIRY_TIME     = "tokenValidUntil";             // Time the auth token expires - can
                                                                                                  // be in the past
    public static final String DB_KEY_HOST_PAGE                  = "mydrive_host_page" ;      // Web page the config data
                                                                                                  // is sitting on
    public static final String DB_KEY_SPEED_START                = "mydrive_speed_start";
    public static final String DB_KEY_SPEED_STOP                 = "mydrive_speed_stop";
    public static final String DB_KEY_TRIP_URL                   = "mydrive_trip_url";
    public static final String DB_KEY_TIMEOUT_START              = "mydrive_timeout_start";
    public static final String DB_KEY_TIMEOUT_STOP               = "mydrive_timeout_stop";
    public static final String DB_KEY_LINK                       = "x-mydrive-link";

    
    // +----------------------------------------------------------------------+
    // | Private constants                                                    |
    // +----------------------------------------------------------------------+
    private static final String LOG_TAG = "DataAgent";

    private static final int LOGGING_LEVEL = 2;    // LOG LEVEL


    // +----------------------------------------------------------------------+
    // | Public class constants                                               |
    // +----------------------------------------------------------------------+
    public static final String DEFAULT_TRIP_KEY = "";
   public static final String DEFAULT_TRIP_URL = "" ;      // URL the app uses to upload



    // +----------------------------------------------------------------------+
    // | Private class state                                                  |
    // +----------------------------------------------------------------------+
    private static Context sContext = null;
    private static UserProfile sUserProfile = null;
    /**
     * Set once getUserProfile has filled sUserProfile from resources and the store; init does not
     * clear it, and only deleteAllData sets it back to false.
     */
    private static boolean sUserProfileLoaded = false;


    // +----------------------------------------------------------------------+
    // | Key-value store                                                      |
    // +----------------------------------------------------------------------+
    private static KeyValueDatabaseAgent sKeyValueDatabaseAgent = null;

    // +----------------------------------------------------------------------+
    // | Initialisation                                                       |
    // +----------------------------------------------------------------------+
    public static void init( Context context, UserProfile appSpecificUserProfile )
    {
        // All three statics are overwritten on each call, but sUserProfileLoaded is left alone, so
        // a profile passed in after a load has happened is returned as given, without being
        // loaded.
        sContext = context;
        sUserProfile = appSpecificUserProfile;

        sKeyValueDatabaseAgent = KeyValueDatabaseAgent.getInstance( context );
    }

    /**
     * Throws an unchecked RuntimeException if any of the three statics set by init is still null;
     * the trip-database methods never call it, as they take their own Context.
     */
    private static void checkForInit()
    {
        if( sContext == null )
        {
            throw new RuntimeException( "The Data Agent hasn't been initialised with the context. This should be done in the Application sub-class for this app." );
        }

        if( sUserProfile == null )
        {
            throw new RuntimeException( "The Data Agent hasn't been initialised with an app-specific User Profile. This should be done in the Application sub-class for this app." );
        }

        if( sKeyValueDatabaseAgent == null )
        {
            throw new RuntimeException( "The Key-Value Database Agent hasn't been initialised. This should be done in the Application sub-class for this app." );
        }
    }

    // +----------------------------------------------------------------------+
    // | Public Methods                                                       |
    // +----------------------------------------------------------------------+
    /**
     * Returns the context currently used when instantiating this class
     *
     * @return  the context
     */
    public static Context getContext()
    {
        checkForInit();

        return sContext;
    }


    // === GENERAL MEMBER VARIABLES =========================================
    public static void setLogCaptureIsEnabled( boolean logCaptureIsEnabled )
    {
        checkForInit();

        // The success flag returned by the store is not checked here.
        sKeyValueDatabaseAgent.setBooleanSucceeded( DB_KEY_LOG_CAPTURE, logCaptureIsEnabled );
    }

    public static boolean logCaptureIsEnabled()
    {
        checkForInit();

        // Reads false when the value has never been stored; the silenced and suspended flags below
        // use the same default.
        return sKeyValueDatabaseAgent.getBoolean( DB_KEY_LOG_CAPTURE, false );
    }

    // === DRIVER HEARTBEAT====================================================
    public static long getNextHeartbeatSystemTimeMillis()
    {
        checkForInit();

        // Returns DEFAULT_NEXT_HEARTBEAT_SYSTEM_TIME (0) until a time has been stored.
        return sKeyValueDatabaseAgent.getLong( DB_KEY_NEXT_HEARTBEAT_SYSTEM_TIME, DEFAULT_NEXT_HEARTBEAT_SYSTEM_TIME );
    }

    public static void setNextHeartbeatSystemTimeMillis( long timeMillis )
    {
        checkForInit();

        sKeyValueDatabaseAgent.setLongSucceeded( DB_KEY_NEXT_HEARTBEAT_SYSTEM_TIME, timeMillis );
    }

    // === USER PROFILE =====================================================
    public static UserProfile getUserProfile( Context context )
    {
        checkForInit();

        // Loads from resources and the store only on the first call after startup or after
        // deleteAllData; later calls ignore the context passed in and return the cached object.
        if( !sUserProfileLoaded )
        {
             Resources resources = context.getResources();

             sUserProfile.loadFrom( resources, sKeyValueDatabaseAgent );
             sUserProfileLoaded = true;
        }

        return sUserProfile;
    }

    // === USER STATUS ====================================================
    public static void setHasBeenSilenced( boolean hasBeenSilenced )
    {
        checkForInit();

        sKeyValueDatabaseAgent.setBooleanSucceeded( DB_KEY_HAS_BEEN_SILENCED, hasBeenSilenced );
    }

    public static boolean hasBeenSilenced()
    {
        checkForInit();

        return sKeyValueDatabaseAgent.getBoolean( DB_KEY_HAS_BEEN_SILENCED, false );
    }

    public static void setHasBeenSuspended( boolean hasBeenSuspended )
    {
        checkForInit();

        sKeyValueDatabaseAgent.setBooleanSucceeded( DB_KEY_HAS_BEEN_SUSPENDED, hasBeenSuspended );
    }

    public static boolean hasBeenSuspended()
    {
        checkForInit();

        return sKeyValueDatabaseAgent.getBoolean( DB_KEY_HAS_BEEN_SUSPENDED, false );
    }

    // === TRIP UPLOADING ===================================================
    public static int getTripCountByState( Context context, Trip.State... states )
    {
        // Holding the class lock around the open-query-close sequence keeps this connection from
        // overlapping any other trip-database operation in this class.
        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );

            databaseAgent.open();
            // Closing in finally releases the database even when the query throws; the count is
            // computed before close runs.
            try
            {
                return databaseAgent.getTripCountByState( states );
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }

    public static Trip newTrip( Context context, long startTimeMillis )
    {
        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );

            databaseAgent.open();
            try
            {
                // The trip row is created with only a start time; its end time and state are set
                // later by endTripResultsInDeletion or repaired by cleanUpTripsExcept.
                return databaseAgent.createTrip( startTimeMillis );
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }

    public static void addTripLocation( Context context, Trip trip, Trip.Location tripLocation )
    {
        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );

            databaseAgent.open();
            try
            {
                // Appends one location row for the given trip; the caller is expected to have
                // created the trip with newTrip first.
                databaseAgent.addLocationFor( trip, tripLocation );
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }

    public static void cleanUpTripsExcept( Context context, Trip tripToLeave )
    {
        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );

            databaseAgent.open();
            try
            {
                // Only trips still CREATED or STARTED are considered; trips already ENDED,
                // uploading or uploaded are not checked here.
                ArrayList<Trip> tripsToCheck = databaseAgent.getTripsByState( Trip.State.CREATED, Trip.State.STARTED );
                // -1 is the id used when no trip is being recorded, so with a null tripToLeave
                // every fetched trip is passed to the repair step unless its device id happens to
                // be -1.
                int tripIDBeingRecorded = -1;

                if( tripToLeave != null )
                {
                    tripIDBeingRecorded = tripToLeave.getDeviceTripId();
                }

                for( Trip tripToCheck : tripsToCheck )
                {
                    if( tripToCheck.getDeviceTripId() != tripIDBeingRecorded )
                    {
                        repairTripStateAndTimes( databaseAgent, tripToCheck );
                    }
                }

                // Runs whatever the loop did, clearing location rows that belong to trips already
                // marked uploaded.
                databaseAgent.deleteAnyUploadedTripLocations();
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }

    /**
     * Runs inside the caller's open DatabaseAgent and lock, so it neither opens nor closes a
     * connection itself.
     */
    private static void repairTripStateAndTimes( DatabaseAgent databaseAgent, Trip tripToRepair )
    {
        long startTimeMillis = tripToRepair.getStartTimeMillis();
        long endTimeMillis = tripToRepair.getEndTimeMillis();

        // A trip is repaired when any check fails, for example a STARTED trip with start 1000 and
        // end 0, or an ENDED trip with start 5000 and end 4000; an ENDED trip with start 1000 and
        // end 2000 is left untouched.
        if( tripToRepair.getState() != Trip.State.ENDED ||
            startTimeMillis < 1L ||
            endTimeMillis < 1L ||
            startTimeMillis > endTimeMillis )
        {
            Logger.i( LOG_TAG, "Repairing trip: " + tripToRepair.getDeviceTripId() );

            // The state is changed on the object before the location lookups, so a trip that is
            // then deleted still carries ENDED in memory.
            tripToRepair.setState ( Trip.State.ENDED );

            Trip.Location firstLocation = databaseAgent.getFirstTripLocationFor( tripToRepair );

            if( firstLocation != null )
            {
                // The start and end times are rebuilt from the GPS times of the first and last
                // stored locations, so a repaired trip spans exactly its recorded points.
                tripToRepair.setStartTimeMillis( firstLocation.getGPSTimeMillis() );

                Trip.Location lastLocation = databaseAgent.getLastTripLocationFor( tripToRepair );

                if( lastLocation != null )
                {
                    tripToRepair.setEndTimeMillis( lastLocation.getGPSTimeMillis() );
                    // Only when both first and last locations are found are the new state and
                    // times written back; otherwise the trip and its locations are removed.
                    databaseAgent.updateTripStateAndTimes( tripToRepair );
                }
                else
                {
                    Logger.e( LOG_TAG, "Could not get last location for " + tripToRepair + " - deleting trip" );

                    databaseAgent.deleteTripAndLocations( tripToRepair );
                }
            }
            else
            {
                Logger.e( LOG_TAG, "Could not get first location for " + tripToRepair + " - deleting trip" );

                databaseAgent.deleteTripAndLocations( tripToRepair );
            }
        }
    }

    public static void changeUploadingTripsToEnded( Context context )
    {
        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );
    
            databaseAgent.open();
            try
            {
                // Delegates the whole state change to one DatabaseAgent call, so no Trip objects
                // are loaded here.
                databaseAgent.changeUploadingTripsToEnded();
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }

    public static void updateTripState( Context context, Trip trip, Trip.State tripState )
    {
        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );

            databaseAgent.open();
            try
            {
                // The caller's Trip object is changed before the write, so it matches the stored
                // state even if the caller keeps using it.
                trip.setState( tripState );
    
                databaseAgent.updateTripState( trip );
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }

    public static void updateSuccessfullyUploadedTrip( Context context, Trip trip, String serverTripId )
    {
        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );

            databaseAgent.open();
            try
            {
                // State and server id are set on the in-memory trip before the database update,
                // keeping the caller's object in step with the stored row.
                trip.setState( Trip.State.UPLOADED );
                trip.setServerTripId( serverTripId );

                databaseAgent.updateUploadedTrip( trip, serverTripId );
                // The trip's location rows are deleted after the upload is recorded, leaving only
                // the trip summary row.
                databaseAgent.deleteTripLocations( trip );
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }

    public static void updateUnsuccessfullyUploadedTrip( Context context, Trip trip, Trip.State tripState )
    {
        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );

            databaseAgent.open();
            try
            {
                // The caller chooses the state to record; the trip's locations are deleted here as
                // well, just as after a successful upload.
                trip.setState( tripState );
    
                databaseAgent.updateTripState( trip );
                databaseAgent.deleteTripLocations( trip );
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }

    public static ArrayList<Trip> getTripsByState( Context context, Trip.State... tripStates )
    {
        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );

            databaseAgent.open();
            try
            {
                // The varargs states are passed straight through, so calling with no states leaves
                // the result to DatabaseAgent.
                return databaseAgent.getTripsByState( tripStates );
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }
    

    // === HANDLING RETRIEVAL OF STORED TRIPS ==============================
    public static ArrayList<Trip> getLocalTrips( Context context, TripSortOrder tripSortOrder, int numberOfTrips  )
    {
        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );

            databaseAgent.open();

            try
            {
                // Get stored trips
                return databaseAgent.getAllTripsInReverseOrder( tripSortOrder, numberOfTrips );
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }
    
    public static ArrayList<Trip> updateAndReturnLocalTrips( Context context, WebServicesAgent webAPIAgent, TripSortOrder tripSortOrder, int numberOfTripsToSeekFromServer, int numberOfTripsToReturn  )
    {
         // The server fetch runs before, and outside, the class lock; its result and any exception
         // are only logged, so local trips are returned even when the server cannot be reached.
         try
         {
             // Get latest trips from server and save them
             WebServicesAgent.GetTripsResult result = webAPIAgent.getTripsAndSaveToDatabase( context, numberOfTripsToSeekFromServer );
             
             // The four failure results listed are logged as errors; any other result, including
             // success, falls to default and is ignored.
             switch( result )
             {
                 case FAILED_NOT_AUTHORISED:                     
                 case FAILED_CLIENT_PROTOCOL_EXCEPTION:                      
                 case FAILED_IO_EXCEPTION:                       
                 case FAILED_OTHER:
                 {
                     Logger.e( LOG_TAG, "Failed to get trips from server: " + result );
                 
                     break;
                 }
                    
                 default:
                 {
                     break;
                 }
             }
         }
         catch( Exception ex )
         {
             // Catching Exception here means a failed fetch never stops the local read that
             // follows.
             Logger.e( LOG_TAG, "Unable to get trips", ex );
         }
     
         synchronized( DataAgent.class )
         {
             DatabaseAgent databaseAgent = new DatabaseAgent( context );

             databaseAgent.open();
         
             try
             {
                 // Get them out of local database in defined sort order
                 return databaseAgent.getAllTripsInReverseOrder( tripSortOrder, numberOfTripsToReturn );
             }
             finally
             {
                 databaseAgent.close();
             }
         }
     }
    
    public static void setTripName( Context context, Trip trip, String tripName )
    {
        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );

            databaseAgent.open();
            try
            {
                databaseAgent.updateTripName( trip, tripName );
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }

    // === WEB / USER ACCOUNT INFO ===========================================
    public static void updateUserProfile( Context context, String name, String email )
    {
        // Going through getUserProfile performs the init check and makes sure the stored profile
        // is loaded before name and email are overwritten, so its other fields are saved back
        // unchanged.
        UserProfile userProfile = getUserProfile( context );

        userProfile.setName( name );
        userProfile.setEmail( email );

        userProfile.saveTo( sKeyValueDatabaseAgent );
    }

    public static void updateUserProfileFrom( Context context, UserProfile.ServerReturnedProfile serverReturnedProfile )
    {
        UserProfile userProfile = getUserProfile( context );

        // The cached profile is updated in place from the server's values and then written back,
        // so later getUserProfile calls see the same object.
        userProfile.updateFrom( serverReturnedProfile );

        userProfile.saveTo( sKeyValueDatabaseAgent );
    }

    public static String getSubscriptionId()
    {
        checkForInit();

        return sKeyValueDatabaseAgent.getString( DB_KEY_SUBSCRIPTION_ID, "" );
    }

    public static String getTripURL()
    {
        checkForInit();

        // Reads the same key that saveDynamicConfig writes and getDynamicConfig reads, with the
        // same default.
        return sKeyValueDatabaseAgent.getString( DB_KEY_TRIP_URL, DataAgent.DEFAULT_TRIP_URL );
    }
    
    public static String getTripKey()
    {
        checkForInit();

        return sKeyValueDatabaseAgent.getString( DB_KEY_TRIP_KEY, DataAgent.DEFAULT_TRIP_KEY);
    }
    
    public static String getAppConfigURL()
    {
        checkForInit();

        String urlString = sKeyValueDatabaseAgent.getString( DB_KEY_LINK, "" );
        
        // The link is cleaned on every read; the stored value itself stays as saved.
        return cleanURL( urlString );
    }

    // Strips the enclosing "<...>" from a URL stored in that form
    private static String cleanURL(String urlString ) 
    {
        Logger.d( LOG_TAG, "cleanURL()" );

        try 
        {
            // The URI is built only as a format check; the parsed object is discarded.
            new URI( urlString );
        }
        catch( URISyntaxException e ) 
        {
            Logger.d( LOG_TAG, "Bogus URL format, reformatting" );
            
            // On a parse failure the first character is dropped and everything from the first '>'
            // on is cut, for example "<a b>" becomes "a b>" and then "a b"; if no '>' is present,
            // only the first character is removed.
            urlString = urlString.substring( 1 );
            int index = urlString.indexOf( ">", 0 );
            if( index >= 0 )
            {
                urlString = urlString.substring( 0, index );
            }
            
            Logger.d( LOG_TAG, "URL is: " + urlString );
        }

        // The reformatted string is not parsed again, so it is returned even if it is still not a
        // valid URI.
        return urlString;

    }

    // === WEB AUTHENTICATION INFO ====================================================
    public static String getActivatedAuthKey()
    {
        checkForInit();
    
        // The device authorisation token saved by saveAuthorisationConfigData, or
        // DEFAULT_ACTIVATED_AUTH_KEY when none has been stored.
        return sKeyValueDatabaseAgent.getString( DB_KEY_DEVICE_AUTHORISATION_TOKEN, DEFAULT_ACTIVATED_AUTH_KEY );
    }
    
    // === SAVE SUBSCRIPTION DETAILS ====================================================
    public static void deleteAllData( Context context )
    {
        checkForInit();
    
        synchronized( DataAgent.class )
        {
            // The key-value store is cleared in one committed transaction before the trip database
            // is emptied, and both run under the class lock.
            KeyValueDatabaseAgent.Transaction transaction = sKeyValueDatabaseAgent.newTransaction();
    
            transaction.deleteAll();
            transaction.commit();
            // The cached profile is loaded again, from the emptied store, on its next use
            sUserProfileLoaded = false;
    
            DatabaseAgent databaseAgent = new DatabaseAgent( context );
    
            databaseAgent.open();
            try
            {
                databaseAgent.deleteAll();
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }    

    public static boolean saveAuthorisationConfigData(AuthorisationConfigData authorisationConfigData)
    {
        checkForInit();

        // All four values go into one transaction, so they are written together on commit.
        KeyValueDatabaseAgent.Transaction transaction = sKeyValueDatabaseAgent.newTransaction();

        Logger.d( LOG_TAG, "updateAuthorizationWithValuesFrom()" );
        
        // Save Auth parameters
        transaction.setString( DB_KEY_DEVICE_AUTHORISATION_TOKEN, authorisationConfigData.getDeviceAuthorizationToken() );
        transaction.setString( DB_KEY_SUBSCRIPTION_ID, authorisationConfigData.getSubscriptionId() );
                
        transaction.setString( DB_KEY_CLIENT_ID, authorisationConfigData.getClientId() );
        transaction.setString( DB_KEY_LINK, authorisationConfigData.getLink() );

        transaction.commit();
        
        // Returns true only when both the subscription id and the client id have at least one
        // character; the values are saved either way.
        return(authorisationConfigData.getSubscriptionId().length() > 0 && authorisationConfigData.getClientId().length() > 0);
    } 
    
    public static void saveDynamicConfigURL(String configURLString)
    {
        checkForInit();

        // A failed write is only logged; callers get no indication of it.
        if (!sKeyValueDatabaseAgent.setStringSucceeded(DB_KEY_LINK, configURLString)) {
        	Logger.e( LOG_TAG, "Failed to save configuration URL");
        }
    }
    
    public static DynamicConfig getDynamicConfig(float startSpeedDefault, int startTimeoutDefault, float stopSpeedDefault, int stopTimeoutDefault) 
    {
        checkForInit();

    	// Each field comes from the store or, if never saved, from the caller's default for speeds
    	// and timeouts and from the class DEFAULT constants for URL, key and host page.
    	DynamicConfig result = new DynamicConfig();
    	
        result.mydrive_speed_start 	= sKeyValueDatabaseAgent.getFloat( DB_KEY_SPEED_START, startSpeedDefault );
        result.mydrive_speed_stop	= sKeyValueDatabaseAgent.getFloat( DB_KEY_SPEED_STOP, stopSpeedDefault );
        result.mydrive_timeout_start = sKeyValueDatabaseAgent.getInt( DB_KEY_TIMEOUT_START, startTimeoutDefault );
        result.mydrive_timeout_stop	= sKeyValueDatabaseAgent.getInt( DB_KEY_TIMEOUT_STOP, stopTimeoutDefault );
        result.mydrive_trip_url  	= sKeyValueDatabaseAgent.getString( DB_KEY_TRIP_URL, DataAgent.DEFAULT_TRIP_URL );
        result.mydrive_trip_key  	= sKeyValueDatabaseAgent.getString( DB_KEY_TRIP_KEY, DataAgent.DEFAULT_TRIP_KEY );
        result.mydrive_host_page 	= sKeyValueDatabaseAgent.getString( DB_KEY_HOST_PAGE, DataAgent.DEFAULT_HOST_PAGE );
    	
        return result;
    } 
    
    public static void saveDynamicConfig(DynamicConfig configData)
    {
        checkForInit();

        // All seven values are written in one transaction, matching the keys getDynamicConfig
        // reads back.
        KeyValueDatabaseAgent.Transaction transaction = sKeyValueDatabaseAgent.newTransaction();

    	Logger.d( LOG_TAG, "Saving dynamic config: trip URL = '" + configData.mydrive_trip_url + "', ..." );
    	
        transaction.setInt( DB_KEY_TIMEOUT_START, configData.mydrive_timeout_start );
        transaction.setInt( DB_KEY_TIMEOUT_STOP, configData.mydrive_timeout_stop );
        transaction.setFloat( DB_KEY_SPEED_START, configData.mydrive_speed_start );
        transaction.setFloat( DB_KEY_SPEED_STOP, configData.mydrive_speed_stop );
        transaction.setString( DB_KEY_HOST_PAGE, configData.mydrive_host_page );
        transaction.setString( DB_KEY_TRIP_URL, configData.mydrive_trip_url );
        transaction.setString( DB_KEY_TRIP_KEY, configData.mydrive_trip_key );
 
        transaction.commit();
    } 
    
    // === AUTH TOKEN EXPIRY AND TRIP DATA ====================================================
    public static void saveAuthTokenExpiryTime(long tokenExpiryTime)
    {
        checkForInit();
        
    	// As with the config URL, a failed write is logged and not reported to the caller.
    	if (!sKeyValueDatabaseAgent.setLongSucceeded(DB_KEY_AUTH_TOKEN_EXPIRY_TIME, tokenExpiryTime)) {
        	Logger.e( LOG_TAG, "Failed to save auth token expiry time");
        }
    }
    
    public static TripDataBuilder tripDataBuilderFromTrip(Context context, Trip tripToUpload, String subscriptionId, String appVersion) throws Exception 
    {
        // Get a snapshot of the current counter value
        long buildStartTimeMillis = SystemClock.elapsedRealtime();

        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );

            databaseAgent.open();
            try {

                // The location count is read first and passed to the builder before any location
                // is streamed.
                int locationCount = databaseAgent.getLocationCountFor( tripToUpload );
                TripDataBuilder tripDataBuilder = new TripDataBuilder( tripToUpload, subscriptionId, appVersion, locationCount );
                Trip.Location tripLocation = new Trip.Location();
                
                // A single reusable location object is passed in, as there could be many thousands of trip locations
                databaseAgent.getLocationsInOrderFor( tripToUpload, tripLocation, tripDataBuilder );
                // finish is called only after every location has been passed to the builder, and
                // before it is returned.
                tripDataBuilder.finish();

                Logger.i( LOG_TAG, "Generated GZIPped trip data with " + locationCount + " location(s) in "
                        + ( SystemClock.elapsedRealtime() - buildStartTimeMillis ) + " ms" );

                return tripDataBuilder;
            }
            catch( Exception ex )
            {
                Logger.e( LOG_TAG, "Unable to create trip data", ex );

                // The exception is logged and rethrown unchanged, and the finally block still
                // closes the database.
                throw ex;
            }
            finally
            {
                databaseAgent.close();
            }
        }
    }
    

    public static void saveTrips(Context context, ArrayList<WebServicesAgent.TripsReceivedJSON> tripsList) 
    {
    	// Each trip is saved through saveTrip, which takes and releases the lock per trip, so the
    	// list is not written as one locked unit.
    	for (WebServicesAgent.TripsReceivedJSON trip : tripsList)
    	{
    	    Logger.d( LOG_TAG, "Processing trip: " + trip.id );
    	    Logger.d( LOG_TAG, "  Distance   : " + trip.distance );
    	    Logger.d( LOG_TAG, "  Score      : " + trip.score );
    	    Logger.d( LOG_TAG, "  Start Time : " + trip.start_time );
    	    Logger.d( LOG_TAG, "  End Time   : " + trip.end_time );
    	    
    		saveTrip(context, trip);
    	}
    }
    

    public static void saveTrip(Context context, WebServicesAgent.TripsReceivedJSON trip) 
    {
    	synchronized( DataAgent.class )
	    {
		    DatabaseAgent databaseAgent = new DatabaseAgent( context );
			
		    databaseAgent.open();
		    try {
		    	DateTimeHelper dateTimeHelper = new DateTimeHelper();
		    	
		    	// Upserts by server id: an existing row is updated and a missing one is created,
		    	// so the same server trip saved twice yields one row, marked PROCESSED either way.
		    	if( databaseAgent.haveTripForServerId( trip.id ) )
			    {
		    		Logger.d( LOG_TAG, "  --> updating" );
		    		
			        // The server's start and end date strings are converted to milliseconds before
			        // being stored, both here and in the create branch.
			        databaseAgent.updateTripByServerId( 
			        	trip.id, 
			        	Trip.State.PROCESSED,
			        	trip.distance,
			        	trip.score,
			        	dateTimeHelper.dateStringToTimeMillis( trip.start_time ),
			        	dateTimeHelper.dateStringToTimeMillis( trip.end_time ) );
			    }
			    else
			    {
		    		Logger.d( LOG_TAG, "  --> creating" );
		    		
			        databaseAgent.newTrip( 
			        	Trip.State.PROCESSED,
			        	dateTimeHelper.dateStringToTimeMillis( trip.start_time ),
			        	dateTimeHelper.dateStringToTimeMillis( trip.end_time ),
			        	trip.id,
			        	trip.distance,
			        	trip.score );
			    }
		    }	
		    finally
		    {
			    databaseAgent.close();
		    }
        }
    }

	public static boolean endTripResultsInDeletion(Context context, Trip tripToUpdate, long startTimeMillis, long endTimeMillis ) 
	{	
        synchronized( DataAgent.class )
        {
            DatabaseAgent databaseAgent = new DatabaseAgent( context );

            databaseAgent.open();
            try
            {
                // If the database reports the trip as too short and has already deleted it, true
                // is returned without changing the trip's state or times.
                if( databaseAgent.tripIsTooShortAndHasBeenDeleted( tripToUpdate ) )
                {
                    return true;
                }

                // State and both times are set on the object before the single write that stores
                // them together.
                tripToUpdate.setState( Trip.State.ENDED );
                tripToUpdate.setStartTimeMillis( startTimeMillis );
                tripToUpdate.setEndTimeMillis( endTimeMillis );
    
                databaseAgent.updateTripStateAndTimes( tripToUpdate );
            }
            finally
            {
                databaseAgent.close();
            }
        }

        // Reached only when the trip was kept and updated, so false means the trip still exists as
        // ENDED.
        return false;
    }
}
