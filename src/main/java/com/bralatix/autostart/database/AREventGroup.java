/*
 * Maps one activity-recognition event group to a database row through ORMLite: each annotated
 * field becomes a column, the id is generated on insert and the timestamp column is indexed. The
 * userResponse field holds one of the numeric codes of the nested USER_RESPONSE enum, which
 * converts between those codes, enum constants and display names. AREventGroupDao reads and writes
 * the "timestamp" and "userResponse" columns by these field names; its cleanup turns PENDING rows
 * older than six hours into EXPIRED.
 */
package com.bralatix.autostart.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;

public class AREventGroup extends BaseDaoEnabled<AREventGroup, Object> {

    public static final String TAG = AREventGroup.class.getName();

    /**
     * Filled in by the database on insert and has no setter, so it stays 0 until the row is
     * created.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Indexed because the DAO orders every list query by this column and compares it in cleanup.
     */
    @DatabaseField(index = true)
    private long timestamp;
    @DatabaseField
    private int callbackCount;
    @DatabaseField
    private int type;
    @DatabaseField
    private float typeConfidence;
    @DatabaseField
    private float totalConfidence;
    @DatabaseField
    private float confidenceFactor;
    /**
     * Stores a USER_RESPONSE code from 1 to 4; a new object holds 0, which matches no constant.
     */
    @DatabaseField
    private int userResponse;
    @DatabaseField
    private long responseTimeStamp;
    @DatabaseField
    private String activityName;


    /**
     * ORMLite needs a no-argument constructor to build objects from query results.
     */
    public AREventGroup() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUserResponse() {
        return userResponse;
    }

    public void setUserResponse(int userResponse) {
        this.userResponse = userResponse;
    }

    public long getResponseTimeStamp() {
        return responseTimeStamp;
    }

    public void setResponseTimeStamp(long responseTimeStamp) {
        this.responseTimeStamp = responseTimeStamp;
    }

    public int getId() {
        return id;
    }


    /**
     * The codes start at 1 and are separate from the Java ordinal(); since they are persisted,
     * renumbering a constant changes the meaning of rows already stored.
     */
    public enum USER_RESPONSE {
        PENDING(1), CORRECT(2), INCORRECT(3), EXPIRED(4);
        private final int ordValue;

        USER_RESPONSE(int orderValue) {
            ordValue = orderValue;
        }

        public int getOrdValue() {
            return ordValue;
        }

        /**
         * The four constants always hit a case here, so the "UNKNOWN" branch is not reached by
         * them.
         */
        public String getDisplayString() {
            switch (ordValue) {
                case 1:
                    return "PENDING";
                case 2:
                    return "CORRECT";
                case 3:
                    return "INCORRECT";
                case 4:
                    return "EXPIRED";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * Returns null for any code outside 1 to 4, including the 0 of an unset field, so callers
         * must check the result.
         */
        public static USER_RESPONSE getForOrdValue(int ordValue) {

            switch (ordValue) {
                case 1:
                    return PENDING;
                case 2:
                    return CORRECT;
                case 3:
                    return INCORRECT;
                case 4:
                    return EXPIRED;
                default:
                    return null;
            }
        }
    }


    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public int getCallbackCount() {
        return callbackCount;
    }

    public void setCallbackCount(int callbackCount) {
        this.callbackCount = callbackCount;
    }

    public float getTypeConfidence() {
        return typeConfidence;
    }

    public void setTypeConfidence(float typeConfidence) {
        this.typeConfidence = typeConfidence;
    }

    public float getTotalConfidence() {
        return totalConfidence;
    }

    public void setTotalConfidence(float totalConfidence) {
        this.totalConfidence = totalConfidence;
    }

    public float getConfidenceFactor() {
        return confidenceFactor;
    }

    public void setConfidenceFactor(float confidenceFactor) {
        this.confidenceFactor = confidenceFactor;
    }


}
