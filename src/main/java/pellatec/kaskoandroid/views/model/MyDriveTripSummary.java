/*
 * Holds one trip's summary for the trip screens (score, duration, start time, distances, submit
 * state, map route and event messages) and carries it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order: a boolean array first,
 * which gives validity and says which optional fields follow, then ints, floats, longs and a
 * counted list of messages. populateFrom refreshes the scalar fields from an SDK summary item, and
 * matches pairs the two by start time. copy round-trips through a Parcel to obtain a separate
 * instance.
 */
package pellatec.kaskoandroid.views.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.PolylineOptions;
import com.bralatix.drivekit.Trip;
import com.bralatix.sdk.TripSummaryItem;

import pellatec.kaskoandroid.utils.MyDriveLogger;

import java.util.ArrayList;

public class MyDriveTripSummary implements Parcelable {

    public static final String TAG = "DriveSaveTripSummary";

    private boolean validTrip;

    private PolylineOptions polyLineOptions;

    private float score;

    private long duration;

    private long startTime;

    private float distanceInKilometers;

    private float distanceInMiles;

    /**
     * Null until the first addEventMessage, and clearEventMessages sets it back to null; the count
     * and index getters treat null as an empty list.
     */
    private ArrayList<Trip.Message> eventMessages;

    private int tripIndex;

    private int tripNumberForDisplay;

    /**
     * -1 marks no selected event; getUserSelectedEventMessage then returns null because
     * getEventMessageAtIndex rejects negative indexes.
     */
    private int userSelectedEventMessage = -1;

    private Trip.State tripState;

    /**
     * The Parcelable contract needs this so Bundles and Intents can rebuild instances; each call
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<MyDriveTripSummary> CREATOR = new Parcelable.Creator<MyDriveTripSummary>() {

        public MyDriveTripSummary createFromParcel(Parcel in) {
            return new MyDriveTripSummary(in);
        }

        public MyDriveTripSummary[] newArray(int size) {
            return new MyDriveTripSummary[size];
        }
    };

    public int getTripNumberForDisplay() {
        return tripNumberForDisplay;
    }

    public void setTripNumberForDisplay(int tripNumberForDisplay) {
        this.tripNumberForDisplay = tripNumberForDisplay;
    }

    public MyDriveTripSummary() {
        super();
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; reordering either side shifts
     * every later read.
     */
    public MyDriveTripSummary(Parcel in) {
        boolean[] boolVals = new boolean[3];
        in.readBooleanArray(boolVals);
        validTrip = boolVals[0];

        if (boolVals[1]) {
            // The state travels as its ordinal, so the enum's constant order must be the same for
            // writer and reader.
            tripState = Trip.State.values()[in.readInt()];
        }

        if (boolVals[2]) {
            // A route that fails to unparcel is logged and left null, so isMapAvailable then
            // reports false.
            try {
                polyLineOptions = in.readParcelable(MyDriveTripSummary.class.getClassLoader());
            } catch (Exception e) {
                MyDriveLogger.Log("e", TAG, "Constructor (parcel)", null, e);
                polyLineOptions = null;
            }
        }

        tripIndex = in.readInt();
        tripNumberForDisplay = in.readInt();
        userSelectedEventMessage = in.readInt();
        score = in.readFloat();
        distanceInMiles = in.readFloat();
        distanceInKilometers = in.readFloat();
        duration = in.readLong();
        startTime = in.readLong();

        // writeToParcel always writes this count, so a zero count means the loop is skipped and
        // eventMessages stays null.
        int messageSize = in.readInt();
        for (int i = 0; i < messageSize; ++i) {

            // Java evaluates arguments left to right, so the four values are consumed in the order
            // writeToParcel wrote them: time, type string, longitude, latitude.
            addEventMessage(new Trip.Message(in.readLong(),
                    in.readString(),
                    in.readDouble(),
                    in.readDouble()));
        }
    }

    /**
     * The messages are rebuilt through addEventMessage into a new list, so the copy never shares
     * that list object with this instance.
     */
    public MyDriveTripSummary copy() {
        // Written out and read back, since a Bundle that was never marshalled returns this
        // same instance
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        // Rewinds to the start so the constructor reads from the first written value.
        parcel.setDataPosition(0);
        MyDriveTripSummary another = new MyDriveTripSummary(parcel);
        // Returns the Parcel to the pool; it must not be used after this.
        parcel.recycle();
        return another;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Index 0 is the validity flag; indexes 1 and 2 tell the reader whether a state ordinal
        // and a route follow and must be consumed.
        dest.writeBooleanArray(new boolean[]{validTrip,
                tripState != null,
                polyLineOptions != null});
        if (tripState != null) {
            dest.writeInt(tripState.ordinal());
        }

        if (polyLineOptions != null) {
            dest.writeParcelable(polyLineOptions, flags);
        }
        dest.writeInt(tripIndex);
        dest.writeInt(tripNumberForDisplay);
        dest.writeInt(userSelectedEventMessage);
        dest.writeFloat(score);
        dest.writeFloat(distanceInMiles);
        dest.writeFloat(distanceInKilometers);
        dest.writeLong(duration);
        dest.writeLong(startTime);

        // A null list is written as count 0, which the reader turns back into a null list.
        dest.writeInt(eventMessages != null
                ? eventMessages.size()
                : 0);

        if (eventMessages != null
                && eventMessages.size() > 0) {

            for (Trip.Message eventMessage : eventMessages) {

                dest.writeLong(eventMessage.getTimeMillis());
                // The type is stored as its type string, which the reader passes back into the
                // Message constructor.
                dest.writeString(eventMessage.getType().typeString());
                dest.writeDouble(eventMessage.getLongitude());
                dest.writeDouble(eventMessage.getLatitude());
            }
        }
    }

