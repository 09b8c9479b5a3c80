package com.bralatix.autostart.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;

/**
 * Table row for one detected activity of an activity-recognition result. groupId 0 marks a row
 * not yet assigned to an AREventGroup; the DAO queries by groupId and timestamp.
 */
public class ARCallback extends BaseDaoEnabled<ARCallback, Object> {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(index = true)
    private long timestamp;
    @DatabaseField(index = true)
    private int groupId;
    @DatabaseField
    private int type;
    @DatabaseField
    private int confidence;
    @DatabaseField
    private String activityName;
    @DatabaseField
    private int moving;

    /**
     * ORMLite needs a no-argument constructor to build objects from query results.
     */
    public ARCallback() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setMoving(int moving) {
        this.moving = moving;
    }
}
