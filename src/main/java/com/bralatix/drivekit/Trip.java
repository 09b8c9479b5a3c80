package com.bralatix.drivekit;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bralatix.R;
import com.bralatix.telematics.core.WebServicesAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * A representation of a single trip recorded by a device.
 */
public class Trip {

	private static final String LOG_TAG = "Trip";
	private static final int LOGGING_LEVEL = 0;
	
	/** Possible states for a trip. */
	public enum State {
		/**
		 * Each state has its own single-bit flag so that several states can be OR-ed into one int
		 * by getTripStatesAsFlags(). A new state needs the next unused bit, 0x0200.
		 */
		CREATED (0x0001),
		STARTED (0x0002),
		ENDED (0x0004),
		UPLOADING (0x0008),
		UPLOADED (0x0010),
		PROCESSED (0x0020),
		DISCARDED_CLIENT_ERROR (0x0040),
		DISCARDED_SERVER_REJECTED (0x0080),
		DISCARDED_SERVER_ERROR (0x0100);
		public int flag;
		State(int flag) {
			this.flag = flag;
		}
	};
	
	/** The default trip state. */
	private static final State STATE_DEFAULT = State.CREATED;

	/** The possible trip message types. */
	public enum MessageType {
		/**
		 * Each type has its own single bit so a message list can be reduced to one int. The type
		 * string is what fromString() matches, and the resource ID is the text shown for the type.
		 */
		SPEED130KPH     (0x00000001, "speed130kph",     R.string.trip_message_speed130kph),
		ACCELERATION    (0x00000002, "acceleration",    R.string.trip_message_acceleration),
		BRAKING         (0x00000004, "braking",         R.string.trip_message_braking),
		LONG            (0x00000008, "long",            R.string.trip_message_long),
		GOOD            (0x00000010, "good",            R.string.trip_message_good),
		CONGESTED       (0x00000020, "congested",       R.string.trip_message_congested);
		
		/**
		 * Exact, case-sensitive match on the type string. An unknown or null string returns null
		 * rather than throwing.
		 */
		public static MessageType fromString(String typeString) {
			for (MessageType type : MessageType.values()) {
				if (type.typeString().equals(typeString)) {
					return type;
				}
			}
			return null;
		}
		
		public int flag;
		private String mTypeString;
		private int mDisplayStringResourceId;
		
		MessageType(int flag, String typeString, int displayStringResourceId) {
            this.flag = flag;
			mTypeString = typeString;
	        mDisplayStringResourceId = displayStringResourceId;
		}
		
		public String typeString() { return mTypeString; };
		public int displayStringResourceId() { return mDisplayStringResourceId; };
	}
	
	/**
	 * A trip message represents an event that occurred during a trip.
	 */
	public static class Message {
		private long mTimeMillis;
		private MessageType mType;
		private double mLongitude;
		private double mLatitude;

		/**
		 * Converts the server records in order, one Message per record. A null input gives an
		 * empty list, never null. One DateTimeHelper is shared across the loop.
		 */
		public static ArrayList<Trip.Message> newListFrom(List<WebServicesAgent.TripMessageJSON> jsonTripMessageList) {
			ArrayList<Trip.Message> tripMessageList = new ArrayList<Trip.Message>();
			if (jsonTripMessageList != null) {
				DateTimeHelper dateTimeHelper = new DateTimeHelper();
				for (WebServicesAgent.TripMessageJSON jsonTripMessage : jsonTripMessageList) {
					tripMessageList.add(
							new Message(
									dateTimeHelper.dateStringToTimeMillis(jsonTripMessage.time),
									jsonTripMessage.type,
									jsonTripMessage.lng,
									jsonTripMessage.lat
							));
				}
			}
			return tripMessageList;
		}

		/**
		 * Create an instance of the trip message.
		 *
		 * @param timeMillis -
		 * 		the time at which the event was detected (in milliseconds since
		 * 		the Epoch)
		 * @param typeString
		 * 		a string specifying the type of message
		 * @param longitude
		 * 		the longitude where the event occurred
		 * @param latitude
		 * 		the latitude where the event occurred
		 */
		public Message(long timeMillis, String typeString, double longitude, double latitude) {
			mTimeMillis = timeMillis;
			// An unrecognised type string leaves the type null, so callers of getType() must allow
			// for null.
			mType = MessageType.fromString(typeString);
			mLongitude = longitude;
			mLatitude = latitude;
		}