    /**
     * Identity is the start time alone. A null item gives false, and a NullPointerException raised
     * while reading the item is logged and also gives false.
     */
    public boolean matches(TripSummaryItem tripSummaryItem) {
        boolean retVal = false;
        try {
            if (tripSummaryItem != null) {

                retVal = startTime == tripSummaryItem.getStartTime();
            }
        } catch (NullPointerException npe) {
            MyDriveLogger.Log("e", TAG, "matches", null, npe);
        }
        return retVal;
    }

    /**
     * Copies score, start time, distances, duration and submit status. validTrip, the route, the
     * messages and the indexes stay as they were, and a null item changes nothing.
     */
    public void populateFrom(TripSummaryItem tripSummaryItem) {

        if (tripSummaryItem != null) {

            score = tripSummaryItem.getScore();

            startTime = tripSummaryItem.getStartTime();

            distanceInKilometers = tripSummaryItem.getDistanceInKilometers();

            distanceInMiles = tripSummaryItem.getDistanceInMiles();

            duration = tripSummaryItem.getDuration();

            tripState = tripSummaryItem.getTripSubmitStatus();

        }
    }

    public ArrayList<Trip.Message> getEventMessages() {
        return eventMessages;
    }

    public void setEventMessages(ArrayList<Trip.Message> eventMessages) {
        this.eventMessages = eventMessages;
    }

    public void addEventMessage(Trip.Message eventMessage) {
        if (eventMessages == null) {
            eventMessages = new ArrayList<Trip.Message>();
        }
        eventMessages.add(eventMessage);
    }

    public PolylineOptions getPolyLineOptions() {
        return polyLineOptions;
    }

    public void setPolyLineOptions(PolylineOptions polyLineOptions) {

        this.polyLineOptions = polyLineOptions;
    }

    public boolean isValidTrip() {
        return validTrip;
    }

    public void setValidTrip(boolean validTrip) {
        this.validTrip = validTrip;
    }

    /**
     * Unlike isValidTrip, which returns a stored flag, this derives validity. Score and duration
     * must both be positive, so score 3 with duration 0 gives false.
     */
    public boolean isTripValid() {
        return score > 0
                && duration > 0;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public float getDistanceInKilometers() {
        return distanceInKilometers;
    }

    public void setDistanceInKilometers(float distanceInKilometers) {
        this.distanceInKilometers = distanceInKilometers;
    }

    public float getDistanceInMiles() {
        return distanceInMiles;
    }

    public void setDistanceInMiles(float distanceInMiles) {
        this.distanceInMiles = distanceInMiles;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Trip.State getTripState() {
        return tripState;
    }

    public void setTripState(Trip.State tripState) {
        this.tripState = tripState;
    }

    public int getEventMessageCount() {
        return eventMessages == null
                ? 0
                : eventMessages.size();
    }

    public void clearEventMessages() {
        eventMessages = null;
    }

    /**
     * Returns null instead of throwing when the list is null or the index is out of range, for
     * example -1 or size().
     */
    public Trip.Message getEventMessageAtIndex(int i) {
        return eventMessages == null
                || i < 0
                || i >= eventMessages.size()
                ? null
                : eventMessages.get(i);
    }

    public int getTripIndex() {
        return tripIndex;
    }

    public void setTripIndex(int tripIndex) {
        this.tripIndex = tripIndex;
    }

    public boolean isMapAvailable() {
        return polyLineOptions != null;
    }

    public int getUserSelectedEventMessageIndex() {
        return userSelectedEventMessage;
    }

    public void setUserSelectedEventMessageIndex(int userSelectedEventMessage) {
        this.userSelectedEventMessage = userSelectedEventMessage;
    }

    /**
     * Resolves the stored index through getEventMessageAtIndex, so the default -1 or an index past
     * the list gives null.
     */
    public Trip.Message getUserSelectedEventMessage() {
        return getEventMessageAtIndex(getUserSelectedEventMessageIndex());
    }
}
