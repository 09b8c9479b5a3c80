package com.bralatix.drivekit;

import android.content.res.Resources;

import com.bralatix.R;

/**
 * Holds the driver's name, email, distances, trip count and six driver scores. They are loaded
 * from and saved to a key-value database, or taken from a server response.
 */
public class UserProfile {
    /**
     * Returns true if any one of the specified driver scores has a non-zero value
     */
    public static boolean aScoreIsNonZero(float... score) {
        // An empty argument list returns false. Negative values never count as non-zero.
        for (float s : score) {
            // The threshold is inclusive: 0.05 counts as non-zero, 0.04 does not.
            if (s >= SCORE_ZERO_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    private static final String LOG_TAG = "UserProfile";

    /**
     * Default name
     */
    private static final int DEFAULT_NAME_RESOURCE_ID = R.string.user_profile_default_name;

    /**
     * Default email
     */
    public static final String DEFAULT_EMAIL = "";

    /**
     * Scores below this value are treated as zero (e.g. for checking if we have "useful" information to display).
     */
    private static final float SCORE_ZERO_THRESHOLD = +0.05f;

    /**
     * Distances below this value are treated as zero, e.g. for checking whether the profile
     * contains no distance
     */
    private static final float DISTANCE_ZERO_THRESHOLD = +0.001f;

    /**
     * The maximum score
     */
    private static final float MAX_SCORE = 100f;

    /**
     * The defaults below are used by loadFrom for any key that has never been stored.
     */
    private static final float DEFAULT_SCORE = 0;

    private static final float DEFAULT_DISTANCE = 0;

    private static final int DEFAULT_TRIP_COUNT = 0;

    /**
     * @return The resource ID of the string for the default name
     */
    protected int getDefaultNameResourceId() {
        // Subclasses can override this to change the name loadFrom falls back to.
        return DEFAULT_NAME_RESOURCE_ID;
    }

    /**
     * The profile response format from the server
     */
    public class ServerReturnedProfile {
        public float distance;
        public float ead;
        public float expert;
        public float aggression;
        public float anticipation;
        public float consistency;
        public float pace;
        public float smoothness;
        public int trip_count;

        public boolean containsSomethingUseful() {
            // This is true if any one of these holds: distance or ead is at least 0.001, at least
            // one trip exists, or any of the six scores is at least 0.05. ead is measured against
            // the distance threshold, not the score threshold.
            return (distance >= DISTANCE_ZERO_THRESHOLD) || (ead >= DISTANCE_ZERO_THRESHOLD) || (trip_count > 0) || aScoreIsNonZero(
                    pace, anticipation, aggression, smoothness, consistency, expert);
        }
    }

    /**
     * Keys for storing this profile in the DB
     */
    private static final String DB_KEY_NAME = "user-profile-name";
    /**
     * These key strings must match between loadFrom and saveTo. If a key is renamed, values
     * already stored under the old key load as defaults.
     */
    public static final String DB_KEY_EMAIL = "user-profile-email";
    private static final String DB_KEY_HAVE_SERVER_DATA = "user-profile-have-server-data";
    private static final String DB_KEY_DISTANCE = "user-profile-distance";
    private static final String DB_KEY_EAD = "user-profile-ead";
    private static final String DB_KEY_EXPERT_SCORE = "user-profile-score-expert";
    private static final String DB_KEY_AGGRESSION_SCORE = "user-profile-score-aggression";
    private static final String DB_KEY_ANTICIPATION_SCORE = "user-profile-score-anticipation";
    private static final String DB_KEY_CONSISTENCY_SCORE = "user-profile-score-consistency";
    private static final String DB_KEY_PACE_SCORE = "user-profile-score-pace";
    private static final String DB_KEY_SMOOTHNESS_SCORE = "user-profile-score-smoothness";
    private static final String DB_KEY_TRIP_COUNT = "user-profile-trip-count";

    /**
     * The current user's name
     */
    private String mName;
    private String mEmail;

    /**
     * True once data has been received from the server
     */
    private boolean mHaveServerData;

    /**
     * Driver profile information
     */
    private float mDistance;
    private float mEAD;
    private float mExpertScore;
    private float mAggressionScore;
    private float mAnticipationScore;
    private float mConsistencyScore;
    private float mPaceScore;
    private float mSmoothnessScore;
    private int mTripCount;

    /**
     * Initialise this profile from the DB
     *
     * @param resources The resources used for the default name
     * @param keyValueDatabase The database to load from
     */
    public void loadFrom(Resources resources, KeyValueDatabaseAgent keyValueDatabase) {
        // The default name is resolved from resources on every load. Nothing is written back to
        // the database here.
        mName = keyValueDatabase.getString(DB_KEY_NAME, resources.getString(getDefaultNameResourceId()));
        mEmail = keyValueDatabase.getString(DB_KEY_EMAIL, DEFAULT_EMAIL);
        // This stays false until a profile that went through updateFrom has been saved.
        mHaveServerData = keyValueDatabase.getBoolean(DB_KEY_HAVE_SERVER_DATA, false);

        mDistance = keyValueDatabase.getFloat(DB_KEY_DISTANCE, DEFAULT_DISTANCE);
        mEAD = keyValueDatabase.getFloat(DB_KEY_EAD, DEFAULT_DISTANCE);

        mExpertScore = keyValueDatabase.getFloat(DB_KEY_EXPERT_SCORE, DEFAULT_SCORE);
        mAggressionScore = keyValueDatabase.getFloat(DB_KEY_AGGRESSION_SCORE, DEFAULT_SCORE);
        mAnticipationScore = keyValueDatabase.getFloat(DB_KEY_ANTICIPATION_SCORE, DEFAULT_SCORE);
        mConsistencyScore = keyValueDatabase.getFloat(DB_KEY_CONSISTENCY_SCORE, DEFAULT_SCORE);
        mPaceScore = keyValueDatabase.getFloat(DB_KEY_PACE_SCORE, DEFAULT_SCORE);
        mSmoothnessScore = keyValueDatabase.getFloat(DB_KEY_SMOOTHNESS_SCORE, DEFAULT_SCORE);

        mTripCount = keyValueDatabase.getInt(DB_KEY_TRIP_COUNT, DEFAULT_TRIP_COUNT);
    }

    /**
     * Sets the name for this profile
     *
     * @param name The name to set
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Sets the email for this profile
     *
     * @param email The email to set
     */
    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Load values from the profile returned by the server.
     *
     * @param profile The profile returned by the server
     */
    public void updateFrom(ServerReturnedProfile profile) {
        // Record the data
        mHaveServerData = true;

        // Initialise members
        mDistance = profile.distance;
        mEAD = profile.ead;
        mExpertScore = profile.expert;
        mAggressionScore = profile.aggression;
        mAnticipationScore = profile.anticipation;
        mConsistencyScore = profile.consistency;
        mPaceScore = profile.pace;
        mSmoothnessScore = profile.smoothness;
        mTripCount = profile.trip_count;
    }

    /**
     * Save this profile into the DB
     *
     * @param keyValueDatabase The database to save to
     */
    public void saveTo(KeyValueDatabaseAgent keyValueDatabase) {
        // All keys are written in one transaction, so they are committed together.
        KeyValueDatabaseAgent.Transaction transaction = keyValueDatabase.newTransaction();

        saveTo(transaction);

        // A failed commit is only logged. The in-memory values stay as they are, and the caller
        // gets no signal.
        if (!transaction.commitSucceeded()) {
            Logger.e(LOG_TAG, "Failed to commit transaction saving user profile");
        }
    }

    /**
     * Save this profile into a transaction
     *
     * @param transaction The transaction to save to
     */
    protected void saveTo(KeyValueDatabaseAgent.Transaction transaction) {
        transaction.setString(DB_KEY_NAME, mName);
        transaction.setString(DB_KEY_EMAIL, mEmail);
        transaction.setBoolean(DB_KEY_HAVE_SERVER_DATA, mHaveServerData);

        transaction.setFloat(DB_KEY_DISTANCE, mDistance);
        transaction.setFloat(DB_KEY_EAD, mEAD);

        transaction.setFloat(DB_KEY_EXPERT_SCORE, mExpertScore);
        transaction.setFloat(DB_KEY_AGGRESSION_SCORE, mAggressionScore);
        transaction.setFloat(DB_KEY_ANTICIPATION_SCORE, mAnticipationScore);
        transaction.setFloat(DB_KEY_CONSISTENCY_SCORE, mConsistencyScore);
        transaction.setFloat(DB_KEY_PACE_SCORE, mPaceScore);
        transaction.setFloat(DB_KEY_SMOOTHNESS_SCORE, mSmoothnessScore);

        transaction.setInt(DB_KEY_TRIP_COUNT, mTripCount);
    }

    /**
     * @return The name for this profile
     */
    public String getName() {
        return mName;
    }

    /**
     * @return The email for this profile
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * @return True if any of the scores are non-zero
     */
    public boolean thereAreServerScores() {
        // Distance and trip count are ignored here. Only the six scores are checked, against the
        // 0.05 threshold.
        return aScoreIsNonZero(mPaceScore, mAnticipationScore, mAggressionScore, mSmoothnessScore, mConsistencyScore,
                mExpertScore);
    }

    /**
     * @return The total distance in miles
     */
    public float getDistanceInMiles() {
        // mDistance is stored in km. For example, 100 km × 0.6213712 = 62.137 miles.
        return mDistance * Constants.KILOMETERS_TO_MILES_MULTIPLIER;
    }

    /**
     * @return The total distance in kilometers
     */
    public float getDistanceInKm() {
        return mDistance;
    }

    /**
     * Sets the total distance in miles
     */
    public void setDistanceInMiles(float miles) {
        // Stored in km. For example, 10 miles × 1.609344 = 16.09344 km.
        mDistance = Constants.MILES_TO_KILOMETERS_MULTIPLIER * miles;
    }

    /**
     * @return The EAD value for this profile
     */
    public float getEAD() {
        return mEAD;
    }

    /**
     * @return The expert score for this profile
     */
    public float getExpertScore() {
        return mExpertScore;
    }

    /**
     * @return The aggression score for this profile
     */
    public float getAggressionScore() {
        return mAggressionScore;
    }

    /**
     * @return The calmness score (== MAX_SCORE - Aggression-Score)
     */
    public float getCalmnessScore() {
        // For example, an aggression score of 30 gives a calmness of 70. This assumes scores lie
        // between 0 and 100.
        return MAX_SCORE - mAggressionScore;
    }

    /**
     * @return The anticipation score for this profile
     */
    public float getAnticipationScore() {
        return mAnticipationScore;
    }

    /**
     * @return The consistency score for this profile
     */
    public float getConsistencyScore() {
        return mConsistencyScore;
    }

    /**
     * @return The pace score for this profile
     */
    public float getPaceScore() {
        return mPaceScore;
    }

    /**
     * @return The smoothness score for this profile
     */
    public float getSmoothnessScore() {
        return mSmoothnessScore;
    }

    /**
     * @return The total number of trips included in this profile
     */
    public int getTripCount() {
        return mTripCount;
    }

    /**
     * Sets the total number of trips included in this profile
     */
    public void setTripCount(int count) {
        mTripCount = count;
    }
}