		/**
		 * Get the time, in milliseconds since the Epoch, at which the event was detected.
		 * @returns time in milliseconds.
		 */
		public long getTimeMillis() {
			return mTimeMillis;
		}

		/** Get the longitude where the event occurred. */
		public double getLongitude() {
			return mLongitude;
		}

		/** Get the latitude where the event occurred. */
		public double getLatitude() {
			return mLatitude;
		}

		/** Get the type of the message. */
		public MessageType getType() {
			return mType;
		}
	}

	private int mDeviceTripId;
	private String mName;
	private State mState;
	private long mStartTimeMillis;
	private long mEndTimeMillis;
	private String mServerTripId;
	private float mDistanceInKilometers;
	private float mScore;
	private List<Trip.Message> mMessageList;
	private String mRoute;
	private int mAccelerationEventCount;
	private int mBrakingEventCount;
	private int mSpeedEventCount;
	
	/**
	 * Constructs an empty trip in the default state.
	 */
	public Trip() {
		mState = STATE_DEFAULT;
	}

	/**
	 * The state is left null here; set one with setState() before calling saveTo() or toString(),
	 * since both read it.
	 */
	public Trip(int deviceTripId) {
		mDeviceTripId = deviceTripId;
	}
	
	/**
	 * The state is left null here as well, so the same precondition applies.
	 */
	public Trip(String serverTripId) {
		mServerTripId = serverTripId;
	}
	
	public Trip(
			int deviceTripId,
			String name,
			State state,
			long startTimeMillis,
			long endTimeMillis,
			String serverTripId,
			float distanceInKilometers,
			float score) {
		mDeviceTripId = deviceTripId;
		mName = name;
		mState = state;
		mStartTimeMillis = startTimeMillis;
		mEndTimeMillis = endTimeMillis;
		mServerTripId = serverTripId;
		mDistanceInKilometers = distanceInKilometers;
		mScore = score;
	}
	
	/**
	 * Private, so building a trip from an intent goes through newFrom().
	 */
	private Trip(Intent fromIntent) {
		loadFrom(fromIntent);
	}

	/**
	 * Names of the intent extras into which saveTo() writes the trip record.
	 */
	private static final String INTENT_EXTRA_NAME_DEVICE_TRIP_ID  = "DeviceTripId";
	private static final String INTENT_EXTRA_NAME_NAME            = "Name";
	private static final String INTENT_EXTRA_NAME_STATE_ORDINAL   = "StateOrdinal";
	private static final String INTENT_EXTRA_NAME_START_TIME_MILLIS = "StartTimeMillis";
	private static final String INTENT_EXTRA_NAME_END_TIME_MILLIS   = "EndTimeMillis";
	private static final String INTENT_EXTRA_NAME_SERVER_TRIP_ID = "ServerTripId";
	private static final String INTENT_EXTRA_NAME_DISTANCE_IN_KILOMETERS = "DistanceInKilometers";
	private static final String INTENT_EXTRA_NAME_SCORE = "Score";
	
	/**
	 * Writes only the eight core fields; messages, route and event counts are not carried. The
	 * state is stored by ordinal, so reordering or inserting State constants changes what a saved
	 * intent restores to.
	 */
	public void saveTo(Intent toIntent) {
		toIntent.putExtra(INTENT_EXTRA_NAME_DEVICE_TRIP_ID, mDeviceTripId);
		toIntent.putExtra(INTENT_EXTRA_NAME_NAME, mName);
		toIntent.putExtra(INTENT_EXTRA_NAME_STATE_ORDINAL, mState.ordinal());
		toIntent.putExtra(INTENT_EXTRA_NAME_START_TIME_MILLIS, mStartTimeMillis);
		toIntent.putExtra(INTENT_EXTRA_NAME_END_TIME_MILLIS, mEndTimeMillis);
		toIntent.putExtra(INTENT_EXTRA_NAME_SERVER_TRIP_ID, mServerTripId);
		toIntent.putExtra(INTENT_EXTRA_NAME_DISTANCE_IN_KILOMETERS, mDistanceInKilometers);
		toIntent.putExtra(INTENT_EXTRA_NAME_SCORE, mScore);
	}
	
