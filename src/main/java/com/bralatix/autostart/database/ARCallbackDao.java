package com.bralatix.autostart.database;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.bralatix.autostart.utils.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO for ARCallback rows, keyed by the id column. Every method catches SQLException, logs it and
 * returns -1 or null instead of throwing, so callers must check the result.
 */
public class ARCallbackDao extends BaseDaoImpl<ARCallback, Object> implements Dao<ARCallback, Object> {

    public static final String TAG = ARCallbackDao.class.getName();

    // how long should ARCallback entries be kept before deleting

    // 1 hr in milliseconds
    final public static long expiryMilliseconds = 60 * 1000 * 60;

    public ARCallbackDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ARCallback.class);
    }

    /**
     * Delete all ARCallbacks from database
     *
     * @return number of deleted rows, or -1 on error
     */
    public int deleteAll(Context context) {
        // -1 is returned only when the delete throws; an empty table gives 0.
        int delCount = -1;
        DeleteBuilder<ARCallback, Object> deleteBuilder = this.deleteBuilder();
        try {
            // A delete builder with no where clause matches every row in the table.
            delCount = this.delete(deleteBuilder.prepare());

        } catch (SQLException e) {
            Logger.Log("e", TAG, "deleteAll", context, e);
        }
        return delCount;
    }

    /**
     * clean up old ARCallbacks without a group id by purging entries that have exceeded the expiry time.
     *
     * @return number of deleted rows, or -1 on error
     */
    public int cleanup() {
        int delCount = -1;
        // Cutoff is now minus one hour (3,600,000 ms). For example, at now = 10,000,000 the cutoff
        // is 6,400,000.
        long deleteBeforeTimeStamp = System.currentTimeMillis() - expiryMilliseconds;
        DeleteBuilder<ARCallback, Object> deleteBuilder = deleteBuilder();

        try {
            // groupId 0 marks a callback with no group, so grouped callbacks are kept whatever
            // their age. lt is strict: a row stamped exactly at the cutoff survives.
            deleteBuilder.where().eq("groupId", 0).and().lt("timestamp", deleteBeforeTimeStamp);
            delCount = delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Logger.Log("e", TAG, "cleanup", null, e);
            return -1;
        }
        return delCount;
    }


    /**
     * Get specific ARCallback by id; this is the main keyID
     *
     * @return the matching ARCallback, or null if none found or on error
     */
    public ARCallback getById(Context context, int id) {

        ARCallback arCallback = null;

        QueryBuilder<ARCallback, Object> queryBuilder = this.queryBuilder();
        List<ARCallback> queryResult;
        try {
            queryBuilder.where().eq("id", id);
            queryResult = this.query(queryBuilder.prepare());

        } catch (SQLException e) {
            Logger.Log("e", TAG, "getByLoginId", context, e);
            return arCallback;
        }
        // id is the key, so at most one row is expected. An empty result returns null just as an
        // error does, so callers cannot tell the two apart.
        if (queryResult != null && queryResult.size() > 0) {
            arCallback = queryResult.get(0);
        }
        return arCallback;

    }


    /**
     * Get all ARCallbacks in timestamp sequence, most recent first
     *
     * @return the ARCallbacks, or null on error
     */

    public List<ARCallback> getAllInSequence(Context context) {

        QueryBuilder<ARCallback, Object> queryBuilder = queryBuilder();
        List<ARCallback> arCallbackList;
        try {
            // false sorts descending, so index 0 is the newest callback.
            queryBuilder.orderBy("timestamp", false);
            arCallbackList = query(queryBuilder.prepare());

        } catch (SQLException e) {
            Logger.Log("e", TAG, "getAllInSequence", context, e);
            return null;
        }
        return arCallbackList;
    }

    /**
     * Get all ARCallbacks for an Event Group ID in timestamp sequence, most recent first
     *
     * @return the ARCallbacks, or null on error
     */

    public List<ARCallback> getInSequenceForGroupId(Context context, int groupId) {

        QueryBuilder<ARCallback, Object> queryBuilder = queryBuilder();
        List<ARCallback> arCallbackList;
        try {
            queryBuilder.orderBy("timestamp", false);
            // A groupId with no rows yields an empty list; null only signals an error.
            queryBuilder.where().eq("groupId", groupId);
            arCallbackList = query(queryBuilder.prepare());

        } catch (SQLException e) {
            Logger.Log("e", TAG, "getInSequenceForGroupId", context, e);
            return null;
        }
        return arCallbackList;
    }

    /**
     * Get all ARCallbacks since a certain timestamp with no group id, most recent first.  For temporal correlation with other records
     *
     * @return the ARCallbacks, or null on error
     */

    public List<ARCallback> getSinceTimeWithNoGroupId(Context context, long timeBoxStart) {

        QueryBuilder<ARCallback, Object> queryBuilder = queryBuilder();
        List<ARCallback> arCallbackList;
        try {
            queryBuilder.orderBy("timestamp", false);

            // ge is inclusive, so a callback stamped exactly at timeBoxStart is returned.
            queryBuilder.where().eq("groupId", 0).and().ge("timestamp", timeBoxStart);
            arCallbackList = query(queryBuilder.prepare());

        } catch (SQLException e) {
            Logger.Log("e", TAG, "getSinceTimeWithNoGroupId", context, e);
            return null;
        }
        return arCallbackList;
    }


    /**
     * Returns the time stamp of the most recent ARCallback
     *
     * @return the time stamp, or -1 if there is none or on error
     */
    public long getTimeStampOfMostRecent(Context context) {

        QueryBuilder<ARCallback, Object> queryBuilder = queryBuilder();

        // -1 is returned both for an empty table and on error.
        long timeStamp = -1;

        try {
            queryBuilder.orderBy("timestamp", false);
            long maxRows = 1;
            // With the descending order above, one row is enough to get the newest timestamp.
            queryBuilder.limit(maxRows);

            List<ARCallback> queryResult = query(queryBuilder.prepare());

            if (queryResult != null) {
                if (queryResult.size() > 0) {
                    ARCallback mostRecent = queryResult.get(0);
                    timeStamp = mostRecent.getTimestamp();
                }
            }

        } catch (SQLException e) {
            Logger.Log("e", TAG, "getSinceTimeWithNoGroupId", context, e);
        }
        return timeStamp;

    }


}