	public static Trip newFrom (Intent fromIntent) {
		return new Trip (fromIntent);
	}
	
	/**
	 * Missing extras fall back to 0, null or CREATED. Fields that saveTo() does not write, such as
	 * messages and route, keep their current values.
	 */
	public void loadFrom (Intent fromIntent) {
		mDeviceTripId = fromIntent.getIntExtra(INTENT_EXTRA_NAME_DEVICE_TRIP_ID,  0);
		mName = fromIntent.getStringExtra(INTENT_EXTRA_NAME_NAME);
		// An ordinal outside the State range throws ArrayIndexOutOfBoundsException.
		mState = State.values()[fromIntent.getIntExtra(INTENT_EXTRA_NAME_STATE_ORDINAL, STATE_DEFAULT.ordinal())];
		mStartTimeMillis = fromIntent.getLongExtra(INTENT_EXTRA_NAME_START_TIME_MILLIS, 0);
		mEndTimeMillis = fromIntent.getLongExtra(INTENT_EXTRA_NAME_END_TIME_MILLIS, 0);
		mServerTripId = fromIntent.getStringExtra(INTENT_EXTRA_NAME_SERVER_TRIP_ID);
		mDistanceInKilometers = fromIntent.getFloatExtra(INTENT_EXTRA_NAME_DISTANCE_IN_KILOMETERS, 0);
		mScore = fromIntent.getFloatExtra(INTENT_EXTRA_NAME_SCORE, 0);
	}
	
	/**
	 * Get the device trip ID of this trip.
	 * 
	 * @return this trip's device trip ID.
	 */
	public int getDeviceTripId() {
		return mDeviceTripId;
	}

	/**
	 * Get the name of this trip.
	 * @return The human-readable name of this trip.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Set the name of this trip.
	 * 
	 * @param name
	 *            The name of this trip.
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * Set the state of this trip.
	 * 
	 * @param state
	 *            The state of this trip.
	 */
	public void setState(State state) {
		mState = state;
	}

	/**
	 * Get the state of this trip.
	 * 
	 * @return The state of this trip.
	 */
	public State getState() {
		return mState;
	}

	/**
	 * Set the start time of this trip. The time should be given as the number of milliseconds
	 * since the Epoch.
	 * 
	 * @param startTimeMillis
	 *            The trip's start time in milliseconds since the Epoch.
	 */
	public void setStartTimeMillis(long startTimeMillis) {
		mStartTimeMillis = startTimeMillis;
	}

	/**
	 * Get the start time of the trip, in milliseconds since the Epoch.
	 * 
	 * @return This trip's start time, in milliseconds since the Epoch.
	 */
	public long getStartTimeMillis() {
		return mStartTimeMillis;
	}

	/**
	 * Set the end time of this trip. The time should be given as the number of milliseconds
	 * since the Epoch.
	 * 
	 * @param endTimeMillis
	 *            The trip's end time, in milliseconds since the Epoch
	 */
	public void setEndTimeMillis(long endTimeMillis) {
		mEndTimeMillis = endTimeMillis;
	}

	/**
	 * Get the end time of this trip, in milliseconds since the Epoch.
	 * 
	 * @return The trip's end time, in milliseconds since the Epoch.
	 */
	public long getEndTimeMillis() {
		return mEndTimeMillis;
	}

	/**
	 * Get the duration of the trip, in milliseconds.
	 * 
	 * @return The duration of the trip, in milliseconds.
	 */
	public long getDurationMillis() {
		// This is a plain difference, so it is negative while the end time is unset or earlier
		// than the start. For example, start 1000 and end 0 gives -1000.
		return mEndTimeMillis - mStartTimeMillis;
	}

	/**
	 * Set the web server's trip ID for this trip.
	 * 
	 * @param serverTripId The web server's trip identifier.
	 */
	public void setServerTripId(String serverTripId) {
		mServerTripId = serverTripId;
	}

	/**
	 * Get the web server's trip ID for this trip.
	 * @return The server's trip ID.
	 */
	public String getServerTripId() {
		return mServerTripId;
	}

	/**
	 * Get the distance travelled in kilometers.
	 * @return The distance travelled in kilometers.
	 */
	public float getDistanceInKilometers() {
		return mDistanceInKilometers;
	}

	/**
	 * Get the distance travelled in miles.
	 * @return The distance travelled in miles.
	 */
	public float getDistanceInMiles() {
		// Converts kilometres to statute miles, so 10 km gives about 6.21 miles.
		return mDistanceInKilometers * Constants.KILOMETERS_TO_MILES_MULTIPLIER;
	}
	
	/**
	 * Set the driver's overall score for this trip.
	 * @param score The driver's score
	 */
	public void setScore(float score) {
		mScore = score;
	}
	
	/**
	 * Get the driver's overall score for this trip.
	 * @return The driver's score.
	 */
	public float getScore() {
		return mScore;
	}

	/**
	 * Get the union of the state flags of a list of trips.
	 * 
	 * @param tripList
	 *  a list of objects of type Trip
	 * @return
	 *  	the int flags of all the states from the list of trips, or 0 if the list is null.
	 */
	public static int getTripStatesAsFlags(List<Trip> tripList) {
		// For example, trips in ENDED and UPLOADED give 0x0004 | 0x0010 = 0x0014. Repeated states
		// add nothing, and an empty list gives 0 just as a null list does.
		int flags = 0;
		if (tripList != null) {
			for (Trip trip : tripList) {
				flags |= trip.getState().flag;
			}
		}
		return flags;
	}

	/**
	 * Get the union of the type flags of a list of trip messages.
	 * 
	 * @param messageList
	 *  a list of objects of type Message
	 * @return
	 *  	the int flags of all the message types, or 0 if the list is null.
	 */
	public static int getMessageTypesAsFlags(List<Message> messageList) {
		// For example, BRAKING and GOOD messages give 0x04 | 0x10 = 0x14. An empty or null list
		// gives 0, and a message of an unrecognised type adds nothing.
		int flags = 0;
		if (messageList != null) {
			for (Message message : messageList) {
				if (message.getType() != null) {
					flags |= message.getType().flag;
				}
			}
		}
		return flags;
	}

	/** Set the messages associated with this trip. Setting this value does not modify the database. */
	public void setMessageList(List<Message> messageList) {
		// The list is stored as given, not copied, so later changes the caller makes to it show
		// through here.
		mMessageList = messageList;		
	}
	
	/** Get the list of all the messages associated with this trip. */
	public List<Message> getMessageList() {
		return mMessageList;
	}
	
	/** Get the union of all the messages types for this trip. */
	public int getMessageTypesAsFlags() {
		// Returns 0 when no message list has been set.
		return getMessageTypesAsFlags(mMessageList);
	}

	/** Set the route for the trip, as a comma-separated list of "longitude latitude" points. */
	public void setRoute(String route) {
		mRoute = route;
	}
	
	/** Test to see if the trip has a route set. */
	public boolean hasARoute() {
		// An empty string counts as no route, because populatePolyLineWithRoute() would add no
		// points for it.
		return ((mRoute != null) && !mRoute.equals(""));
	}
	
	/**
	 * Take a set of points in the format:
	 * longitude latitude,longitude latitude,longitude latitude,...
	 * and add them onto a PolylineOptions object which can be drawn
	 * on a Google maps object.
	 * 
	 * @param polyLineOptions
	 * 		the polyLineOptions object into which points will be added.
	 */
	public void populatePolyLineWithRoute(PolylineOptions polyLineOptions) {
		if (mRoute != null) {
			// Points are separated by commas, and each point is longitude then latitude separated
			// by one space, e.g. "-0.12 51.5,-0.13 51.51".
			String[] splitIntoPoints = mRoute.split(",");
			for (String singlePoint : splitIntoPoints) {
				// Splitting on a single space means a leading or doubled space gives an empty
				// first part, and that point is dropped. Any parts after the second are ignored.
				String[] splitSinglePoint = singlePoint.split(" ");
				// if there are no values in either lng or lat, ignore this point
				if ((splitSinglePoint.length >= 2) && (splitSinglePoint[0].length() > 0) && (splitSinglePoint[1].length() > 0)) {
					LatLng latLng;
					try {
						// LatLng takes latitude first, so the second value in the point is passed
						// before the first.
						latLng = new LatLng(
								Double.parseDouble(splitSinglePoint[1]),
								Double.parseDouble(splitSinglePoint[0])
						);
					} catch (NumberFormatException e) {
						// A non-numeric value drops only this point; the rest of the route is
						// still added.
						latLng = null;
					}
					if (latLng != null) {
						polyLineOptions.add(latLng);
					}
				}
			}
		}
	}

	/**
	 * Set the number of acceleration messages which are associated with this trip.
	 *
	 * @param count - the number of messages.
	 */
	public void setAccelerationEventCount(int count) {
		mAccelerationEventCount = count;
	}

	/**
	 * Get the number of acceleration messages those were received for this trip.
	 *
	 * @returns the total number of acceleration messages.
	 */
	public int getAccelerationEventCount() {
		return mAccelerationEventCount;
	}

	/**
	 * Set the number of braking messages which are associated with this trip.
	 *
	 * @param count - the number of messages.
	 */
	public void setBrakingEventCount(int count) {
		mBrakingEventCount = count;
	}

	/**
	 * Get the number of braking messages those were received for this trip.
	 *
	 * @returns the total number of messages.
	 */
	public int getBrakingEventCount() {
		return mBrakingEventCount;
	}

	/**
	 * Set the number of speed-related messages which are associated with this trip.
	 *
	 * @param count - the number of messages.
	 */
	public void setSpeedEventCount(int count) {
		mSpeedEventCount = count;
	}

	/**
	 * Get the number of speed related messages those were received for this trip.
	 *
	 * @returns the total number of messages.
	 */
	public int getSpeedEventCount() {
		return mSpeedEventCount;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Messages and route are left out of this text.
		builder
			.append("Trip { ")
			.append("device trip id: ").append(mDeviceTripId)
			.append(", name: ").append(mName)
			.append(", state: ").append(mState.name())
			.append(", start time millis: ").append(mStartTimeMillis)
			.append(", end time millis: ").append(mEndTimeMillis)
			.append(", server trip id: ").append(mServerTripId)
			.append(", distance: ").append(mDistanceInKilometers).append(" km")
			.append(", score: ").append(mScore)
			.append(", acceleration event count: ").append(mAccelerationEventCount)
			.append(", braking event count: ").append(mBrakingEventCount)
			.append(", speed event count: ").append(mSpeedEventCount)
			.append(" }");
		return builder.toString();
	}
	
	@Override
	public boolean equals(Object comparisonObject) {
	    boolean isEqual = false;
		// Compares only the eight core fields; messages, route and event counts do not affect
		// equality.
		if (comparisonObject != null && comparisonObject instanceof Trip) {
	        Trip comparisonTrip = (Trip) comparisonObject;
	        if (	(mDeviceTripId == comparisonTrip.mDeviceTripId)
	        		&& ((mName == null && comparisonTrip.mName == null) ||
		        			(mName != null && mName.equals(comparisonTrip.mName)))
	        		&& (mState == comparisonTrip.mState)
	        		&& (mStartTimeMillis == comparisonTrip.mStartTimeMillis)
	        		&& (mEndTimeMillis == comparisonTrip.mEndTimeMillis)
	        		&& ((mServerTripId == null && comparisonTrip.mServerTripId == null) ||
	        				(mServerTripId != null && mServerTripId.equals(comparisonTrip.mServerTripId)))
	        		&& (mDistanceInKilometers == comparisonTrip.mDistanceInKilometers)
	        		&& (mScore == comparisonTrip.mScore)
	        		) {
	        	isEqual = true;
	        }
	    }
	    return isEqual;
	}
	@Override
	public int hashCode() {
		// Built from the same eight fields that equals() compares. Each long is folded into an int
		// by XOR-ing its high and low 32 bits.
		int result = 31 + mDeviceTripId;
		result = result * 31 + Float.floatToIntBits(mDistanceInKilometers);
		result = result * 31 + (int)(mEndTimeMillis ^ (mEndTimeMillis >>> 32));
		result = result * 31 + (mName == null ? 0 : mName.hashCode());
		result = result * 31 + Float.floatToIntBits(mScore);
		result = result * 31 + (mServerTripId == null ? 0 : mServerTripId.hashCode());
		result = result * 31 + (int)(mStartTimeMillis ^ (mStartTimeMillis >>> 32));
		result = result * 31 + (mState != null ? mState.hashCode() : 0);
		return result;
	}

	/**
	 * A location fix on a trip. It records a location, the time
	 * the fix occurred, the number of satellites used to obtain the fix and the
	 * position error. It also records the speed in meters per second, as calculated by the GPS subsystem
	 * of the device.
	 */
	public static class Location {

		private static final String LOG_TAG = "Location";
		private static final int LOGGING_LEVEL = 0;

		/**
		 * Three clocks are kept for each fix: GPS time, device wall-clock time and time since
		 * boot. Only the last one is unaffected by clock changes.
		 */
		private long mGPSTimeMillis;
		private long mSystemTimeMillis;
		private long mMonoTimeMillis;
		private double mLongitude;
		private double mLatitude;
		private int mSatellitesInFix;
		private float mAccuracyInMeters;
		private float mSpeedInMetersPerSecond;
		private String mNMEARMCString;

		/** Constructs an empty location record. */
		public Location() {
			// no further initialisation required
		}

		/**
		 * Constructor that sets all the required fields.
		 * 
		 * @param gpsTimeMillis
		 *            the time, in UTC, at which the fix was obtained
		 * @param systemTimeMillis
		 *            the time at which the fix was obtained, as shown by the
		 *            device's clock
		 * @param monoTimeMillis
		 *            the amount of time the device has been running since
		 *            boot
		 * @param longitude
		 *            the longitude of the fix or 0 if there is no fix
		 * @param latitude
		 *            the latitude of the fix or 0 if there is no fix
		 * @param satellitesInFix
		 *            the number of satellites used to compute the fix
		 * @param accuracyInMeters
		 *            the accuracy of the fix in meters
		 * @param speedInMetersPerSecond
		 *            the speed in meters per second, as calculated by the GPS subsystem
		 * @param nmeaRMCString
		 * 			  the Recommended Minimum Navigation Information as a NMEA string
		 */
		public Location(long gpsTimeMillis, long systemTimeMillis, long monoTimeMillis, double longitude,
			double latitude, int satellitesInFix, float accuracyInMeters, float speedInMetersPerSecond,
			String nmeaRMCString) {
			setLocation(
				gpsTimeMillis, systemTimeMillis, monoTimeMillis, longitude, latitude,
				satellitesInFix, accuracyInMeters, speedInMetersPerSecond, nmeaRMCString
			);
		}

		/**
		 * Construction that gets the location information from an instance of the Android Location class 
		 * 
		 * @param androidLocation an instance of the Android Location class
		 * @param systemTimeMillis
		 *            the time at which the fix was obtained, as shown by the
		 *            device's clock
		 * @param monoTimeMillis
		 *            the amount of time the device has been running since
		 *            boot
		 * @param satellitesInFix
		 *            the number of satellites used to compute the fix
		 * @param nmeaRMCString
		 * 			  the Recommended Minimum Navigation Information as a NMEA string
		 */
		public Location(android.location.Location androidLocation, long systemTimeMillis, long monoTimeMillis,
						int satellitesInFix, String nmeaRMCString) {
			// Time, position, accuracy and speed come from the Android fix. The satellite count
			// and NMEA string must be supplied separately.
			setLocation(androidLocation.getTime(),
					systemTimeMillis, monoTimeMillis,
					androidLocation.getLongitude(), androidLocation.getLatitude(),
					satellitesInFix, androidLocation.getAccuracy(), androidLocation.getSpeed() , nmeaRMCString);
		}

		/**
		 * Sets all the fields of the location record.
		 * 
		 * @param gpsTimeMillis
		 *            the time, in UTC, at which the fix was obtained
		 * @param systemTimeMillis
		 *            the time at which the fix was obtained, as shown by the
		 *            device's clock
		 * @param monoTimeMillis
		 *            the amount of time the device has been running since
		 *            boot
		 * @param longitude
		 *            the longitude of the fix or 0 if there is no fix
		 * @param latitude
		 *            the latitude of the fix or 0 if there is no fix
		 * @param satellitesInFix
		 *            the number of satellites used to compute the fix
		 * @param accuracyInMeters
		 *            the accuracy of the fix in meters
		 * @param speedInMetersPerSecond
		 *            the speed in meters per second, as calculated by the GPS subsystem
		 * @param nmeaRMCString
		 * 			  the Recommended Minimum Navigation Information as a NMEA string
		 */
		public void setLocation(long gpsTimeMillis, long systemTimeMillis, long monoTimeMillis,
			double longitude, double latitude, int satellitesInFix, float accuracyInMeters,
			float speedInMetersPerSecond, String nmeaRMCString) {
			mGPSTimeMillis = gpsTimeMillis;
			mSystemTimeMillis = systemTimeMillis;
			mMonoTimeMillis = monoTimeMillis;
			mLongitude = longitude;
			mLatitude = latitude;
			mSatellitesInFix = satellitesInFix;
			mAccuracyInMeters = accuracyInMeters;
			mSpeedInMetersPerSecond = speedInMetersPerSecond;
			mNMEARMCString = nmeaRMCString;
		}

		/**
		 * Returns the amount of time since the Epoch (1st January 1970) for our
		 * position fix. The time is taken from the GPS subsystem.
		 * 
		 * @return the amount of time since the Epoch in milliseconds
		 */
		public long getGPSTimeMillis() {
			return mGPSTimeMillis;
		}

		/**
		 * Returns the amount of time since the Epoch (1st January 1970) for our
		 * position fix. The time is taken from the device clock.
		 * 
		 * @return the amount of time since the Epoch in milliseconds
		 */
		public long getSystemTimeMillis() {
			return mSystemTimeMillis;
		}

		/**
		 * Returns the monotonic time for our position fix. This number can be
		 * used to determine how much time has elapsed since another fix was
		 * taken. It cannot be used to determine the current date or time.
		 * 
		 * @return the monotonic time in milliseconds
		 */
		public long getMonoTimeMillis() {
			return mMonoTimeMillis;
		}

		/**
		 * Returns the longitude of our position fix or 0 if we don't have a
		 * position fix.
		 * 
		 * @return the longitude of our position
		 */
		public double getLongitude() {
			return mLongitude;
		}

		/**
		 * Returns the latitude of our position fix or 0 if we don't have a
		 * position fix.
		 * 
		 * @return the latitude of our position
		 */
		public double getLatitude() {
			return mLatitude;
		}

		/**
		 * Returns the number of satellites used to compute this position fix.
		 * This number is provided by the GPS subsystem.
		 * 
		 * @return the number of satellites used to compute the fix
		 */
		public long getSatellitesInFix() {
			return mSatellitesInFix;
		}

		/**
		 * Returns the accuracy of the this fix in meters.
		 * 
		 * @return the accuracy of the fix in meters
		 */
		public float getAccuracyInMeters() {
			return mAccuracyInMeters;
		}

		/**
		 * Gets the speed in meters per second, as calculated by the GPS subsystem.
		 * @return speed in m/s.
		 */
		public float getSpeedInMetersPerSecond() {
			return mSpeedInMetersPerSecond;
		}

		/**
		 * Gets the speed in KPH, as calculated by the GPS subsystem.
		 * @return speed in KPH.
		 */
		public float getSpeedInKPH() {
			// 1 m/s equals 3.6 km/h, so 10 m/s gives 36 km/h.
			return mSpeedInMetersPerSecond * Constants.METERS_PER_SECOND_TO_KPH_MULTIPLIER;
		}

		/**
		 * Gets the the Recommended Minimum Navigation Information for this location as a NMEA string.
		 * @return the NMEA RMC string.
		 */
		public String getNMEARMCString() {
			return mNMEARMCString;
		}

	}

}
